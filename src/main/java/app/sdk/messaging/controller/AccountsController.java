package app.sdk.messaging.controller;

import android.text.TextUtils;

import app.ams.connection.ConnectionEntry;
import app.auth.AuthParams;
import app.connection.ConnectionParams;
import app.sdk.messaging.ams.BrandSettings;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The brands the SDK serves, each with its connection entry. The socket url, the socket key and
 * the connection url are one value: the brand's socket address on its messaging domain.
 */
public class AccountsController {
    private final Map<String, ConnectionEntry> entries = new ConcurrentHashMap<>();

    /**
     * Serves the account; its authentication comes with the connection to it.
     */
    public AccountsController(String accountId) {
        entries.put(accountId, new ConnectionEntry(accountId, null));
    }

    public ConnectionEntry getConnectionEntry(String brandId) {
        return brandId != null ? entries.get(brandId) : null;
    }

    /**
     * The brand's consumer authenticates with these; a brand not served yet is served from now on.
     */
    public void setAuthParams(String brandId, AuthParams authParams) {
        entries.computeIfAbsent(brandId, id -> new ConnectionEntry(id, authParams)).setAuthParams(authParams);
    }

    public AuthParams getAuthParams(String brandId) {
        ConnectionEntry entry = getConnectionEntry(brandId);
        return entry != null ? entry.getAuthParams() : null;
    }

    public BrandSettings getBrandSettings(String brandId) {
        ConnectionEntry entry = getConnectionEntry(brandId);
        return entry != null ? entry.getBrandSettings() : null;
    }

    public ConnectionParams getConnectionParams(String brandId) {
        ConnectionEntry entry = getConnectionEntry(brandId);
        return entry != null ? entry.getConnectionParams() : null;
    }

    public List<String> getHeaders(String brandId) {
        ConnectionEntry entry = getConnectionEntry(brandId);
        return entry != null ? entry.getHeaders() : Collections.<String>emptyList();
    }

    /**
     * The brand's cached domain for the key (e.g. "acCdnDomain"), or null.
     */
    public String getDomain(String brandId, String key) {
        ConnectionParams params = getConnectionParams(brandId);
        return params != null ? params.getDomain(key) : null;
    }

    /**
     * The brand's socket address, or null while its messaging domain is unknown.
     */
    public String getConnectionUrl(String brandId) {
        String domain = getDomain(brandId, "asyncMessagingEnt");
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        return String.format("wss://%s/api/account/%s/messaging", domain, brandId);
    }

    public String getSocketUrl(String brandId) {
        return getConnectionUrl(brandId);
    }

    public String getSocketKey(String brandId) {
        return getConnectionUrl(brandId);
    }
}
