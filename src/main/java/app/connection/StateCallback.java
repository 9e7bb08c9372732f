/*
 * Callbacks for connection state changes and failures; error reports carry a failure type, a
 * reason and a message or a list of failed services.
 */
package app.connection;

import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;

public interface StateCallback {
    void onOpen();
    void onClose();
    void onReconnect();
    void onError(FailureType task, FailureReason type, String errorMessage);
    void onConnected();
    void onConnectionLost();
    void onConnecting();
    void onFailure(FailureReason errorType, String failedServices);
}
