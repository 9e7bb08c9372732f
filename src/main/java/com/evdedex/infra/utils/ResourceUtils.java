/*
 * Application resources reached through SdkCore.instance, with no context argument needed.
 */
package com.evdedex.infra.utils;

import android.content.res.Resources;

import app.sdk.infra.SdkCore;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static Resources getResources() {
        return SdkCore.instance.getApplicationContext().getResources();
    }
}
