package app.sdk.infra;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ids of the messages now shown on screen.
 */
public class MessageVisibilityTracker {
    private static final MessageVisibilityTracker INSTANCE = new MessageVisibilityTracker();

    private final Set<String> visibleMessageIds = ConcurrentHashMap.newKeySet();

    private MessageVisibilityTracker() {
    }

    public static MessageVisibilityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The messages now on screen replace those seen before.
     */
    public void setVisible(Collection<String> messageIds) {
        visibleMessageIds.clear();
        visibleMessageIds.addAll(messageIds);
    }

    public boolean isVisible(String messageId) {
        return visibleMessageIds.contains(messageId);
    }
}
