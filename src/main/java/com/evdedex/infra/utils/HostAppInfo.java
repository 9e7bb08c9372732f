package com.evdedex.infra.utils;

import app.sdk.infra.SdkCore;

/**
 * The app the SDK runs in.
 */
public class HostAppInfo {
    private static final HostAppInfo INSTANCE = new HostAppInfo();

    private HostAppInfo() {
    }

    public static HostAppInfo getInstance() {
        return INSTANCE;
    }

    /**
     * The host app's package name.
     */
    public String getAppId() {
        return SdkCore.instance.getApplicationContext().getPackageName();
    }
}
