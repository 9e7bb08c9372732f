package sdk.chat.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request as it goes over the socket: {"id":requestId,"type":getType(),"body":getBody()}.
 */
public abstract class SocketMessage {

    protected abstract String getType();

    protected abstract JSONObject getBody();

    public String toJsonString(long requestId) {
        return object("id", requestId, "type", getType(), "body", getBody()).toString();
    }

    /**
     * A JSON object of the given names and values, in that order; a null value leaves its name
     * out.
     */
    public static JSONObject object(Object... namesAndValues) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                object.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return object;
    }
}
