package app.sdk.messaging;

import app.connection.ConnectionParams;
import app.sdk.api.model.state.DeliveryStatus;
import app.sdk.infra.log.Logger;

/**
 * Takes delivery statuses of local messages (such as an outbound campaign message shown as the
 * welcome message). A status goes to the server with a message sequence in a conversation
 * (DeliveryStatusUpdateCommand); these messages have none, so the status is written to the log.
 */
public class MessageStatusController {

    public void updateStatus(String brandId, String messageId, boolean isOutbound, DeliveryStatus status,
                             String conversationId, String dialogId, ConnectionParams connectionParams) {
        Logger.INSTANCE.debug("MessageStatusController", "updateStatus: brand " + brandId + ", message " + messageId
                + (isOutbound ? " (outbound)" : "") + ": " + status + ", conversation " + conversationId
                + ", dialog " + dialogId);
    }
}
