package app.sdk.messaging.network.tasks;

import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Sends the connection's events.
 * This step belongs to connecting to a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class EventTask extends BaseTask {
    public EventTask() {
    }

    @Override
    public String getTaskName() {
        return "EventTask";
    }

    @Override
    public void execute() {
        listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN,
                new UnsupportedOperationException(getTaskName() + " is not available yet (brand " + brandId + ")"));
    }
}
