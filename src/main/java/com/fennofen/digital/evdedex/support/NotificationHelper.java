/*
 * Builds notifications for image upload and download progress that open MessagingActivity when
 * tapped. Both public methods go through createForegroundBuilder, which gets a builder on the
 * shared channel "channel_service_notification" and sets a title, a system arrow icon and an
 * indeterminate progress bar. On Android O and later the channel is created before the builder.
 */
package com.fennofen.digital.evdedex.support;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fennofen.digital.evdedex.ui.MessagingActivity;

public class NotificationHelper {

    public static Notification.Builder createDownloadBuilder(Context context) {
        return createForegroundBuilder(context, "Downloading image", android.R.drawable
                .arrow_down_float);
    }

    private static Notification.Builder createChannelBuilder(Context context, String channelId, String channelName, boolean
            importantChannel) {
        Notification.Builder builder = null;
        // Channels do not exist below Android O, so the channel id, name and importance arguments
        // are ignored there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context);
        } else {
            createChannel(context, channelId, channelName, importantChannel);
            builder = new Notification.Builder(context, channelId);
        }
        return builder;
    }

    private static void createChannel(Context context, String channelId, String channelName, boolean importantChannel) {
        NotificationManager manager = getNotificationManager(context);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager
                .IMPORTANCE_DEFAULT);
        if (importantChannel) {
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        }
        // Creating a channel with an id that already exists updates that channel instead of adding
        // a second one, so calling this for every builder still leaves one channel.
        manager.createNotificationChannel(notificationChannel);
    }

    private static Notification.Builder createForegroundBuilder(Context context, String text, int iconResource) {
        Notification.Builder builder = createChannelBuilder(context, "channel_service_notification", "Foreground Service", false);
        // setProgress(0, 0, true) shows an indeterminate bar, and the max and progress values are
        // ignored when the last argument is true.
        builder.setContentIntent(createMessagingIntent(context, null)).setContentTitle(text).setSmallIcon
                (iconResource).setProgress(0, 0, true);
        return builder;
    }

    public static Notification.Builder createUploadBuilder(Context context) {
        return createForegroundBuilder(context, "Uploading image", android.R.drawable.arrow_up_float);
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static PendingIntent createMessagingIntent(Context context, String messageId) {
        Intent intent = new Intent(context, MessagingActivity.class);
        intent.putExtra("notification_extra", true);
        intent.putExtra("notification_message_id", messageId);
        // Request code 0 and the same target activity give every call the same PendingIntent. The
        // extras here are always true and a null message id.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
