/*
 * Re-sends an attachment message that already exists in the store, identified by the event id
 * given at construction, instead of storing a new one. Its addMessageToDBAndSend override marks
 * that message QUEUED and refreshes its time. It then passes the new time and the sequence number
 * to the send listener, if one is set.
 */
package app.commands;

import app.sdk.messaging.MessagingController;
import app.sdk.messaging.model.ChatMessage;

import com.evdedex.infra.utils.MaskedMessage;

public class SendQueuedAttachmentCommand extends SendFileCommand {
    private long sequenceNumber;

    public SendQueuedAttachmentCommand(MessagingController context,
                                       String brandId, String conversationId,
                                       String dialogId, String visitorId,
                                       String consumerId, String messageText,
                                       String eventId, MaskedMessage userInfo,
                                       long sequenceNumber) {
        super(context, brandId, conversationId, dialogId, visitorId, consumerId, messageText, userInfo);
        this.sequenceNumber = sequenceNumber;
        // Set after super returns, so the state and time updates below target the existing
        // message's event id.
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
