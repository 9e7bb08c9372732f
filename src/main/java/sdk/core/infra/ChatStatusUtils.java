package sdk.core.infra;

import app.sdk.messaging.MessagingController;
import sdk.core.messaging.SessionManager;

/**
 * Whether what the consumer answers can reach the server now: the conversation on screen has a
 * ready socket.
 */
public final class ChatStatusUtils {

    private ChatStatusUtils() {
    }

    public static boolean canSubmit() {
        String brandId = ActiveConversationTracker.getInstance().getBrandId();
        MessagingController session = SessionManager.getInstance().getSession();
        return brandId != null && session != null && session.connections.isSocketReady(brandId);
    }
}
