package sdk.chat.messaging.model;

/**
 * A change to a conversation, tied to the request that caused it.
 */
public class ConversationEvent {
    public long requestId;
    public String consumerId;
    public String brandId;
    public String conversationId;
}
