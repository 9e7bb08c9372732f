/*
 * The handler an Event's accept calls back, with start and stop.
 */
package sdk.core.infra.events.handlers;

public interface EventHandler {
    void start();

    void stop();
}
