package app.sdk.messaging;

import sdk.chat.infra.CampaignInfo;

/**
 * The campaign a new conversation comes from: the one of the conversation screen's view params,
 * if any.
 */
public class CampaignProvider {
    private volatile CampaignInfo campaignInfo;

    public CampaignInfo getCampaignInfo() {
        return campaignInfo;
    }

    void setCampaignInfo(CampaignInfo campaignInfo) {
        this.campaignInfo = campaignInfo;
    }
}
