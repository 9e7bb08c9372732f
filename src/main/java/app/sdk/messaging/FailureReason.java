package app.sdk.messaging;

/**
 * Why a connection step failed.
 */
public enum FailureReason {
    UNKNOWN,
    INVALID_SDK_VERSION,
    INVALID_CERTIFICATE,
    IDP,
    STEP_UP_FAILURE,
    TIMEOUT,
    SOCKET
}
