package app.sdk.messaging;

import sdk.chat.infra.CampaignInfo;

/**
 * The campaign a new conversation comes from. The conversation screen does not hand one over yet,
 * so there is none.
 */
public class CampaignProvider {

    public CampaignInfo getCampaignInfo() {
        return null;
    }
}
