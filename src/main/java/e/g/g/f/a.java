package e.g.g.f;

/**
 * One engagement offered to the visitor: a campaignId, b connectorId, c contextId, d
 * conversationId, e engagementId, f engagementRevision, g status.
 */
public class a {
    private final String campaignId;
    private final String connectorId;
    private final String contextId;
    private final String conversationId;
    private final String engagementId;
    private final String engagementRevision;
    private final String status;

    public a(String campaignId, String connectorId, String contextId, String conversationId, String engagementId,
             String engagementRevision, String status) {
        this.campaignId = campaignId;
        this.connectorId = connectorId;
        this.contextId = contextId;
        this.conversationId = conversationId;
        this.engagementId = engagementId;
        this.engagementRevision = engagementRevision;
        this.status = status;
    }

    public String a() {
        return campaignId;
    }

    public String b() {
        return connectorId;
    }

    public String c() {
        return contextId;
    }

    public String d() {
        return conversationId;
    }

    public String e() {
        return engagementId;
    }

    public String f() {
        return engagementRevision;
    }

    public String g() {
        return status;
    }
}
