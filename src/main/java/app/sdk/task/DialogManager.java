/*
 * Turns a dialog's subscribe outcome into a local broadcast. Receivers listen on the prefix plus
 * the dialog id and read the success flag; on failure they can also read the error text.
 */
package app.sdk.task;

import android.os.Bundle;

import com.evdedex.infra.utils.LocalBroadcast;

/**
 * Announces the outcome of querying a dialog's messages, in a local broadcast whose action is the
 * prefix followed by the dialog id.
 */
public final class DialogManager {
    public static final DialogManager INSTANCE = new DialogManager();
    /**
     * Public so receivers build the same action and read the same extras; for example, dialog 42
     * broadcasts on DIALOG_MESSAGES_QUERIED_42.
     */
    public static final BroadcastKeys BROADCAST_KEYS = new BroadcastKeys();

    private DialogManager() {
    }

    public void onSubscribeFailed(String dialogId) {
        Bundle extras = new Bundle();
        extras.putBoolean(BROADCAST_KEYS.getSuccessKey(), false);
        extras.putString(BROADCAST_KEYS.getErrorKey(), "Subscribing to the messages of dialog " + dialogId + " failed");
        LocalBroadcast.sendBroadcast(BROADCAST_KEYS.getActionPrefix() + dialogId, extras);
    }

    public void onSubscribeSucceeded(String dialogId) {
        Bundle extras = new Bundle();
        extras.putBoolean(BROADCAST_KEYS.getSuccessKey(), true);
        // No error extra is set on success, so a receiver reading it gets null.
        LocalBroadcast.sendBroadcast(BROADCAST_KEYS.getActionPrefix() + dialogId, extras);
    }

    public static final class BroadcastKeys {
        private BroadcastKeys() {
        }

        public String getActionPrefix() {
            return "DIALOG_MESSAGES_QUERIED_";
        }

        public String getSuccessKey() {
            return "DIALOG_MESSAGES_QUERY_SUCCESS";
        }

        public String getErrorKey() {
            return "DIALOG_MESSAGES_QUERY_ERROR";
        }
    }
}
