package app.sdk.messaging;

import android.content.Context;
import android.text.TextUtils;

import app.ams.connection.AmsConnection;
import app.ams.connection.MessagesManager;
import app.ams.connection.UserProfile;
import app.auth.AuthParams;
import app.connection.ConnectionParams;
import app.db.DatabaseHelper;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.ams.ConsumerStore;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.core.connection.Connection;
import app.sdk.messaging.model.ConversationStore;
import app.sdk.messaging.model.DeviceInfo;
import app.sdk.messaging.model.DialogStore;
import app.sdk.messaging.model.NetworkState;
import app.sdk.messaging.model.UserStore;
import messaging.notification.ConversationChangeNotificationHandler;
import messaging.notification.MessagingEventNotificationHandler;
import sdk.chat.messaging.store.ClockOffsetStore;
import sdk.core.infra.ConversationViewParams;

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
}
