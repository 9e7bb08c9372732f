package app.sdk.messaging;

import app.sdk.infra.log.Logger;
import sdk.core.api.permissions.PermissionType;

/**
 * What the conversation screens tell their host: the satisfaction survey shown, left and
 * submitted, and the permissions asked for and denied. The host app has no listener of its own
 * yet, so each is written to the log.
 */
public class Events {
    private static final String TAG = "Events";

    public void onFeedbackShown() {
        Logger.INSTANCE.info(TAG, "onFeedbackShown");
    }

    public void onFeedbackBackPressed() {
        Logger.INSTANCE.info(TAG, "onFeedbackBackPressed");
    }

    public void onFeedbackClosed() {
        Logger.INSTANCE.info(TAG, "onFeedbackClosed");
    }

    public void onFeedbackSubmitted(String conversationId, int surveyScore) {
        Logger.INSTANCE.info(TAG, "onFeedbackSubmitted: conversation " + conversationId + ", score " + surveyScore);
    }

    public void onPermissionRequested(PermissionType permissionType) {
        Logger.INSTANCE.info(TAG, "onPermissionRequested: " + permissionType);
    }

    public void onPermissionDenied(PermissionType permissionType, boolean doNotShowAgain) {
        Logger.INSTANCE.info(TAG, "onPermissionDenied: " + permissionType + ", do not show again: " + doNotShowAgain);
    }
}
