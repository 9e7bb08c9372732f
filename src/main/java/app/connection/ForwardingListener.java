/*
 * Forms a chain of event handlers in which each callback, by default, passes the event unchanged
 * to the parent handler, and a handler with no parent drops it. Subclasses override only the
 * callbacks they act on. Because events reach the parent only through these defaults, an override
 * that does not call super stops the event at that handler. start and stop travel up the same
 * chain.
 */
package app.connection;

import sdk.core.infra.events.handlers.EventHandler;
import app.messaging.events.BackgroundEvent;
import app.messaging.events.BackgroundTimeoutEvent;
import app.messaging.events.ConnectEvent;
import app.messaging.events.DisconnectEvent;
import app.messaging.events.ForegroundEvent;
import app.messaging.events.NetworkAvailableEvent;
import app.messaging.events.NetworkLostEvent;
import app.messaging.events.RunTaskEvent;
import app.messaging.events.SecondaryConnectEvent;
import app.messaging.events.SecondaryTaskSuccessEvent;
import app.messaging.events.SendStateEvent;
import app.messaging.events.ServiceOffEvent;
import app.messaging.events.ServiceOnEvent;
import app.messaging.events.ShutDownEvent;
import app.messaging.events.SocketProblemEvent;
import app.messaging.events.TaskFailedEvent;
import app.messaging.events.TaskSuccessEvent;
import app.messaging.events.TaskTimeOutEvent;

public class ForwardingListener implements EventHandler {
    /**
     * Null for the root of a chain; set only by the constructors here.
     */
    ForwardingListener parent;
    protected final String name;
    protected final String label;

    public ForwardingListener(String name, String label) {
        // Delegates with a null parent, which makes this handler a chain root.
        this(null, name, label);
    }

    public ForwardingListener(ForwardingListener parent, String name, String label) {
        this.parent = parent;
        this.name = name;
        this.label = label;
    }

    @Override
    public void start() {
        // Starting any handler starts each ancestor up to the root.
        if (parent != null) {
            parent.start();
        };
    }

    @Override
    public void stop() {
        // Stopping travels up the chain the same way as starting.
        if (parent != null) {
            parent.stop();
        };
    }

    /**
     * Always false in this class, whatever the chain holds; unlike the callbacks, isActive and
     * isPaused are not forwarded to the parent.
     */
    public boolean isActive() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public void onBackground(BackgroundEvent evt) {
        // This null check is what ends forwarding at the root, and each callback below repeats it.
        if (parent != null) {
            parent.onBackground(evt);
        }
    }

    public void onBackgroundTimeout(BackgroundTimeoutEvent evt) {
        if (parent != null) {
            parent.onBackgroundTimeout(evt);
        }
    }

    public void onConnect(ConnectEvent evt) {
        if (parent != null) {
            parent.onConnect(evt);
        }
    }

    public void onDisconnect(DisconnectEvent evt) {
        if (parent != null) {
            parent.onDisconnect(evt);
        }
    }

    public void onForeground(ForegroundEvent evt) {
        if (parent != null) {
            parent.onForeground(evt);
        }
    }

    public void onNetworkAvailable(NetworkAvailableEvent evt) {
        if (parent != null) {
            parent.onNetworkAvailable(evt);
        }
    }

    public void onNetworkLost(NetworkLostEvent evt) {
        if (parent != null) {
            parent.onNetworkLost(evt);
        }
    }

    public void onRunTask(RunTaskEvent evt) {
        if (parent != null) {
            parent.onRunTask(evt);
        }
    }

    public void onSecondaryConnect(SecondaryConnectEvent evt) {
        if (parent != null) {
            parent.onSecondaryConnect(evt);
        }
    }

    public void onSecondaryTaskSuccess(SecondaryTaskSuccessEvent evt) {
        if (parent != null) {
            parent.onSecondaryTaskSuccess(evt);
        }
    }

    public void onSendState(SendStateEvent evt) {
        if (parent != null) {
            parent.onSendState(evt);
        }
    }

    public void onServiceOff(ServiceOffEvent evt) {
        if (parent != null) {
            parent.onServiceOff(evt);
        }
    }

    public void onServiceOn(ServiceOnEvent evt) {
        if (parent != null) {
            parent.onServiceOn(evt);
        }
    }

    public void onShutDown(ShutDownEvent evt) {
        if (parent != null) {
            parent.onShutDown(evt);
        }
    }

    public void onSocketProblem(SocketProblemEvent evt) {
        if (parent != null) {
            parent.onSocketProblem(evt);
        }
    }

    /**
     * Task failures follow the same path, so they vanish at a root that does not override this
     * method.
     */
    public void onTaskFailed(TaskFailedEvent evt) {
        if (parent != null) {
            parent.onTaskFailed(evt);
        }
    }

    @Override
    public String toString() {
        // Returns name only, so handlers with the same name print the same whatever their label or
        // parent.
        return name;
    }

    public void onTaskSuccess(TaskSuccessEvent evt) {
        if (parent != null) {
            parent.onTaskSuccess(evt);
        }
    }

    public void onTaskTimeOut(TaskTimeOutEvent evt) {
        if (parent != null) {
            parent.onTaskTimeOut(evt);
        }
    }
}
