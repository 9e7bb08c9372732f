package app.sdk.messaging;

/**
 * The session step reported to a TaskCallback when it fails.
 */
public enum ActionType {
    QUERY_MESSAGES,
    SUBSCRIBE,
    UPDATE_CONVERSATION_FIELD,
    SESSION
}
