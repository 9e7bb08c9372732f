/*
 * Builds a cm.RequestConversation body from brand, subject, ttr type, context and an optional
 * campaign. isProactive is fixed at construction from the campaign, while isAuthenticated and
 * dialogStartTtr stay settable by callers. Of those two, only dialogStartTtr reaches the body.
 */
package sdk.chat.api.request;

import app.sdk.api.model.dialogs.TtrType;
import sdk.chat.infra.CampaignInfo;

import org.json.JSONObject;

/**
 * Asks for a new conversation (cm.RequestConversation). toJsonString records the request id it
 * sent in requestId.
 */
public class ConversationRequestData extends SocketMessage {

    /**
     * Null until toJsonString runs; then it holds the long id as decimal text, so 42 becomes "42".
     */
    public String requestId;
    public final boolean isProactive;
    public boolean isAuthenticated;
    public Long dialogStartTtr;

    private final String subject;
    private final TtrType ttrType;
    private final String brandId;
    private final String conversationContext;
    private final CampaignInfo campaignInfo;

    public ConversationRequestData(String subject, TtrType ttrType, String brandId, String conversationContext,
                                   CampaignInfo campaignInfo) {
        this.subject = subject;
        this.ttrType = ttrType;
        this.brandId = brandId;
        this.conversationContext = conversationContext;
        this.campaignInfo = campaignInfo;
        // Proactive only when a campaign is given and is outbound; without a campaign it is false.
        isProactive = campaignInfo != null && campaignInfo.isOutbound();
    }

    @Override
    public String toJsonString(long requestId) {
        // Recorded before super builds the JSON, so the stored id matches the id in the message
        // that is sent.
        this.requestId = String.valueOf(requestId);
        return super.toJsonString(requestId);
    }

    @Override
    protected String getType() {
        return "cm.RequestConversation";
    }

    @Override
    protected JSONObject getBody() {
        // Without campaign info, "campaignInfo" is passed as null.
        JSONObject campaign = null;
        if (campaignInfo != null) {
            campaign = object(
                    "campaignId", campaignInfo.getCampaignId(),
                    "engagementId", campaignInfo.getEngagementId(),
                    "connectorId", campaignInfo.getConnectorId(),
                    "contextId", campaignInfo.getContextId(),
                    "entryPoint", campaignInfo.getEntryPoint(),
                    "entryLabel", campaignInfo.getEntryLabel());
        }
        return object(
                "brandId", brandId,
                "subject", subject,
                "ttrType", ttrType != null ? ttrType.name() : null,
                "conversationContext", conversationContext,
                "dialogStartTtr", dialogStartTtr,
                "campaignInfo", campaign);
    }
}
