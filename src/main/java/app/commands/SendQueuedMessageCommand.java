/*
 * Re-sends an already stored file message under its existing event id. Rather than inserting a
 * row, the override marks that message QUEUED and refreshes its time. It then reports the new time
 * and the sequence number to the send listener when one is set.
 */
package app.commands;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

import com.evdedex.infra.utils.MaskedMessage;

public class SendQueuedMessageCommand extends SendFileCommand {
    private long sequenceNumber;

    public SendQueuedMessageCommand(MessagingController context, String brandId, String conversationId, String dialogId, String visitorId, String consumerId, String messageText, MaskedMessage userInfo, final String mimeType, final String existingEventId, long sequence) {
        super(context, brandId, conversationId, dialogId, visitorId, consumerId, messageText, userInfo, mimeType);
        this.sequenceNumber = sequence;
        eventId = existingEventId;
    }

    private void onSequenceReceived(Long returnValue) {
        messageTime = returnValue;
        // The refreshed time is kept in messageTime before the listener sees it, and it is kept
        // even when no listener is set.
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
