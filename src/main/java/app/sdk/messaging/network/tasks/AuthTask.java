package app.sdk.messaging.network.tasks;

import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Authenticates the brand's consumer.
 * This step belongs to connecting to a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class AuthTask extends BaseTask {
    private final AccountsController accountsController;

    public AuthTask(AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return "AuthTask";
    }

    @Override
    public void execute() {
        listener.onFailure(FailureType.IDP, FailureReason.IDP,
                new UnsupportedOperationException(getTaskName() + " is not available yet (brand " + brandId + ")"));
    }
}
