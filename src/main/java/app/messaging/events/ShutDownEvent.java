/*
 * An event that carries the ShutDownSettings given at construction. accept dispatches it to
 * ForwardingListener.onShutDown, and the handler reads the settings back through getSettings.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import sdk.core.infra.lifecycle.shutdown.ShutDownSettings;
import app.connection.ForwardingListener;

public class ShutDownEvent extends Event{
    private ShutDownSettings settings;

    public ShutDownEvent(ShutDownSettings settings){
        super("ShutDownEvent");
        this.settings = settings;
    }
    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onShutDown(this);
    }

    public ShutDownSettings getSettings(){
        return settings;
    }
}
