/*
 * Publishes one chat message event over the socket for a conversation and handles the server's
 * acknowledgement. The caller sets the payload through setText or a subclass, and may change
 * content type, visitor, conversation and delivery receipt through setters before getData
 * serializes them into a ChatStateMessage. On a "ms.PublishEventResponse", the returned sequence
 * is stored for the event and for the conversation. The notification keyed by the request id is
 * then cancelled and the conversation is reset for the local message id. A lost request only
 * cancels that notification.
 */
package conversation.request;

import sdk.chat.api.model.message.ContentType;
import app.sdk.api.model.data.MessageReceipt;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.ChatStateMessage;
import sdk.chat.api.request.content.MessageContent;
import sdk.chat.api.request.content.TextContent;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import app.sdk.messaging.MessagingController;
import app.ams.connection.ConversationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request 'SendMessageRequest'
 */

public class SendMessageRequest extends BaseRequest<ChatStateMessage.PublishEventResponse, SendMessageRequest> {
    private ChatStateMessage.ChatStateEventType eventType = ChatStateMessage.ChatStateEventType.ContentEvent;
    private ContentType contentType = ContentType.text_plain;
    /**
     * Message content that getData serializes; it is null until setText or a subclass assigns it.
     */
    protected MessageContent payload;
    /**
     * Optional delivery receipt attached to the event; null sends the event without one.
     */
    private MessageReceipt deliveryStatusInfo = null;
    // Request details
    private final String localMessageId;
    private MessagingController appContext;
    // Message details
    private String conversationId;
    private final String eventId;
    private String visitorId;

    public SendMessageRequest(MessagingController appContext, String eventId, String localMessageId,
                              String brandId, String conversationId, String visitorId) {
        // The socket URL is resolved for the brand by the auth provider; the brand id itself is
        // not stored.
        super(appContext.authProvider.getSocketUrl(brandId));
        this.appContext = appContext;
        this.conversationId = conversationId;
        this.visitorId = visitorId;
        this.localMessageId = localMessageId;
        this.eventId = eventId;
    }

    @Override
    protected String getData() {
        return new ChatStateMessage(
                conversationId, visitorId, payload, eventType, contentType, eventId, deliveryStatusInfo)
                .toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "SendMessageRequest";
    }

    @Override
    protected ResponseParser<ChatStateMessage.PublishEventResponse, SendMessageRequest> getResponseParser() {
        return new ResponseParser<ChatStateMessage.PublishEventResponse, SendMessageRequest>() {

            @Override
            public String getType() {
                return "ms.PublishEventResponse";
            }

            @Override
            protected void onRequestLost() {
                super.onRequestLost();
                Logger.INSTANCE.info("SendMessageRequest",
                        getRequestId() + ": Request lost (socket closed) for send message request.");

                // The notification id is the request id cast to int, the same value cancelled in
                // handleResponse; the cast keeps only the low 32 bits of the long.
                appContext.messageManager.notificationManager.cancel((int) getRequestId());
            }

            @Override
            protected boolean handleResponse(ChatStateMessage.PublishEventResponse response) {
                // The sequence assigned by the server is recorded in two places: against this
                // event id in the message manager, and for the conversation in the message store.
                int sequence = response.getBody().sequence;
                Logger.INSTANCE.info("SendMessageRequest", "Got send message response eventId = " + eventId + ", with sequence = " + sequence);
                appContext.messageManager.setEventSequence(eventId, sequence);

                appContext.messageStore.updateSequence(conversationId, sequence);
                appContext.messageManager.notificationManager.cancel((int) getRequestId());

                ConversationUtils.resetConversation(appContext, localMessageId);
                return true;
            }

            @Override
            protected ChatStateMessage.PublishEventResponse createResponse(JSONObject object) throws JSONException {
                return new ChatStateMessage.PublishEventResponse(object);
            }
        };
    }

    public String getEventId() {
        return eventId;
    }

    /**
     * The setters return this so that calls can be chained, e.g.
     * setContentType(...).setVisitorId(...), before the request is sent.
     */
    public SendMessageRequest setContentType(ContentType contentType) {
        this.contentType = contentType;
        return this;
    }

    public SendMessageRequest setVisitorId(String visitorId) {
        this.visitorId = visitorId;
        return this;
    }

    public SendMessageRequest setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    /**
     * Logs the receipt body, or "null" when the receipt is cleared, before storing it for getData.
     */
    public void setDeliveryStatusInfo(MessageReceipt deliveryStatusInfo) {
        Logger.INSTANCE.debug("SendMessageRequest",
                "setInfo: Adding DeliveryStatusUpdateInfo with metadata: "
                        + (deliveryStatusInfo == null ? "null" : Logger.INSTANCE.format(deliveryStatusInfo.getBody())));

        this.deliveryStatusInfo = deliveryStatusInfo;
    }

    /**
     * Replaces any earlier payload with plain text content; the content type stays whatever
     * setContentType last set.
     */
    public void setText(String text) {
        payload = new TextContent(text);
    }
}
