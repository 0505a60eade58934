package com.mivorio.dev661033.app724090;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images prefer ARGB_8888, four bytes per pixel, with alpha.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
