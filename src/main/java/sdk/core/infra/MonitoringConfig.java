package sdk.core.infra;

import e.g.b.p;

/**
 * The monitoring part of the init properties: the parameters monitoring starts with.
 */
public class MonitoringConfig {
    private final p initParams;

    public MonitoringConfig(p initParams) {
        this.initParams = initParams;
    }

    public p getInitParams() {
        return initParams;
    }
}
