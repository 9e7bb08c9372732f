/*
 * Callback for an operation that either completes without a result or fails with an exception.
 */
package app.callbacks;

public interface CompletionCallback {
    void onSuccess();
    void onError(Exception e);
}
