package app.ams.connection;

/**
 * The target (the brand) a dialog belongs to.
 */
public class TargetInfo {
    private final String targetId;

    public TargetInfo(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetId() {
        return targetId;
    }
}
