/*
 * A process-wide singleton that records which brand and target are on screen. setActive sets both,
 * and each clear call nulls its field only if the given id still matches.
 */
package sdk.core.infra;

/**
 * The brand and target of the conversation now on screen; null when none is.
 */
public class ActiveConversationTracker {
    private static final ActiveConversationTracker INSTANCE = new ActiveConversationTracker();

    private volatile String brandId;
    private volatile String targetId;

    private ActiveConversationTracker() {
    }

    public static ActiveConversationTracker getInstance() {
        return INSTANCE;
    }

    public void setActive(String brandId, String targetId) {
        this.brandId = brandId;
        this.targetId = targetId;
    }

    public void clearBrand(String brandId) {
        // The match check stops a late clear for a brand that has since been replaced from wiping
        // the newer brand. A null id clears nothing.
        if (brandId != null && brandId.equals(this.brandId)) {
            this.brandId = null;
        }
    }

    public void clearTarget(String targetId) {
        if (targetId != null && targetId.equals(this.targetId)) {
            this.targetId = null;
        }
    }

    public String getBrandId() {
        return brandId;
    }
}
