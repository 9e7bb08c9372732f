package sdk.core.infra.async;

public final class AsyncRunner {

    /**
     * A unit of work; perform returns its result.
     */
    public interface Action {
        Object perform();
    }

    private AsyncRunner() {
    }
}
