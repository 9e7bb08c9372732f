/*
 * Keeps per-account connection settings: ten service domains, two CDN version strings and two
 * flags. Each is loaded from SettingsStore under the account id when the object is built, and
 * written back there whenever a setter or domain update changes it. updateCsdsDomains runs each
 * known key through applyDomain, which persists the new value, updates the matching field and
 * reports whether a previously known value changed. The whole map then goes to the domain service
 * if the app context is initialized. getDomain and hasAllDomains read only the cached fields, so
 * they see updates made through this instance without going back to the store.
 */
package app.connection;

import com.evdedex.infra.utils.SdkVersion;

import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.platform.AppContext;

import java.util.HashMap;

public class ConnectionParamsImpl implements ConnectionParams {
    /**
     * Scopes every SettingsStore read and write, so instances for different accounts keep separate
     * values.
     */
    private final String accountId;
    /**
     * Each domain field below mirrors the SettingsStore entry whose key is the same string used in
     * applyDomain and getDomain, and stays null until it is stored or received.
     */
    private String asyncMessagingEndpoint;
    private String tokenizerUrl;
    private String idpUrl;
    private String pusherUrl;
    private String acCdnDomain;
    private String leCdnDomain;
    private String loggosUrl;
    private String swiftUrl;
    private String msgHistUrl;
    private String eventManagerUrl;
    /**
     * Null until a setter stores a value; while either version is null, areCdnVersionsConsistent
     * returns true.
     */
    private String acCdnVersion;
    private String leCdnVersion;
    /**
     * Defaults to true when nothing is stored, so a new account starts with the full connection
     * flow required.
     */
    private boolean fullConnectionFlowRequired;
    private boolean autoMessagesEnabled;

    public ConnectionParamsImpl(String accountId) {
        this.accountId = accountId;
        // A null default means a domain never stored stays null, which keeps hasAllDomains false
        // until an update fills it.
        asyncMessagingEndpoint = SettingsStore.getInstance().getString("asyncMessagingEnt", accountId, null);
        tokenizerUrl = SettingsStore.getInstance().getString("tokenizer", accountId, null);
        idpUrl = SettingsStore.getInstance().getString("idp", accountId, null);
        pusherUrl = SettingsStore.getInstance().getString("pusher", accountId, null);
        acCdnDomain = SettingsStore.getInstance().getString("acCdnDomain", accountId, null);
        leCdnDomain = SettingsStore.getInstance().getString("leCdnDomain", accountId, null);
        loggosUrl = SettingsStore.getInstance().getString("loggos", accountId, null);
        swiftUrl = SettingsStore.getInstance().getString("swift", accountId, null);
        msgHistUrl = SettingsStore.getInstance().getString("msgHist", accountId, null);
        eventManagerUrl = SettingsStore.getInstance().getString("eventManager", accountId, null);

        acCdnVersion = SettingsStore.getInstance().getString("ac_cdn_version_key", accountId, null);
        leCdnVersion = SettingsStore.getInstance().getString("le_cdn_version_key", accountId, null);

        fullConnectionFlowRequired = SettingsStore.getInstance().getBoolean("full_connection_flow_required_key", accountId, true);
        autoMessagesEnabled = SettingsStore.getInstance().getBoolean("auto_messages_enabled_key", accountId, false);
    }

    /**
     * Updates domain upon it's key if available at the domainMap.
     *
     * @param domainMap Map of new domains
     * @param key domain key
     * @param currentDomain current domain.
     */
    private boolean applyDomain(HashMap<String,String> domainMap, String key, String currentDomain) {
        // An absent key and a null value both give null here, leaving the field, the store and the
        // result untouched.
        String domain = domainMap.get(key);
        boolean domainChanged = false;
        if (domain != null) {
            // Written before any comparison, so an unchanged value is still persisted again.
            SettingsStore.getInstance().putString(key, accountId, domain);
            switch (key) {
                case "asyncMessagingEnt":
                    // A change is reported only when a previous value existed and differs. A
                    // current null with a new b.example gives false, though the field is still
                    // set; a current a.example with a new b.example gives true; equal values give
                    // false.
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    asyncMessagingEndpoint = domain;
                    break;
                case "eventManager":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    eventManagerUrl = domain;
                    break;
                case "tokenizer":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    tokenizerUrl = domain;
                    break;
                case "idp":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    idpUrl = domain;
                    break;
                case "pusher":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    pusherUrl = domain;
                    break;
                case "loggos":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    loggosUrl = domain;
                    break;
                case "swift":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    swiftUrl = domain;
                    break;
                case "msgHist":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    msgHistUrl = domain;
                    break;
                case "acCdnDomain":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    acCdnDomain = domain;
                    break;
                case "leCdnDomain":
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    leCdnDomain = domain;
                    break;
                // A key outside the ten known ones is still stored and compared, but no field
                // holds it and getDomain cannot return it.
                default:
                    if (currentDomain != null && !domain.equals(currentDomain)) {
                        domainChanged = true;
                    }
                    break;
            }
        }

        return domainChanged;
    }

    @Override
    public boolean areCdnVersionsConsistent() {
        // A missing version on either side counts as consistent. Only when both are cached must
        // each be no newer than the SDK's version.
        if(leCdnVersion != null && acCdnVersion != null){
            if(SdkVersion.isAtLeast(acCdnVersion) && SdkVersion.isAtLeast(leCdnVersion)){
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void setFullConnectionFlowRequired(final boolean required) {
        // Persisted immediately, so a later instance for the same account starts with this value.
        fullConnectionFlowRequired = required;
        SettingsStore.getInstance().putBoolean("full_connection_flow_required_key", accountId, fullConnectionFlowRequired);
    }

    @Override
    public boolean isAutoMessagesEnabled() {
        return autoMessagesEnabled;
    }

    @Override
    public void setAcCdnVersion(String version) {
        // Null is ignored, so this setter cannot clear a cached version, and the store keeps its
        // last value.
        if(version != null){
            SettingsStore.getInstance().putString("ac_cdn_version_key", accountId, version);
            acCdnVersion = version;
        }
    }

    @Override
    public void setLeCdnVersion(String version) {
        // Follows the same null rule as setAcCdnVersion.
        if(version != null){
            SettingsStore.getInstance().putString("le_cdn_version_key", accountId, version);
            leCdnVersion = version;
        }
    }

    @Override
    public boolean isFullConnectionFlowRequired() {
        return fullConnectionFlowRequired;
    }

    @Override
    public void setAutoMessagesEnabled(final boolean autoMessagesEnabled) {
        this.autoMessagesEnabled = autoMessagesEnabled;
        SettingsStore.getInstance().putBoolean("auto_messages_enabled_key", accountId, autoMessagesEnabled);
    }

    @Override
    public String getDomain(String key) {

        String domain = null;
        // An unknown key falls through and returns null; a null key makes the String switch throw
        // NullPointerException.
        switch (key) {
            case "asyncMessagingEnt":
                domain = this.asyncMessagingEndpoint;
                break;
            case "eventManager":
                domain = this.eventManagerUrl;
                break;
            case "tokenizer":
                domain = this.tokenizerUrl;
                break;
            case "idp":
                domain = this.idpUrl;
                break;
            case "pusher":
                domain = this.pusherUrl;
                break;
            case "loggos":
                domain = this.loggosUrl;
                break;
            case "swift":
                domain = this.swiftUrl;
                break;
            case "msgHist":
                domain = this.msgHistUrl;
                break;
            case "acCdnDomain":
                domain = this.acCdnDomain;
                break;
            case "leCdnDomain":
                domain = this.leCdnDomain;
                break;
        }

        return domain;
    }

    @Override
    public boolean updateCsdsDomains(HashMap<String, String> domains) {
        // A null map is logged and rejected before any field, store entry or domain service is
        // touched.
        if (domains == null) {
            Logger.INSTANCE.error("ConnectionParamsCache", ErrorCode.ERR_0000000F, "updateCsdsDomains: domains received are null");
            return false;
        }
        boolean domainChanged = false;
        // Each current value is read before applyDomain overwrites it. The call sits left of the
        // ||, so it always runs even after an earlier key reported a change; with the operands
        // reversed, every later key would be skipped once domainChanged became true.
        domainChanged = applyDomain(domains, "asyncMessagingEnt", this.asyncMessagingEndpoint) || domainChanged;
        domainChanged = applyDomain(domains, "tokenizer", this.tokenizerUrl) || domainChanged;
        domainChanged = applyDomain(domains, "idp", this.idpUrl) || domainChanged;
        domainChanged = applyDomain(domains, "pusher", this.pusherUrl) || domainChanged;
        domainChanged = applyDomain(domains, "acCdnDomain", this.acCdnDomain) || domainChanged;
        domainChanged = applyDomain(domains, "leCdnDomain", this.leCdnDomain) || domainChanged;
        domainChanged = applyDomain(domains, "loggos", this.loggosUrl) || domainChanged;
        domainChanged = applyDomain(domains, "swift", this.swiftUrl) || domainChanged;
        domainChanged = applyDomain(domains, "msgHist", this.msgHistUrl) || domainChanged;
        domainChanged = applyDomain(domains, "eventManager", this.eventManagerUrl) || domainChanged;

        // The domain service gets the full map, including keys this class does not track, and is
        // skipped when the app context is not initialized; the return value reflects only the
        // local fields.
        if(AppContext.instance.isInitialized()){
            AppContext.instance.getServices().getDomainService().updateDomains(domains);
        }

        return domainChanged;
    }

    @Override
    public boolean hasAllDomains() {
        // Only eight domains are required: swiftUrl and eventManagerUrl may be null and the result
        // is still true.
        return asyncMessagingEndpoint != null
                && tokenizerUrl != null
                && idpUrl != null
                && pusherUrl != null
                && acCdnDomain != null
                && leCdnDomain != null
                && loggosUrl != null
                && msgHistUrl != null;
    }
}
