/*
 * Builds user-action analytics events and hands each one to the injected AnalyticsService through
 * logUserEvent. Each track method pairs one ActionEvent with a fixed set of named EventProperty
 * values, boxing booleans with Boolean.valueOf. Property names such as "auth_type" and
 * "transaction_id" are the keys the service receives. Parameters checked with Intrinsics throw on
 * null. Others, such as authType, transactionId and error, may be null and go into the event as
 * given.
 */
package app.analytics.events;

import app.analytics.ActionEvent;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsService;
import app.analytics.EventProperty;
import app.auth.AuthType;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class AnalyticsEvents {

    private final AnalyticsService analyticsService;


    public static final Companion Companion = new Companion(null);


    /**
     * The service is required, and a null throws before any event can be logged.
     */
    public AnalyticsEvents(AnalyticsService analyticsService) {
        Intrinsics.checkNotNullParameter(analyticsService, "analyticsService");
        this.analyticsService = analyticsService;
    }

    
    /**
     * Reports a click on structured content; scActionType is stored under the key "action".
     */
    public final void trackStructuredContentClick(AuthType authType, String language, boolean richContent, String scActionType) {
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(scActionType, "scActionType");
        this.analyticsService.logUserEvent(new AnalyticsEvent(ActionEvent.CLICK_STRUCTURED_CONTENT, new EventProperty("auth_type", authType), new EventProperty("language", language), new EventProperty("richContent", Boolean.valueOf(richContent)), new EventProperty("action", scActionType)));
    }

    
    /**
     * Reports a structured-content image that failed to load. The URL is stored under "url", and
     * error may be null.
     */
    public final void trackScImageFailed(AuthType authType, String language, String imageUrl, String error) {
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(imageUrl, "imageUrl");
        this.analyticsService.logUserEvent(new AnalyticsEvent(ActionEvent.LOAD_SC_IMAGE_FAILED, new EventProperty("auth_type", authType), new EventProperty("language", language), new EventProperty("url", imageUrl), new EventProperty("error", error)));
    }

    
    /**
     * The outbound-campaign flag keeps its camelCase key, while transactionId is stored as
     * "transaction_id" and may be null.
     */
    public final void trackConversationRequest(AuthType authType, String language, boolean isOutBoundCampaignConversation, boolean richContent, String transactionId) {
        Intrinsics.checkNotNullParameter(language, "language");
        this.analyticsService.logUserEvent(new AnalyticsEvent(ActionEvent.REQUEST_CONVERSATION, new EventProperty("auth_type", authType), new EventProperty("language", language), new EventProperty("isOutBoundCampaignConversation", Boolean.valueOf(isOutBoundCampaignConversation)), new EventProperty("richContent", Boolean.valueOf(richContent)), new EventProperty("transaction_id", transactionId)));
    }

    
    /**
     * Reports that a proactive message was shown; it carries the same auth, language and
     * richContent properties as the other events.
     */
    public final void trackProactiveMessageShown(AuthType authType, String language, boolean richContent, String transactionId) {
        Intrinsics.checkNotNullParameter(language, "language");
        this.analyticsService.logUserEvent(new AnalyticsEvent(ActionEvent.SHOW_PROACTIVE_MESSAGE_IN_CONVERSATION, new EventProperty("auth_type", authType), new EventProperty("language", language), new EventProperty("richContent", Boolean.valueOf(richContent)), new EventProperty("transaction_id", transactionId)));
    }

    
    /**
     * Reports both successful and failed new-conversation attempts. isSuccessRequest tells them
     * apart and errorMessage may be null, but conversationId must be non-null even on failure.
     */
    public final void trackNewConversationStarted(AuthType authType, String language, boolean isSuccessRequest, String conversationId, String transactionId, String errorMessage) {
        Intrinsics.checkNotNullParameter(language, "language");
        Intrinsics.checkNotNullParameter(conversationId, "conversationId");
        this.analyticsService.logUserEvent(new AnalyticsEvent(ActionEvent.START_NEW_CONVERSATION, new EventProperty("auth_type", authType), new EventProperty("language", language), new EventProperty("isSuccessRequest", Boolean.valueOf(isSuccessRequest)), new EventProperty("conversation_id", conversationId), new EventProperty("transaction_id", transactionId), new EventProperty("error_message", errorMessage)));
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
