/*
 * Sends a change to a conversation's TTR setting, built from a TtrType and an integer value, and
 * only logs the server's StringResponse reply. Nothing is handed back to a caller, so the outcome
 * of the change shows up only in the debug log.
 */
package conversation.request;

import app.sdk.api.model.dialogs.TtrType;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.RatingMessage;
import sdk.chat.api.request.StringResponse;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeConversationTtrRequest extends BaseRequest<StringResponse, ChangeConversationTtrRequest> {
    private String conversationId;
    private TtrType ttrType;
    /**
     * Passed into the message unchanged; no range check happens here.
     */
    private int ttr;

    public ChangeConversationTtrRequest(String reqId, String conversationId, TtrType type, int ttr) {
        super(reqId);
        this.conversationId = conversationId;
        this.ttrType = type;
        this.ttr = ttr;
    }

    @Override
    protected String getData() {
        // The payload is a RatingMessage tagged "TTRField", serialized with this request's id so
        // the reply can be matched to it.
        return new RatingMessage(conversationId, "TTRField", ttrType, ttr).toJsonString(getRequestId());
    }

    @Override
    protected ResponseParser<StringResponse, ChangeConversationTtrRequest> createResponseParser() {
        return new ResponseParser<StringResponse, ChangeConversationTtrRequest>() {
            @Override
            protected boolean handle(StringResponse response) {
                Logger.INSTANCE.debug("ChangeConversationTTRRequest", "Got change ttr response: " + response.getBody());
                // Returns true whatever the body says; the reply is consumed and logged, never
                // checked.
                return true;
            }

            @Override
            protected StringResponse parse(JSONObject jsonObject) throws JSONException {
                return new StringResponse(jsonObject);
            }

            @Override
            public String getMessageType() {
                return "StringResponse";
            }
        };
    }

    @Override
    protected String getRequestName() {
        return "ChangeConversationTTRRequest";
    }
}
