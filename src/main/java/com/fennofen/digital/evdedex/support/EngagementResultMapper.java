package com.fennofen.digital.evdedex.support;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;
import java.util.Objects;

/**
 * Maps an engagement result into the shape resolved to JavaScript.
 */
public class EngagementResultMapper {
    public static WritableMap toWritableMap(e.g.g.h.e.a engagementResult) {
        WritableMap writableMap = Arguments.createMap();
        // d() holds the engagement details list
        if (engagementResult.d() != null) {
            WritableArray array = Arguments.createArray();
            List<e.g.g.f.a> details = engagementResult.d();
            Objects.requireNonNull(details);
            for (e.g.g.f.a engagementDetail : details) {
                WritableMap dMap = Arguments.createMap();
                dMap.putString("campaignId", engagementDetail.a());
                dMap.putString("connectorId", engagementDetail.b());
                dMap.putString("contextId", engagementDetail.c());
                dMap.putString("conversationId", engagementDetail.d());
                dMap.putString("engagementId", engagementDetail.e());
                dMap.putString("engagementRevision", engagementDetail.f());
                dMap.putString("status", engagementDetail.g());
                array.pushMap(dMap);
            }
            // Set only when d() is non-null. Otherwise the key is absent, not an empty array.
            writableMap.putArray("engagementDetails", array);
        }

        // These three keys are always written, even when there are no details.
        writableMap.putString("pageId", engagementResult.a());
        writableMap.putString("sessionId", engagementResult.b());
        writableMap.putString("visitorId", engagementResult.c());
        return writableMap;
    }
}
