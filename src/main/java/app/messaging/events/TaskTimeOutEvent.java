/*
 * An event that holds a timed-out task and the FailureType to report. accept dispatches it to
 * ForwardingListener.onTaskTimeOut. notifyTimeout lets the handler report the failure straight to
 * the task's own listener.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.connection.ForwardingListener;
import app.sdk.task.BaseTask;

import java.util.concurrent.TimeoutException;

public class TaskTimeOutEvent extends Event {
    private FailureType callback;
    private final BaseTask task;

    public TaskTimeOutEvent(BaseTask t, FailureType callback){
        super("TaskTimeOutEvent");
        this.task = t;
        this.callback = callback;
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onTaskTimeOut(this);
    }

    /**
     * Reports straight to the task's own listener, if it has one, with reason TIMEOUT and a fresh
     * TimeoutException.
     */
    public void notifyTimeout() {
        // A task with no listener is skipped silently.
        if (task.getListener() != null) {
            task.getListener().onFailure(callback, FailureReason.TIMEOUT, new TimeoutException());
        }
    }

    /**
     * The id is the task's name, not a separate identifier.
     */
    public String getId() {
        return task.getTaskName();
    }
}
