package sdk.chat.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for a file url; the reply is a UrlResponse.
 */
public abstract class GenerateUrlMessage extends SocketMessage {

    /**
     * {"body":{"relativePath":…}}.
     */
    public static class UrlResponse {

        private final UrlData urlData;

        public UrlResponse(JSONObject jsonObject) throws JSONException {
            JSONObject body = jsonObject.getJSONObject("body");
            urlData = new UrlData(body.isNull("relativePath") ? null : body.getString("relativePath"));
        }

        public UrlData getUrlData() {
            return urlData;
        }
    }
}
