/*
 * Sends a delivery status for a set of message sequences in one dialog. getData turns the list
 * into an int array and names the status by its enum constant. It also adds receipt metadata if
 * any was set. The publish reply is accepted unchecked. setMessageMeta must be called before
 * getData builds the payload for the metadata to be included.
 */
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
 * Reports a delivery status for a list of sequences in a dialog, as an AcceptStatusEvent.
 */
public class DeliveryStatusUpdateRequest extends BaseRequest<ChatStateMessage.PublishEventResponse, DeliveryStatusUpdateRequest> {

    private ChatStateMessage.ChatStateEventType eventType = ChatStateMessage.ChatStateEventType.AcceptStatusEvent;

    private String dialogId;
    private String conversationId;
    private DeliveryStatus status;
    private List<Integer> sequences;
    /**
     * Stays null unless setMessageMeta is called; a null value is passed into the message as it
     * is.
     */
    private MessageReceipt messageMeta = null;


    public DeliveryStatusUpdateRequest(String socketUrl, String dialogId, String conversationId, DeliveryStatus status, List<Integer> sequences) {
        super(socketUrl);
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.status = status;
        this.sequences = sequences;
    }

    @Override
    protected String getData() {
        // Unboxes the sequences in list order. A null element throws a NullPointerException.
        int[] sequenceArray = new int[sequences.size()];
        int i = 0;
        for(Integer sequence : sequences) {
            sequenceArray[i++] = sequence.intValue();
        }
        // status.name() sends the constant's Java name, so renaming a DeliveryStatus constant
        // changes what goes over the wire.
        return new ChatStateMessage(dialogId, conversationId, eventType, status.name(), sequenceArray,messageMeta).toJsonString(getRequestId());
    }

    @Override
    protected ResponseParser<ChatStateMessage.PublishEventResponse, DeliveryStatusUpdateRequest> createResponseParser() {
        return new ResponseParser<ChatStateMessage.PublishEventResponse, DeliveryStatusUpdateRequest>() {
            @Override
            protected boolean handle(ChatStateMessage.PublishEventResponse response) {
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
