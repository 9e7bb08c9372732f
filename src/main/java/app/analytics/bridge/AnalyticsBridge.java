/*
 * Forwards the outcome of SDK API calls to ConversationAnalytics.INSTANCE, with one track method
 * per call, through a single lazily created bridge. Companion.getInstance reads instanceLazy. The
 * first getValue runs BridgeInstanceFactory, which returns the bridge held in InstanceHolder, and
 * later calls get that same object. Most arguments are passed through unchanged, but some are
 * narrowed: AuthParams becomes its AuthType, and a PushMessage becomes its text, an
 * outbound-campaign flag and a payload-present flag. A start time becomes a string from
 * DurationFormatter. Intrinsics checks throw when version is null, and trackRegisterPush also
 * throws on a null brandId or pushType.
 */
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

public class AnalyticsBridge {

    /**
     * LazyKt.lazy without a mode uses synchronized initialization, so the factory runs at most
     * once, even when several threads make the first call together.
     */
    private static final Lazy instanceLazy = LazyKt.lazy(BridgeInstanceFactory.INSTANCE);


    /**
     * Static entry point in the style of a Kotlin companion object; callers obtain the bridge
     * through its getInstance.
     */
    public static final Companion Companion = new Companion(null);

    private AnalyticsBridge() {
    }

    /**
     * The marker argument is ignored and construction is delegated to the private constructor;
     * InstanceHolder uses this overload to build the single instance.
     */
    public AnalyticsBridge(DefaultConstructorMarker marker) {
        this();
    }

    /**
     * The JVM builds bridge when InstanceHolder is first initialized, which happens on the first
     * getBridge call made through BridgeInstanceFactory.
     */
    static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        private static final AnalyticsBridge bridge = new AnalyticsBridge(null);

        private InstanceHolder() {
        }

        public final AnalyticsBridge getBridge() {
            return bridge;
        }
    }

    public static final class Companion {

        /**
         * The first call triggers creation through instanceLazy and BridgeInstanceFactory, and
         * every later call returns the cached bridge.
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

    public void trackCheckActiveConversation(String brandId, String error) {
        ConversationAnalytics.INSTANCE.trackCheckActiveConversation(brandId, error);
    }

    public void trackCheckAgentId(String brandId, String error) {
        ConversationAnalytics.INSTANCE.trackCheckAgentId(brandId, error);
    }

    public void trackCheckConversationMarkedUrgent(String brandId, String error) {
        ConversationAnalytics.INSTANCE.trackCheckConversationMarkedUrgent(brandId, error);
    }

    public void trackShowConversation(ApiVersion version, AuthParams authParams, boolean hasConversationId, boolean richContent, String error) {
        Intrinsics.checkNotNullParameter(version, "version");
        // A null authParams is accepted and reported as a null auth type. The same rule applies in
        // trackGetUnreadMessagesCount and trackRegisterPush.
        AuthType authType = null;
        if (authParams != null) {
            authType = authParams.getAuthType();
        }
        ConversationAnalytics.INSTANCE.trackShowConversation(version, authType, hasConversationId, richContent, error);
    }

    public void trackGetSdkVersion(String brandId, String sdkVersion) {
        ConversationAnalytics.INSTANCE.trackGetSdkVersion(brandId, sdkVersion);
    }

    public void trackGetUnreadMessagesCount(ApiVersion version, String brandId, boolean hasConversationId, AuthParams authParams, boolean richContent, String error) {
        Intrinsics.checkNotNullParameter(version, "version");
        AuthType authType = null;
        if (authParams != null) {
            authType = authParams.getAuthType();
        }
        ConversationAnalytics.INSTANCE.trackGetUnreadMessagesCount(version, brandId, hasConversationId, authType, richContent, error);
    }

    public void trackPushReceived(ApiVersion version, Context context, String brandId, boolean appInForeground, PushMessage pushMessage, String error) {
        Intrinsics.checkNotNullParameter(version, "version");
        // message stays null when there is no push message, and it is forwarded as null.
        String message = null;
        if (pushMessage != null) {
            message = pushMessage.getMessage();
        }
        // Any given context is replaced by its application context before forwarding, and a null
        // context is passed on as null.
        if (context != null) {
            context = context.getApplicationContext();
        }
        boolean outboundCampaign = false;
        // outboundCampaign is true only when the push carries campaign info marked outbound. No
        // push, or a push without campaign info, gives false.
        if ((pushMessage != null ? pushMessage.getCampaignInfo() : null) != null) {
            CampaignInfo campaignInfo = pushMessage.getCampaignInfo();
            Intrinsics.checkNotNullExpressionValue(campaignInfo, "pushMessage.campaignInfo");
            outboundCampaign = campaignInfo.isOutbound();
        }
        // Only the presence of a payload is reported, never its content.
        boolean hasPayload = (pushMessage != null ? pushMessage.getPayload() : null) != null;
        ConversationAnalytics.INSTANCE.trackPushReceived(version, context, brandId, appInForeground, outboundCampaign, message, error, hasPayload);
    }

    public void trackInitialize(ApiVersion version, long startTime, String error) {
        Intrinsics.checkNotNullParameter(version, "version");
        // startTime is sent as a string formatted by DurationFormatter rather than as the raw
        // long; trackLogout does the same.
        ConversationAnalytics.INSTANCE.trackInitialize(version, DurationFormatter.INSTANCE.format(startTime), error);
    }

    public void trackLogout(ApiVersion version, String brandId, long startTime, boolean hasAppId, boolean delayPush, SessionType sessionType, String error) {
        Intrinsics.checkNotNullParameter(version, "version");
        ConversationAnalytics.INSTANCE.trackLogout(version, brandId, DurationFormatter.INSTANCE.format(startTime), hasAppId, delayPush, sessionType, error);
    }

    public void trackMarkConversation(boolean urgent, String brandId, String error) {
        ConversationAnalytics.INSTANCE.trackMarkConversation(urgent, brandId, error);
    }

    public void trackRegisterPush(ApiVersion version, String brandId, PushType pushType, AuthParams authParams, boolean hasAppId, String error) {
        Intrinsics.checkNotNullParameter(version, "version");
        // Unlike the other methods, this one also requires brandId and pushType, and a null in
        // either throws.
        Intrinsics.checkNotNullParameter(brandId, "brandId");
        Intrinsics.checkNotNullParameter(pushType, "pushType");
        AuthType authType = null;
        if (authParams != null) {
            authType = authParams.getAuthType();
        }
        ConversationAnalytics.INSTANCE.trackRegisterPush(version, brandId, pushType, authType, hasAppId, error);
    }

    public void trackResolveConversation(String brandId, String error) {
        ConversationAnalytics.INSTANCE.trackResolveConversation(brandId, error);
    }

    public void trackSetImageDownloadNotificationBuilder(String brandId, String error) {
        ConversationAnalytics.INSTANCE.trackSetImageDownloadNotificationBuilder(brandId, error);
    }

    public void trackSetImageUploadNotificationBuilder(String brandId, String error) {
        ConversationAnalytics.INSTANCE.trackSetImageUploadNotificationBuilder(brandId, error);
    }

    public void trackSetUserProfile(ApiVersion version, String brandId, boolean isUpdate, boolean hasName, boolean hasPhone, boolean hasEmail, String error) {
        Intrinsics.checkNotNullParameter(version, "version");
        ConversationAnalytics.INSTANCE.trackSetUserProfile(version, brandId, isUpdate, hasName, hasPhone, hasEmail, error);
    }
}
