/*
 * Sends a recorded voice clip through the file-send flow. The stored message is tagged as a voice
 * message whatever the masking, and its content is kept as a data URI.
 */
package app.commands;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

import com.evdedex.infra.utils.MaskedMessage;

public class SendVoiceMessageCommand extends SendFileCommand {

    public SendVoiceMessageCommand(MessagingController context, String brandId, String conversationId, String dialogId, String visitorId, String consumerId, String messageText, MaskedMessage userInfo, final String mimeType) {
        super(context, brandId, conversationId, dialogId, visitorId, consumerId, messageText, userInfo, mimeType);
    }

    @Override
    public void onUploadSuccess(String cloudFileId, String fileName, final String base64file) {
        // The data URI is written after super returns, so it is the value left in fileUri; e.g.
        // mime type audio/mp4 and content AAA give data:audio/mp4;base64,AAA.
        super.onUploadSuccess(cloudFileId, fileName, base64file);
        // voice messages keep their content as a base64 data URI
        fileUri = "data:" + mimeType + ";base64," + base64file;
    }

    @Override
    protected ChatMessage.MessageType getMessageType(MaskedMessage userInfo) {
        return ChatMessage.MessageType.CONSUMER_VOICE;
    }
}
