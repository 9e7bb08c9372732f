package sdk.chat.messaging.model;

/**
 * One change to a conversation field, e.g. ("ParticipantsChange", "ADD", userId, "CONSUMER").
 */
public class ConversationField {
    public final String field;
    public final String type;
    public final String userId;
    public final String role;

    public ConversationField(String field, String type, String userId, String role) {
        this.field = field;
        this.type = type;
        this.userId = userId;
        this.role = role;
    }
}
