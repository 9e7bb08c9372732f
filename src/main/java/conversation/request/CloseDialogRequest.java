/*
 * Closes a dialog by sending a DialogChange message with the CLOSE action and a reason. The
 * server's numeric code is then turned into success or failure for an optional callback. handle
 * reads the callback field when the reply is processed, so setCallback must run before the reply
 * arrives. Without a callback, only the log records the result.
 */
package conversation.request;

import app.sdk.api.model.state.DialogAction;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.RatingMessage;
import sdk.chat.api.request.StringResponse;
import app.sdk.infra.Callback;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

public class CloseDialogRequest extends BaseRequest<StringResponse, CloseDialogRequest> {

    private final String dialogId;
    private final String reason;

    /**
     * Optional and replaceable; when null, the outcome is only logged.
     */
    private Callback<Integer, Exception> callback;
    private final String conversationId;

    public CloseDialogRequest(String socketUrl,String conversationId, String dialogId, String reason) {
        super(socketUrl);
        this.dialogId = dialogId;
        this.conversationId = conversationId;
        this.reason = reason;
    }

    @Override
    protected ResponseParser<StringResponse, CloseDialogRequest> createResponseParser() {
        return new ResponseParser<StringResponse, CloseDialogRequest>() {
            @Override
            protected boolean handle(StringResponse response) {
                // Only 2xx codes count as success. For example, 204 goes to onSuccess(204), while
                // 199 or 404 goes to onError with an Exception whose message is the code as text,
                // such as "404".
                if (response.code < 200 || response.code >= 300) {
                    Logger.INSTANCE.error("CloseDialogRequest", ErrorCode.ERR_000000C2, "Error, close dialog response code: " + response.code);
                    if (callback!= null) {
                        callback.onError(new Exception(String.valueOf(response.code)));
                    }
                } else {
                    Logger.INSTANCE.debug("CloseDialogRequest", "Succeeded, close dialog response code: " + response.code);
                    if (callback!= null) {
                        callback.onSuccess(response.code);
                    }
                }
                return true;
            }

            @Override
            protected StringResponse parse(JSONObject jsonObject) throws JSONException {
                return new StringResponse(jsonObject);
            }

            @Override
            public String getMessageType() {
                return null;
            }
        };
    }

    @Override
    protected String getData() {
        // The reason string is sent exactly as given. Together with DialogAction.CLOSE it forms
        // the DialogChange payload, which is serialized under this request's id.
        return new RatingMessage(conversationId,dialogId, "DialogChange", reason,DialogAction.CLOSE).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "CloseDialogRequest";
    }

    /**
     * Replaces any earlier callback; passing null turns notification off.
     */
    public void setCallback(Callback<Integer, Exception> callback) {
        this.callback = callback;
    }
}
