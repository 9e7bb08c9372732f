package sdk.modules.messaging.forms;

/**
 * A secure form an agent invited the consumer to fill: the token the form's page gives on submit
 * and how far the consumer got.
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
}
