/*
 * Holds the reply type for the new-conversation exchange. RequestConversationResponse reads the
 * status code and wraps the body, so conversationId can be read even when the reply has no body.
 */
package sdk.chat.api.request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The new-conversation exchange: ConversationRequestData goes out, RequestConversationResponse
 * comes back.
 */
public final class RequestConversation {

    private RequestConversation() {
    }

    /**
     * {"code":int,"body":{"conversationId":…}}.
     */
    public static class RequestConversationResponse {

        public final int statusCode;
        private final Body body;

        public RequestConversationResponse(JSONObject jsonObject) throws JSONException {
            statusCode = jsonObject.optInt("code");
            JSONObject json = jsonObject.optJSONObject("body");
            // A missing or non-object body becomes an empty JSONObject. That way getBody never
            // returns null, and conversationId is then null.
            body = new Body(json != null ? json : new JSONObject());
        }

        public Body getBody() {
            return body;
        }

        public static class Body {
            public final String conversationId;
            private final JSONObject json;

            Body(JSONObject json) {
                this.json = json;
                // isNull is true both for an absent key and for JSON null, so either one gives
                // null rather than the text "null".
                conversationId = json.isNull("conversationId") ? null : json.optString("conversationId");
            }

            @Override
            public String toString() {
                return json.toString();
            }
        }
    }
}
