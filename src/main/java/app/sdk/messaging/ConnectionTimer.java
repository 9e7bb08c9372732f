package app.sdk.messaging;

import java.util.Timer;

/**
 * Times the connection attempts; a retry cancels what it has scheduled.
 */
public class ConnectionTimer {
    public final Timer timer = new Timer("ConnectionTimer", true);
}
