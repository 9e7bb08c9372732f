package sdk.core.infra.push;

import sdk.chat.infra.CampaignInfo;

/**
 * A push notification received for the SDK: its text, its raw JSON, the outbound campaign it
 * belongs to (if any) and its payload.
 */
public class PushMessage {
    private final String message;
    private final String json;
    private final CampaignInfo campaignInfo;
    private final String payload;

    public PushMessage(String message, String json, CampaignInfo campaignInfo, String payload) {
        this.message = message;
        this.json = json;
        this.campaignInfo = campaignInfo;
        this.payload = payload;
    }

    public String getMessage() {
        return message;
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
