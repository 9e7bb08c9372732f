package app.sdk.messaging;

import app.ams.connection.MessagesManager;

/**
 * What a socket session leaves behind: the requests still waiting for their reply. Clearing it on
 * disconnect drops them, since their replies can no longer come.
 */
public class Session {
    private final MessagesManager messages;

    public Session(MessagesManager messages) {
        this.messages = messages;
    }

    public void clear() {
        messages.pendingRequests.clear();
    }
}
