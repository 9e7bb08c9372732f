/*
 * Keeps one process-wide set of the brand ids whose connection is authenticated.
 */
package app.sdk.infra;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The brands whose connection has authenticated.
 */
public class BrandRegistry {
    private static final BrandRegistry INSTANCE = new BrandRegistry();

    /**
     * A concurrent key set, so threads can mark and query brands without locking.
     */
    private final Set<String> authenticated = ConcurrentHashMap.newKeySet();

    private BrandRegistry() {
    }

    public static BrandRegistry getInstance() {
        return INSTANCE;
    }

    public boolean isAuthenticated(String brandId) {
        // The concurrent key set rejects null lookups, so a null brand id is answered false here.
        return brandId != null && authenticated.contains(brandId);
    }

    public void setAuthenticated(String brandId, boolean isAuthenticated) {
        if (isAuthenticated) {
            authenticated.add(brandId);
        } else {
            authenticated.remove(brandId);
        }
    }
}
