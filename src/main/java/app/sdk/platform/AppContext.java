package app.sdk.platform;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK platform's context: its services, once the platform is initialized. Nothing initializes
 * it yet, so it reports not initialized.
 */
public class AppContext {
    public static final AppContext instance = new AppContext();

    private final Services services = new Services();
    private volatile boolean initialized;

    private AppContext() {
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Services getServices() {
        return services;
    }

    public static class Services {
        private final DomainService domainService = new DomainService();

        public DomainService getDomainService() {
            return domainService;
        }
    }

    /**
     * The service domains the platform knows, by service name.
     */
    public static class DomainService {
        private final Map<String, String> domains = new HashMap<>();

        public synchronized void updateDomains(Map<String, String> newDomains) {
            domains.putAll(newDomains);
        }
    }
}
