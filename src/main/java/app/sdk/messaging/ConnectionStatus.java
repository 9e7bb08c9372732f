package app.sdk.messaging;

import app.sdk.infra.ConnectionState;
import app.sdk.messaging.core.connection.Connection;

/**
 * The state of the connection of the controller's account.
 */
public class ConnectionStatus {
    private volatile Connection connection;

    void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * CLOSE while the account has no connection or it is not connected. ConnectionState names only
     * CLOSE, so a connected account gives null.
     */
    public ConnectionState getState() {
        Connection current = connection;
        return current != null && current.isConnected() ? null : ConnectionState.CLOSE;
    }
}
