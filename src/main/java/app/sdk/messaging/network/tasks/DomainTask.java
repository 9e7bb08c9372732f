package app.sdk.messaging.network.tasks;

import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Gets the brand's service domains.
 * This step belongs to connecting to a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class DomainTask extends BaseTask {
    public DomainTask(String brandId) {
        setBrandId(brandId);
    }

    @Override
    public String getTaskName() {
        return "DomainTask";
    }

    @Override
    public void execute() {
        listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN,
                new UnsupportedOperationException(getTaskName() + " is not available yet (brand " + brandId + ")"));
    }
}
