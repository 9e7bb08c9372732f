package e.g.g.h;

import org.json.JSONArray;

/**
 * What the engagements are asked for: the page the visitor is on (empty for a new page) and the
 * page and session variables.
 */
public class b_2 {
    private final String pageId;
    private final JSONArray pageVars;
    private final JSONArray sessionVars;

    public b_2(String pageId, JSONArray pageVars, JSONArray sessionVars) {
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
