package com.mivorio.dev661033.app724090;

/** Stand-in for the ad service's settings: the one placement the screens name. */
public class AdConfig {

    public enum AdPlacement {
        CONTENT
    }
}
