package app.sdk.infra.events.handlers;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;

/**
 * Takes the events of a state machine; the implementer hands each one to its current handler.
 */
public interface EventHub<H extends EventHandler> {
    void dispatch(Event event);
}
