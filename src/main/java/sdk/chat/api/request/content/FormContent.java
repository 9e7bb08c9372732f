/*
 * Produces a secure form submission as a JSON object of the dialog id and the message text; a null
 * value leaves its name out.
 */
package sdk.chat.api.request.content;

import sdk.chat.api.request.SocketMessage;

/**
 * A secure form's submission on a dialog.
 */
public class FormContent extends MessageContent {

    private final String dialogId;
    private final String messageText;

    public FormContent(String dialogId, String messageText) {
        this.dialogId = dialogId;
        this.messageText = messageText;
    }

    @Override
    public Object getMessage() {
        return SocketMessage.object("dialogId", dialogId, "messageText", messageText);
    }
}
