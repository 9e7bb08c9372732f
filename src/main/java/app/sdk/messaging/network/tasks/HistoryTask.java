package app.sdk.messaging.network.tasks;

import app.sdk.messaging.controller.AccountsController;
import sdk.chat.messaging.store.ClockOffsetStore;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Gets the brand's conversation history.
 * This step belongs to connecting to a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class HistoryTask extends BaseTask {
    private final AccountsController accountsController;
    private final ClockOffsetStore clockOffsetStore;

    public HistoryTask(AccountsController accountsController, ClockOffsetStore clockOffsetStore) {
        this.accountsController = accountsController;
        this.clockOffsetStore = clockOffsetStore;
    }

    @Override
    public String getTaskName() {
        return "HistoryTask";
    }

    @Override
    public void execute() {
        listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN,
                new UnsupportedOperationException(getTaskName() + " is not available yet (brand " + brandId + ")"));
    }
}
