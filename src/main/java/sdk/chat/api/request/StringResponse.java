package sdk.chat.api.request;

import org.json.JSONObject;

/**
 * A reply whose body is text: {"code":int,"body":text}. code and statusCode hold the same value.
 */
public class StringResponse {

    public final int statusCode;
    public final int code;
    private final String body;

    public StringResponse(JSONObject jsonObject) {
        statusCode = jsonObject.optInt("code");
        code = statusCode;
        body = jsonObject.optString("body");
    }

    public String getBody() {
        return body;
    }

    @Override
    public String toString() {
        return body;
    }
}
