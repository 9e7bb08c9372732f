package app.ams.connection;

import sdk.core.infra.async.AsyncRunner;

/**
 * Wraps a resend of one message as an AsyncRunner action; perform always returns null.
 */
public final class ResendMessageCallback implements AsyncRunner.Action {
    public final MessagesManager messageManager;

    public final MessagingChatMessage message;

    public ResendMessageCallback(MessagesManager messageManager, MessagingChatMessage message) {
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
