package app.sdk.messaging.model;

/**
 * The device's network, as the connection tasks are given it.
 */
public class NetworkState {
}
