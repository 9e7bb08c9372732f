/*
 * Contract for components that can be started, stopped and queried.
 */
package app.connection;

public interface Lifecycle {
    void start();
    void stop();
    boolean isRunning();
}
