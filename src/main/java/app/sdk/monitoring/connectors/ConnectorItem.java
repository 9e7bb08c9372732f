package app.sdk.monitoring.connectors;

/**
 * A connector returned by a connectors fetch.
 */
public class ConnectorItem {
    private final String id;

    public ConnectorItem(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
