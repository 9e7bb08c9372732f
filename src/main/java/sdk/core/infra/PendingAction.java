package sdk.core.infra;

/**
 * An action held until its host lets it run.
 */
public interface PendingAction {
    void execute();
}
