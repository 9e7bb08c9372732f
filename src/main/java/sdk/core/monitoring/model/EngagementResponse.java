/*
 * Groups the page, session and visitor ids of one engagement answer with its list of
 * EngagementDetails; every value is fixed at construction and handed back as given.
 */
package sdk.core.monitoring.model;

import java.util.List;

/**
 * The answer to an engagement request: the page, session and visitor ids and the engagements.
 */
public class EngagementResponse {
    private final String pageId;
    private final String sessionId;
    private final String visitorId;
    private final List<EngagementDetails> engagementDetails;

    public EngagementResponse(String pageId, String sessionId, String visitorId, List<EngagementDetails> engagementDetails) {
        this.pageId = pageId;
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.engagementDetails = engagementDetails;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getVisitorId() {
        return visitorId;
    }

    /**
     * Returns the very list passed to the constructor, not a copy, so a change made through it is
     * seen by every holder of this response.
     */
    public List<EngagementDetails> getEngagementDetails() {
        return engagementDetails;
    }
}
