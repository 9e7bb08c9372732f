/*
 * Receives one load result: the inbound and outbound message lists, together with the current
 * oldest and newest messages.
 */
package app.callbacks;

import app.conversation.list.ConversationList;
import app.model.Message;

public interface ConversationLoadCallback {

    void onResult(ConversationList inboundMessages, ConversationList outboundMessages, Message currentOldestMessage, Message currentNewestMessage);
}
