package sdk.core.monitoring.model;

/**
 * An identity of the visitor the engagements are asked for: who issued it and its subject.
 */
public class VisitorIdentity {
    private final String issuer;
    private final String subject;

    public VisitorIdentity(String issuer, String subject) {
        this.issuer = issuer;
        this.subject = subject;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getSubject() {
        return subject;
    }
}
