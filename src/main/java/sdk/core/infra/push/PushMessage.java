package sdk.core.infra.push;

import sdk.chat.infra.CampaignInfo;

/**
 * A push notification received for the SDK: its text, the service and sender it came from, its
 * collapse key, its conversation and the consumer's unread count there, its raw JSON, the outbound
 * campaign it belongs to (if any) and its payload.
 */
public class PushMessage {
    private final String message;
    private final String backendService;
    private final String collapseKey;
    private final String conversationId;
    private final String from;
    private final int currentUnreadMessagesCount;
    private final String json;
    private final CampaignInfo campaignInfo;
    private final String payload;

    public PushMessage(String message, String backendService, String collapseKey, String conversationId, String from,
                       int currentUnreadMessagesCount, String json, CampaignInfo campaignInfo, String payload) {
        this.message = message;
        this.backendService = backendService;
        this.collapseKey = collapseKey;
        this.conversationId = conversationId;
        this.from = from;
        this.currentUnreadMessagesCount = currentUnreadMessagesCount;
        this.json = json;
        this.campaignInfo = campaignInfo;
        this.payload = payload;
    }

    public String getMessage() {
        return message;
    }

    public String getBackendService() {
        return backendService;
    }

    public String getCollapseKey() {
        return collapseKey;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getFrom() {
        return from;
    }

    public int getCurrentUnreadMessagesCount() {
        return currentUnreadMessagesCount;
    }

    public String getJson() {
        return json;
    }

    public CampaignInfo getCampaignInfo() {
        return campaignInfo;
    }

    public String getPayload() {
        return payload;
    }
}
