/*
 * Builds the JSON engagement request from the visitor identities and the engagement params, and
 * posts it through Monitoring.instance.fetchEngagement. It then parses the reply into an
 * EngagementResponse of ids and engagement details. A failure while building the body, or in
 * transport, is reported as REQUEST; a failure while reading the reply is reported as RESPONSE.
 */
package sdk.core.monitoring;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.infra.Callback;
import sdk.core.monitoring.model.EngagementDetails;
import sdk.core.monitoring.model.EngagementParams;
import sdk.core.monitoring.model.EngagementResponse;
import sdk.core.monitoring.model.VisitorIdentity;

/**
 * Asks monitoring for the engagements of the app's visitor.
 */
public class EngagementRequest {

    /**
     * Sends the page and session variables with the visitor's identities; the callback hears the
     * answer, or the failure, on a background thread. An engagement without a conversation has a
     * null conversation id.
     */
    public static void send(Context context, List<VisitorIdentity> identities, EngagementParams params, final EngagementCallback callback) {
        JSONObject body = new JSONObject();
        try {
            JSONArray identitiesJson = new JSONArray();
            for (VisitorIdentity identity : identities) {
                // Each identity gets acr fixed to loa1; only the issuer and the subject vary.
                identitiesJson.put(new JSONObject().put("iss", identity.getIssuer()).put("acr", "loa1")
                        .put("sub", identity.getSubject()));
            }
            body.put("pageVars", params.getPageVars()).put("sessionVars", params.getSessionVars())
                    .put("identities", identitiesJson);
            // A null or empty pageId is left out of the body rather than sent blank.
            if (params.getPageId() != null && !params.getPageId().isEmpty()) {
                body.put("pageId", params.getPageId());
            }
        } catch (JSONException ex) {
            callback.onError(EngagementFailure.REQUEST, ex);
            return;
        }
        Monitoring.instance.fetchEngagement(body, new Callback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                EngagementResponse result;
                try {
                    JSONObject json = new JSONObject(response);
                    // details stays null, not empty, when the reply has no engagementDetails
                    // array, so an absent list can be told apart from an empty one.
                    List<EngagementDetails> details = null;
                    JSONArray detailsJson = json.optJSONArray("engagementDetails");
                    if (detailsJson != null) {
                        details = new ArrayList<>();
                        for (int i = 0; i < detailsJson.length(); i++) {
                            // getJSONObject throws when an element is not an object, which turns
                            // the whole reply into a RESPONSE failure.
                            JSONObject detail = detailsJson.getJSONObject(i);
                            details.add(new EngagementDetails(text(detail, "campaignId"), text(detail, "connectorId"),
                                    text(detail, "contextId"), text(detail, "conversationId"), text(detail, "engagementId"),
                                    text(detail, "engagementRevision"), text(detail, "status")));
                        }
                    }
                    result = new EngagementResponse(text(json, "pageId"), text(json, "sessionId"), text(json, "visitorId"), details);
                } catch (JSONException ex) {
                    callback.onError(EngagementFailure.RESPONSE, ex);
                    return;
                }
                // Called after the try, so the callback hears success only with a fully parsed
                // result.
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception exception) {
                callback.onError(EngagementFailure.REQUEST, exception);
            }
        });
    }

    private static String text(JSONObject json, String name) {
        // isNull is true both for a missing key and for JSON null, so both give null instead of
        // the empty string or the text "null" that optString would return.
        return json.isNull(name) ? null : json.optString(name);
    }
}
