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

    /**
     * Hands the waiting requests over once the dialog is open; none wait afterwards.
     */
    public synchronized List<SendMessageRequest> takePendingRequests() {
        List<SendMessageRequest> requests = new ArrayList<>(pendingRequests);
        pendingRequests.clear();
        return requests;
    }
}
