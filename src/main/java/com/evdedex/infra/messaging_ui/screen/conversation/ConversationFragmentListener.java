package com.evdedex.infra.messaging_ui.screen.conversation;

/**
 * Told when the consumer submitted the satisfaction survey of a conversation.
 */
public interface ConversationFragmentListener {
    void onFeedbackSubmitted(String conversationId, int surveyScore);
}
