package app.sdk.messaging.network.queue;

/**
 * The kind of a request waiting for its reply.
 */
public enum RequestType {
    PUBLISH
}
