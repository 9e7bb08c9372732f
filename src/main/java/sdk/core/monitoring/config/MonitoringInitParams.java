package sdk.core.monitoring.config;

/**
 * The parameters monitoring starts with: the id of this installation of the app.
 */
public class MonitoringInitParams {
    private final String appInstallId;

    public MonitoringInitParams(String appInstallId) {
        this.appInstallId = appInstallId;
    }

    public String getAppInstallId() {
        return appInstallId;
    }
}
