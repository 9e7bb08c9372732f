package app.commands;

import app.sdk.api.model.dialogs.TtrType;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.model.ConversationStore;
import conversation.request.ChangeConversationTtrRequest;

/**
 * Asks for a change of a conversation's TTR type over the socket.
 */
public class ChangeConversationTtrCommand implements Request {

    private TtrType ttrType;
    private final ConversationStore conversationController;
    private String conversationId;
    private String brandId;

    public ChangeConversationTtrCommand(ConversationStore conversationController,
                                        String conversationId,
                                        String brandId, TtrType ttrType) {
        this.conversationController = conversationController;
        this.conversationId = conversationId;
        this.brandId = brandId;
        this.ttrType = ttrType;
    }

    @Override
    public void execute() {
        if (conversationController.hasOpenConversation(conversationId)) {
            // Named ttr, but it holds the stored conversation's id, which is the id the request is
            // sent for.
            String ttr = conversationController.getConversation(conversationId).getConversationId();
            ChangeConversationTtrRequest changeConversationTtrRequest = new ChangeConversationTtrRequest(brandId, ttr, ttrType, 0);
            SocketManager.getInstance().send(changeConversationTtrRequest);
        } else {
            // Nothing is sent and no caller is notified. Only a warning is logged.
            Logger.INSTANCE.warn("ChangeConversationTTRCommand",
                    "No open conversation found. aborting changing ttr type command");
        }
    }
}
