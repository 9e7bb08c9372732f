package app.sdk.messaging;

import com.evdedex.infra.utils.LocalBroadcast;

import app.sdk.infra.log.Logger;

/**
 * Hears the outcome of the brands' connections. The host app has no listener of its own yet, so
 * each outcome is written to the log; the connection also announces them in local broadcasts, and
 * a connection update reaches the host app as LP_ON_CONNECTION_CHANGED_INTENT_ACTION and an
 * expired unauthenticated user as LP_ON_UNAUTHENTICATED_USER_EXPIRED_INTENT_ACTION.
 */
public class EventListener {
    private static final String TAG = "EventListener";

    public void onError(FailureType failureType, String message) {
        Logger.INSTANCE.warn(TAG, "onError: " + failureType + ": " + message);
    }

    public void onFailure(FailureReason reason, String message) {
        Logger.INSTANCE.warn(TAG, "onFailure: " + reason + ": " + message);
    }

    public void onTokenExpired() {
        Logger.INSTANCE.info(TAG, "onTokenExpired");
    }

    public void onUserExpired() {
        Logger.INSTANCE.info(TAG, "onUserExpired");
        LocalBroadcast.sendBroadcast("LP_ON_UNAUTHENTICATED_USER_EXPIRED_INTENT_ACTION");
    }

    public void onConnectionUpdate(boolean updated) {
        Logger.INSTANCE.info(TAG, "onConnectionUpdate: " + updated);
        LocalBroadcast.sendBroadcast("LP_ON_CONNECTION_CHANGED_INTENT_ACTION");
    }
}
