/*
 * Submits a satisfaction rating for a conversation. The constructor derives a status from the two
 * rating values once. getData then sends both values with that status in a CSATRate message. The
 * reply is only logged.
 */
package conversation.request;

import sdk.chat.api.model.state.RatingStatus;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.RatingMessage;
import sdk.chat.api.request.StringResponse;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CsatRequest extends BaseRequest<StringResponse, CsatRequest> {
    private int ratingFrom;
    private int ratingTo;
    private RatingStatus ratingStatus;
    private String conversationId;

    public CsatRequest(String reqId, String conversationId, int ratingFrom, int ratingTo) {
        super(reqId);
        this.conversationId = conversationId;
        this.ratingFrom = ratingFrom;
        this.ratingTo = ratingTo;

        // -1 for both values marks a skipped survey
        if (ratingFrom > 0 && ratingTo > 0) {
            ratingStatus = RatingStatus.FILLED;
        } else if (ratingFrom == -1 && ratingTo == -1){
            ratingStatus = RatingStatus.SKIPPED;
        } else {
            ratingStatus = RatingStatus.PARTIALLY_FILLED;
        }
    }

    @Override
    protected String getData() {
        return new RatingMessage(conversationId, "CSATRate", ratingFrom, ratingTo, ratingStatus).toJsonString(getRequestId());
    }

    @Override
    protected ResponseParser<StringResponse, CsatRequest> createResponseParser() {
        return new ResponseParser<StringResponse, CsatRequest>() {
            @Override
            protected boolean handle(StringResponse response) {
                Logger.INSTANCE.debug("CsatRequest", "Got resolve response: " + response.getBody());
                // Returns true for every reply; the body is logged, not checked.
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
        return "CsatRequest";
    }
}
