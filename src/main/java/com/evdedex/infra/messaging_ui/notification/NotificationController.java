/*
 * Builds and posts the notification for a brand's push message, and skips it while the app is in
 * the foreground. The title is the app's label and the text the push message. A tap launches the
 * app through its launch intent.
 */
package com.evdedex.infra.messaging_ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.sdk.infra.log.Logger;
import sdk.core.infra.push.PushMessage;

/**
 * Shows the SDK's push messages as notifications while the app is in the background; tapping one
 * opens the app.
 */
public class NotificationController {
    public static final NotificationController instance = new NotificationController();

    /**
     * Channel for every push notification; it is created before each post.
     */
    private static final String CHANNEL_ID = "messaging_push";

    private NotificationController() {
    }

    /**
     * One notification a brand, with the given small icon: a newer push replaces the older one.
     */
    public void handlePushMessage(Context context, String brandId, PushMessage pushMessage, boolean appInForeground,
                                  int smallIcon) {
        if (appInForeground) {
            Logger.INSTANCE.debug("NotificationController", "App in foreground: no notification for brand " + brandId);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel again keeps the user's importance setting, so calling it on
        // every push is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH));
        Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(smallIcon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(pushMessage.getMessage())
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // An app with no launcher activity gets a notification that opens nothing when tapped.
        if (launch != null) {
            // Request code 0 and the same launch intent mean all brands share one PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
        }
        // The id is the brand id's hash, so each brand has one slot: a new push for a brand
        // replaces that brand's older notification.
        manager.notify(brandId.hashCode(), builder.build());
    }
}
