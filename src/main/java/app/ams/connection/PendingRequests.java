package app.ams.connection;

import app.sdk.messaging.network.queue.RequestType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Requests sent over the socket whose reply has not come yet, by request id. A reply or a lost
 * request cancels its entry; a disconnect clears them all.
 */
public class PendingRequests {

    private static final class Entry {
        final RequestType type;
        final String brandId;
        final String dialogId;
        final String eventId;

        Entry(RequestType type, String brandId, String dialogId, String eventId) {
            this.type = type;
            this.brandId = brandId;
            this.dialogId = dialogId;
            this.eventId = eventId;
        }
    }

    private final Map<Integer, Entry> requests = new ConcurrentHashMap<>();

    public void add(RequestType type, int requestId, String brandId, String dialogId, String eventId) {
        requests.put(requestId, new Entry(type, brandId, dialogId, eventId));
    }

    public void cancel(int requestId) {
        requests.remove(requestId);
    }

    public void clear() {
        requests.clear();
    }
}
