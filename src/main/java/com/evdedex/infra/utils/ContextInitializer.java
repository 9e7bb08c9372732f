package com.evdedex.infra.utils;

import android.content.Context;

import app.sdk.infra.SdkCore;

/**
 * Gives the SDK core the application context of a screen that attaches.
 */
public class ContextInitializer {
    private static final ContextInitializer INSTANCE = new ContextInitializer();

    private ContextInitializer() {
    }

    public static ContextInitializer getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        SdkCore.instance.init(context);
    }
}
