/*
 * Holds one conversation row in final fields that are set once by the constructor: its ids, its
 * ConversationStatus and the id of the request that opened it. Only four fields have getters, and
 * isOpen is the only check made on the state.
 */
package app.sdk.messaging.model;

import sdk.chat.api.model.conversation.ConversationStatus;

/**
 * One conversation of a brand, as kept in the conversations table.
 */
public class Conversation {
    private final String conversationId;
    private final String targetId;
    private final String brandId;
    private final String consumerId;
    private final ConversationStatus state;
    private final long requestId;

    public Conversation(String conversationId, String targetId, String brandId, String consumerId,
                        ConversationStatus state, long requestId) {
        this.conversationId = conversationId;
        this.targetId = targetId;
        this.brandId = brandId;
        this.consumerId = consumerId;
        this.state = state;
        this.requestId = requestId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getConsumerId() {
        return consumerId;
    }

    public ConversationStatus getState() {
        return state;
    }

    public long getRequestId() {
        return requestId;
    }

    public boolean isOpen() {
        return state == ConversationStatus.OPEN;
    }

    @Override
    public String toString() {
        // The consumer id is left out of this text, while the target and brand ids, which have no
        // getters, appear only here.
        return "Conversation{conversationId=" + conversationId + ", targetId=" + targetId + ", brandId=" + brandId
                + ", state=" + state + ", requestId=" + requestId + '}';
    }
}
