/*
 * Keeps a listener list for each socket key and fans SocketManager's state and disconnect notices
 * out to it. The notify methods are package-private, so only this package raises them.
 * Copy-on-write lists let a listener register or unregister during a notification without
 * disturbing the loop in progress.
 */
package app.sdk.infra.network.socket;

import app.sdk.infra.network.socket.listener.SocketEventListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listeners of each socket, keyed by the socket's url. SocketManager tells them what the socket
 * does.
 */
public class SocketRegistry {

    private static final SocketRegistry INSTANCE = new SocketRegistry();

    private final Map<String, List<SocketEventListener>> listeners = new ConcurrentHashMap<>();

    public static SocketRegistry getInstance() {
        return INSTANCE;
    }

    public void register(String key, SocketEventListener listener) {
        // computeIfAbsent creates the list atomically, so two first registrations for one key
        // share a single list.
        List<SocketEventListener> list = listeners.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>());
        // A listener already present is not added again, so it hears each event once.
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregister(String key, SocketEventListener listener) {
        List<SocketEventListener> list = listeners.get(key);
        if (list != null) {
            // The list stays in the map even when emptied.
            list.remove(listener);
        }
    }

    void notifyStateChanged(String key, SocketState state) {
        List<SocketEventListener> list = listeners.get(key);
        // Nobody ever registered for this key, so the event is dropped.
        if (list == null) {
            return;
        }
        for (SocketEventListener listener : list) {
            listener.onStateChanged(state);
        }
    }

    void notifyDisconnected(String key, String reason, int code) {
        List<SocketEventListener> list = listeners.get(key);
        if (list == null) {
            return;
        }
        for (SocketEventListener listener : list) {
            listener.onDisconnected(reason, code);
        }
    }
}
