package com.fennofen.digital.evdedex.support;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Objects;

import sdk.core.monitoring.model.EngagementDetails;
import sdk.core.monitoring.model.EngagementResponse;

/**
 * Maps an engagement result into the shape resolved to JavaScript.
 */
public class EngagementResultMapper {
    public static WritableMap toWritableMap(EngagementResponse engagementResult) {
        WritableMap writableMap = Arguments.createMap();
        if (engagementResult.getEngagementDetails() != null) {
            WritableArray array = Arguments.createArray();
            List<EngagementDetails> details = engagementResult.getEngagementDetails();
            Objects.requireNonNull(details);
            for (EngagementDetails engagementDetail : details) {
                WritableMap dMap = Arguments.createMap();
                dMap.putString("campaignId", engagementDetail.getCampaignId());
                dMap.putString("connectorId", engagementDetail.getConnectorId());
                dMap.putString("contextId", engagementDetail.getContextId());
                dMap.putString("conversationId", engagementDetail.getConversationId());
                dMap.putString("engagementId", engagementDetail.getEngagementId());
                dMap.putString("engagementRevision", engagementDetail.getEngagementRevision());
                dMap.putString("status", engagementDetail.getStatus());
                array.pushMap(dMap);
            }
            // Set only when there are details. Otherwise the key is absent, not an empty array.
            writableMap.putArray("engagementDetails", array);
        }

        // These three keys are always written, even when there are no details.
        writableMap.putString("pageId", engagementResult.getPageId());
        writableMap.putString("sessionId", engagementResult.getSessionId());
        writableMap.putString("visitorId", engagementResult.getVisitorId());
        return writableMap;
    }
}
