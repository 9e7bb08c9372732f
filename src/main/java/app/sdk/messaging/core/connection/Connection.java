package app.sdk.messaging.core.connection;

import app.connection.ConnectionParams;
import app.connection.ConnectionServices;
import app.connection.ConnectionTasks;
import app.connection.ForwardingListener;
import app.connection.Lifecycle;
import app.connection.StateCallback;
import app.messaging.events.BackgroundEvent;
import app.messaging.events.BackgroundTimeoutEvent;
import app.messaging.events.ConnectEvent;
import app.messaging.events.DisconnectEvent;
import app.messaging.events.ForegroundEvent;
import app.messaging.events.NetworkAvailableEvent;
import app.messaging.events.NetworkLostEvent;
import app.messaging.events.SecondaryConnectEvent;
import app.messaging.events.ServiceOffEvent;
import app.messaging.events.ServiceOnEvent;
import app.messaging.events.SocketProblemEvent;
import app.messaging.events.TaskFailedEvent;
import app.messaging.events.TaskSuccessEvent;
import app.sdk.infra.BrandRegistry;
import app.sdk.infra.events.handlers.EventHub;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.FailureReason;
import app.sdk.task.BaseTask;
import sdk.chat.api.request.BaseRequest;
import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The connection state machine of one brand. Every input is an event, handled on the connection's
 * own thread by the current state: Closed, or Open as Connecting or Connected; a state passes what
 * it does not handle to its parent, and Root keeps what holds in every state (whether the brand is
 * wanted, in the background, on a network).
 * Connecting runs a task list one task after the other: the full connect list, or the shorter
 * reconnect list once a full connection has succeeded and the domains stand. The StateCallback
 * hears: onConnecting when connecting starts, onConnected once connected, onError when a task fails,
 * onFailure on an error reported from outside, onClose when closed on purpose (disconnect,
 * background timeout, service off) and onConnectionLost when the connection was lost (socket problem,
 * network lost). A lost connection is tried again after a delay that doubles up to a minute, as
 * is an attempt that failed for a reason other than the version, the certificate or the identity.
 */
public class Connection implements EventHub<EventHandler> {
    private static final String TAG = "Connection";
    private static final long FIRST_RETRY_DELAY = 1000;
    private static final long MAX_RETRY_DELAY = 60 * 1000;

    private final ConnectionServices services;
    private final Lifecycle lifecycle;
    private final BrandRegistry brandRegistry;
    private final String brandId;
    private final StateCallback callback;
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "Connection"));
    private final ConnectionTasks tasks;

    private final ForwardingListener root = new Root();
    private final ForwardingListener closed = new Closed();
    private final ForwardingListener open = new Open();
    private final ForwardingListener connecting = new Connecting();
    private final ForwardingListener connected = new Connected();
    private volatile ForwardingListener state = closed;

    /** Set by a connect, cleared by a disconnect: a brand closed for another cause comes back. */
    private boolean wanted;
    private boolean inBackground;
    private boolean networkAvailable = true;
    private ScheduledFuture<?> backgroundTimeout;
    private ScheduledFuture<?> retry;
    private long retryDelay = FIRST_RETRY_DELAY;
    private List<BaseTask> running;
    private int next;

    public Connection(ConnectionServices services, Lifecycle lifecycle, BrandRegistry brandRegistry, String brandId,
                      StateCallback callback) {
        this.services = services;
        this.lifecycle = lifecycle;
        this.brandRegistry = brandRegistry;
        this.brandId = brandId;
        this.callback = callback;
        this.tasks = new ConnectionTasks(this, services, brandId);
        services.getEventBus().onConnectionCreated(brandId, this);
    }

    @Override
    public void dispatch(Event event) {
        executor.execute(() -> event.accept(state));
    }

    /**
     * Connecting in the background goes on there; a lost connection then waits for the foreground.
     */
    public void startConnecting(boolean connectInBackground) {
        executor.execute(() -> inBackground = connectInBackground);
        dispatch(new ConnectEvent());
    }

    public void startDisconnecting() {
        dispatch(new DisconnectEvent());
    }

    public void moveToForeground() {
        dispatch(new ForegroundEvent());
    }

    /**
     * The connection closes when the app stays in the background for keepAlivePeriod ms.
     */
    public void moveToBackground(long keepAlivePeriod) {
        dispatch(new BackgroundEvent());
        executor.execute(() -> {
            cancel(backgroundTimeout);
            backgroundTimeout = executor.schedule(() -> dispatch(new BackgroundTimeoutEvent()),
                    keepAlivePeriod, TimeUnit.MILLISECONDS);
        });
    }

    public void networkAvailable() {
        dispatch(new NetworkAvailableEvent());
    }

    public void networkLost() {
        dispatch(new NetworkLostEvent());
    }

    public void onServiceStarted() {
        dispatch(new ServiceOnEvent());
    }

    public void onServiceStopped() {
        dispatch(new ServiceOffEvent());
    }

    public void onSocketProblem() {
        dispatch(new SocketProblemEvent());
    }

    /**
     * An error from outside the tasks: reported, and an open connection closes.
     */
    public void onError(FailureReason reason, Throwable throwable) {
        executor.execute(() -> {
            callback.onFailure(reason, throwable != null ? throwable.getMessage() : null);
            if (state != closed) {
                close(false);
            }
        });
    }

    public void sendRequest(BaseRequest request) {
        SocketManager.getInstance().send(request);
    }

    public boolean isPending() {
        return state == connecting;
    }

    public boolean isConnected() {
        return state == connected;
    }

    public boolean isOpen() {
        return state != closed;
    }

    public void schedule(Runnable runnable) {
        executor.execute(runnable);
    }

    public Executor getExecutor() {
        return executor;
    }

    private void setState(ForwardingListener newState) {
        Logger.INSTANCE.debug(TAG, brandId + ": " + state + " -> " + newState);
        state.stop();
        state = newState;
        newState.start();
    }

    private void connectIfWanted(boolean fromBackground) {
        if (wanted && networkAvailable && (fromBackground || !inBackground)) {
            setState(connecting);
        }
    }

    /**
     * Closes the socket and the connection: on purpose (onClose) or lost (onConnectionLost, and a new
     * attempt after the retry delay).
     */
    private void close(boolean lost) {
        closeSocket();
        setState(closed);
        if (lost) {
            callback.onConnectionLost();
            scheduleRetry();
        } else {
            callback.onClose();
        }
    }

    private void closeSocket() {
        String url = services.getConnector().getConnectionUrl(brandId);
        if (url != null) {
            SocketManager.getInstance().disconnect(url);
        }
    }

    /**
     * Only with a network: its return connects at once.
     */
    private void scheduleRetry() {
        cancel(retry);
        if (!networkAvailable) {
            return;
        }
        retry = executor.schedule(() -> dispatch(new SecondaryConnectEvent()), retryDelay, TimeUnit.MILLISECONDS);
        retryDelay = Math.min(retryDelay * 2, MAX_RETRY_DELAY);
    }

    private static void cancel(ScheduledFuture<?> future) {
        if (future != null) {
            future.cancel(false);
        }
    }

    private ConnectionParams getParams() {
        return services.getConnector().getConnectionParams(brandId);
    }

    /** What holds in every state. */
    private class Root extends ForwardingListener {

        Root() {
            super("Root", brandId);
        }

        @Override
        public void onConnect(ConnectEvent evt) {
            wanted = true;
        }

        /**
         * The brand is no longer wanted, nor authenticated: its next connection authenticates it
         * again.
         */
        @Override
        public void onDisconnect(DisconnectEvent evt) {
            wanted = false;
            brandRegistry.setAuthenticated(brandId, false);
            cancel(retry);
        }

        @Override
        public void onForeground(ForegroundEvent evt) {
            inBackground = false;
            cancel(backgroundTimeout);
        }

        @Override
        public void onBackground(BackgroundEvent evt) {
            inBackground = true;
        }

        @Override
        public void onNetworkAvailable(NetworkAvailableEvent evt) {
            networkAvailable = true;
        }

        @Override
        public void onNetworkLost(NetworkLostEvent evt) {
            networkAvailable = false;
            cancel(retry);
        }
    }

    /** No connection: one starts when the brand is wanted and can connect. */
    private class Closed extends ForwardingListener {

        Closed() {
            super(root, "Closed", brandId);
        }

        @Override
        public void start() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void onConnect(ConnectEvent evt) {
            super.onConnect(evt);
            connectIfWanted(true);
        }

        @Override
        public void onSecondaryConnect(SecondaryConnectEvent evt) {
            connectIfWanted(false);
        }

        @Override
        public void onForeground(ForegroundEvent evt) {
            super.onForeground(evt);
            connectIfWanted(false);
        }

        @Override
        public void onNetworkAvailable(NetworkAvailableEvent evt) {
            super.onNetworkAvailable(evt);
            connectIfWanted(false);
        }

        @Override
        public void onServiceOn(ServiceOnEvent evt) {
            connectIfWanted(false);
        }
    }

    /** Connecting or connected: the ways a connection ends. */
    private class Open extends ForwardingListener {

        Open() {
            super(root, "Open", brandId);
        }

        @Override
        public void onDisconnect(DisconnectEvent evt) {
            super.onDisconnect(evt);
            close(false);
        }

        @Override
        public void onBackgroundTimeout(BackgroundTimeoutEvent evt) {
            if (inBackground) {
                close(false);
            }
        }

        @Override
        public void onServiceOff(ServiceOffEvent evt) {
            close(false);
        }

        @Override
        public void onNetworkLost(NetworkLostEvent evt) {
            super.onNetworkLost(evt);
            close(true);
        }

        @Override
        public void onSocketProblem(SocketProblemEvent evt) {
            close(true);
        }
    }

    /**
     * Runs the task list, each task given the brand. An outcome counts only from the task running
     * now (the bridge tags it with the task's class name).
     */
    private class Connecting extends ForwardingListener {

        Connecting() {
            super(open, "Connecting", brandId);
        }

        @Override
        public void start() {
            cancel(retry);
            if (!lifecycle.isRunning()) {
                lifecycle.start();
            }
            callback.onConnecting();
            ConnectionParams params = getParams();
            boolean full = params == null || params.isFullConnectionFlowRequired() || !params.hasAllDomains();
            running = full ? tasks.getConnectTasks() : tasks.getReconnectTasks();
            next = 0;
            runNext();
        }

        @Override
        public void stop() {
            running = null;
        }

        private void runNext() {
            if (next == running.size()) {
                setState(connected);
                return;
            }
            BaseTask task = running.get(next++);
            task.setBrandId(brandId);
            Logger.INSTANCE.debug(TAG, brandId + ": running " + task.getTaskName());
            task.execute();
        }

        private boolean isRunning(String tag) {
            return next > 0 && running.get(next - 1).getClass().getSimpleName().equals(tag);
        }

        @Override
        public void onTaskSuccess(TaskSuccessEvent evt) {
            if (isRunning(evt.getMessage())) {
                runNext();
            }
        }

        /**
         * The attempt ends with the error; the next one takes the full flow.
         */
        @Override
        public void onTaskFailed(TaskFailedEvent evt) {
            if (!isRunning(evt.getId())) {
                return;
            }
            Logger.INSTANCE.warn(TAG, brandId + ": task " + evt.getId() + " failed: " + evt.getReason(), evt.getError());
            ConnectionParams params = getParams();
            if (params != null) {
                params.setFullConnectionFlowRequired(true);
            }
            closeSocket();
            setState(closed);
            callback.onError(evt.getTask(), evt.getReason(),
                    evt.getError() != null ? evt.getError().getMessage() : evt.getId());
            FailureReason reason = evt.getReason();
            if (reason != FailureReason.INVALID_SDK_VERSION && reason != FailureReason.INVALID_CERTIFICATE
                    && reason != FailureReason.IDP) {
                scheduleRetry();
            }
        }
    }

    private class Connected extends ForwardingListener {

        Connected() {
            super(open, "Connected", brandId);
        }

        @Override
        public void start() {
            retryDelay = FIRST_RETRY_DELAY;
            ConnectionParams params = getParams();
            if (params != null) {
                params.setFullConnectionFlowRequired(false);
            }
            callback.onConnected();
        }

        @Override
        public void stop() {
        }
    }
}
