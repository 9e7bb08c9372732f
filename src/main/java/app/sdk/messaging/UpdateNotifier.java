package app.sdk.messaging;

import app.sdk.infra.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Told when a brand's connection has brought its data up to date. Waiters learn it from the
 * connection's update broadcast, or hand their action to whenUpdated; this writes it to the log.
 */
public class UpdateNotifier {
    private final Map<String, List<Runnable>> waiting = new HashMap<>();

    /**
     * Runs the action now when the brand is up to date, else at its next update.
     */
    public void whenUpdated(String brandId, BooleanSupplier updated, Runnable action) {
        synchronized (this) {
            if (!updated.getAsBoolean()) {
                waiting.computeIfAbsent(brandId, key -> new ArrayList<>()).add(action);
                return;
            }
        }
        action.run();
    }

    public void notifyUpdated(String brandId) {
        Logger.INSTANCE.debug("UpdateNotifier", "notifyUpdated: brand " + brandId + " is up to date");
        List<Runnable> actions;
        synchronized (this) {
            actions = waiting.remove(brandId);
        }
        if (actions != null) {
            for (Runnable action : actions) {
                action.run();
            }
        }
    }
}
