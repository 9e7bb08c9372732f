package app.commands;

import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.a0;

import app.ams.connection.Dialog2;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.messaging.network.queue.RequestType;
import conversation.request.SendFileRequest;

/**
 * Sends a file message: the message is stored like a text message, the file is uploaded, and once
 * the upload succeeds the file message is published on the open dialog.
 */
public class SendFileCommand extends SendMessageCommand {

    /**
     * Told when a resent file message gets a new time.
     */
    public interface SendListener {
        void onTimeUpdated(long messageTime, long sequence);
    }

    protected final String dialogId;
    protected final String visitorId;
    protected final String messageText;
    protected final String mimeType;
    protected long messageTime;
    protected String fileUri;
    protected SendListener sendListener;

    public SendFileCommand(MessagingController context, String brandId, String conversationId, String dialogId,
                           String visitorId, String consumerId, String messageText, a0 userInfo) {
        this(context, brandId, conversationId, dialogId, visitorId, consumerId, messageText, userInfo, null);
    }

    public SendFileCommand(MessagingController context, String brandId, String conversationId, String dialogId,
                           String visitorId, String consumerId, String messageText, a0 userInfo, String mimeType) {
        super(context, conversationId, brandId, userInfo);
        this.dialogId = dialogId;
        this.visitorId = visitorId;
        this.consumerId = consumerId;
        this.messageText = messageText;
        this.mimeType = mimeType;
    }

    protected ChatMessage.MessageType getMessageType(a0 userInfo) {
        return ChatMessage.MessageType.CONSUMER_FILE;
    }

    @Override
    protected ChatMessage createChatMessage(String dialogId, a0 userInfo) {
        messageTime = System.currentTimeMillis();
        return new ChatMessage(consumerId, messageText, messageTime, dialogId, eventId, getMessageType(userInfo),
                ChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
    }

    /**
     * The stored message waits for its file. Uploading to the file storage is not built yet, so
     * the message turns to ERROR instead of waiting for an upload that never starts.
     */
    @Override
    protected void sendMessageIfDialogIsOpen() {
        Logger.INSTANCE.error("SendFileCommand", ErrorCode.ERR_000000A8,
                "File upload is not available; message " + eventId + " is not sent");
        context.messages.updateMessageState(eventId, ChatMessage.MessageState.ERROR);
    }

    /**
     * The file is stored under cloudFileId: the file message is published on the open dialog.
     */
    public void onUploadSuccess(String cloudFileId, String fileName, final String base64file) {
        Dialog2 dialog = context.dialogs.getActiveDialog();
        if (dialog == null || !dialog.isOpen()) {
            Logger.INSTANCE.error("SendFileCommand", ErrorCode.ERR_000000A9,
                    "onUploadSuccess: no open dialog for file message " + eventId);
            context.messages.updateMessageState(eventId, ChatMessage.MessageState.ERROR);
            return;
        }
        SendFileRequest request = new SendFileRequest(context, eventId, conversationId, brandId,
                dialog.getDialogId(), dialog.getConversationId());
        request.setFileInfo(fileName, mimeType, cloudFileId, null);
        SocketManager.getInstance().send(request);
        context.messages.pendingRequests.add(RequestType.PUBLISH, (int) request.getRequestId(), brandId,
                dialog.getDialogId(), eventId);
    }
}
