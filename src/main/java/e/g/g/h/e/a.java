package e.g.g.h.e;

import java.util.List;

/**
 * The answer to an engagement request: a pageId, b sessionId, c visitorId, d the engagements.
 */
public class a {
    private final String pageId;
    private final String sessionId;
    private final String visitorId;
    private final List<e.g.g.f.a> engagementDetails;

    public a(String pageId, String sessionId, String visitorId, List<e.g.g.f.a> engagementDetails) {
        this.pageId = pageId;
        this.sessionId = sessionId;
        this.visitorId = visitorId;
        this.engagementDetails = engagementDetails;
    }

    public String a() {
        return pageId;
    }

    public String b() {
        return sessionId;
    }

    public String c() {
        return visitorId;
    }

    public List<e.g.g.f.a> d() {
        return engagementDetails;
    }
}
