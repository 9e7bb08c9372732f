package app.sdk.messaging;

/**
 * What failed while connecting.
 */
public enum FailureType {
    ACCDN_CONNECTORS,
    VERSION,
    INVALID_CERTIFICATE,
    IDP,
    OPEN_SOCKET,
    UNKNOWN
}
