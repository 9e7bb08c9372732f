/*
 * Converts an engagement response into the WritableMap that getEngagements resolves with: a list
 * of detail maps, plus the page, session and visitor ids at the top level.
 */
package com.fennofen.digital.evdedex.support;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

import sdk.core.monitoring.model.EngagementDetails;
import sdk.core.monitoring.model.EngagementResponse;

public class EngagementResultMapper {
    public static WritableMap toWritableMap(EngagementResponse engagementResult) {
        WritableMap writableMap = Arguments.createMap();
        if (engagementResult.getEngagementDetails() != null) {
            WritableArray array = Arguments.createArray();
            List<EngagementDetails> details = engagementResult.getEngagementDetails();
            // Builds one map per detail, pushed in list order, with seven string fields copied as
            // the SDK returns them. An empty list gives an empty array.
            for (EngagementDetails engagementDetail : details) {
                WritableMap detailMap = Arguments.createMap();
                detailMap.putString("campaignId", engagementDetail.getCampaignId());
                detailMap.putString("connectorId", engagementDetail.getConnectorId());
                detailMap.putString("contextId", engagementDetail.getContextId());
                detailMap.putString("conversationId", engagementDetail.getConversationId());
                detailMap.putString("engagementId", engagementDetail.getEngagementId());
                detailMap.putString("engagementRevision", engagementDetail.getEngagementRevision());
                detailMap.putString("status", engagementDetail.getStatus());
                array.pushMap(detailMap);
            }
            // Set only when the answer has a details list. Otherwise the key is absent, not an empty array.
            writableMap.putArray("engagementDetails", array);
        }

        // These three keys are written whatever the details hold, so they are always present in
        // the result, possibly with null values.
        writableMap.putString("pageId", engagementResult.getPageId());
        writableMap.putString("sessionId", engagementResult.getSessionId());
        writableMap.putString("visitorId", engagementResult.getVisitorId());
        return writableMap;
    }
}
