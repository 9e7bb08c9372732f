package com.evdedex.infra.messaging_ui.control;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;

/**
 * What the messaging screens change outside themselves.
 */
public class UiController {
    public static final UiController instance = new UiController();

    private UiController() {
    }

    /**
     * The brand's conversation is on screen: the notifications posted for it (tagged with the
     * brand id) are dismissed.
     */
    public void onConversationResumed(Activity activity, String brandId) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (brandId.equals(notification.getTag())) {
                manager.cancel(notification.getTag(), notification.getId());
            }
        }
    }
}
