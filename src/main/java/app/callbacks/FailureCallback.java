/*
 * Callback that pairs a failure report carrying an exception with a separate completion signal.
 */
package app.callbacks;

public interface FailureCallback {

    void onFailure(Exception e);

    void onComplete();
}
