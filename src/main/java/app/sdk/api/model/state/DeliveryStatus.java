package app.sdk.api.model.state;

/**
 * Delivery status of a message; sent by name.
 */
public enum DeliveryStatus {
    ACCEPT,
    READ,
    VIEWED,
    ERROR,
    ABORTED
}
