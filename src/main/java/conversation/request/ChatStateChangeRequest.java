/*
 * Publishes a ChatState without acting on the reply. getData serializes a ChatStateMessage with
 * the dialog id, the conversation id, the fixed event type and the state. The matching
 * ms.PublishEventResponse is accepted without inspection. The socket address is taken as given
 * from the caller.
 */
package conversation.request;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.ChatStateMessage;
import sdk.chat.infra.model.chat.ChatState;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Publishes this side's chat state on a dialog.
 */
public class ChatStateChangeRequest extends BaseRequest<ChatStateMessage.PublishEventResponse, ChatStateChangeRequest> {

    /**
     * Fixed to ChatStateEvent. The delivery status request sends the same message class with
     * AcceptStatusEvent instead, so this field is what tells the two kinds of message apart.
     */
    private ChatStateMessage.ChatStateEventType eventType = ChatStateMessage.ChatStateEventType.ChatStateEvent;

    private String dialogId;
    private String conversationId;
    private ChatState chatState;

    public ChatStateChangeRequest(String socketUrl, String dialogId, String conversationId, ChatState state) {
        super(socketUrl);
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.chatState = state;
    }

    @Override
    protected String getData() {
        return new ChatStateMessage(dialogId, conversationId, eventType, chatState).toJsonString(getRequestId());
    }

    @Override
    protected ResponseParser<ChatStateMessage.PublishEventResponse, ChatStateChangeRequest> createResponseParser() {
        return new ResponseParser<ChatStateMessage.PublishEventResponse, ChatStateChangeRequest>() {
            @Override
            protected boolean handle(ChatStateMessage.PublishEventResponse response) {
                // Nothing in the reply is acted on here; returning true only marks it consumed.
                return true;
            }

            @Override
            protected ChatStateMessage.PublishEventResponse parse(JSONObject jsonObject)
                    throws JSONException {
                return new ChatStateMessage.PublishEventResponse(jsonObject);
            }

            @Override
            public String getMessageType() {
                return "ms.PublishEventResponse";
            }
        };
    }

    @Override
    protected String getRequestName() {
        return "ChatStateChangeRequest";
    }
}
