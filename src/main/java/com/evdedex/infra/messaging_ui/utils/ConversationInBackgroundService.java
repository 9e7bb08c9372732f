package com.evdedex.infra.messaging_ui.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.ams.connection.AmsConnection;
import app.sdk.messaging.MessagingController;
import sdk.core.messaging.SessionManager;

/**
 * Keeps the brand's connection up while the conversation screen waits in the background for
 * the camera, the gallery or a picker: the connection hears the service start and stop.
 */
public class ConversationInBackgroundService extends Service {
    private String brandId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        brandId = intent != null ? intent.getStringExtra("bundle_brand_id") : null;
        AmsConnection connection = getConnection();
        if (connection != null) {
            connection.serviceStarted();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AmsConnection connection = getConnection();
        if (connection != null) {
            connection.serviceStopped();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private AmsConnection getConnection() {
        MessagingController session = SessionManager.getInstance().getSession();
        return session != null && brandId != null ? session.connections.getConnection(brandId) : null;
    }
}
