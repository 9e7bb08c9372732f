/*
 * Subscribes to conversation-list updates for a brand, filtered to OPEN, CLOSE and LOCKED
 * conversations, and records the resulting subscription. getData builds the query from the sync
 * timestamp plus fixed values for last update time, id list and limit. When the
 * "cqm.SubscribeExConversationsResponse" reply carries a subscription id, the id is saved under
 * conversationId in the store and marked active. With no id, nothing is recorded and a warning is
 * logged.
 */
package conversation.request;

import android.text.TextUtils;

import sdk.chat.api.model.conversation.ConversationStatus;
import sdk.chat.api.request.BaseRequest;
import sdk.chat.api.request.SubscribeExConversationsMessage;
import sdk.chat.api.request.SubscribeExConversationsMessage.SubscribeExConversationsResponse;
import app.sdk.infra.log.Logger;
import sdk.chat.infra.network.socket.ResponseParser;
import sdk.chat.messaging.store.ClockOffsetStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request 'SubscribeExConversationsRequest'
 */

public class SubscribeExConversationsRequest extends BaseRequest<SubscribeExConversationsResponse, SubscribeExConversationsRequest> {

    private long syncTimestamp;
    /**
     * Sent as -1, since nothing in this class changes it.
     */
    private long lastUpdateTime = -1;
    private String conversationId;
    private String[] conversationIds = new String[]{""};
    /**
     * Limit sent with the query; it stays 0 because nothing here changes it.
     */
    private int limit = 0;
    private String brandId;
    /**
     * Store that receives the subscription id and the active flag, both keyed by conversationId.
     */
    private ClockOffsetStore conversationStore;

    public SubscribeExConversationsRequest(ClockOffsetStore conversationStore, long syncTimestamp, String conversationId, String socketUrl, String brandId) {
        super(socketUrl);
        this.conversationStore = conversationStore;
        this.syncTimestamp = syncTimestamp;
        this.conversationId = conversationId;
        this.brandId = brandId;
    }

    @Override
    protected String getData() {
        // The state filter is rebuilt from the enum names on each call, so every serialization
        // lists the same three states.
        String[] filterState = { ConversationStatus.OPEN.name(),
                ConversationStatus.CLOSE.name(), ConversationStatus.LOCKED.name()};
        return new SubscribeExConversationsMessage(
                brandId, lastUpdateTime, syncTimestamp, conversationIds, conversationId, limit, filterState).toJsonString(getRequestId());
    }

    @Override
    protected String getRequestName() {
        return "SubscribeExConversationsRequest";
    }

    @Override
    protected ResponseParser<SubscribeExConversationsResponse, SubscribeExConversationsRequest> getResponseParser() {
        return new ResponseParser<SubscribeExConversationsResponse, SubscribeExConversationsRequest>() {

            @Override
            public String getType() {
                return "cqm.SubscribeExConversationsResponse";
            }

            @Override
            protected boolean handleResponse(SubscribeExConversationsResponse response) {
                // extract subscription id
                String subscriptionId = response.getBody().subscriptionId;

                // A null id and an empty id both stop here, still returning true so the response
                // counts as handled.
                if (TextUtils.isEmpty(subscriptionId)) {
                    Logger.INSTANCE.warn(getRequestName(), "No subscription Id! can't get updates!");
                    return true;
                }

                // The id is stored first, so the subscription is marked active only after its id
                // has been recorded.
                conversationStore.setSubscriptionId(conversationId, subscriptionId);

                // enable subscription
                conversationStore.setSubscriptionActive(conversationId, true);
                return true;
            }

            @Override
            protected SubscribeExConversationsResponse createResponse(JSONObject object) throws JSONException {
                return new SubscribeExConversationsResponse(object);
            }
        };
    }
}
