package sdk.core.monitoring;

import app.sdk.monitoring.model.ConnectorInfo;

/**
 * Holds the connector last fetched for the app, or null before any.
 */
public class Monitor {
    private volatile ConnectorInfo connectorInfo;

    public ConnectorInfo getConnectorInfo() {
        return connectorInfo;
    }

    void setConnectorInfo(ConnectorInfo connectorInfo) {
        this.connectorInfo = connectorInfo;
    }
}
