package app.sdk.infra;

import app.sdk.infra.log.Logger;

import sdk.chat.infra.model.ChatEntityType;

/**
 * Conversation-level tracking. No analytics backend takes these events yet, so each one is
 * written to the log, with the conversation id it was bound to.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    private final String conversationId;

    Analytics(String conversationId) {
        this.conversationId = conversationId;
    }

    public Analytics withConversationId(String conversationId) {
        return new Analytics(conversationId);
    }

    public void trackNewConversation(String brandId, String requestId, boolean isSuccessful, ChatEntityType entityType,
                                     String code, String responseContent, Object clientInfo) {
        Logger.INSTANCE.info(TAG, "trackNewConversation: conversationId=" + conversationId + ", brandId=" + brandId
                + ", requestId=" + requestId + ", success=" + isSuccessful + ", entity=" + entityType
                + ", code=" + code + ", response=" + responseContent + ", clientInfo=" + clientInfo);
    }
}
