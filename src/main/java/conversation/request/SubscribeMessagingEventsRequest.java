/*
 * Subscribes to the messaging events of one dialog within a conversation, starting from a given
 * sequence. Response handling goes to a SubscribeMessagingEventsResponseHandler bound to the same
 * dialog id.
 */
package conversation.request;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.SubscribeMessagingEventsMessage;
import sdk.chat.api.request.SubscribeMessagingEventsMessage.SubscribeMessagingEventsResponse;
import sdk.chat.infra.network.socket.ResponseParser;

/**
 * Request 'SubscribeMessagingEvents'
 */

public final class SubscribeMessagingEventsRequest extends BaseRequest<SubscribeMessagingEventsResponse,
        SubscribeMessagingEventsRequest> {

    public static final Companion Companion = new Companion();
    private final String conversationId;
    private final String dialogId;
    /**
     * Sequence to resume from, taken from the constructor's lastSequence; because it is an Integer
     * it may be null.
     */
    private final Integer fromSequence;

    public SubscribeMessagingEventsRequest(String socketUrl, String conversationId, String dialogId, Integer lastSequence) {
        super(socketUrl);
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        fromSequence = lastSequence;
    }

    @Override
    protected String getData() {
        return new SubscribeMessagingEventsMessage(this.conversationId, this.dialogId, this.fromSequence).toJsonString(this.getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "ms.SubscribeMessagingEvents";
    }

    @Override
    protected ResponseParser<SubscribeMessagingEventsResponse, SubscribeMessagingEventsRequest> getResponseParser() {
        // A new handler is created on each call and carries the dialog id, so a failure is
        // reported for the dialog this request subscribed to.
        return new SubscribeMessagingEventsResponseHandler(dialogId);
    }

    /**
     * Holds no members, and its private constructor prevents creation outside the enclosing class.
     */
    public static final class Companion {
        private Companion() {
        }
    }
}
