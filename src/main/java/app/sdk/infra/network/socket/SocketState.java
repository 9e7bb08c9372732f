/*
 * States that a socket's listeners receive through SocketRegistry.notifyStateChanged.
 */
package app.sdk.infra.network.socket;

public enum SocketState {
    OPEN,
    CLOSED,
    ERROR
}
