package app.sdk.messaging.core.connection;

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
 * The connection state machine of one brand. Every input becomes an event handled on the
 * connection's own thread. Connecting runs the connect task list one task after the other; closing
 * runs the close list. A task reports through its listener, which turns its outcome into an event.
 * The StateCallback hears: onReady when connecting starts, onTimeout once connected, onError when
 * a task fails, onFailure on an error reported from outside, onClose when closed and onRetry when
 * the socket dropped.
 */
public class Connection implements EventHub<EventHandler> {
    private static final String TAG = "Connection";

    private enum Phase { CLOSED, CONNECTING, CONNECTED, DISCONNECTING }

    private final Lifecycle lifecycle;
    private final String brandId;
    private final StateCallback callback;
    private final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(runnable -> new Thread(runnable, "Connection"));
    private final ConnectionTasks tasks;
    private final ForwardingListener handler;

    private volatile Phase phase = Phase.CLOSED;
    private List<BaseTask> running;
    private int next;
    /**
     * Whether the brand is meant to be connected: set by startConnecting, cleared by
     * startDisconnecting. A connection closed for the background or a lost service comes back
     * when the cause is gone.
     */
    private boolean wanted;
    private boolean inBackground;
    private boolean networkAvailable = true;
    private ScheduledFuture<?> backgroundTimeout;

    public Connection(ConnectionServices services, Lifecycle lifecycle, BrandRegistry brandRegistry, String brandId,
                      StateCallback callback) {
        this.lifecycle = lifecycle;
        this.brandId = brandId;
        this.callback = callback;
        this.handler = new StateHandler();
        this.tasks = new ConnectionTasks(this, services, brandId);
        services.getEventBus().onConnectionCreated(brandId, this);
    }

    @Override
    public void dispatch(Event event) {
        executor.execute(() -> event.accept(handler));
    }

    public void startConnecting(boolean connectInBackground) {
        inBackground = connectInBackground;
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
            cancelBackgroundTimeout();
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
     * An error from outside the tasks: reported, and the connection closes.
     */
    public void onError(FailureReason reason, Throwable throwable) {
        executor.execute(() -> {
            callback.onFailure(reason, throwable != null ? throwable.getMessage() : null);
            if (phase != Phase.CLOSED) {
                closed();
            }
        });
    }

    public void sendRequest(BaseRequest request) {
        SocketManager.getInstance().send(request);
    }

    public boolean isPending() {
        return phase == Phase.CONNECTING || phase == Phase.DISCONNECTING;
    }

    public boolean isConnected() {
        return phase == Phase.CONNECTED;
    }

    public boolean isOpen() {
        return phase != Phase.CLOSED;
    }

    public void schedule(Runnable runnable) {
        executor.execute(runnable);
    }

    public Executor getExecutor() {
        return executor;
    }

    private void connect() {
        if (phase != Phase.CLOSED) {
            return;
        }
        if (!lifecycle.isRunning()) {
            lifecycle.start();
        }
        Logger.INSTANCE.info(TAG, brandId + ": connecting");
        phase = Phase.CONNECTING;
        callback.onReady();
        run(tasks.getConnectTasks());
    }

    private void disconnect() {
        if (phase == Phase.CLOSED || phase == Phase.DISCONNECTING) {
            return;
        }
        Logger.INSTANCE.info(TAG, brandId + ": disconnecting");
        phase = Phase.DISCONNECTING;
        run(tasks.getCloseTasks());
    }

    private void run(List<BaseTask> taskList) {
        running = taskList;
        next = 0;
        runNext();
    }

    /**
     * Each task is given the brand before it runs.
     */
    private void runNext() {
        if (next < running.size()) {
            BaseTask task = running.get(next++);
            task.setBrandId(brandId);
            Logger.INSTANCE.debug(TAG, brandId + ": running " + task.getTaskName());
            task.execute();
            return;
        }
        running = null;
        if (phase == Phase.CONNECTING) {
            phase = Phase.CONNECTED;
            callback.onTimeout();
        } else if (phase == Phase.DISCONNECTING) {
            closed();
        }
    }

    private void closed() {
        running = null;
        phase = Phase.CLOSED;
        callback.onClose();
    }

    private void cancelBackgroundTimeout() {
        if (backgroundTimeout != null) {
            backgroundTimeout.cancel(false);
            backgroundTimeout = null;
        }
    }

    private void reconnectIfWanted() {
        if (wanted && !inBackground && networkAvailable && phase == Phase.CLOSED) {
            connect();
        }
    }

    private class StateHandler extends ForwardingListener {

        StateHandler() {
            super("Connection", brandId);
        }

        @Override
        public void onConnect(ConnectEvent evt) {
            wanted = true;
            if (networkAvailable) {
                connect();
            }
        }

        @Override
        public void onDisconnect(DisconnectEvent evt) {
            wanted = false;
            disconnect();
        }

        @Override
        public void onForeground(ForegroundEvent evt) {
            inBackground = false;
            cancelBackgroundTimeout();
            reconnectIfWanted();
        }

        @Override
        public void onBackground(BackgroundEvent evt) {
            inBackground = true;
        }

        @Override
        public void onBackgroundTimeout(BackgroundTimeoutEvent evt) {
            backgroundTimeout = null;
            if (inBackground) {
                disconnect();
            }
        }

        @Override
        public void onNetworkAvailable(NetworkAvailableEvent evt) {
            networkAvailable = true;
            reconnectIfWanted();
        }

        @Override
        public void onNetworkLost(NetworkLostEvent evt) {
            networkAvailable = false;
        }

        @Override
        public void onServiceOn(ServiceOnEvent evt) {
            reconnectIfWanted();
        }

        @Override
        public void onServiceOff(ServiceOffEvent evt) {
            disconnect();
        }

        /**
         * The socket dropped: the connection is closed. A new attempt is the owner's to schedule.
         */
        @Override
        public void onSocketProblem(SocketProblemEvent evt) {
            if (phase == Phase.CLOSED) {
                return;
            }
            running = null;
            phase = Phase.CLOSED;
            callback.onRetry();
        }

        @Override
        public void onTaskSuccess(TaskSuccessEvent evt) {
            if (running != null) {
                runNext();
            }
        }

        /**
         * A failed connect task ends the attempt with an error; a failed close task still closes.
         */
        @Override
        public void onTaskFailed(TaskFailedEvent evt) {
            if (running == null) {
                return;
            }
            Logger.INSTANCE.warn(TAG, brandId + ": task " + evt.getId() + " failed: " + evt.getReason(), evt.getError());
            if (phase == Phase.CONNECTING) {
                running = null;
                phase = Phase.CLOSED;
                callback.onError(evt.getTask(), evt.getReason(),
                        evt.getError() != null ? evt.getError().getMessage() : evt.getId());
            } else {
                closed();
            }
        }
    }
}
