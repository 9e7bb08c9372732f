package sdk.core.monitoring.model;

import org.json.JSONArray;

/**
 * What the engagements are asked for: the page the visitor is on (empty for a new page) and the
 * page and session variables.
 */
public class EngagementParams {
    private final String pageId;
    private final JSONArray pageVars;
    private final JSONArray sessionVars;

    public EngagementParams(String pageId, JSONArray pageVars, JSONArray sessionVars) {
        this.pageId = pageId;
        this.pageVars = pageVars;
        this.sessionVars = sessionVars;
    }

    public String getPageId() {
        return pageId;
    }

    public JSONArray getPageVars() {
        return pageVars;
    }

    public JSONArray getSessionVars() {
        return sessionVars;
    }
}
