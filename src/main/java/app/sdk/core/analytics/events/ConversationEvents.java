package app.sdk.core.analytics.events;

import android.content.Context;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsService;
import app.analytics.ApiVersion;
import app.analytics.EventProperty;
import app.analytics.SdkFunction;
import app.auth.AuthType;

import sdk.core.infra.PushType;
import sdk.core.infra.SessionType;

/**
 * Builds one analytics event per public SDK call and hands it to the injected service. Each call
 * names the account it ran for, which becomes the service's brand, and ends with the call's error
 * message, null on success, sent as the "error" property.
 */
public class ConversationEvents {

    private final AnalyticsService analyticsService;

    public ConversationEvents(AnalyticsService analyticsService) {
        this.analyticsService = analyticsService;
    }

    private void track(String brandId, SdkFunction function, EventProperty... properties) {
        analyticsService.setBrandId(brandId);
        analyticsService.logUserEvent(new AnalyticsEvent(function, properties));
    }

    /** Checking for an open conversation. */
    public void trackCheckActiveConversation(String brandId, String error) {
        track(brandId, SdkFunction.CHECK_ACTIVE_CONVERSATION, new EventProperty("error", error));
    }

    /** Fetching the agent's details. */
    public void trackCheckAgentId(String brandId, String error) {
        track(brandId, SdkFunction.CHECK_AGENT_ID, new EventProperty("error", error));
    }

    /** Checking for an urgent conversation. */
    public void trackCheckConversationMarkedUrgent(String brandId, String error) {
        track(brandId, SdkFunction.CHECK_CONVERSATION_MARKED_URGENT, new EventProperty("error", error));
    }

    /** Reading the SDK version; the second argument is that version. */
    public void trackGetSdkVersion(String brandId, String sdkVersion) {
        track(brandId, SdkFunction.GET_SDK_VERSION, new EventProperty("sdkVersion", sdkVersion));
    }

    /** Resolving the conversation. */
    public void trackResolveConversation(String brandId, String error) {
        track(brandId, SdkFunction.RESOLVE_CONVERSATION, new EventProperty("error", error));
    }

    /** Setting the image download notification builder. */
    public void trackSetImageDownloadNotificationBuilder(String brandId, String error) {
        track(brandId, SdkFunction.SET_IMAGE_SERVICE_DOWNLOAD_NOTIFICATION_BUILDER, new EventProperty("error", error));
    }

    /** Setting the image upload notification builder. */
    public void trackSetImageUploadNotificationBuilder(String brandId, String error) {
        track(brandId, SdkFunction.SET_IMAGE_SERVICE_UPLOPAD_NOTIFICATION_BUILDER, new EventProperty("error", error));
    }

    /** Handing the conversation screen to the host app. */
    public void trackShowConversation(ApiVersion version, AuthType authType, boolean hasConversationId, boolean richContent, String error) {
        analyticsService.logUserEvent(new AnalyticsEvent(SdkFunction.SHOW_CONVERSATION_HOST_CONTROL,
                new EventProperty("api_version", version.getNumber()), new EventProperty("auth_type", authType),
                new EventProperty("hasConversationId", hasConversationId), new EventProperty("richContent", richContent),
                new EventProperty("error", error)));
    }

    /** Counting the unread messages. */
    public void trackGetUnreadMessagesCount(ApiVersion version, String brandId, boolean hasConversationId, AuthType authType, boolean richContent, String error) {
        track(brandId, SdkFunction.GET_UNREAD_MESSAGES_COUNT,
                new EventProperty("api_version", version.getNumber()), new EventProperty("auth_type", authType),
                new EventProperty("hasConversationId", hasConversationId), new EventProperty("richContent", richContent),
                new EventProperty("error", error));
    }

    /** Handling a push message; the context becomes the service's context. */
    public void trackPushReceived(ApiVersion version, Context context, String brandId, boolean appInForeground, boolean outboundCampaign,
                                  String message, String error, boolean hasPayload) {
        analyticsService.setContext(context);
        track(brandId, SdkFunction.HANDLE_PUSH,
                new EventProperty("api_version", version.getNumber()), new EventProperty("appInForeground", appInForeground),
                new EventProperty("isOutBoundCampaignConversation", outboundCampaign), new EventProperty("message", message),
                new EventProperty("hasPayload", hasPayload), new EventProperty("error", error));
    }

    /** Initializing the SDK; duration is the formatted time it took. */
    public void trackInitialize(ApiVersion version, String duration, String error) {
        analyticsService.logUserEvent(new AnalyticsEvent(SdkFunction.INITIALIZE,
                new EventProperty("api_version", version.getNumber()), new EventProperty("duration", duration),
                new EventProperty("error", error)));
    }

    /** Logging out; duration is the formatted time it took. */
    public void trackLogout(ApiVersion version, String brandId, String duration, boolean hasAppId, boolean delayPush,
                                        SessionType sessionType, String error) {
        track(brandId, SdkFunction.LOGOUT,
                new EventProperty("api_version", version.getNumber()), new EventProperty("duration", duration),
                new EventProperty("hasAppId", hasAppId), new EventProperty("delayPush", delayPush),
                new EventProperty("session_type", sessionType), new EventProperty("error", error));
    }

    /** Marking the conversation urgent (true) or normal (false). */
    public void trackMarkConversation(boolean urgent, String brandId, String error) {
        track(brandId, urgent ? SdkFunction.MARK_CONVERSATION_URGENT : SdkFunction.MARK_CONVERSATION_NORMAL,
                new EventProperty("error", error));
    }

    /** Registering for push messages. */
    public void trackRegisterPush(ApiVersion version, String brandId, PushType pushType, AuthType authType, boolean hasAppId, String error) {
        track(brandId, SdkFunction.REGISTER_PUSHER,
                new EventProperty("api_version", version.getNumber()), new EventProperty("push_type", pushType),
                new EventProperty("auth_type", authType), new EventProperty("hasAppId", hasAppId),
                new EventProperty("error", error));
    }

    /** Setting the user profile; only whether each field is present is sent. */
    public void trackSetUserProfile(ApiVersion version, String brandId, boolean isUpdate, boolean hasName, boolean hasPhone, boolean hasEmail,
                               String error) {
        track(brandId, SdkFunction.SET_USER_PROFILE,
                new EventProperty("api_version", version.getNumber()), new EventProperty("isUpdate", isUpdate),
                new EventProperty("hasName", hasName), new EventProperty("hasPhone", hasPhone),
                new EventProperty("hasEmail", hasEmail), new EventProperty("error", error));
    }
}
