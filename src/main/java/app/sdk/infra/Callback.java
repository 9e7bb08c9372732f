package app.sdk.infra;

/**
 * Result of an asynchronous operation: exactly one of the two methods is expected per call.
 */
public interface Callback<T, E> {
    void onSuccess(T data);

    void onError(E error);
}
