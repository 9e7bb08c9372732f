package sdk.modules.messaging.forms;

/**
 * A secure form an agent invited the consumer to fill: the token the form's page gives on submit
 * and how far the consumer got, sent on the sequence of the invitation.
 */
public class Form {

    public enum Status {
        VIEWED,
        ERROR,
        ABORTED
    }

    private final String invitationId;
    private volatile String token;
    private volatile Status status;
    private volatile String eventId, conversationId, dialogId;
    private volatile int sequence;

    public Form(String invitationId) {
        this.invitationId = invitationId;
    }

    public String getInvitationId() {
        return invitationId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * The invitation's event, on whose sequence the form's statuses are sent.
     */
    public void setInvitation(String eventId, String conversationId, String dialogId, int sequence) {
        this.eventId = eventId;
        this.conversationId = conversationId;
        this.dialogId = dialogId;
        this.sequence = sequence;
    }

    public String getEventId() {
        return eventId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getDialogId() {
        return dialogId;
    }

    public int getSequence() {
        return sequence;
    }
}
