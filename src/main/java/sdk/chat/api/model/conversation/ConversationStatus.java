package sdk.chat.api.model.conversation;

/**
 * Kept in this order: the ordinal is read as the state.
 */
public enum ConversationStatus {
    OPEN,
    CLOSE,
    LOCKED
}
