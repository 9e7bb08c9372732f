package sdk.facade;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.evdedex.infra.messaging_ui.MessagingUiFactory;
import com.evdedex.infra.messaging_ui.MessagingUiInitData;
import com.evdedex.infra.messaging_ui.notification.NotificationController;
import com.evdedex.infra.messaging_ui.uicomponents.PushMessageParser;
import com.evdedex.infra.utils.ExceptionHandlerWrapper;
import com.evdedex.infra.utils.TimeProvider;

import app.sdk.infra.Callback;
import sdk.core.infra.ConversationViewParams;
import sdk.core.infra.InitProperties;
import sdk.core.infra.PushType;
import sdk.core.infra.SessionType;
import app.analytics.ApiVersion;
import app.analytics.bridge.AnalyticsBridge;
import app.auth.AuthParams;
import app.callbacks.CompletionCallback;
import app.callbacks.FailureCallback;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import sdk.core.infra.push.PushMessage;
import sdk.core.messaging.SessionManager;
import app.sdk.messaging.MessagingController;
import sdk.core.messaging.agent.AgentInfo;
import ui.resources.ResourceIds;
import sdk.core.messaging.api.facade.exceptions.SdkNotInitializedException;
import sdk.core.messaging.api.facade.listeners.LogoutListener;
import sdk.core.messaging.api.facade.model.UserProfile;
import sdk.core.messaging.logging.LogFormatter;
import sdk.core.monitoring.Monitoring;
import sdk.core.monitoring.config.MonitoringConfig;

import java.util.Map;

/**
 * Single entry point of the SDK.
 */
public class SdkFacade {
    private static final String TAG = "EvdeDex";
    /**
     * Shared by all static methods; set by initialize only on first initialization,
     * unconditionally by logout, and lazily by isInitialized when empty.
     */
    private static String accountId;
    /**
     * Obtained once when the class loads and shared by every static method.
     */
    private static AnalyticsBridge analyticsBridge = AnalyticsBridge.Companion.getInstance();

    // ------------------------------------------------------------------------
    //              Static Methods
    // ------------------------------------------------------------------------

    /**
     * Checks if this account has an open conversation.
     *
     * @param callback onSuccess will return a boolean true or false informing if there is an
     *                 open conversation or not; onError is called if the SDK is not initialized.
     */
    public static void checkOpenConversations(final Callback<Boolean, Exception> callback) {
        Logger.INSTANCE.info(TAG, "Checking for Open Conversations");
        // Every public method guarded this way logs, records the error in analytics and returns
        // early. Where a callback is given it gets SdkNotInitializedException, so the callback
        // must not be null.
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Not checking Conversations.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000131, errMsg);
            analyticsBridge.trackCheckActiveConversation(accountId, errMsg);
            callback.onError(new SdkNotInitializedException());
            return;
        }

        // The result reaches the callback through the messaging controller, using the account id
        // held since initialization.
        SessionManager.getInstance().getMessagingController().checkOpenConversations(accountId, callback);
        analyticsBridge.trackCheckActiveConversation(accountId, null);
    }

    /**
     * Fetches the info of the assigned agent.
     *
     * @param callback callback will return AgentInfo
     */
    public static void fetchAgentInfo(final Callback<AgentInfo, Exception> callback) {
        Logger.INSTANCE.info(TAG, "Fetching Agent Info");
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Not checking Agent details.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000133, errMsg);
            callback.onError(new SdkNotInitializedException());
            analyticsBridge.trackCheckAgentId(accountId, errMsg);
            return;
        }
        SessionManager.getInstance().getMessagingController().fetchAgentInfo(accountId, callback);
        analyticsBridge.trackCheckAgentId(accountId, null);
    }

    /**
     * Checks if this account has an open AND urgent conversation.
     *
     * @param callback onSuccess will return a boolean true or false informing if there is an
     *                 open urgent conversation or not; onError is called if the SDK is not initialized.
     */
    public static void checkUrgentConversations(final Callback<Boolean, Exception> callback) {
        Logger.INSTANCE.info(TAG, "Checking for Open & Urgent Conversations");
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Not checking Urgent Conversations.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000132, errMsg);
            analyticsBridge.trackCheckConversationMarkedUrgent(accountId, errMsg);
            callback.onError(new SdkNotInitializedException());
            return;
        }
        analyticsBridge.trackCheckConversationMarkedUrgent(accountId, null);
        SessionManager.getInstance().getMessagingController().checkUrgentConversations(accountId, callback);
    }

    /**
     * Retrieve Conversation Fragment.
     *
     * @param authParams         authentication parameters.
     * @param conversationParams parameters to be used in order to start new/resume conversation.
     *
     * @return Conversation Fragment or null if not Initialized.
     */
    public static Fragment getConversationFragment(AuthParams authParams, ConversationViewParams conversationParams) {
        return buildConversationFragment(authParams, conversationParams, ApiVersion.VERSION_3);
    }

    private static Fragment buildConversationFragment(AuthParams authParams, ConversationViewParams conversationParams, ApiVersion apiVersion) {
        Logger.INSTANCE.info(TAG, "Getting Conversation Fragment");
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Not returning a Conversation Fragment.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000119, errMsg);
            // conversationParams is dereferenced on both paths, so it must not be null, even when
            // the SDK is not initialized.
            analyticsBridge.trackShowConversation(apiVersion, authParams, conversationParams.getConversationId() != null,
                    true, errMsg);
            return null;
        }

        analyticsBridge.trackShowConversation(apiVersion, authParams, conversationParams.getConversationId() != null, true, null);
        return MessagingUiFactory.getInstance().getConversationFragment(accountId, authParams, conversationParams);
    }

    /**
     * Get the SDK version.
     *
     * @return version name String
     */
    public static String getSdkVersionName() {
        Logger.INSTANCE.info(TAG, "Getting SDK Version Name");
        // The version string is also sent to analytics, so every caller of this method, initialize
        // and logout included, produces an event.
        analyticsBridge.trackGetSdkVersion(accountId, "5.10.0");
        return "5.10.0";
    }

    /**
     * Retrieve the number of unread messages.
     * <p>
     * In order to get a result - SDK must be initialized
     *
     * @param conversationId conversation id, may be null or empty.
     * @param callback       callback returns messages count if able
     */
    public static void getUnreadMessageCount(String conversationId, AuthParams authParams, final Callback<Integer, Exception> callback) {
        Logger.INSTANCE.info(TAG, "Getting the Unread Message Count");
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Not getting message counts.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_0000012B, errMsg);
            // A null and an empty conversationId are treated the same, both reported as absent.
            analyticsBridge.trackGetUnreadMessagesCount(ApiVersion.VERSION_4, accountId, !TextUtils.isEmpty(conversationId), authParams,
                    true, errMsg);
            callback.onError(new SdkNotInitializedException());
            return;
        }

        analyticsBridge.trackGetUnreadMessagesCount(ApiVersion.VERSION_4, accountId, !TextUtils.isEmpty(conversationId), authParams, true, null);
        SessionManager.getInstance().getMessagingController().getUnreadMessageCount(accountId, conversationId, authParams, callback);
    }

    /**
     * Parses an incoming push message and, if it could be parsed, hands it to the notification controller.
     *
     * @param context       the app context.
     * @param androidPushDataMap   the body of the notification message payload
     * @param brandId              the brand id
     * @param appInForeground      flag stating if the app is in foreground or background
     * @return The Push Message DTO, or null if there is no brand id
     */
    public static PushMessage handlePushMessage(Context context, Map<String, String> androidPushDataMap, String brandId, boolean appInForeground) {
        Logger.INSTANCE.info(TAG, "Handling a new Push Message");
        // A null or empty brand id returns null without parsing and without showing a
        // notification.
        if (TextUtils.isEmpty(brandId)) {
            // No Brand ID provided.
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000126, "No Brand ID! Ignoring push message.");
            analyticsBridge.trackPushReceived(ApiVersion.VERSION_2, context, brandId, appInForeground, null, "No Brand ID! Ignoring push message.");
            return null;
        }

        PushMessage pushMessage = PushMessageParser.parse(brandId, context, androidPushDataMap);
        // The parser may return null. Then no notification is shown, analytics records a null
        // message, and null is returned, so a null result means either no brand id or an
        // unparsable payload.
        if (pushMessage != null) {
            // Notifications are handed over only for successfully parsed messages, using the fixed
            // drawable from ResourceIds.
            NotificationController.instance.handlePushMessage(context, brandId, pushMessage, appInForeground, ResourceIds.resourceId);
        }

        analyticsBridge.trackPushReceived(ApiVersion.VERSION_2, context, brandId, appInForeground, pushMessage, null);
        return pushMessage;
    }

    /**
     * Initialization of the EvdeDex Messaging SDK.
     *
     * @param context   application context
     * @param initProperties SDK start up related properties
     */
    public static void initialize(Context context, InitProperties initProperties) {
        initializeWithVersion(context, initProperties, ApiVersion.VERSION_2);
    }

    /**
     * Initialization of the EvdeDex Messaging SDK.
     *
     * @param context   application context
     * @param initProperties SDK start up related properties
     */
    private static void initializeWithVersion(final Context context, final InitProperties initProperties, final ApiVersion version) {
        // Initialise model
        initCore(context.getApplicationContext(), initProperties);

        // Taken after initCore, so the timed events below leave out the time spent in initCore.
        final long startTime = TimeProvider.instance.currentTimeMillis();
        final Context appContext = context.getApplicationContext();

        Logger.INSTANCE.info(TAG, "=== Initializing EvdeDex SDK ===");
        Logger.INSTANCE.info(TAG, LogFormatter.format(appContext, "EvdeDex Environment Details",
                initProperties.getEnvironmentDetails()));

        // Wrap default uncaught handler
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.currentThread().getUncaughtExceptionHandler();
        // Only the calling thread's handler is wrapped, not the process-wide default; each call
        // wraps whatever handler the thread has, so repeated initialization nests wrappers.
        Thread.currentThread().setUncaughtExceptionHandler(ExceptionHandlerWrapper.wrap(defaultUncaughtExceptionHandler));

        // Let the user know that the SDK has been initialized/already initialized or initialization failed.
        final FailureCallback failureCallback = initProperties.getFailureCallback();

        // The caller's callback is captured above and replaced with this wrapper, which adds
        // timing analytics and the monitoring step before forwarding. initProperties carries the
        // wrapper into the UI init data.
        initProperties.setFailureCallback(new FailureCallback() {

            @Override
            public void onComplete() {
                Logger.INSTANCE.debug(TAG, "onInitSucceed: lp_messaging_sdk module version = 5.10.0");

                // Monitoring is started at most once per process; once it is initialized, later
                // successes skip straight to reporting completion.
                if(initProperties.isMonitoringEnabled()) {
                    Monitoring monitoring = Monitoring.instance;

                    if (monitoring.isInitialized()) {
                        Logger.INSTANCE.debug(TAG, "initialize: Monitoring already initialized. Return success");
                        analyticsBridge.trackInitialize(version, startTime, null);
                        failureCallback.onComplete();
                        return;
                    }

                    Logger.INSTANCE.debug(TAG, "initialize: initializing monitoring");

                    // Reads the static accountId, which is set before MessagingUiFactory.init runs
                    // or kept from an earlier initialization.
                    MonitoringConfig config = new MonitoringConfig(appContext, accountId, initProperties.getMonitoringConfig().getInitParams());
                    boolean success = monitoring.initialize(config);

                    // A monitoring failure turns the whole initialization into a failure for the
                    // caller, even though messaging itself initialized.
                    if (!success) {
                        analyticsBridge.trackInitialize(version, startTime, "Monitoring initialization failed");
                        failureCallback.onFailure(new Exception("Monitoring initialization failed"));
                        return;
                    }
                }

                analyticsBridge.trackInitialize(version, startTime, null);
                failureCallback.onComplete();
            }

            @Override
            public void onFailure(Exception e) {
                analyticsBridge.trackInitialize(version, startTime, e.toString());
                failureCallback.onFailure(e);
            }
        });

        // Fail fast for incorrect initialisation
        if (!InitProperties.isValid(initProperties)) {
            // Validation happens after initCore has already run with these properties. The
            // original callback is called directly, bypassing the wrapper, so the timed event is
            // recorded only once, below.
            if(failureCallback != null) {
                failureCallback.onFailure(new Exception("InitProperties not valid or missing parameters."));
            }

            Logger.INSTANCE.warn(TAG, "Invalid InitProperties!");
            analyticsBridge.trackInitialize(version, startTime, "InitProperties not valid or missing parameters.");
            return;
        }

        // When already initialized, the account id in initProperties does not replace the held
        // one. Success is reported at once through the original callback, so the monitoring step
        // in the wrapper does not run.
        if (!isInitialized()) {
            accountId = initProperties.getAccountId();

            // getSdkVersionName also sends an analytics event on every call.
            MessagingUiInitData appIdsModel = new MessagingUiInitData(initProperties, SdkFacade.getSdkVersionName(), initProperties.getAppConfig());
            MessagingUiFactory.getInstance().init(appContext, appIdsModel);
        } else {
            analyticsBridge.trackInitialize(version, startTime, null);
            failureCallback.onComplete();
        }
    }

    /**
     * Internal initialisation of core model and environment
     *
     * @param appContext            application context
     * @param initEvdeDexProperties SDK start up related properties
     */
    private static void initCore(Context appContext, InitProperties initEvdeDexProperties) {
        SessionManager.getInstance().init(appContext, initEvdeDexProperties.getAccountId(),
                initEvdeDexProperties.getEnvironmentDetails());
    }

    /**
     * @return if the EvdeDex SDK has been initialized and an account id is known
     */
    private static boolean isInitialized() {
        boolean isMessagingInitialized = MessagingUiFactory.getInstance().isInitialized();

        // Besides answering, this fills the static accountId from the UI init data when the UI is
        // initialized but no id is held yet, so every guarded method below also refreshes
        // accountId.
        if (isMessagingInitialized && TextUtils.isEmpty(accountId)) {
            accountId = MessagingUiFactory.getInstance().getInitData().getAccountId();
        }

        Logger.INSTANCE.debug(TAG, "isInitialized = " + isMessagingInitialized);
        // True only when the UI is initialized and an account id is known; an initialized UI with
        // no account id still counts as not initialized.
        return isMessagingInitialized && !TextUtils.isEmpty(accountId);
    }

    /**
     * Logs out of the SDK and clears all stored data.
     *
     * @param context        application context
     * @param accountId      account id
     * @param appId          app id
     * @param isDelayPush    passed on to the logout process
     * @param targetSession  session type passed on to the logout process
     * @param logoutListener listener to the logout process
     */

    public static void logout(Context context, String accountId, String appId, boolean isDelayPush,
                              SessionType targetSession, final LogoutListener logoutListener) {
        performLogout(context, accountId, appId, isDelayPush, targetSession, logoutListener, ApiVersion.VERSION_2);
    }

    private static void performLogout(Context context, String accountId, String appId, boolean isDelayPush,
                              SessionType targetSession, final LogoutListener logoutListener, final ApiVersion version) {

        final long startTime = TimeProvider.instance.currentTimeMillis();

        Logger.INSTANCE.info(TAG, "Logging out EvdeDex SDK and clearing all stored data");

        // WARNING!
        // DON'T ask if sdk is initialized here. ALWAYS delete all data when logout() is called!
        SdkFacade.accountId = accountId;

        // Handler on the calling thread's looper, used to deliver the result to the listener
        final Handler mainHandler = new Handler();

        // Init data is rebuilt from the arguments alone, with no app config, so logout works
        // without a prior initialize. The no-argument Handler above needs a Looper on the calling
        // thread; without one it throws before MessagingUiFactory.logout is reached.
        InitProperties initProperties = new InitProperties(accountId, appId, null);
        MessagingUiInitData appIdsModel = new MessagingUiInitData(initProperties, getSdkVersionName(), null);

        MessagingUiFactory.getInstance().logout(context, appIdsModel, isDelayPush, targetSession, new CompletionCallback() {
            @Override
            public void onSuccess() {
                // Posting makes the listener run on the thread that called logout, not on the
                // thread that delivers this callback.
                mainHandler.post(logoutListener::onLogoutSuccess);

                // accountId and appId here are the method parameters, which shadow the static
                // field.
                analyticsBridge.trackLogout(version, accountId, startTime, !TextUtils.isEmpty(appId), isDelayPush, targetSession, null);
            }

            @Override
            public void onError(Exception e) {
                mainHandler.post(logoutListener::onLogoutFailure);

                analyticsBridge.trackLogout(version, accountId, startTime, !TextUtils.isEmpty(appId), isDelayPush, targetSession, e.getMessage());
            }
        });
    }

    /**
     * Mark Conversation with normal priority
     */
    public static void markNormalPriority() {
        Logger.INSTANCE.info(TAG, "Marking Conversation as Normal Priority");
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Rejecting priority change.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000135, errMsg);
            analyticsBridge.trackMarkConversation(false, accountId, errMsg);
            return;
        }

        analyticsBridge.trackMarkConversation(false, accountId, null);

        MessagingController messagingController = SessionManager.getInstance().getMessagingController();
        messagingController.setNormalPriority(accountId, accountId);
    }

    /**
     * Mark Conversation with urgent priority
     */
    public static void markUrgentPriority() {
        Logger.INSTANCE.info(TAG, "Marking Conversation as Urgent Priority");
        if (!isInitialized()) {
            String errMSg = "SDK is not initialized. Rejecting priority change.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000134, errMSg);
            analyticsBridge.trackMarkConversation(true, accountId, errMSg);
            return;
        }

        SessionManager.getInstance().getMessagingController().setUrgentPriority(accountId, accountId);
        analyticsBridge.trackMarkConversation(true, accountId, null);
    }

    /**
     * Registers a Firebase Cloud Messaging token for push notifications.
     *
     * @param accountId
     * @param fireBaseRegistrationId
     * @param appId
     * @param authParams
     * @param callback
     */
    public static void registerForPushNotifications(final String accountId, final String fireBaseRegistrationId,
                                                    String appId, AuthParams authParams, final Callback<Void, Exception> callback) {
        Logger.INSTANCE.info(TAG, "Registering for Push Notifications");
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Cancelling registration.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_0000011F, errMsg);
            analyticsBridge.trackRegisterPush(ApiVersion.VERSION_2, accountId, PushType.FCM, authParams, !TextUtils.isEmpty(appId), errMsg);
            callback.onError(new SdkNotInitializedException());
            return;
        }

        // accountId here is the parameter, which shadows the static field. isInitialized above
        // checks the field, not this argument.
        SessionManager.getInstance().getMessagingController().registerPushToken(accountId, fireBaseRegistrationId, appId, PushType.FCM, authParams, callback);
        analyticsBridge.trackRegisterPush(ApiVersion.VERSION_2, accountId, PushType.FCM, authParams, !TextUtils.isEmpty(appId), null);
    }

    /**
     * Resolve Conversation.
     */
    public static void resolveConversation() {
        Logger.INSTANCE.info(TAG, "Resolving Conversation");
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Rejecting conversation resolution.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000136, errMsg);
            analyticsBridge.trackResolveConversation(accountId, errMsg);
            return;
        }

        SessionManager.getInstance().getMessagingController().resolveConversation();
        analyticsBridge.trackResolveConversation(accountId, null);
    }

    /**
     * Set the notification builder for the image download service.
     *
     * @param builder
     */
    public static void setImageDownloadNotificationBuilder(Notification.Builder builder) {
        Logger.INSTANCE.info(TAG, "Setting ImageDownloadService Notification.Builder");
        // No initialization check is made here. A null builder is only recorded in analytics;
        // nothing is thrown and the current builder is left as it was.
        if (builder != null) {
            analyticsBridge.trackSetImageDownloadNotificationBuilder(accountId, null);
            SessionManager.getInstance().getMessagingController().setImageDownloadNotificationBuilder(builder);
        } else {
            analyticsBridge.trackSetImageDownloadNotificationBuilder(accountId, "setImageServiceDownloadNotificationBuilder : Error - Notification.Builder is null.");
        }
    }

    /**
     * Set the notification builder for the image upload service.
     *
     * @param builder
     */
    public static void setImageUploadNotificationBuilder(Notification.Builder builder) {
        Logger.INSTANCE.info(TAG, "Setting ImageUploadService Notification.Builder");
        // As with the download builder, a null builder is only recorded and leaves the current one
        // unchanged, with no initialization check.
        if (builder != null) {
            analyticsBridge.trackSetImageUploadNotificationBuilder(accountId, null);
            SessionManager.getInstance().getMessagingController().setImageUploadNotificationBuilder(builder);
        } else {
            analyticsBridge.trackSetImageUploadNotificationBuilder(accountId, "setImageServiceUploadNotificationBuilder : Error - Notification.Builder is null.");
        }
    }

    /**
     * Set User information
     *
     * @param userProfile contains name, phone and email.
     */
    public static void setUserProfile(UserProfile userProfile) {
        Logger.INSTANCE.info(TAG, "Setting the User's Profile");
        updateUserProfile(userProfile, ApiVersion.VERSION_2, false);
    }

    /**
     * Update User information
     *
     * @param userProfile contains name, phone and email.
     * @param version     API version
     */
    private static void updateUserProfile(UserProfile userProfile, ApiVersion version, boolean isUpdate) {
        if (!isInitialized()) {
            String errMsg = "SDK is not initialized. Rejecting User Profile.";
            Logger.INSTANCE.error(TAG, ErrorCode.ERR_00000130, errMsg);
            // userProfile is dereferenced on both paths, so it must not be null. Analytics records
            // only whether name, phone and email are present, never their values.
            analyticsBridge.trackSetUserProfile(version, accountId, isUpdate, !TextUtils.isEmpty(userProfile.getName()),
                    !TextUtils.isEmpty(userProfile.getPhone()), !TextUtils.isEmpty(userProfile.getEmail()), errMsg);
            return;
        }

        SessionManager.getInstance().getMessagingController().updateUserProfile(accountId, userProfile.getProfile());
        analyticsBridge.trackSetUserProfile(version, accountId, isUpdate, !TextUtils.isEmpty(userProfile.getName()),
                !TextUtils.isEmpty(userProfile.getPhone()), !TextUtils.isEmpty(userProfile.getEmail()), null);
    }
}
