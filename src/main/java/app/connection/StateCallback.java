package app.connection;

import app.sdk.messaging.ErrorType;
import app.sdk.messaging.Task;

/**
 * Callbacks for connection state changes, failures and retries.
 */
public interface StateCallback {
    void onOpen();
    void onClose();
    void onReconnect();
    void onError(Task task, ErrorType type, String errorMessage);
    void onTimeout();
    void onRetry();
    void onReady();
    void onFailure(ErrorType errorType, String failedServices);
}
