package app.sdk.api.model.dialogs;

/**
 * Time-to-respond type (priority) of a conversation. Stored by ordinal.
 */
public enum TtrType {
    NORMAL,
    URGENT
}
