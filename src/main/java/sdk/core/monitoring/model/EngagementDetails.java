/*
 * Holds the seven string fields of one engagement, each set once by the constructor and read back
 * through its getter; nothing checks or parses them, so null or empty strings pass through
 * unchanged.
 */
package sdk.core.monitoring.model;

/**
 * One engagement offered to the visitor.
 */
public class EngagementDetails {
    private final String campaignId;
    private final String connectorId;
    private final String contextId;
    private final String conversationId;
    private final String engagementId;
    private final String engagementRevision;
    private final String status;

    /**
     * All seven parameters are Strings, so the compiler cannot catch two swapped arguments;
     * callers must pass them in exactly this order, ending with engagementRevision and then
     * status.
     */
    public EngagementDetails(String campaignId, String connectorId, String contextId, String conversationId, String engagementId,
                             String engagementRevision, String status) {
        this.campaignId = campaignId;
        this.connectorId = connectorId;
        this.contextId = contextId;
        this.conversationId = conversationId;
        this.engagementId = engagementId;
        this.engagementRevision = engagementRevision;
        this.status = status;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public String getContextId() {
        return contextId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getEngagementId() {
        return engagementId;
    }

    public String getEngagementRevision() {
        return engagementRevision;
    }

    public String getStatus() {
        return status;
    }
}
