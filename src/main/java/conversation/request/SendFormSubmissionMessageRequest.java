/*
 * Sends a secure form submission as a content event, reusing SendMessageRequest's response
 * handling. It builds its own payload as a FormContent from the dialog id and message text. It
 * keeps its own copies of the conversation, visitor and event ids, so later setConversationId or
 * setVisitorId calls on the parent do not reach this payload.
 */
package conversation.request;

import sdk.chat.api.model.message.ContentType;
import sdk.chat.api.request.ChatStateMessage;
import sdk.chat.api.request.content.FormContent;
import sdk.chat.api.request.content.MessageContent;
import app.sdk.messaging.MessagingController;

/**
 * Request 'SendFormSubmissionMessageRequest'
 */
public class SendFormSubmissionMessageRequest extends SendMessageRequest {

    private ChatStateMessage.ChatStateEventType eventType = ChatStateMessage.ChatStateEventType.ContentEvent;
    private ContentType contentType = ContentType.forms_secure_submission;
    protected MessageContent formContent;
    private String conversationId;
    private String visitorId;
    private final String eventId;
    private String dialogId;
    private String messageText;

    public SendFormSubmissionMessageRequest(MessagingController appContext, String eventId, String localMessageId, String brandId, String conversationId, String visitorId, String dialogId, String messageText) {
        super(appContext, eventId, localMessageId, brandId, conversationId, visitorId);
        this.conversationId = conversationId;
        this.visitorId = visitorId;
        this.eventId = eventId;
        this.dialogId = dialogId;
        this.messageText = messageText;
        // The form content is built once, from the constructor arguments, and getData sends it
        // unchanged.
        formContent = new FormContent(dialogId, messageText);
    }

    @Override
    protected String getData() {
        // The last argument is null, so no delivery receipt is attached, unlike the parent's
        // getData.
        return new ChatStateMessage(
                conversationId, visitorId, formContent, eventType, contentType, eventId, null)
                .toJsonString(getRequestId());
    }

    @Override
    public void setText(String text) {
        // The submission keeps the text it was created with
        formContent = new FormContent(dialogId, messageText);
    }

    @Override
    protected String getRequestName() {
        return "SendFormSubmissionMessageRequest";
    }
}
