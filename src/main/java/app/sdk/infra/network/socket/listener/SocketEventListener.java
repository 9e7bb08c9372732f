package app.sdk.infra.network.socket.listener;

import app.sdk.infra.network.socket.SocketState;

/**
 * Hears the state of the socket it is registered for in SocketRegistry.
 */
public interface SocketEventListener {

    void onStateChanged(SocketState state);

    void onDisconnected(String reason, int code);
}
