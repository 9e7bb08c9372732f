/*
 * A connect event that carries a connected flag. accept casts its handler to ForwardingListener
 * and calls onConnect, where the flag is read through isConnected.
 */
package app.messaging.events;

import sdk.core.infra.events.Event;
import sdk.core.infra.events.handlers.EventHandler;
import app.connection.ForwardingListener;

public class ConnectEvent extends Event {
    /**
     * Stays false when the no-argument constructor is used.
     */
    private boolean connected = false;

    public ConnectEvent(){
        super("ConnectEvent");
    }

    public ConnectEvent(boolean connected){
        this();
        this.connected = connected;
    }

    @Override
    public void accept(EventHandler eventHandler) {
        ((ForwardingListener) eventHandler).onConnect(this);
    }

    public boolean isConnected(){
        return connected;
    }
}
