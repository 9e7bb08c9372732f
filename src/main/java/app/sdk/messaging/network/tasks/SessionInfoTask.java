package app.sdk.messaging.network.tasks;

import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;

/**
 * Gets the brand's session settings for the app.
 * This step belongs to connecting to a server, which is not built yet: it reports a failure
 * rather than a result it did not get.
 */
public class SessionInfoTask extends BaseTask {
    private final AccountsController accountsController;
    private final SettingsStore preferences;
    private final String appKey;

    public SessionInfoTask(AccountsController accountsController, SettingsStore preferences, String appKey) {
        this.accountsController = accountsController;
        this.preferences = preferences;
        this.appKey = appKey;
    }

    @Override
    public String getTaskName() {
        return "SessionInfoTask";
    }

    @Override
    public void execute() {
        listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN,
                new UnsupportedOperationException(getTaskName() + " is not available yet (brand " + brandId + ")"));
    }
}
