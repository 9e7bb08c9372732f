/*
 * Sends a close request for one conversation over the socket, reusing the rating message format
 * with the default rating and the CLOSE status. Its response parser treats any status above 201 as
 * a failure. It passes the outcome to an optional callback, which has to be set through
 * setCallback before the response arrives.
 */
package conversation.request;

import java.net.HttpURLConnection;

import sdk.chat.api.model.conversation.ConversationStatus;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.RatingMessage;
import sdk.chat.api.request.StringResponse;
import app.sdk.infra.Callback;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request 'ResolveConversationRequest'
 */

public class ResolveConversationRequest extends BaseRequest<StringResponse, ResolveConversationRequest>{
    private String conversationId;
    /**
     * Optional listener; while it is null, results are only logged.
     */
    private Callback<String, Throwable> responseCallback;

    public ResolveConversationRequest(String socketUrl, String conversationId){
        super(socketUrl);
        this.conversationId = conversationId;
    }

    @Override
    protected String getData() {
        return new RatingMessage(conversationId, RatingMessage.getDefaultRating(), ConversationStatus.CLOSE).toJsonString(getRequestId());
    }


    @Override
    protected String getRequestName() {
        return "ResolveConversationRequest";
    }

    @Override
    protected ResponseParser<StringResponse, ResolveConversationRequest> getResponseParser() {
        return new ResponseParser<StringResponse, ResolveConversationRequest>() {
            @Override
            public String getType() {
                // Returns null, so this parser declares no message type name.
                return null;
            }

            @Override
            protected boolean handleResponse(final StringResponse response) {
                // Codes 200 and 201 count as success and pass the response body to onSuccess. Any
                // higher code, e.g. 400, goes to onError as an Exception that carries the response
                // text. The response is logged and reported as handled either way.
                if (response.statusCode > HttpURLConnection.HTTP_CREATED) {
                    Logger.INSTANCE.warn(getRequestName(), "Received bad response (" + response.statusCode + ").");
                    if (responseCallback != null)
                        responseCallback.onError(new Exception("Failed to resolve conversation, response: " + response));
                } else {
                    if (responseCallback != null)
                        responseCallback.onSuccess(response.getBody());
                }
                Logger.INSTANCE.debug(getRequestName(), "Got resolve conversation response: " + response);
                return true;
            }

            @Override
            protected StringResponse createResponse(JSONObject object) throws JSONException {
                return new StringResponse(object);
            }

        };
    }

    public void setCallback(Callback<String, Throwable> callback) {
        this.responseCallback = callback;
    }
}
