/*
 * An event describing a failed operation: an id, a FailureType, a FailureReason, an optional
 * FailureDetails and the exception. accept dispatches it to ForwardingListener.onTaskFailed, which
 * reads these values through the getters.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.sdk.infra.model.errors.FailureDetails;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.connection.ForwardingListener;

public class TaskFailedEvent extends Event {
    private final String id;
    private final FailureType task;
    private FailureDetails connection;
    private final Exception error;
    private FailureReason reason;

    public TaskFailedEvent(String id, FailureType t, FailureReason reason, FailureDetails connection, Exception error){
        super("TaskFailedEvent");
        this.id = id;
        this.task = t;
        this.error = error;
        this.connection = connection;
        this.reason = reason;
    }

    /**
     * This constructor leaves connection null, so getConnection returns null for events built this
     * way.
     */
    public TaskFailedEvent(String id, FailureType t, FailureReason reason, Exception error){
        super("TaskFailedEvent");
        this.id = id;
        this.task = t;
        this.error = error;
        this.reason = reason;
    }

    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onTaskFailed(this);
    }

    public Exception getError(){
        return error;
    }

    public FailureDetails getConnection() {
        return connection;
    }

    public FailureReason getReason() {
        return reason;
    }

    public String getId() {
        return id;
    }

    public FailureType getTask() {
        return task;
    }
}
