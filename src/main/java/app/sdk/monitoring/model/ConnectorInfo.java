package app.sdk.monitoring.model;

/**
 * The connector the monitor holds for the app.
 */
public class ConnectorInfo {
    private final String connectorId;

    public ConnectorInfo(String connectorId) {
        this.connectorId = connectorId;
    }

    public String getConnectorId() {
        return connectorId;
    }
}
