package e.g.g.h.c;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.infra.Callback;
import e.g.g.f.c_2;
import e.g.g.h.b_2;
import sdk.core.monitoring.Monitoring;

/**
 * Asks monitoring for the engagements of the app's visitor.
 */
public class a {

    /**
     * Sends the page and session variables with the visitor's identities; the callback hears the
     * answer, or the failure, on a background thread. An engagement without a conversation has a
     * null conversation id.
     */
    public static void a(Context context, List<c_2> identities, b_2 params, final e.g.g.h.d.a callback) {
        JSONObject body = new JSONObject();
        try {
            JSONArray identitiesJson = new JSONArray();
            for (c_2 identity : identities) {
                identitiesJson.put(new JSONObject().put("iss", identity.getIssuer()).put("acr", "loa1")
                        .put("sub", identity.getSubject()));
            }
            body.put("pageVars", params.getPageVars()).put("sessionVars", params.getSessionVars())
                    .put("identities", identitiesJson);
            if (params.getPageId() != null && !params.getPageId().isEmpty()) {
                body.put("pageId", params.getPageId());
            }
        } catch (JSONException ex) {
            callback.d(e.g.g.h.d.c_2.REQUEST, ex);
            return;
        }
        Monitoring.instance.fetchEngagement(body, new Callback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                e.g.g.h.e.a result;
                try {
                    JSONObject json = new JSONObject(response);
                    List<e.g.g.f.a> details = null;
                    JSONArray detailsJson = json.optJSONArray("engagementDetails");
                    if (detailsJson != null) {
                        details = new ArrayList<>();
                        for (int i = 0; i < detailsJson.length(); i++) {
                            JSONObject detail = detailsJson.getJSONObject(i);
                            details.add(new e.g.g.f.a(text(detail, "campaignId"), text(detail, "connectorId"),
                                    text(detail, "contextId"), text(detail, "conversationId"), text(detail, "engagementId"),
                                    text(detail, "engagementRevision"), text(detail, "status")));
                        }
                    }
                    result = new e.g.g.h.e.a(text(json, "pageId"), text(json, "sessionId"), text(json, "visitorId"), details);
                } catch (JSONException ex) {
                    callback.d(e.g.g.h.d.c_2.RESPONSE, ex);
                    return;
                }
                callback.a(result);
            }

            @Override
            public void onError(Exception exception) {
                callback.d(e.g.g.h.d.c_2.REQUEST, exception);
            }
        });
    }

    private static String text(JSONObject json, String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
