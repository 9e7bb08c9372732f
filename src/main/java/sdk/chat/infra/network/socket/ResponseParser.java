package sdk.chat.infra.network.socket;

import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses and handles the socket messages of one type. Subclasses use either spelling:
 * getMessageType/handle/parse(JSONObject)/resolveParser or getType/handleResponse/createResponse/parse(String).
 * Dispatch calls the first, whose defaults call the second.
 */
public class ResponseParser<R, Q> {

    public String getMessageType() {
        return getType();
    }

    public String getType() {
        return null;
    }

    protected boolean handle(R response) {
        return handleResponse(response);
    }

    protected boolean handleResponse(R response) {
        return false;
    }

    protected R parse(JSONObject jsonObject) throws JSONException {
        return createResponse(jsonObject);
    }

    protected R createResponse(JSONObject jsonObject) throws JSONException {
        return null;
    }

    public ResponseParser resolveParser(String type) {
        return parse(type);
    }

    /**
     * The parser for a message of this type: the one findParser knows, or this one.
     */
    public ResponseParser parse(String type) {
        ResponseParser parser = findParser(type);
        return parser != null ? parser : this;
    }

    protected ResponseParser findParser(String type) {
        return null;
    }

    protected void onRequestLost() {
    }

    /**
     * Hands one message to the parser resolveParser picks for its type. The callback hears
     * onSuccess only when this parser itself parsed and handled the message, else onFailure.
     */
    @SuppressWarnings("unchecked")
    public final void dispatch(String type, JSONObject message, ResponseCallback<R> callback) {
        ResponseParser parser = resolveParser(type);
        Object response = null;
        boolean handled = false;
        try {
            response = parser.parse(message);
            handled = response != null && parser.handle(response);
        } catch (JSONException e) {
            Logger.INSTANCE.error("ResponseParser", "Failed to parse message of type " + type, e);
        }
        if (callback == null) {
            return;
        }
        if (handled && parser == this) {
            callback.onSuccess((R) response);
        } else {
            callback.onFailure();
        }
    }

    /**
     * The socket closed before a reply came.
     */
    public final void dispatchLost(ResponseCallback<R> callback) {
        onRequestLost();
        if (callback != null) {
            callback.onFailure();
        }
    }
}
