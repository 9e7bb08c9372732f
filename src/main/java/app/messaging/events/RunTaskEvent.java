/*
 * An event that carries a task id and an attempt count. accept dispatches it to
 * ForwardingListener.onRunTask.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class RunTaskEvent extends Event{
    private int taskId;
    /**
     * attempts is visible within the package and stays 0 unless set by the two-argument
     * constructor.
     */
    int attempts = 0;

    public RunTaskEvent(){
        super("RunTaskEvent");
    }
    public RunTaskEvent(int taskId, int attempts){
        this();
        this.taskId = taskId;
        this.attempts = attempts;
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onRunTask(this);
    }

    @Override
    public String toString() {
        // Appends the task id, so task 7 gives the base string followed by " #7".
        return super.toString() + " #" + taskId;
    }
}
