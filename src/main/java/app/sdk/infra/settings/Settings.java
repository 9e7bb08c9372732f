package app.sdk.infra.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sdk.core.infra.push.PushMessage;

/**
 * Outbound campaign state of this process: the campaign push messages, their texts and outbound
 * message ids per brand and campaign, the latest campaign and the one the user clicked.
 */
public class Settings {
    public static final Settings INSTANCE = new Settings();

    private final Map<String, PushMessage> pushMessages = new ConcurrentHashMap<>();
    private final Map<String, String> campaignMessages = new ConcurrentHashMap<>();
    private final Map<String, String> outboundIds = new ConcurrentHashMap<>();
    private volatile String clickedCampaignId;
    private volatile String latestCampaignId;

    private Settings() {
    }

    public PushMessage getPushMessage(String campaignId, String brandId) {
        return pushMessages.get(key(campaignId, brandId));
    }

    public String getCampaignMessage(String campaignId, String brandId) {
        return campaignMessages.get(key(campaignId, brandId));
    }

    public String getOutboundId(String campaignId, String brandId) {
        return outboundIds.get(key(campaignId, brandId));
    }

    public String getClickedCampaignId() {
        return clickedCampaignId;
    }

    public String getLatestCampaignId() {
        return latestCampaignId;
    }

    public boolean isCampaignClicked() {
        return clickedCampaignId != null;
    }

    private static String key(String campaignId, String brandId) {
        return brandId + ":" + campaignId;
    }
}
