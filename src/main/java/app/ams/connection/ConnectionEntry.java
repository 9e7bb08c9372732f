package app.ams.connection;

import app.auth.AuthParams;
import app.connection.ConnectionParams;
import app.connection.ConnectionParamsImpl;
import app.sdk.messaging.ams.BrandSettings;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the SDK keeps for one brand's connection: its authentication, settings, cached domains and
 * the HTTP headers sent with its requests.
 */
public class ConnectionEntry {
    private volatile AuthParams authParams;
    private final BrandSettings brandSettings = new BrandSettings();
    private final ConnectionParams connectionParams;
    private final List<String> headers = new CopyOnWriteArrayList<>();

    public ConnectionEntry(String brandId, AuthParams authParams) {
        this.authParams = authParams;
        this.connectionParams = new ConnectionParamsImpl(brandId);
    }

    public AuthParams getAuthParams() {
        return authParams;
    }

    public void setAuthParams(AuthParams authParams) {
        this.authParams = authParams;
    }

    public BrandSettings getBrandSettings() {
        return brandSettings;
    }

    public ConnectionParams getConnectionParams() {
        return connectionParams;
    }

    public List<String> getHeaders() {
        return headers;
    }

    /**
     * Ready to connect: the brand has authentication parameters and every service domain it needs.
     */
    public boolean isReady() {
        return authParams != null && connectionParams.hasAllDomains();
    }
}
