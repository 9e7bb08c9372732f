package e.g.g.f;

/**
 * An identity of the visitor the engagements are asked for: who issued it and its subject.
 */
public class c_2 {
    private final String issuer;
    private final String subject;

    public c_2(String issuer, String subject) {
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
