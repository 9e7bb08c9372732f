package app.sdk.monitoring.network.callbacks;

/**
 * The connectors request a failure belongs to.
 */
public class ConnectorRequest {
}
