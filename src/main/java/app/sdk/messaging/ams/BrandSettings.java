package app.sdk.messaging.ams;

/**
 * Per-brand connection settings: whether step-up is enabled (null while unknown) and in progress,
 * and the unauthenticated flow's connector id.
 */
public class BrandSettings {
    private volatile Boolean stepUpEnabled;
    private volatile boolean stepUpInProgress;
    private volatile String connectorId;

    public Boolean isStepUpEnabled() {
        return stepUpEnabled;
    }

    public void setStepUpInProgress(boolean stepUpInProgress) {
        this.stepUpInProgress = stepUpInProgress;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }
}
