/*
 * An AsyncRunner action that, when performed, passes its stored message to
 * MessagesManager.resendMessage and returns null. Both fields are final and set once by the
 * constructor.
 */
package app.ams.connection;

import sdk.core.infra.async.AsyncRunner;

import app.sdk.messaging.model.ChatMessage;

public final class ResendMessageCallback implements AsyncRunner.Action {
    public final MessagesManager messageManager;

    public final ChatMessage message;

    public ResendMessageCallback(MessagesManager messageManager, ChatMessage message) {
        super();

        this.messageManager = messageManager;
        this.message = message;
    }

    @Override
    public final Object perform() {
        this.messageManager.resendMessage(this.message);
        return null;
    }
}
