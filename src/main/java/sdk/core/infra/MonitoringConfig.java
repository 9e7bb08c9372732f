package sdk.core.infra;

import sdk.core.monitoring.config.MonitoringInitParams;

/**
 * The monitoring part of the init properties: the parameters monitoring starts with.
 */
public class MonitoringConfig {
    private final MonitoringInitParams initParams;

    public MonitoringConfig(MonitoringInitParams initParams) {
        this.initParams = initParams;
    }

    public MonitoringInitParams getInitParams() {
        return initParams;
    }
}
