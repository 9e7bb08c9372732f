/*
 * Re-sends an already stored voice message, keeping its parent's voice message type and base64
 * content handling while reusing the existing event id. Instead of inserting a new row, the
 * override sets that message to QUEUED and refreshes its time. It then passes the new time and the
 * sequence number to the send listener if one is present.
 */
package app.commands;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

import com.evdedex.infra.utils.MaskedMessage;

public class SendQueuedVoiceCommand extends SendVoiceMessageCommand {
    private long sequenceNumber;

    public SendQueuedVoiceCommand(MessagingController context, String brandId, String conversationId, String dialogId, String visitorId, String consumerId, String messageText, MaskedMessage userInfo, final long seqNum, final String mimeType, final String eventId) {
        super(context, brandId, conversationId, dialogId, visitorId, consumerId, messageText, userInfo, mimeType);
        this.sequenceNumber = seqNum;
        // Assigned after super so the updates use the given existing id.
        this.eventId = eventId;
    }

    private void onSequenceReceived(Long returnValue) {
        messageTime = returnValue;
        if (sendListener != null) sendListener.onTimeUpdated(messageTime, sequenceNumber);
    }

    @Override
    protected void addMessageToDBAndSend(String dialogId, MaskedMessage userInfo) {
        // move the existing message to QUEUED state
        context.messages.updateMessageState(eventId, ChatMessage.MessageState.QUEUED);

        // then refresh its time and notify the listener
        context.messages.updateMessageTime(eventId)
                .onResult(returnValue -> this.onSequenceReceived(returnValue))
                .execute();
    }
}
