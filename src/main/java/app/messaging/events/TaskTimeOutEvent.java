package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import sdk.core.messaging.FailureReason;
import sdk.core.messaging.TaskType;
import app.connection.ForwardingListener;
import app.sdk.task.BaseTask;

import java.util.concurrent.TimeoutException;

public class TaskTimeOutEvent extends Event {
    private TaskType callback;
    private final BaseTask task;

    public TaskTimeOutEvent(BaseTask t, TaskType callback){
        super("TaskTimeOutEvent");
        this.task = t;
        this.callback = callback;
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).relayEvent(this);
    }

    /**
     * Reports straight to the task's own listener with reason TIMEOUT and a fresh
     * TimeoutException.
     */
    public void notifyTimeout() {
        task.getListener().onTaskError(callback, FailureReason.TIMEOUT, new TimeoutException());
    }

    /**
     * The id is the task name.
     */
    public String getId() {
        return task.getTaskName();
    }
}
