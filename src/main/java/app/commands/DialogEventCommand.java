/*
 * Sends a chat-state change for the store's active dialog, addressed with that dialog's own brand
 * connection URL, dialog id and conversation id.
 */
package app.commands;

import app.sdk.api.model.state.DialogAction;
import app.sdk.infra.Request;
import sdk.chat.infra.model.chat.ChatState;
import app.sdk.infra.network.socket.SocketManager;
import app.ams.connection.Dialog;
import app.sdk.messaging.model.DialogStore;
import conversation.request.ChatStateChangeRequest;
import sdk.core.messaging.SessionManager;

public class DialogEventCommand implements Request {

    private final DialogStore conversationController;
    private String consumerId;

    private ChatState payload;

    public DialogEventCommand(DialogStore conversationController, String consumerId, ChatState payload) {
        this.conversationController = conversationController;
        this.consumerId = consumerId;
        this.payload = payload;
    }

    @Override
    public void execute() {
        Dialog activeDialog = conversationController.getActiveDialog();

        // Only an existing dialog in the OPEN state gets the event. With no active dialog, or any
        // other state, the command does nothing and logs nothing, so chat-state updates made while
        // a dialog is pending or closed are dropped.
        if (activeDialog != null && activeDialog.getState() == DialogAction.OPEN) {
            ChatStateChangeRequest request = new ChatStateChangeRequest(SessionManager.getInstance().getController().accounts.getConnectionUrl(activeDialog.getBrandId()),
                    activeDialog.getDialogId(),
                    activeDialog.getConversationId(),
                    payload);
            SocketManager.getInstance().send(request);
        }
    }
}
