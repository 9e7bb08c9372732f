/*
 * Closes the store's active dialog over the socket, but only when its id matches the dialog id
 * given at construction. A missing active dialog and a different id are each logged as an error
 * with its own code, and nothing is sent. The close request carries the brand's connection URL,
 * the dialog's conversation id and a fixed reason text, and it reports its result through an
 * optional callback.
 */
package app.commands;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.ams.connection.Dialog;
import app.sdk.messaging.model.DialogStore;
import conversation.request.CloseDialogRequest;
import sdk.core.messaging.SessionManager;

public class CloseDialogCommand implements Request  {
    private final DialogStore conversationController;
    private CloseDialogRequest resolveEvent;
    private String brandId;
    private String dialogId;
    private Callback<Integer, Exception> callback;

    public CloseDialogCommand(DialogStore conversationController, String dialogId, String brandId) {
        this.conversationController = conversationController;
        this.brandId = brandId;
        this.dialogId = dialogId;
    }

    public void setCallback(Callback<Integer, Exception> callback) {
        this.callback = callback;

        // setCallback may come before or after execute: if before, execute attaches the stored
        // callback; if after, this line forwards it to the request that was already sent.
        if (this.resolveEvent != null){
            resolveEvent.setCallback(callback);
        }
    }

    @Override
    public void execute() {
        Dialog activeDialog = conversationController.getActiveDialog();

        if (activeDialog != null) {
            String activeDialogId = activeDialog.getDialogId();
            // Ids are compared ignoring case, so an active dialog "ABC" matches a requested "abc".
            if (activeDialogId.equalsIgnoreCase(this.dialogId)) {
                String conversationId = activeDialog.getConversationId();
                this.resolveEvent = new CloseDialogRequest(SessionManager.getInstance().getController().accounts.getConnectionUrl(brandId), conversationId, activeDialogId, "Closed by Consumer");
                resolveEvent.setCallback(this.callback);
                SocketManager.getInstance().send(resolveEvent);
            }
            else{
                Logger.INSTANCE.error("CloseDialogCommand", ErrorCode.ERR_000000E3,
                        "The dialog with this ID (" + dialogId + ") is not an active dialog");
            }
        }
        else
            Logger.INSTANCE.error("CloseDialogCommand", ErrorCode.ERR_000000E4,
                    "No open dialog found. Aborting resolve conversation command.");
    }

}
