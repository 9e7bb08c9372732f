/*
 * Sends a socket request that changes a conversation's TTR type, but only when the store reports
 * the given conversation as open; otherwise it logs a warning and sends nothing. The store, id,
 * socket URL and TTR type are all fixed at construction. execute can run more than once, and each
 * call checks openness again.
 */
package app.commands;

import app.sdk.api.model.dialogs.TtrType;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.model.ConversationStore;
import conversation.request.ChangeConversationTtrRequest;

public class ChangeConversationTtrCommand implements Request {

    private TtrType ttrType;
    private final ConversationStore conversationController;
    private String conversationId;
    private String socketUrl;

    public ChangeConversationTtrCommand(ConversationStore conversationController,
                                        String conversationId,
                                        String socketUrl, TtrType ttrType) {
        this.conversationController = conversationController;
        this.conversationId = conversationId;
        this.socketUrl = socketUrl;
        this.ttrType = ttrType;
    }

    @Override
    public void execute() {
        // The open check comes first so that getConversation below is only reached for a
        // conversation the store holds as open.
        if (conversationController.hasOpenConversation(conversationId)) {
            // The request is sent for the stored conversation's id.
            String storedConversationId = conversationController.getConversation(conversationId).getConversationId();
            ChangeConversationTtrRequest changeConversationTtrRequest = new ChangeConversationTtrRequest(socketUrl, storedConversationId, ttrType, 0);
            SocketManager.getInstance().send(changeConversationTtrRequest);
        } else {
            Logger.INSTANCE.warn("ChangeConversationTTRCommand",
                    "No open conversation found. aborting changing ttr type command");
        }
    }
}
