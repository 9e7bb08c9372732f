package app.commands;

import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.evdedex.infra.utils.EncryptionVersion;
import com.evdedex.infra.utils.LocalBroadcast;
import com.evdedex.infra.utils.UriUtils;
import com.evdedex.infra.utils.MaskedMessage;

import app.ams.connection.Dialog;
import app.errors.ErrorCode;
import app.sdk.infra.SdkCore;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;
import app.sdk.messaging.network.queue.RequestType;
import conversation.request.GetUrlForUploadRequest;
import conversation.request.SendFileRequest;
import sdk.chat.api.model.EventSink;
import sdk.chat.api.request.UrlData;
import sdk.core.infra.db.DataCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a file message: the message is stored like a text message, the file is uploaded to the
 * url the socket hands out, and once the upload succeeds the file message is published.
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
    private static final OkHttpClient UPLOADS = new OkHttpClient();
    /** The upload error the conversation screen tells the consumer about. */
    private static final String SIZE_ERROR = "Unsupported file size";

    public SendFileCommand(MessagingController context, String brandId, String conversationId, String dialogId,
                           String visitorId, String consumerId, String messageText, MaskedMessage userInfo) {
        this(context, brandId, conversationId, dialogId, visitorId, consumerId, messageText, userInfo, null);
    }

    public SendFileCommand(MessagingController context, String brandId, String conversationId, String dialogId,
                           String visitorId, String consumerId, String messageText, MaskedMessage userInfo, String mimeType) {
        super(context, conversationId, brandId, userInfo);
        this.dialogId = dialogId;
        this.visitorId = visitorId;
        this.consumerId = consumerId;
        this.messageText = messageText;
        this.mimeType = mimeType;
    }

    protected ChatMessage.MessageType getMessageType(MaskedMessage userInfo) {
        return ChatMessage.MessageType.CONSUMER_FILE;
    }

    @Override
    protected ChatMessage createChatMessage(String dialogId, MaskedMessage userInfo) {
        messageTime = System.currentTimeMillis();
        return new ChatMessage(consumerId, messageText, messageTime, dialogId, eventId, getMessageType(userInfo),
                ChatMessage.MessageState.PENDING, EncryptionVersion.NONE);
    }

    /**
     * Sets where the file to send is: a file or content uri.
     */
    public SendFileCommand setFileUri(String fileUri) {
        this.fileUri = fileUri;
        return this;
    }

    /**
     * Stores the file message as a text message is stored (a queued resend marks the stored one
     * instead), then uploads the file: the socket hands out an upload url, the file goes there,
     * and onUploadSuccess sends the file message. A file that cannot be read is not stored.
     */
    @Override
    public void execute() {
        Uri uri = Uri.parse(fileUri);
        byte[] bytes;
        try (InputStream in = SdkCore.instance.getApplicationContext().getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            bytes = out.toByteArray();
        } catch (IOException | RuntimeException e) {
            onUploadFailed("Cannot read " + fileUri + ": " + e);
            return;
        }
        super.execute();
        String fileName = UriUtils.getFileName(uri, SdkCore.instance.getApplicationContext());
        String fileType = mimeType != null ? mimeType : "application/octet-stream";
        SocketManager.getInstance().send(new GetUrlForUploadRequest(context, brandId, bytes.length, fileName, new EventSink() {
            @Override
            public void onSuccess(UrlData urlData) {
                String url = "https://" + context.accounts.getDomain(brandId, "swift") + urlData.relativePath;
                UPLOADS.newCall(new okhttp3.Request.Builder().url(url).put(RequestBody.create(MediaType.parse(fileType), bytes))
                        .build()).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        response.close();
                        if (!response.isSuccessful()) {
                            onUploadFailed(response.code() == HttpURLConnection.HTTP_ENTITY_TOO_LARGE ? SIZE_ERROR : "Upload of " + fileName + " failed: HTTP " + response.code());
                            return;
                        }
                        context.messages.addFile(eventId, android.webkit.MimeTypeMap.getSingleton().getExtensionFromMimeType(fileType), urlData.relativePath,
                                "file".equals(uri.getScheme()) ? uri.getPath() : null);
                        // on the database thread, after the message is stored and in step with its dialog's changes
                        new DataCommand<>(() -> {
                            onUploadSuccess(urlData.relativePath, fileName, Base64.encodeToString(bytes, Base64.NO_WRAP));
                            return null;
                        }).execute();
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        onUploadFailed("Upload of " + fileName + " failed: " + e);
                    }
                });
            }

            @Override
            public void onError(String message) {
                // A named file's upload is refused (400) for its size
                onUploadFailed(message.startsWith("response code: 400") ? SIZE_ERROR : "No upload url for " + fileName + ": " + message);
            }
        }));
    }

    /**
     * The file message is sent once its file is uploaded (onUploadSuccess), not when it is stored.
     */
    @Override
    protected void sendMessageIfDialogIsOpen() {
    }

    /**
     * The message (once stored) fails, and the screens hear why.
     */
    private void onUploadFailed(String error) {
        Logger.INSTANCE.error("SendFileCommand", ErrorCode.ERR_000000A8, error + "; message " + eventId + " is not sent");
        if (eventId != null) {
            new DataCommand<>(() -> {
                context.messages.updateMessageState(eventId, ChatMessage.MessageState.ERROR);
                return null;
            }).execute();
        }
        Bundle extras = new Bundle();
        extras.putString("KEY_FILE_UPLOAD_ERROR", error);
        LocalBroadcast.sendBroadcast("BROADCAST_FILE_UPLOAD_FAILED", extras);
    }

    /**
     * The file is stored under cloudFileId: the file message is published on the open dialog, or
     * waits for the dialog a new conversation asked for.
     */
    public void onUploadSuccess(String cloudFileId, String fileName, final String base64file) {
        Dialog dialog = context.dialogs.getActiveDialog();
        if (dialog == null || !dialog.isActive()) {
            Logger.INSTANCE.error("SendFileCommand", ErrorCode.ERR_000000A9,
                    "onUploadSuccess: no open dialog for file message " + eventId);
            context.messages.updateMessageState(eventId, ChatMessage.MessageState.ERROR);
            return;
        }
        SendFileRequest request = new SendFileRequest(context, eventId, conversationId, brandId,
                dialog.getDialogId(), dialog.getConversationId());
        request.setFileInfo(fileName, mimeType, cloudFileId, null, messageText);
        if (!dialog.isOpen()) {
            dialog.getDetails().addPendingRequest(request);
            return;
        }
        SocketManager.getInstance().send(request);
        context.messages.pendingRequests.add(RequestType.PUBLISH, (int) request.getRequestId(), brandId,
                dialog.getDialogId(), eventId);
    }
}
