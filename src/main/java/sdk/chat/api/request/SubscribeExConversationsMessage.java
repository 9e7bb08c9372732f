/*
 * Builds the cqm.SubscribeExConversations socket request from seven fields set at construction;
 * SocketMessage.toJsonString wraps it with a request id. The nested response type reads the
 * subscription id from the reply. When the reply has no body or no id, that id is null.
 */
package sdk.chat.api.request;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subscribes to the brand's conversations (cqm.SubscribeExConversations).
 */
public class SubscribeExConversationsMessage extends SocketMessage {

    private final String brandId;
    private final long lastUpdateTime;
    private final long syncTimestamp;
    private final String[] conversationIds;
    private final String conversationId;
    private final int limit;
    private final String[] filterState;

    public SubscribeExConversationsMessage(String brandId, long lastUpdateTime, long syncTimestamp,
                                           String[] conversationIds, String conversationId, int limit,
                                           String[] filterState) {
        this.brandId = brandId;
        this.lastUpdateTime = lastUpdateTime;
        this.syncTimestamp = syncTimestamp;
        this.conversationIds = conversationIds;
        this.conversationId = conversationId;
        this.limit = limit;
        this.filterState = filterState;
    }

    @Override
    protected String getType() {
        return "cqm.SubscribeExConversations";
    }

    @Override
    protected JSONObject getBody() {
        // conversationIds and filterState must not be null, because Arrays.asList throws on a null
        // array; an empty array goes out as []. The primitive fields are always present. A null
        // brandId or conversationId is left out by object.
        return object(
                "brandId", brandId,
                "lastUpdateTime", lastUpdateTime,
                "syncTimestamp", syncTimestamp,
                "conversationIds", new JSONArray(Arrays.asList(conversationIds)),
                "conversationId", conversationId,
                "limit", limit,
                "filterState", new JSONArray(Arrays.asList(filterState)));
    }

    /**
     * {"code":int,"body":{"subscriptionId":…}}.
     */
    public static class SubscribeExConversationsResponse {

        public final int statusCode;
        private final Body body;

        public SubscribeExConversationsResponse(JSONObject jsonObject) {
            statusCode = jsonObject.optInt("code");
            JSONObject json = jsonObject.optJSONObject("body");
            // A missing body, an absent key and a JSON null subscriptionId all give a Body whose
            // id is null. The Body itself is never null.
            body = new Body(json == null || json.isNull("subscriptionId") ? null : json.optString("subscriptionId"));
        }

        public Body getBody() {
            return body;
        }

        public static class Body {
            public final String subscriptionId;

            Body(String subscriptionId) {
                this.subscriptionId = subscriptionId;
            }
        }
    }
}
