/*
 * Keeps one brand's messaging connection alive and turns socket and state-machine events into host
 * notifications and local broadcasts. The constructor builds a Connection from three adapters
 * (state callbacks, a lifecycle bound to SdkCore, and services drawn from the host) and schedules
 * its first ConnectionTask; most public methods just log and delegate to that Connection. Socket
 * events arrive through the inner SocketListener. A socket that reaches OPEN starts an
 * InitAmsSessionCommand, whose success marks the socket ready, while closes, errors and failed
 * session setup go back to the Connection as socket problems. Disconnection clears the updated and
 * ready flags, unregisters the listener and clears the host session.
 */
package app.ams.connection;

import android.os.Bundle;

import com.evdedex.infra.utils.LocalBroadcast;

import app.sdk.infra.BrandRegistry;
import app.sdk.infra.Callback;
import app.sdk.infra.SdkCore;
import app.sdk.infra.SdkStatus;
import app.errors.ErrorCode;
import app.sdk.infra.log.LogCategory;
import app.sdk.infra.log.Logger;
import sdk.chat.api.request.BaseRequest;
import app.sdk.infra.network.socket.SocketRegistry;
import app.sdk.infra.network.socket.SocketState;
import app.sdk.infra.network.socket.listener.SocketEventListener;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.infra.statemachine.ConnectionTask;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.messaging.MessagingController;
import app.commands.InitAmsSessionCommand;
import app.sdk.task.TaskListener;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.model.DeviceInfo;
import app.sdk.messaging.model.NetworkState;
import sdk.chat.messaging.store.ClockOffsetStore;
import app.sdk.messaging.core.connection.Connection;
import app.connection.ConnectionServices;
import app.connection.Lifecycle;
import app.connection.StateCallback;

public class AmsConnection {

    /**
     * Only stored and returned through setStartTime/getStartTime; nothing else in this class reads
     * it.
     */
    private long startTime;

    /**
     * Starts true and is only stored and reported; no method here consults it before connecting.
     */
    private boolean enabled = true;

    // whether the connection is updated
    private boolean updated = false;

    // state if is in background
    private boolean inBackground = false;

    // socket is ready
    private boolean socketReady = false;

    /**
     * One listener per instance, created in the constructor and reused for every registration, so
     * unregisterSocket removes exactly the object that registerSocket added under the same socket
     * key.
     */
    private SocketListener socketListener;

    protected String brandId;

    private final MessagingController host;
    /**
     * Created once in initConnection and the target of nearly every public call, so it must exist
     * before any of them runs; the constructor guarantees this.
     */
    private Connection connection;
    /**
     * The SettingsStore singleton, used here only for the per-brand last update time; the
     * Connection is given host.connectionPreferences instead.
     */
    private SettingsStore preferences;

    /**
     * initConnection runs last, so by the time the constructor returns the Connection exists and
     * its first ConnectionTask is already scheduled.
     */
    public AmsConnection(MessagingController host, String brandId) {
        this.host = host;
        preferences = SettingsStore.getInstance();
        this.brandId = brandId;
        socketListener = new SocketListener();
        initConnection();
    }

    public void moveToForeground() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "moveToForeground for brand " + brandId);
        connection.moveToForeground();
    }

    public void networkAvailable() {
        Logger.INSTANCE.debug("AmsConnection", LogCategory.LOGIN, "networkAvailable: brand " + brandId);
        connection.networkAvailable();
    }

    public void networkLost() {
        Logger.INSTANCE.debug("AmsConnection", LogCategory.LOGIN, "networkLost: brand " + brandId);
        connection.networkLost();
    }

    public void onConnectionError(FailureReason errorSource, Throwable throwable) {
        connection.onError(errorSource, throwable);
    }

    /**
     * The socket key comes from host.connector for this brand; the URL is fetched only for the log
     * line. The listener is returned so the caller can attach a pending task through setCallback.
     */
    public SocketListener registerSocket() {
        String SocketKey = host.connector.getSocketKey(brandId);
        String connectionUrl = host.connector.getConnectionUrl(brandId);
        Logger.INSTANCE.debug("AmsConnection", LogCategory.LOGIN, "Register socket for brand " + brandId + ", connectionUrl = " + connectionUrl);
        SocketRegistry.getInstance().register(SocketKey, socketListener);
        return socketListener;
    }

    public void serviceStarted() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "serviceStarted for brand " + brandId);
        connection.onServiceStarted();
    }

    public void serviceStopped() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "serviceStopped for brand " + brandId);
        connection.onServiceStopped();
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The early return makes notifications fire only on transitions: false to true sends the
     * update broadcast with true, tells the host listener, then calls notifyUpdated; a second true
     * call does nothing, and true to false broadcasts false without notifyUpdated.
     */
    public void setUpdated(boolean updated) {
        if (updated == this.updated) {
            return;
        }

        Logger.INSTANCE.debug("AmsConnection", LogCategory.LOGIN, brandId + ": setIsUpdated = " + updated);
        this.updated = updated;

        notifyConnectionUpdate(this.updated);

        if (this.updated) {
            host.updateNotifier.notifyUpdated(brandId);
        }
    }

    /**
     * Stored per brand; getLastUpdateTime and isNeverUpdated read the same key with a default of
     * 0.
     */
    public void saveLastUpdateTime(long lastUpdateTime) {
        preferences.putLong("KEY_PREF_LAST_UPDATE_TIME", brandId, lastUpdateTime);
    }

    public void sendRequest(BaseRequest request) {
        connection.sendRequest(request);
    }

    public void startConnecting(boolean connectInBackground) {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "startConnecting for brand, connectInBackground = " + connectInBackground);
        connection.startConnecting(connectInBackground);
    }

    public long getStartTime() {
        return startTime;
    }

    public long getLastUpdateTime() {
        return preferences.getLong("KEY_PREF_LAST_UPDATE_TIME", brandId, 0);
    }

    /**
     * A new ConnectionTask is scheduled only while none is pending, so repeated calls do not stack
     * up tasks on the Connection's executor.
     */
    public void reconnectIfNeeded() {
        if (!connection.isPending()) {
            connection.schedule(new ConnectionTask(connection.getExecutor(), connection));
        }
    }

    public boolean isInBackground() {
        return inBackground;
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * True when nothing is stored or 0 was saved, because both read as the default 0; any nonzero
     * saved time gives false.
     */
    public boolean isNeverUpdated() {
        return preferences.getLong("KEY_PREF_LAST_UPDATE_TIME", brandId, 0) == 0;
    }

    /**
     * Locks on this instance around the isOpen check; no other method here takes that lock.
     */
    public boolean isConnectionOpen() {
        synchronized (this) {
            return connection.isOpen();
        }
    }

    public boolean isSocketReady() {
        return socketReady;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void moveToBackground(long keepAlivePeriod) {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "moveToBackground for brand " + brandId);
        connection.moveToBackground(keepAlivePeriod);
    }

    public class SocketListener implements SocketEventListener {

        /**
         * The pending open-socket task. It is cleared after the first OPEN, ERROR or CLOSED, so
         * only that first outcome reaches the task and later events take the state-machine path.
         */
        private TaskListener callback;

        @Override
        public void onStateChanged(SocketState state) {
            Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "onStateChanged with state " + state.name());
            switch (state) {
                // With a pending task, the task fails with OPEN_SOCKET and SOCKET. Without one,
                // the Connection is told through handleSocketProblem.
                case ERROR:
                case CLOSED:
                    if (callback != null) {
                        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "Notify error to task callback");
                        callback.onFailure(FailureType.OPEN_SOCKET, FailureReason.SOCKET, new Exception("Open Socket - " + state.name()));
                        callback = null;
                    } else {
                        Logger.INSTANCE.warn("AmsConnection", "Notify socket closed to state machine");
                        handleSocketProblem();
                    }
                    break;
                // endOpenSocketTask stamps the open time that logSocketReadyTime later measures
                // from. The broadcast and the session update in onSocketOpened run even when no
                // task callback was set.
                case OPEN:
                    if (callback != null) {
                        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "Notify socket open successfully to task callback");
                        AmsConnectionAnalytics.endOpenSocketTask();
                        callback.onSuccess();
                        callback = null;
                    } else {
                        Logger.INSTANCE.error("AmsConnection", ErrorCode.ERR_00000145,"Notify socket open successfully but callback is null - CHECK THIS OUT!");
                    }
                    LocalBroadcast.sendBroadcast("BROADCAST_SOCKET_OPEN_ACTION");
                    onSocketOpened();
                    break;
                default:
                    break;
            }
        }

        /**
         * Code 0 is ignored. Codes 4407 and 4401 disconnect and then report token expiry. Code
         * 1200 disconnects and reports an invalid certificate, passing reason as the message. Any
         * other code is handed to the Connection as a socket problem. For example, 4401 leads to
         * startDisconnecting, BROADCAST_AMS_TOKEN_EXPIRED and onTokenExpired.
         */
        @Override
        public void onDisconnected(String reason, int code) {
            Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN,"onDisconnected, reason " + reason + " code " + code);
            if (code == 0) {
                return;
            }
            if (code == 4407 || code == 4401) {
                startDisconnecting();
                notifyTokenExpired();
            } else if (code == 1200) {
                startDisconnecting();
                notifyInvalidCertificate(reason);
            } else {
                Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "on disconnect:  code " + code + ", Notify socket closed to state machine");
                handleSocketProblem();
            }
        }

        public void setCallback(TaskListener callback) {
            this.callback = callback;
        }
    }

    /**
     * Reuses the connecting-error broadcast, so a pending
     * SynchronizedAuthenticationCompletedCallback fails on it just as it does on a connection
     * failure.
     */
    private void notifyInvalidCertificate(String errorMsg) {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, brandId + ": notifying host app invalid certificate");
        host.eventListener.onError(FailureType.INVALID_CERTIFICATE, errorMsg);

        LocalBroadcast.sendBroadcast("BROADCAST_CONNECTING_TO_SERVER_ERROR");
    }

    /**
     * The broadcast goes out before the host listener is called;
     * SynchronizedAuthenticationCompletedCallback fails any pending wait when it receives this
     * action.
     */
    private void notifyTokenExpired() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, brandId + ": notifying host app token expired!");

        LocalBroadcast.sendBroadcast("BROADCAST_AMS_TOKEN_EXPIRED");
        host.eventListener.onTokenExpired();
    }

    private void notifyUserExpired() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, brandId + ": notifying host app user expired!");

        host.eventListener.onUserExpired();
    }

    /**
     * The brand id and flag travel in the extras; SynchronizedAmsConnectionUpdateCallback
     * completes only when the flag it reads is true.
     */
    private void notifyConnectionUpdate(boolean connected) {
        Bundle data = new Bundle();
        data.putString("BROADCAST_KEY_BRAND_ID", brandId);
        data.putBoolean("BROADCAST_AMS_CONNECTION_UPDATE_EXTRA", connected);
        LocalBroadcast.sendBroadcast("BROADCAST_AMS_CONNECTION_UPDATE_ACTION", data);

        host.eventListener.onConnectionUpdate(connected);
    }

    /**
     * setUpdated(false) broadcasts only if the flag was true, while setSocketReady(false) always
     * broadcasts. The listener is then unregistered and the host session cleared.
     */
    private void handleDisconnected() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, brandId + ": disconnected!");

        setUpdated(false);
        setSocketReady(false);
        unregisterSocket();
        host.getSession().clear();
    }

    private void handleSocketProblem() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "onSocketProblem for brand " + brandId);
        connection.onSocketProblem();
    }

    /**
     * Reads the field through isSocketReady, so it must run after the field is assigned, as
     * setSocketReady does.
     */
    private void broadcastSocketReady() {
        Bundle data = new Bundle();
        data.putBoolean("BROADCAST_KEY_SOCKET_READY_EXTRA", isSocketReady());
        data.putString("BROADCAST_KEY_BRAND_ID", brandId);
        LocalBroadcast.sendBroadcast("BROADCAST_KEY_SOCKET_READY_ACTION", data);
    }

    /**
     * Unlike setUpdated, this broadcasts on every call, even when the value is unchanged.
     */
    private void setSocketReady(boolean ready) {
        socketReady = ready;
        broadcastSocketReady();
    }

    private void startDisconnecting() {
        Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "startDisconnecting for brand " + brandId);
        connection.startDisconnecting();
    }

    private void unregisterSocket() {
        String SocketKey = host.connector.getSocketKey(brandId);
        String connectionUrl = host.connector.getConnectionUrl(brandId);
        Logger.INSTANCE.debug("AmsConnection", LogCategory.LOGIN, "Unregister socket for brand " + brandId + ", connectionUrl = " + connectionUrl);
        SocketRegistry.getInstance().unregister(SocketKey, socketListener);
    }

    /**
     * Maps state machine outcomes onto host notifications. onClose and onConnectionLost both tear down
     * through handleDisconnected; onConnectionLost also cancels the host connection timer.
     */
    private StateCallback createSocketListener() {
        // onOpen is routed to notifyUserExpired and onReconnect to notifyTokenExpired. Both
        // failure paths send the connecting-error broadcast that waiting callbacks fail on.
        return new StateCallback() {
            @Override
            public void onOpen() {
                notifyUserExpired();
            }

            @Override
            public void onFailure(FailureReason errorSource, String errorMsg) {
                host.eventListener.onFailure(errorSource, errorMsg);

                LocalBroadcast.sendBroadcast("BROADCAST_CONNECTING_TO_SERVER_ERROR");
            }

            // The host hears both an error with its FailureType and a failure with its source,
            // then the broadcast goes out.
            @Override
            public void onError(FailureType error, FailureReason errorSource, String errorMsg) {
                host.eventListener.onError(error, errorMsg);
                host.eventListener.onFailure(errorSource, errorMsg);

                LocalBroadcast.sendBroadcast("BROADCAST_CONNECTING_TO_SERVER_ERROR");
            }

            @Override
            public void onReconnect() {
                notifyTokenExpired();
            }

            @Override
            public void onClose() {
                handleDisconnected();
                AmsConnectionAnalytics.logDisconnecting();
            }

            @Override
            public void onConnectionLost() {
                handleDisconnected();
                // Teardown is the same as onClose, but here the host's connection timer is
                // cancelled in place of the disconnect analytics.
                host.connectionTimer.timer.cancel();
            }

            // Ends the connection-time measurement that onConnecting starts.
            @Override
            public void onConnected() {
                Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "On connected for brand: " + brandId);
                AmsConnectionAnalytics.endConnectionTime();
            }

            // Stamps the start time that endConnectionTime and logDisconnecting measure from.
            @Override
            public void onConnecting() {
                LocalBroadcast.sendBroadcast("BROADCAST_START_CONNECTING");
                AmsConnectionAnalytics.startConnecting();
                Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "Start connecting for brand: " + brandId);
            }
        };
    }

    /**
     * Starting and stopping are delegated to SdkCore; isRunning reports SDK readiness from
     * SdkStatus, not the state of this Connection.
     */
    private Lifecycle createConnectionHandler() {
        return new Lifecycle() {

            @Override
            public void start() {
                SdkCore.instance.startConnection();
            }

            @Override
            public void stop() {
                SdkCore.instance.stopConnection();
            }

            @Override
            public boolean isRunning() {
                return SdkStatus.isReady();
            }
        };

    }

    /**
     * Hands the Connection the host's controller, network state, device info, connection
     * preferences and clock offset store; the host itself serves as the event bus.
     */
    private ConnectionServices createConnectionProvider() {
        return new ConnectionServices() {

            @Override
            public AccountsController getConnector() {
                return host.connector;
            }

            @Override
            public NetworkState getNetworkState() {
                return host.networkState;
            }

            @Override
            public DeviceInfo getDeviceInfo() {
                return host.deviceInfo;
            }

            @Override
            public SettingsStore getPreferences() {
                return host.connectionPreferences;
            }

            @Override
            public ClockOffsetStore getSessionStore() {
                return host.clockOffsetStore;
            }

            @Override
            public MessagingController getEventBus() {
                return host;
            }
        };
    }

    private void onSocketOpened() {
        Logger.INSTANCE.warn("AmsConnection", "Socket open - starting updating data...");
        updateData();
    }

    /**
     * Success logs the time since the socket opened and marks the socket ready. An error is
     * treated as a socket problem and leaves socketReady unchanged.
     */
    private void updateData() {
        InitAmsSessionCommand command = new InitAmsSessionCommand(host, brandId, new Callback<Object, Throwable>() {
            @Override
            public void onSuccess(Object data) {
                Logger.INSTANCE.info("AmsConnection", LogCategory.LOGIN, "getUpdates - Socket connection updates Success");
                AmsConnectionAnalytics.logSocketReadyTime();
                setSocketReady(true);
            }

            @Override
            public void onError(Throwable error) {
                Logger.INSTANCE.error("AmsConnection", LogCategory.LOGIN,"getUpdates - Error. ", error);
                handleSocketProblem();
            }
        });

        command.execute();
    }

    /**
     * Builds the three adapters, creates the Connection for this brand and schedules the first
     * ConnectionTask on the Connection's own executor; reconnectIfNeeded schedules the same kind
     * of task later.
     */
    private void initConnection() {
        StateCallback callback = createSocketListener();
        Lifecycle handler = createConnectionHandler();
        ConnectionServices provider = createConnectionProvider();

        BrandRegistry brandRegistry = BrandRegistry.getInstance();

        connection = new Connection(provider,
                                    handler,
                                    brandRegistry,
                                    brandId,
                                    callback
        );

        Runnable command = new ConnectionTask(connection.getExecutor(), connection);
        connection.schedule(command);
    }
}
