package app.sdk.messaging.network.tasks;

import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Gets the brand's messages after login.
 * This step belongs to connecting to a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class MessageTask extends BaseTask {
    private final AccountsController accountsController;

    public MessageTask(AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return "MessageTask";
    }

    @Override
    public void execute() {
        listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN,
                new UnsupportedOperationException(getTaskName() + " is not available yet (brand " + brandId + ")"));
    }
}
