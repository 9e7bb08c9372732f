package app.commands;

import app.sdk.api.model.data.MessageReceipt;
import app.sdk.api.model.state.DeliveryStatus;
import app.sdk.infra.ConnectionState;
import app.sdk.infra.MessageVisibilityTracker;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.socket.SocketManager;
import sdk.core.messaging.SessionManager;
import conversation.request.DeliveryStatusUpdateRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Sends a delivery status for one or more message sequences. When no status is given, the status
 * is chosen at execute time.
 */
public class DeliveryStatusUpdateCommand implements Request {

    private String  brandId, messageId, conversationId, dialogId;
    private List<Integer> sequenceNumbers;
    private DeliveryStatus status;
    private MessageReceipt statusData;

    /**
     * Send a delivery status to the back-end
     * @param brandId           the brand ID of the event
     * @param messageId         the message ID that this event is related to
     * @param conversationId    the conversation ID to send the event on
     * @param dialogId          the dialog ID to send the event on
     * @param sequence          the sequence number to set in the event
     * @param status            the status to set
     */
    public DeliveryStatusUpdateCommand(String brandId, String messageId, String conversationId, String dialogId,
                                       int sequence, DeliveryStatus status) {
        // Wraps the single sequence in a one-element fixed-size list, e.g. 7 becomes [7].
        this(brandId, messageId, conversationId, dialogId, Arrays.asList(sequence));
        this.status = status;
    }

    /** DeliveryStatusUpdateCommand with delivery status meta data.
     * @param status        the status to set
     * @param statusData    Control meta data. see {@link MessageReceipt}
     */
    public DeliveryStatusUpdateCommand(String brandId, String messageId, String conversationId, String dialogId,
                                       int sequence, DeliveryStatus status, MessageReceipt statusData) {
        this(brandId, messageId, conversationId, dialogId, sequence, status);
        this.statusData = statusData;
    }

    /**
     * Send a delivery status to the back-end for a list of sequences
     * @param brandId           the brand ID of the event
     * @param messageId         the message ID that this event is related to
     * @param conversationId    the conversation ID to send the event on
     * @param dialogId          the dialog ID to send the event on
     * @param seq               the sequences (as list) to update
     */
    public DeliveryStatusUpdateCommand(String brandId, String messageId, String conversationId, String dialogId,
                                       List<Integer> seq) {
        // Leaves status and statusData null, so execute picks the status.
        this.brandId = brandId;
        this.messageId = messageId;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.sequenceNumbers = seq;
    }

    @Override
    public void execute() {
        // Nothing is sent while the controller's connection is CLOSE.
        if (SessionManager.getInstance().getController().getConnection().getState() == ConnectionState.CLOSE) return;

        // With no status set, a request goes out only for a messageId that is currently visible,
        // and then as READ. The chosen status is kept in the field.
        if (status == null) {
            if (messageId != null && MessageVisibilityTracker.getInstance().isVisible(messageId)) {
                status = DeliveryStatus.READ;
            } else {
                status = DeliveryStatus.ACCEPT;
                return;
            }
        }

        // statusData is null unless the seven-argument constructor was used.
        DeliveryStatusUpdateRequest request = new DeliveryStatusUpdateRequest(SessionManager.getInstance().getController().accounts.getConnectionUrl(brandId), dialogId, conversationId, status, sequenceNumbers);
        request.setMessageMeta(statusData);
        Logger.INSTANCE.debug("DeliveryStatusUpdateCommand", String.format("Sending status update request to the agent. Sequence: %s, Status: %s", sequenceNumbers, status));
        SocketManager.getInstance().send(request);
    }

}
