package app.connection;

import java.util.HashMap;

/**
 * Connection domains and flags for one account.
 */
public interface ConnectionParams {
    /**
     * Compares cached versions of Ac Cdn version and le version.
     * @return true if both versions are consistent, false otherwise.
     */
    boolean areCdnVersionsConsistent();

    /**
     * Also persisted, so the value outlives this instance.
     */
    void setFullConnectionFlowRequired(final boolean required);

    boolean isAutoMessagesEnabled();

    /** Cache the ac cdn version */
    void setAcCdnVersion(final String version);

    /** Cache the le cdn version */
    void setLeCdnVersion(final String version);

    boolean isFullConnectionFlowRequired();

    void setAutoMessagesEnabled(final boolean autoMessagesEnabled);

    /**
     * Returns null for keys it does not know.
     */
    String getDomain(String key);

    /**
     * Updates all relevant domains (together)
     *
     * @param domainsMap Map of new domains
     * @return "true" if one or more changes were made , "false" otherwise.
     */
    boolean updateCsdsDomains(HashMap<String, String> domainsMap);

    boolean hasAllDomains();
}
