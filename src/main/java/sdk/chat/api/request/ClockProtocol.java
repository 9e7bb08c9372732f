/*
 * Sends a GetClock request and reads the reply: ClockResponse takes body.time, and its constructor
 * throws JSONException when body or time is missing.
 */
package sdk.chat.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for its time (GetClock).
 */
public class ClockProtocol extends SocketMessage {

    @Override
    protected String getType() {
        return "GetClock";
    }

    @Override
    protected JSONObject getBody() {
        // An empty object, since the request carries no parameters.
        return new JSONObject();
    }

    /**
     * {"type":"GetClockResponse","body":{"time":epoch ms}}.
     */
    public static class ClockResponse {

        public static final String RESPONSE_TYPE = "GetClockResponse";

        public final Body body;

        public ClockResponse(JSONObject jsonObject) throws JSONException {
            body = new Body(jsonObject.getJSONObject("body").getLong("time"));
        }

        public static class Body {
            public final long time;

            Body(long time) {
                this.time = time;
            }
        }
    }
}
