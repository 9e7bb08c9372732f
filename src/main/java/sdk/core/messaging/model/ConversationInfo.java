package sdk.core.messaging.model;

/**
 * The conversation an SDK broadcast tells of: its id, and its state from the server's conversation
 * states (OPEN, CLOSE, LOCKED).
 */
public class ConversationInfo {
    private final String conversationId;
    private final String state;

    public ConversationInfo(String conversationId, String state) {
        this.conversationId = conversationId;
        this.state = state;
    }

    @Override
    public String toString() {
        return "Conversation{id=" + conversationId + ", state=" + state + "}";
    }
}
