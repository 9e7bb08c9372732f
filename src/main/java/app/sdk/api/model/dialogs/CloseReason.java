package app.sdk.api.model.dialogs;

/**
 * Why a dialog was closed. Stored by ordinal in the dialogs table.
 */
public enum CloseReason {
    TIMEOUT,
    SYSTEM,
    CONSUMER
}
