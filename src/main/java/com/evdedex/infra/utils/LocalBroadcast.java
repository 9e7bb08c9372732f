/*
 * Each send builds an intent for the action, adds any extras and goes through the manager of the
 * application context SdkCore.instance holds.
 */
package com.evdedex.infra.utils;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sdk.infra.SdkCore;

/**
 * Sends the SDK's in-process broadcasts through LocalBroadcastManager.
 */
public final class LocalBroadcast {

    private LocalBroadcast() {
    }

    public static void sendBroadcast(String action) {
        sendBroadcast(action, null);
    }

    public static void sendBroadcast(String action, Bundle extras) {
        Intent intent = new Intent(action);
        // Null extras leave the intent with only its action.
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(SdkCore.instance.getApplicationContext()).sendBroadcast(intent);
    }
}
