package com.mivorio.dev661033.app724090;

/** The generated resource ids that the views read under their own names. */
public final class ResourceIds {

    public static final class Styleable {
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
