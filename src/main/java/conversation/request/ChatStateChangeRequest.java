package conversation.request;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.ChatStateMessage;
import sdk.chat.infra.model.chat.ChatState;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes this side's chat state for a conversation and originator.
 */
public class ChatStateChangeRequest extends BaseRequest<ChatStateMessage.PublishEventResponse, ChatStateChangeRequest> {

    /**
     * Always ChatStateEvent. Nothing in this class reassigns it.
     */
    private ChatStateMessage.ChatStateEventType eventType = ChatStateMessage.ChatStateEventType.ChatStateEvent;

    private String conversationId;
    private String originatorId;
    private ChatState chatState;

    public ChatStateChangeRequest(String reqId, String conversationId, String originatorId, ChatState state) {
        super(reqId);
        this.conversationId = conversationId;
        this.originatorId = originatorId;
        this.chatState = state;
    }

    @Override
    protected String getData() {
        // The request id is embedded in the payload, so the reply can be matched to this request.
        return new ChatStateMessage(conversationId, originatorId, eventType, chatState).toJsonString(getRequestId());
    }

    @Override
    protected ResponseParser<ChatStateMessage.PublishEventResponse, ChatStateChangeRequest> createResponseParser() {
        return new ResponseParser<ChatStateMessage.PublishEventResponse, ChatStateChangeRequest>() {
            @Override
            protected boolean handle(ChatStateMessage.PublishEventResponse response) {
                // The reply is acknowledged without inspection, and no caller is notified.
                return true;
            }

            @Override
            protected ChatStateMessage.PublishEventResponse parse(JSONObject jsonObject)
                    throws JSONException {
                return new ChatStateMessage.PublishEventResponse(jsonObject);
            }

            @Override
            public String getMessageType() {
                // Same reply type as DeliveryStatusUpdateRequest.
                return "ms.PublishEventResponse";
            }
        };
    }

    @Override
    protected String getRequestName() {
        return "ChatStateChangeRequest";
    }
}
