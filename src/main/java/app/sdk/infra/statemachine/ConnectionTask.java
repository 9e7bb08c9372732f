package app.sdk.infra.statemachine;

import java.util.concurrent.Executor;

import app.messaging.events.ConnectEvent;
import app.sdk.messaging.core.connection.Connection;

/**
 * One connection attempt: when run, it hands the connection a ConnectEvent on the given executor.
 * The connection's background and network state are left as they are.
 */
public class ConnectionTask implements Runnable {
    private final Executor executor;
    private final Connection connection;

    public ConnectionTask(Executor executor, Connection connection) {
        this.executor = executor;
        this.connection = connection;
    }

    @Override
    public void run() {
        executor.execute(() -> connection.dispatch(new ConnectEvent()));
    }
}
