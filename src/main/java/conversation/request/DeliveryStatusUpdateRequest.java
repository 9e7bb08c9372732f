package conversation.request;

import java.util.List;

import app.sdk.api.model.data.MessageReceipt;
import app.sdk.api.model.state.DeliveryStatus;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.ChatStateMessage;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports a delivery status for a list of event ids in a conversation, as an AcceptStatusEvent.
 */
public class DeliveryStatusUpdateRequest extends BaseRequest<ChatStateMessage.PublishEventResponse, DeliveryStatusUpdateRequest> {

    private ChatStateMessage.ChatStateEventType eventType = ChatStateMessage.ChatStateEventType.AcceptStatusEvent;

    private String conversationId;
    private String participantId;
    private DeliveryStatus status;
    private List<Integer> eventIds;
    /**
     * Stays null unless setMessageMeta is called before getData builds the payload.
     */
    private MessageReceipt messageMeta = null;


    public DeliveryStatusUpdateRequest(String reqId, String conversationId, String participantId, DeliveryStatus status, List<Integer> eventIds) {
        super(reqId);
        this.conversationId = conversationId;
        this.participantId = participantId;
        this.status = status;
        // The list is kept by reference, so changes made before getData runs show up in the
        // payload.
        this.eventIds = eventIds;
    }

    @Override
    protected String getData() {
        // Unboxes the ids in list order, for example [3, 7] becomes {3, 7}. An empty list gives an
        // empty array, and a null element throws a NullPointerException.
        int[] intEventIDs = new int[eventIds.size()];
        int i = 0;
        for(Integer intObj : eventIds) {
            intEventIDs[i++] = intObj.intValue();
        }
        // The status is sent by its enum constant name.
        return new ChatStateMessage(conversationId, participantId, eventType, status.name(), intEventIDs,messageMeta).toJsonString(getRequestId());
    }

    @Override
    protected ResponseParser<ChatStateMessage.PublishEventResponse, DeliveryStatusUpdateRequest> createResponseParser() {
        return new ResponseParser<ChatStateMessage.PublishEventResponse, DeliveryStatusUpdateRequest>() {
            @Override
            protected boolean handle(ChatStateMessage.PublishEventResponse response) {
                // The reply is acknowledged without inspection.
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
        return "DeliveryStatusUpdateRequest";
    }

    public void setMessageMeta(MessageReceipt messageMeta) {
        this.messageMeta = messageMeta;
    }
}
