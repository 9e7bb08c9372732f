/*
 * Receives conversation events: new messages, a message replaced by an updated version, and errors
 * reported as ConversationError.
 */
package app.callbacks;

import app.model.Message;
import app.model.error.ConversationError;

public interface ConversationCallback {

    void onMessageReceived(Message message);

    void onMessageUpdated(Message oldMessage, Message newMessage);

    void onError(ConversationError error);
}
