package sdk.core.monitoring.config;

import android.content.Context;

/**
 * What monitoring is initialized with: the app's context, the account and the monitoring
 * parameters.
 */
public class MonitoringConfig {
    private final Context context;
    private final String accountId;
    private final MonitoringInitParams initParams;

    public MonitoringConfig(Context context, String accountId, MonitoringInitParams initParams) {
        this.context = context;
        this.accountId = accountId;
        this.initParams = initParams;
    }

    public Context getContext() {
        return context;
    }

    public String getAccountId() {
        return accountId;
    }

    public MonitoringInitParams getInitParams() {
        return initParams;
    }
}
