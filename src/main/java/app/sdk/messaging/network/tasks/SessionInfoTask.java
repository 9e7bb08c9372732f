/*
 * Fetches the brand's lptag settings from the domain stored under leCdnDomain, sending the brand's
 * headers, and copies the auto-messages flag into the brand's connection parameters. Analytics
 * timing starts before the request and ends only in the success callback.
 */
package app.sdk.messaging.network.tasks;

import app.ams.connection.AmsConnectionAnalytics;
import app.connection.ConnectionParams;
import app.sdk.infra.Callback;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.task.BaseTask;
import sdk.model.LpTagSettings;
import sdk.network.requests.LptagRequest;

/**
 * Gets the brand's messaging session settings, the taglets of its leCdn domain: whether auto
 * messages are on, kept in the brand's connection parameters. Only an unverified certificate
 * fails the step.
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
        AmsConnectionAnalytics.startLptagTask();
        // The domain is looked up under the key leCdnDomain among the brand's stored domains.
        String domain = accountsController.getDomain(brandId, "leCdnDomain");
        new LptagRequest(domain, brandId, accountsController.getHeaders(brandId), new Callback<LpTagSettings, Exception>() {
            @Override
            public void onSuccess(LpTagSettings settings) {
                // Ends the timing started in execute, on the success path only.
                AmsConnectionAnalytics.endLptagTask();
                ConnectionParams params = accountsController.getConnectionParams(brandId);
                // A brand without connection parameters loses the setting, yet the step still
                // succeeds.
                if (params != null) {
                    params.setAutoMessagesEnabled(settings.isAutoMessagesEnabled());
                }
                listener.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                // Every request error, of any kind, is reported with the certificate failure type
                // and reason.
                listener.onFailure(FailureType.INVALID_CERTIFICATE, FailureReason.INVALID_CERTIFICATE, e);
            }
        }).execute();
    }
}
