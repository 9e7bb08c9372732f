package app.commands;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.ResponseCallback;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.model.Conversation;
import app.sdk.messaging.model.ConversationStore;
import conversation.request.ResolveConversationRequest;
import sdk.chat.api.request.StringResponse;

/**
 * Closes the stored conversation of the given id (or target) over the socket. The callback hears
 * the outcome once: the reply's body, or an error when the reply refuses, cannot be read or never
 * comes, or when no such conversation is stored.
 */
public class ResolveConversationCommand implements Request {
    private final ConversationStore conversations;
    private final String conversationId;
    private final String socketUrl;
    private Callback<String, Throwable> callback;

    public ResolveConversationCommand(ConversationStore conversations, String conversationId, String socketUrl) {
        this.conversations = conversations;
        this.conversationId = conversationId;
        this.socketUrl = socketUrl;
    }

    public void setCallback(Callback<String, Throwable> callback) {
        this.callback = callback;
    }

    @Override
    public void execute() {
        Conversation conversation = conversations.getConversation(conversationId);
        if (conversation == null) {
            if (callback != null) {
                callback.onError(new Exception("No conversation " + conversationId + " to resolve"));
            }
            return;
        }
        Logger.INSTANCE.debug("ResolveConversationCommand", "Resolving conversation " + conversation.getConversationId());
        ResolveConversationRequest request = new ResolveConversationRequest(socketUrl, conversation.getConversationId());
        request.setCallback(callback);
        request.setCallback(new ResponseCallback<StringResponse>() {
            @Override
            public void onSuccess(StringResponse response) {
                // The request's own callback already heard the reply.
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onError(new Exception("Resolve conversation " + conversation.getConversationId() + " failed"));
                }
            }
        });
        SocketManager.getInstance().send(request);
    }
}
