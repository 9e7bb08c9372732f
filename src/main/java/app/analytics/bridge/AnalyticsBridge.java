package app.analytics.bridge;

import android.content.Context;

import app.analytics.ApiVersion;
import app.analytics.AnalyticsProvider.ConversationAnalytics;
import app.auth.AuthParams;
import app.auth.AuthType;

import sdk.chat.infra.CampaignInfo;
import sdk.core.infra.PushType;
import sdk.core.infra.SessionType;
import sdk.core.infra.push.PushMessage;

import com.evdedex.infra.utils.DurationFormatter;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Forwards logging and tracking to ConversationAnalytics.INSTANCE. It reduces AuthParams and
 * PushMessage to the plain values that tracker accepts.
 */
public class AnalyticsBridge {

    /**
     * Holds the value produced by BridgeInstanceFactory. The factory always returns the
     * InstanceHolder's single bridge, so every getInstance call yields the same object.
     */
    private static final Lazy instanceLazy = LazyKt.lazy(BridgeInstanceFactory.INSTANCE);


    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);

    private AnalyticsBridge() {
    }

    public AnalyticsBridge(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * The bridge is created when this holder class is first initialised, per Java class
     * initialisation rules, not when AnalyticsBridge loads.
     */
    static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        private static final AnalyticsBridge bridge = new AnalyticsBridge((DefaultConstructorMarker) null);

        private InstanceHolder() {
        }

        public final AnalyticsBridge getBridge() {
            return bridge;
        }
    }

    public static final class Companion {

        /**
         * Returns the value held by instanceLazy; see BridgeInstanceFactory for how it is
         * produced.
         */
        public final AnalyticsBridge getInstance() {
            return (AnalyticsBridge) AnalyticsBridge.getInstanceLazy().getValue();
        }

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final Lazy getInstanceLazy() {
        return instanceLazy;
    }

    public void logVerbose(String tag, String message) {
        ConversationAnalytics.INSTANCE.logVerbose(tag, message);
    }

    public void logDebug(String tag, String message) {
        ConversationAnalytics.INSTANCE.logDebug(tag, message);
    }

    public void logInfo(String tag, String message) {
        ConversationAnalytics.INSTANCE.logInfo(tag, message);
    }

    public void trackSessionStart(ApiVersion version, AuthParams authParams, boolean success, boolean richContent, String transactionId) {
        Intrinsics.checkNotNullParameter(version, "version");
        // A null authParams is accepted and reported as a null auth type. The same rule applies in
        // trackSessionEnd and trackPushTypeEvent.
        AuthType authType = null;
        if (authParams != null) {
            authType = authParams.getAuthType();
        }
        ConversationAnalytics.INSTANCE.trackSessionStart(version, authType, success, richContent, transactionId);
    }

    public void logWarning(String tag, String message) {
        ConversationAnalytics.INSTANCE.logWarning(tag, message);
    }

    public void trackSessionEnd(ApiVersion version, String brandId, boolean success, AuthParams authParams, boolean richContent, String transactionId) {
        Intrinsics.checkNotNullParameter(version, "version");
        AuthType authType = null;
        if (authParams != null) {
            authType = authParams.getAuthType();
        }
        ConversationAnalytics.INSTANCE.trackSessionEnd(version, brandId, success, authType, richContent, transactionId);
    }

    public void trackPushReceived(ApiVersion version, Context context, String brandId, boolean success, PushMessage pushMessage, String transactionId) {
        Intrinsics.checkNotNullParameter(version, "version");
        String message = null;
        if (pushMessage != null) {
            message = pushMessage.getMessage();
        }
        // Only the application context is forwarded, so the tracker never receives the caller's
        // Activity or other short-lived context.
        if (context != null) {
            context = context.getApplicationContext();
        }
        // Stays false when there is no push message or the message carries no campaign info.
        boolean outboundCampaign = false;
        if ((pushMessage != null ? pushMessage.getCampaignInfo() : null) != null) {
            CampaignInfo campaignInfo = pushMessage.getCampaignInfo();
            Intrinsics.checkNotNullExpressionValue(campaignInfo, "pushMessage.campaignInfo");
            outboundCampaign = campaignInfo.isOutbound();
        }
        // Only whether a payload exists is reported, never the payload itself.
        boolean hasPayload = (pushMessage != null ? pushMessage.getPayload() : null) != null;
        ConversationAnalytics.INSTANCE.trackPushReceived(version, context, brandId, success, outboundCampaign, message, transactionId, hasPayload);
    }

    public void trackTimedEvent(ApiVersion version, long duration, String transactionId) {
        Intrinsics.checkNotNullParameter(version, "version");
        // The duration is turned into text by DurationFormatter before tracking; the unit it
        // expects is defined there.
        ConversationAnalytics.INSTANCE.trackTimedEvent(version, DurationFormatter.INSTANCE.format(duration), transactionId);
    }

    public void trackTimedEventWithType(ApiVersion version, String brandId, long duration, boolean success, boolean richContent, SessionType sessionType, String transactionId) {
        Intrinsics.checkNotNullParameter(version, "version");
        ConversationAnalytics.INSTANCE.trackTimedEventWithType(version, brandId, DurationFormatter.INSTANCE.format(duration), success, richContent, sessionType, transactionId);
    }

    public void trackFlagEvent(boolean success, String brandId, String transactionId) {
        ConversationAnalytics.INSTANCE.trackFlagEvent(success, brandId, transactionId);
    }

    public void trackPushTypeEvent(ApiVersion version, String brandId, PushType pushType, AuthParams authParams, boolean richContent, String transactionId) {
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(brandId, "brandId");
        Intrinsics.checkNotNullParameter(pushType, "pushType");
        AuthType authType = null;
        if (authParams != null) {
            authType = authParams.getAuthType();
        }
        ConversationAnalytics.INSTANCE.trackPushTypeEvent(version, brandId, pushType, authType, richContent, transactionId);
    }

    public void logError(String tag, String message) {
        ConversationAnalytics.INSTANCE.logError(tag, message);
    }

    public void logFatal(String tag, String message) {
        ConversationAnalytics.INSTANCE.logFatal(tag, message);
    }

    public void logTrace(String tag, String message) {
        ConversationAnalytics.INSTANCE.logTrace(tag, message);
    }

    public void trackFullEvent(ApiVersion version, String brandId, boolean success, boolean richContent, boolean outbound, boolean proactive, String transactionId) {
        Intrinsics.checkNotNullParameter(version, "version");
        ConversationAnalytics.INSTANCE.trackFullEvent(version, brandId, success, richContent, outbound, proactive, transactionId);
    }
}
