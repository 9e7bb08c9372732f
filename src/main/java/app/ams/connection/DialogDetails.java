package app.ams.connection;

import conversation.request.SendMessageRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime details of a dialog: the message requests waiting for a pending dialog to open.
 */
public class DialogDetails {
    private final List<SendMessageRequest> pendingRequests = new ArrayList<>();

    public synchronized void addPendingRequest(SendMessageRequest request) {
        pendingRequests.add(request);
    }
}
