package sdk.core.infra.events;

import sdk.core.infra.events.handlers.EventHandler;

/**
 * An event of a state machine. Each event calls back the handler's method for its own type.
 */
public abstract class Event {
    private final String name;

    public Event(String name) {
        this.name = name;
    }

    public abstract void accept(EventHandler eventHandler);

    @Override
    public String toString() {
        return name;
    }
}
