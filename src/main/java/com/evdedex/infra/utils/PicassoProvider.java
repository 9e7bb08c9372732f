package com.evdedex.infra.utils;

import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The SDK's one Picasso, made on first use with the application context.
 */
public final class PicassoProvider {
    private static Picasso picasso;

    private PicassoProvider() {
    }

    public static synchronized Picasso getInstance(Context context) {
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext()).build();
        }
        return picasso;
    }
}
