package app.sdk.infra.network.socket;

/**
 * Told once a socket request's reply has been handled: onSuccess with the reply, or onFailure when
 * the reply failed, was of another kind, or never came.
 */
public interface ResponseCallback<R> {

    void onSuccess(R response);

    void onFailure();
}
