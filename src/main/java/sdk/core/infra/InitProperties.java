package sdk.core.infra;

import android.text.TextUtils;

import app.callbacks.FailureCallback;
import app.config.EnvironmentConfig;
import sdk.core.monitoring.config.MonitoringInitParams;

/**
 * What the host app initializes the SDK with: its account and app ids, the callback that hears the
 * outcome, and, when given, the app install id that turns monitoring on.
 */
public class InitProperties {
    private final String accountId;
    private final String appId;
    private final MonitoringConfig monitoringConfig;
    private final EnvironmentConfig environmentDetails = new EnvironmentConfig();
    private FailureCallback failureCallback;

    public InitProperties(String accountId, String appId, MonitoringInitParams monitoringInitParams, FailureCallback failureCallback) {
        this.accountId = accountId;
        this.appId = appId;
        this.monitoringConfig = monitoringInitParams != null ? new MonitoringConfig(monitoringInitParams) : null;
        this.failureCallback = failureCallback;
    }

    public InitProperties(String accountId, String appId, FailureCallback failureCallback) {
        this(accountId, appId, null, failureCallback);
    }

    /**
     * Valid with an account and an app id, and, when monitoring is on, an app install id.
     */
    public static boolean isValid(InitProperties properties) {
        return properties != null && !TextUtils.isEmpty(properties.accountId) && !TextUtils.isEmpty(properties.appId)
                && (!properties.isMonitoringEnabled()
                || !TextUtils.isEmpty(properties.monitoringConfig.getInitParams().getAppInstallId()));
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAppId() {
        return appId;
    }

    public EnvironmentConfig getEnvironmentDetails() {
        return environmentDetails;
    }

    public FailureCallback getFailureCallback() {
        return failureCallback;
    }

    public void setFailureCallback(FailureCallback failureCallback) {
        this.failureCallback = failureCallback;
    }

    public boolean isMonitoringEnabled() {
        return monitoringConfig != null;
    }

    public MonitoringConfig getMonitoringConfig() {
        return monitoringConfig;
    }

    /**
     * The host app's own configuration of the SDK. No caller gives one, so it is null.
     */
    public Object getAppConfig() {
        return null;
    }
}
