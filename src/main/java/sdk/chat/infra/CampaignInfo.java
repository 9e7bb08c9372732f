/*
 * Holds the campaign and engagement ids plus connector, context and entry details. Construction
 * refuses a missing id, and isOutbound tells a real campaign apart from one whose ids are zero.
 */
package sdk.chat.infra;

/**
 * The campaign and engagement a conversation comes from.
 */
public class CampaignInfo {

    private final Long campaignId;
    private final Long engagementId;
    private final String connectorId;
    private final String contextId;
    private final String entryPoint;
    private final String entryLabel;

    public CampaignInfo(Long campaignId, Long engagementId, String connectorId, String contextId,
                        String entryPoint, String entryLabel) throws BadArgumentException {
        // Both ids must be non-null, and checking here keeps isOutbound from unboxing null. The
        // other four fields may be null and are stored as given.
        if (campaignId == null || engagementId == null) {
            throw new BadArgumentException("campaignId and engagementId are required");
        }
        this.campaignId = campaignId;
        this.engagementId = engagementId;
        this.connectorId = connectorId;
        this.contextId = contextId;
        this.entryPoint = entryPoint;
        this.entryLabel = entryLabel;
    }

    /**
     * True for a real campaign: both ids set (callers pass 0 for none).
     */
    public boolean isOutbound() {
        // Unboxes both ids; an id of 0 or below counts as none. For example, campaignId 5 with
        // engagementId 0 gives false.
        return campaignId > 0 && engagementId > 0;
    }

    public Long getCampaignId() {
        return campaignId;
    }

    public Long getEngagementId() {
        return engagementId;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public String getContextId() {
        return contextId;
    }

    public String getEntryPoint() {
        return entryPoint;
    }

    public String getEntryLabel() {
        return entryLabel;
    }

    @Override
    public String toString() {
        return "CampaignInfo{campaignId=" + campaignId + ", engagementId=" + engagementId
                + ", connectorId=" + connectorId + ", contextId=" + contextId
                + ", entryPoint=" + entryPoint + ", entryLabel=" + entryLabel + "}";
    }
}
