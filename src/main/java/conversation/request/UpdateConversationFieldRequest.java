/*
 * Sends a change to one conversation's fields, serialized as a "ParticipantsChange" rating message
 * built from the field list. The response parser reports success for status 200 or 201 with the
 * response body, and failure for any higher code. Both outcomes go through the callback set with
 * setCallback, if one is present. A null response throws a NullPointerException and is not
 * reported to the callback.
 */
package conversation.request;

import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.RatingMessage;
import sdk.chat.api.request.StringResponse;
import app.sdk.infra.Callback;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import sdk.chat.messaging.model.ConversationField;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request 'UpdateConversationFieldRequest'
 */

public final class UpdateConversationFieldRequest extends BaseRequest<StringResponse, UpdateConversationFieldRequest> {

    private final String conversationId;
    /**
     * The list is held by reference and read only when getData runs, so changes made to it before
     * sending are included.
     */
    private final ArrayList<ConversationField> conversationFieldList;
    /**
     * Fixed name set in the constructor; getRequestName returns it and the response handler uses
     * it as the log tag.
     */
    private final String requestName;
    /**
     * Optional listener that has to be set before the response arrives; while it is null, results
     * are only logged.
     */
    private Callback<String, Throwable> callback;


    public UpdateConversationFieldRequest(String socketUrl, String conversationId, ArrayList<ConversationField> conversationFieldList) {
        super(socketUrl);

        this.conversationId = conversationId;
        this.conversationFieldList = conversationFieldList;
        this.requestName = "UpdateConversationFieldRequest";
    }

    @Override
    protected String getData() {
        // The field list is serialized at send time together with this request's id.
        return new RatingMessage(this.conversationId, "ParticipantsChange", this.conversationFieldList).toJsonString(this.getRequestId());
    }

    @Override
    protected String getRequestName() {
        return this.requestName;
    }

    @Override
    protected ResponseParser<StringResponse, UpdateConversationFieldRequest> getResponseParser() {

        return new ResponseParser<StringResponse, UpdateConversationFieldRequest>() {
            @Override
            public String getType() {
                // Returns null, so this parser declares no message type name.
                return null;
            }

            @Override
            protected boolean handleResponse(StringResponse response) {
                // A null response maps to a null status and throws straight away, so neither
                // callback method runs.
                Integer statusCode = response != null ? response.statusCode : null;
                if (statusCode == null) {
                    throw new NullPointerException();
                }

                // For example, 201 takes the success branch and passes the body to onSuccess,
                // while 204 is above 201 and goes to onError.
                if (statusCode > HttpURLConnection.HTTP_CREATED) {
                    Logger.INSTANCE.warn(UpdateConversationFieldRequest.this.getRequestName(), "Received bad response ( " + response.statusCode + " ).");
                    Callback<String, Throwable> responseCallback = UpdateConversationFieldRequest.this.callback;
                    if (responseCallback != null) {
                        responseCallback.onError(new Exception("Failed to update conversation field, response: " + response));
                    }
                } else {
                    Logger.INSTANCE.debug(UpdateConversationFieldRequest.this.getRequestName(), "Successfully updated conversation fields: " + response);
                    Callback<String, Throwable> responseCallback = UpdateConversationFieldRequest.this.callback;
                    if (responseCallback != null) {
                        responseCallback.onSuccess(response.getBody());
                    }
                }

                // Returns true on both branches, so the response counts as handled.
                return true;
            }

            @Override
            protected StringResponse createResponse(JSONObject object) throws JSONException {
                return new StringResponse(object);
            }
        };
    }

    /**
     * Replaces any earlier callback; only the latest one is told of the outcome.
     */
    public final void setCallback(Callback<String, Throwable> callBack) {
        this.callback = callBack;
    }
}
