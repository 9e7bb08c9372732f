package app.sdk.messaging;

import android.app.Notification;
import android.content.Context;
import android.text.TextUtils;

import app.ams.connection.AmsConnection;
import app.ams.connection.Dialog;
import app.ams.connection.MessagesManager;
import app.ams.connection.UserProfile;
import app.auth.AuthParams;
import app.commands.ChangeConversationTtrCommand;
import app.commands.ResolveConversationCommand;
import app.commands.SetUserProfileCommand;
import app.connection.ConnectionParams;
import app.db.DatabaseHelper;
import app.sdk.api.model.dialogs.TtrType;
import app.sdk.infra.Callback;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.ams.ConsumerStore;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.core.connection.Connection;
import app.sdk.messaging.model.ConsumerProfile;
import app.sdk.messaging.model.ConversationStore;
import app.sdk.messaging.model.DeviceInfo;
import app.sdk.messaging.model.DialogStore;
import app.sdk.messaging.model.NetworkState;
import app.sdk.messaging.model.UserStore;
import conversation.request.CsatRequest;
import messaging.notification.ConversationChangeNotificationHandler;
import messaging.notification.MessagingEventNotificationHandler;
import sdk.chat.messaging.store.ClockOffsetStore;
import sdk.core.infra.ConversationViewParams;
import sdk.core.infra.PushType;
import sdk.core.infra.SessionType;
import sdk.core.messaging.agent.AgentInfo;
import sdk.network.requests.PushRequest;
import sdk.network.requests.UnregisterPushRequest;

/**
 * The messaging engine of one account: its stores, its accounts and what its connections report
 * to. The fields under one heading are the same object under the names its callers use.
 */
public class MessagingController {

    private final String accountId;

    /** The message store. */
    public final MessagesManager messages;
    public final MessagesManager amsMessages;
    public final MessagesManager messageManager;
    public final MessagesManager messageStore;
    public final MessagesManager sequenceProvider;
    public final MessagesManager profileCache;

    /** The dialog store. */
    public final DialogStore dialogs;
    public final DialogStore amsDialogs;

    /** The conversation store. */
    public final ConversationStore conversations;
    public final ConversationStore amsConversations;
    public final ConversationStore conversationStore;

    /** The users store. */
    public final UserStore users;
    public final UserStore amsUsers;

    /** The consumer store. */
    public final ConsumerStore consumers;
    public final ConsumerStore consumerStore;

    /** The accounts. */
    public final AccountsController accountsController;
    public final AccountsController connector;
    public final AccountsController authProvider;
    public final AccountsController accounts;

    /** The message query. */
    public final MessageQuery messagingService;

    /** The brands' connections and their sessions. */
    public final ClockOffsetStore clockOffsetStore;
    public final ClockOffsetStore connections;

    public final EventListener eventListener = new EventListener();
    public final UpdateNotifier updateNotifier = new UpdateNotifier();
    public final ConnectionTimer connectionTimer = new ConnectionTimer();
    public final Callbacks callbacks = new Callbacks();
    public final NetworkState networkState;
    public final DeviceInfo deviceInfo = new DeviceInfo();
    public final SettingsStore connectionPreferences = SettingsStore.getInstance();

    private final Session session;
    private final DialogTracker dialogTracker;
    private final CampaignProvider campaignProvider = new CampaignProvider();
    private final MessageStatusController messageStatusController = new MessageStatusController();
    private final ConnectionStatus connectionStatus = new ConnectionStatus();

    public MessagingController(Context context, String accountId) {
        this.accountId = accountId;
        DatabaseHelper database = new DatabaseHelper(context);

        consumers = consumerStore = new ConsumerStore();
        users = amsUsers = new UserStore(database, consumers);
        consumers.setUserStore(users);
        messages = amsMessages = messageManager = messageStore = sequenceProvider = profileCache =
                new MessagesManager(database, this, accountId);
        dialogs = amsDialogs = new DialogStore(database, messages);
        conversations = amsConversations = conversationStore = new ConversationStore(database, consumers);
        accountsController = connector = authProvider = accounts = new AccountsController(accountId);
        messagingService = new MessageQuery(this, dialogs);
        clockOffsetStore = connections = new ClockOffsetStore(this);
        networkState = new NetworkState(context, connections);
        SocketManager.getInstance().registerHandler(new MessagingEventNotificationHandler(this));
        SocketManager.getInstance().registerHandler(new ConversationChangeNotificationHandler(this));
        session = new Session(messages);
        dialogTracker = new DialogTracker(dialogs);
    }

    /**
     * Connects the brand, as its consumer with these authentication parameters, and keeps it
     * connected while the app is in the foreground. Another token than before makes the next
     * connection authenticate anew.
     */
    public void connect(String brandId, AuthParams authParams, ConversationViewParams viewParams) {
        AuthParams before = accountsController.getAuthParams(brandId);
        accountsController.setAuthParams(brandId, authParams);
        if (before != null && authParams != null && !TextUtils.equals(before.getToken(), authParams.getToken())) {
            accountsController.getConnectionParams(brandId).setFullConnectionFlowRequired(true);
        }
        connections.connect(brandId).moveToForeground();
    }

    public void reconnect(String brandId, AuthParams authParams, ConversationViewParams viewParams) {
        connect(brandId, authParams, viewParams);
    }

    /**
     * The brand's connection closes after delay ms, unless it is connected again before.
     */
    public void scheduleDisconnect(String brandId, long delay) {
        AmsConnection connection = connections.getConnection(brandId);
        if (connection != null) {
            connection.moveToBackground(delay);
        }
    }

    public String getConnectionUrl(String brandId) {
        return accountsController.getConnectionUrl(brandId);
    }

    /**
     * The connection parameters of the controller's account.
     */
    public ConnectionParams getConnectionParams() {
        return accountsController.getConnectionParams(accountId);
    }

    /**
     * The originator id the brand's consumer writes under: its consumer id.
     */
    public String getOriginatorId(String brandId) {
        return consumers.getConsumerId(brandId);
    }

    public MessageQuery getMessageQuery() {
        return messagingService;
    }

    public Session getSession() {
        return session;
    }

    public DialogTracker getDialogTracker() {
        return dialogTracker;
    }

    public CampaignProvider getCampaignProvider() {
        return campaignProvider;
    }

    public MessageStatusController getMessageStatusController() {
        return messageStatusController;
    }

    /**
     * The client's details sent with analytics: the device.
     */
    public Object getClientInfo() {
        return deviceInfo;
    }

    public ConnectionStatus getConnection() {
        return connectionStatus;
    }

    /**
     * A connection of the account was made; its state becomes the account's connection state.
     */
    public void onConnectionCreated(String brandId, Connection connection) {
        if (accountId.equals(brandId)) {
            connectionStatus.setConnection(connection);
        }
    }

    public void onAgentDetailsChanged(UserProfile agent, boolean isDialogOpen) {
        callbacks.onAgentDetailsChanged(agent, isDialogOpen);
    }

    public void notifyAgentDetails(UserProfile agent, boolean isDialogOpen) {
        onAgentDetailsChanged(agent, isDialogOpen);
    }

    // ---- What the SDK's facade (SdkFacade) asks of the account: answered from the stores, or sent
    // through the brand's connection and the pusher service.

    private Notification.Builder imageUploadNotificationBuilder;
    private Notification.Builder imageDownloadNotificationBuilder;

    /**
     * Whether the brand has an open conversation, from the conversation store.
     */
    public void checkOpenConversations(String brandId, Callback<Boolean, Exception> callback) {
        callback.onSuccess(conversations.getConversationId(brandId) != null);
    }

    /**
     * Whether the brand's active dialog is urgent, from the dialog store.
     */
    public void checkUrgentConversations(String brandId, Callback<Boolean, Exception> callback) {
        Dialog dialog = dialogs.getActiveDialog();
        callback.onSuccess(dialog != null && brandId.equals(dialog.getBrandId()) && dialog.getTtrType() == TtrType.URGENT);
    }

    /**
     * The agent assigned to the brand's active dialog, from the users store; null when there is
     * none. The callback runs on the database thread.
     */
    public void fetchAgentInfo(String brandId, Callback<AgentInfo, Exception> callback) {
        Dialog dialog = dialogs.getActiveDialog();
        String agentId = dialog != null && brandId.equals(dialog.getBrandId()) ? dialog.getAssignedAgentId() : null;
        if (TextUtils.isEmpty(agentId)) {
            callback.onSuccess(null);
            return;
        }
        users.getUserById(agentId).setResultCallback(
                agent -> callback.onSuccess(agent != null ? AgentInfo.from(agent) : null)).execute();
    }

    /**
     * The unread messages of the conversation's active dialog (of the brand's, without a
     * conversation id), from the dialog store. A brand that is not up to date connects with these
     * authentication parameters first, and the count is the one the server then gives. The
     * callback runs on the database thread.
     */
    public void getUnreadMessageCount(String brandId, String conversationId, AuthParams authParams,
                                      Callback<Integer, Exception> callback) {
        if (!connections.isSynchronized(brandId)) {
            accountsController.setAuthParams(brandId, authParams);
            connections.connect(brandId);
        }
        updateNotifier.whenUpdated(brandId, () -> connections.isSynchronized(brandId), () -> dialogs.queryActiveDialog(
                TextUtils.isEmpty(conversationId) ? brandId : conversationId).setResultCallback(
                dialog -> callback.onSuccess(dialog != null ? Math.max(dialog.getUnreadMsgCount(), 0) : 0)).execute());
    }

    public void setNormalPriority(String brandId, String targetId) {
        changeTtr(brandId, targetId, TtrType.NORMAL);
    }

    public void setUrgentPriority(String brandId, String targetId) {
        changeTtr(brandId, targetId, TtrType.URGENT);
    }

    private void changeTtr(String brandId, String targetId, TtrType ttrType) {
        // The command sends its request to the address given in its brand slot: the socket's.
        new ChangeConversationTtrCommand(conversations, targetId, getConnectionUrl(brandId), ttrType).execute();
    }

    /**
     * Registers the push token with the pusher service as the brand's consumer. Before the consumer
     * is known, the brand connects with these authentication parameters to learn it.
     */
    public void registerPushToken(String brandId, String token, String appId, PushType pushType, AuthParams authParams,
                                  Callback<Void, Exception> callback) {
        if (TextUtils.isEmpty(consumers.getConsumerId(brandId))) {
            accountsController.setAuthParams(brandId, authParams);
            connections.connect(brandId);
        }
        consumers.whenConsumerReady(brandId, () -> new PushRequest(pusherUrl(brandId, "register"),
                consumers.getConsumerId(brandId), appId, token, authParams.getToken(), pushType.name(),
                authParams.getAuthType().name(), accountsController.getHeaders(brandId)).setCallback(callback).execute());
    }

    /**
     * Removes the brand's consumer's registration for the app. Without a known consumer or pusher
     * domain nothing was registered, which counts as done.
     */
    public void unregisterPushToken(String brandId, String appId, SessionType sessionType, Callback<Void, Exception> callback) {
        String consumerId = consumers.getConsumerId(brandId);
        if (TextUtils.isEmpty(consumerId) || TextUtils.isEmpty(accountsController.getDomain(brandId, "pusher"))) {
            callback.onSuccess(null);
            return;
        }
        AuthParams authParams = accountsController.getAuthParams(brandId);
        new UnregisterPushRequest(pusherUrl(brandId, "unregister"), consumerId, appId, PushType.FCM.name(),
                authParams != null ? authParams.getAuthType().name() : null, accountsController.getHeaders(brandId))
                .setUserType(sessionType).setCallback(callback).execute();
    }

    private String pusherUrl(String brandId, String action) {
        return String.format("https://%s/api/account/%s/push/%s", accountsController.getDomain(brandId, "pusher"), brandId, action);
    }

    /**
     * Closes the account's open conversation; a failure is only logged.
     */
    public void resolveConversation() {
        ResolveConversationCommand command = new ResolveConversationCommand(conversations, accountId, getConnectionUrl(accountId));
        command.setCallback(new Callback<String, Throwable>() {
            @Override
            public void onSuccess(String response) {
                Logger.INSTANCE.debug("MessagingController", "resolveConversation: " + response);
            }

            @Override
            public void onError(Throwable error) {
                Logger.INSTANCE.warn("MessagingController", "resolveConversation failed", error);
            }
        });
        command.execute();
    }

    /**
     * The notification the image upload and download show while they run.
     */
    public void setImageUploadNotificationBuilder(Notification.Builder builder) {
        imageUploadNotificationBuilder = builder;
    }

    public void setImageDownloadNotificationBuilder(Notification.Builder builder) {
        imageDownloadNotificationBuilder = builder;
    }

    /**
     * Sends the consumer's profile once the brand's consumer is known.
     */
    public void updateUserProfile(String brandId, ConsumerProfile profile) {
        new SetUserProfileCommand(this, brandId, profile).execute();
    }

    /** What the conversation screens tell the host app. */
    public final Events events = new Events();
    public final FeedbackController feedbackController = new FeedbackController();

    private volatile sdk.core.infra.ConversationViewParams viewParams;
    private volatile String activeBrand;

    /**
     * Tells the agent of the brand's active dialog what the consumer is doing.
     */
    public void sendChatState(String brandId, String targetId, sdk.chat.infra.model.chat.ChatState chatState) {
        new app.commands.DialogEventCommand(dialogs, consumers.getConsumerId(brandId), chatState).execute();
    }

    public void clearHistory(String brandId) {
        messages.clearHistory(brandId);
    }

    public void updateVisibleItems(String brandId, String conversationId, int firstVisibleItem, int lastVisibleItem) {
        messages.onRowsVisible(brandId, firstVisibleItem, lastVisibleItem);
    }

    /**
     * Fetches the file the server keeps under cdnFilePath into the brand's folder; the file
     * message then shows it from there.
     */
    public void downloadFile(com.evdedex.messaging.background.files.FileExtension extension, String brandId,
                             String targetId, String altText, long startTime, long endTime, String cdnFilePath) {
        FileDownloader.download(this, brandId, cdnFilePath);
    }

    /**
     * Sends the consumer's file with its caption on the brand's conversation.
     */
    public void sendFileMessage(com.evdedex.messaging.background.filesharing.FileType fileType, String brandId,
                                String targetId, String fileUri, String caption, boolean fromCamera) {
        new app.commands.SendFileCommand(this, brandId, targetId, null, null, consumers.getConsumerId(brandId), caption,
                new com.evdedex.infra.utils.MaskedMessage(caption, null, caption, false),
                fileType != null ? fileType.getMimeType() : null).setFileUri(fileUri).execute();
    }

    /**
     * Sends the secure form's submission, with the token its page gave, on the active dialog.
     */
    public void sendFormSubmission(String invitationId) {
        app.ams.connection.Dialog dialog = dialogs.getActiveDialog();
        if (dialog == null) {
            app.sdk.infra.log.Logger.INSTANCE.warn("MessagingController",
                    "sendFormSubmission: no active dialog for form " + invitationId);
            return;
        }
        app.sdk.infra.network.socket.SocketManager.getInstance().send(new conversation.request.SendFormSubmissionMessageRequest(
                this, com.evdedex.infra.utils.EventIds.newEventId(), invitationId, activeBrand,
                dialog.getDialogId(), dialog.getConversationId(), dialog.getDialogId(),
                messages.forms.getForm(invitationId).getToken()));
    }

    /**
     * Sends the consumer's survey answers on the closed conversation: the stars and the yes/no
     * answer (1 yes, 0 no), -1 each when not answered; both -1 is a skipped survey.
     */
    public void sendCsat(String brandId, String conversationId, int stars, int yesNoAnswer) {
        SocketManager.getInstance().send(new CsatRequest(getConnectionUrl(brandId), conversationId, stars, yesNoAnswer));
    }

    /**
     * How the conversation screen shows the conversation.
     */
    public void setViewParams(sdk.core.infra.ConversationViewParams viewParams) {
        this.viewParams = viewParams;
        campaignProvider.setCampaignInfo(viewParams != null ? viewParams.getCampaignInfo() : null);
    }

    /**
     * The brand whose conversation is on screen.
     */
    public void setActiveBrand(String brandId) {
        this.activeBrand = brandId;
    }
}
