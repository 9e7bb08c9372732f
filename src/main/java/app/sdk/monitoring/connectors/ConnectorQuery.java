package app.sdk.monitoring.connectors;

/**
 * One query of a connectors fetch. The default query asks for all connectors of the app.
 */
public class ConnectorQuery {
}
