/*
 * Fetches the brand's site settings from the account configuration CDN, saves a few feature flags
 * to app-level preferences and blocks the connection when the SDK is older than a minimum version
 * named by the server. execute sends the request. The callback resets minSdkVersion, then calls
 * parseSiteSettings, which fills the instance fields and writes them out, and then checks the
 * version it found. Only a certificate error or a too-old SDK reports failure; other request
 * errors, empty bodies and parse errors all report success. The fields are reused between runs, so
 * each run resets them before parsing.
 */
package app.sdk.task;

import android.text.TextUtils;

import com.evdedex.infra.utils.SdkVersion;

import app.sdk.infra.Callback;
import app.sdk.infra.SdkCore;
import app.sdk.infra.log.Logger;
import sdk.network.requests.SiteSettingsRequest;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.ams.connection.AmsConnectionAnalytics;
import app.sdk.messaging.controller.AccountsController;
import app.connection.ConnectionParams;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the site settings and stores them in the preferences.
 */

public class SiteSettingsFetcherTask extends BaseTask {
    private final AccountsController controller;
    /**
     * All four flags are set back to true at the start of every parse, so these initial values
     * matter only before the first parse.
     */
    private boolean photoSharingEnabled = true; // enabled by default
    private boolean audioSharingEnabled = true; // default is true, also if there is no such setting
    private boolean analyticsEnabled = true;    // default is true, also if there is no such setting
    private boolean transcendentMessagesEnabled = true; // default is true, also if there is no such setting
    /**
     * The last minimum version read from the response; null means none was given, and the version
     * check is then skipped.
     */
    private String minSdkVersion;
    /**
     * Written to preferences as read, or as null when the response has no event manager domain
     * entry.
     */
    private String eventManagerDomain;

    public SiteSettingsFetcherTask(AccountsController controller) {
        this.controller = controller;
    }


    @Override
    public String getTaskName() {
        return "SiteSettingsFetcherTask";
    }

    @Override
    public void execute() {
        Logger.INSTANCE.debug("SiteSettingsFetcherTask", "Running site settings check task...");
        AmsConnectionAnalytics.startSiteSettingsFetcherTask();
        // The request goes to the acCdnDomain host with the brand's headers, so brandId must be
        // set before execute.
        String CACDNBase = controller.getDomain(brandId, "acCdnDomain");
        List<String> headers = controller.getHeaders(brandId);
        SiteSettingsRequest siteSettingsRequest = new SiteSettingsRequest(CACDNBase, brandId, headers, new Callback<String, Exception>() {
            @Override
            public void onSuccess(String siteSettingsResponse) {
                // An empty or null response, like a request error, succeeds with the stored
                // settings unchanged. minSdkVersion is cleared before parsing so that a value from
                // an earlier run cannot trigger the check.
                if (!TextUtils.isEmpty(siteSettingsResponse)) {
                    // First, reset the previous min SDK
                    minSdkVersion = null;

                    // parseSiteSettings method set fetched sitewide settings to PreferenceStore
                    boolean isParseSuccess = parseSiteSettings(siteSettingsResponse);
                    // A parse failure is only logged. The flags then keep their defaults or the
                    // values read before the error, and nothing is written to preferences.
                    if (isParseSuccess) {
                        Logger.INSTANCE.debug("SiteSettingsFetcherTask","onSuccess: Got photo sharing enable value from site settings: " + photoSharingEnabled);
                    } else {
                        Logger.INSTANCE.warn("SiteSettingsFetcherTask", "onSuccess: Cannot get photo sharing enable value from site settings. Use default (true)");
                    }

                    // A version read before a parse error is still non-null here and is still
                    // checked.
                    if (minSdkVersion != null) {
                        Logger.INSTANCE.debug("SiteSettingsFetcherTask", "onSuccess: Checking SDK version against version from site-settings");
                        boolean sdkVer = true;
                        // Updating acCdnVersion according to site-settings response
                        ConnectionParams connectionParams = controller.getConnectionParams(brandId);
                        if (connectionParams != null) {
                            // The server's minimum version is saved as acCdnVersion before the
                            // check, so it is stored even when the check then fails.
                            connectionParams.setAcCdnVersion(minSdkVersion);
                        } else {
                            Logger.INSTANCE.debug("SiteSettingsFetcherTask", "onSuccess: did not get connection cache params for brand with id: " + brandId);
                        }

                        // check the current SDK version against the minimal one
                        if (!SdkVersion.isAtLeast(minSdkVersion)) {
                            sdkVer = false;
                        }

                        if (!sdkVer) {
                            String err = "Current SDK version is smaller than the one from the server (" + minSdkVersion + "). " +
                                    "SDK will not connect. Please upgrade SDK. ";
                            // Returning here skips the analytics end mark and the success call;
                            // the flags written during parsing stay stored.
                            listener.onFailure(FailureType.VERSION, FailureReason.INVALID_SDK_VERSION, new Exception(err));
                            return;
                        }
                    } else {
                        Logger.INSTANCE.warn("SiteSettingsFetcherTask", "onSuccess: did not get min SDK version from site-settings. Ignore and continue as usual");
                    }

                    // Only this path records the end of the task for analytics; the empty-body and
                    // request-error paths go straight to success.
                    AmsConnectionAnalytics.endSiteSettingsFetcherTask();
                    listener.onSuccess();
                } else {
                    listener.onSuccess();
                }
            }

            @Override
            public void onError(Exception e) {
                // A certificate that cannot be verified is the only request error that stops the
                // flow.
                if (e instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(FailureType.INVALID_CERTIFICATE, FailureReason.INVALID_CERTIFICATE, e);
                } else {
                    // Any other error is ignored and the task reports success
                    listener.onSuccess();
                }
            }
        });

        siteSettingsRequest.execute();
    }


    /**
     * Parses the site settings array and stores the found flags in the preferences.
     *
     * @param siteSettingsResponseStr the site settings response
     * @return false if the response could not be parsed
     */
    private boolean parseSiteSettings(final String siteSettingsResponseStr) {
        // Expects a JSON array of objects, each with a string "id" and, for known ids, a
        // "propertyValue" object holding a string "value". Ids are compared ignoring case, and
        // unknown ids are skipped. A missing "id", "propertyValue" or "value" on any known entry
        // throws JSONException, so the method returns false before anything is written to
        // preferences or SDK settings.
        try {
            // By default, every flag is enabled, if no setting val is set
            photoSharingEnabled = audioSharingEnabled = analyticsEnabled = transcendentMessagesEnabled = true;
            eventManagerDomain = null;
            JSONArray siteSettingsArray = new JSONArray(siteSettingsResponseStr);
            // For duplicate ids, the three sharing and analytics entries can only switch a flag
            // off, so one "false" wins, while the minimum version and the event manager domain
            // take the last value read.
            for(int i=0; i<siteSettingsArray.length(); i++) {
                JSONObject siteSettingJson = siteSettingsArray.getJSONObject(i);
                String key = siteSettingJson.getString("id");
                if (key.equalsIgnoreCase("messaging.file.sharing.enabled")) {
                    JSONObject propertyValue = siteSettingJson.getJSONObject("propertyValue");
                    String sharingEnabled = propertyValue.getString("value");
                    // Only the text false, in any case, disables sharing: "FALSE" turns photo
                    // sharing off, while "no" or "0" leaves it on.
                    if (sharingEnabled.equalsIgnoreCase("false")) {
                        photoSharingEnabled = false;
                        Logger.INSTANCE.debug("SiteSettingsFetcherTask", "parseConfigurationData: photo sharing is disabled in SiteSettings");
                    }
                } else if (key.equalsIgnoreCase("messaging.audio.sharing.enabled")) {
                    JSONObject propertyValue = siteSettingJson.getJSONObject("propertyValue");
                    String sharingEnabled = propertyValue.getString("value");
                    if (sharingEnabled.equalsIgnoreCase("false")) {
                        audioSharingEnabled = false;
                        Logger.INSTANCE.debug("SiteSettingsFetcherTask", "parseConfigurationData: audio sharing is disabled in SiteSettings");
                    }
                } else if (key.equalsIgnoreCase("messaging.android.sdk.analytics.enabled")) {
                    JSONObject propertyValue = siteSettingJson.getJSONObject("propertyValue");
                    String sharingEnabled = propertyValue.getString("value");
                    if (sharingEnabled.equalsIgnoreCase("false")) {
                        analyticsEnabled = false;
                        Logger.INSTANCE.debug("SiteSettingsFetcherTask", "parseConfigurationData: sdk analytics is disabled in SiteSettings");
                    }
                } else if (key.equalsIgnoreCase("messaging.android.sdk.min.version")) {
                    JSONObject propertyValue = siteSettingJson.getJSONObject("propertyValue");
                    minSdkVersion = propertyValue.getString("value");
                    Logger.INSTANCE.debug("SiteSettingsFetcherTask", "onSuccess: minSdkVersion from site-settings: " + minSdkVersion);
                }else if (key.equalsIgnoreCase("messaging.sdk.event.manager.domain")) {
                    JSONObject propertyValue = siteSettingJson.getJSONObject("propertyValue");
                    eventManagerDomain = propertyValue.getString("value");
                }else if (key.equalsIgnoreCase("le.site.cobrowse.controllerBotPreferredForSystemMessages")) {
                    JSONObject propertyValue = siteSettingJson.getJSONObject("propertyValue");
                    String enableTranscendMsgs = propertyValue.getString("value");
                    transcendentMessagesEnabled = enableTranscendMsgs.equalsIgnoreCase("false");
                    Logger.INSTANCE.debug("SiteSettingsFetcherTask", "enableTranscendentMessages: " + transcendentMessagesEnabled);
                }
            }

            Logger.INSTANCE.debug("SiteSettingsFetcherTask", "onSuccess: site settings enablePhotoSharing is: " + photoSharingEnabled);

        } catch (JSONException e) {
            Logger.INSTANCE.error("SiteSettingsFetcherTask", "parseConfigurationData: error fetching photo sharing enabled from site settings. Use default (true)", e);
            return false;
        }

        // Preferences are written only after the whole array has parsed, so a bad entry anywhere
        // leaves the values stored by the previous successful run.
        SettingsStore.getInstance().setBoolean("site_settings_photo_sharing_enabled_preference_key", "appLevelPreferences",photoSharingEnabled);
        SettingsStore.getInstance().setBoolean("site_settings_voice_sharing_enabled_preference_key", "appLevelPreferences",audioSharingEnabled);
        SettingsStore.getInstance().setBoolean("site_settings_sdk_analytics_enabled_preference_key", "appLevelPreferences",analyticsEnabled);

        SettingsStore.getInstance().setBoolean("enable_transcendent_messages_preference_key", "appLevelPreferences",transcendentMessagesEnabled);
        SettingsStore.getInstance().setString("site_settings_event_manager_domain_preference_key", "appLevelPreferences",eventManagerDomain);

        // Besides storing the analytics flag, this also applies it to the SDK settings at runtime.
        SdkCore.instance.getSdkSettings().setAnalyticsEnabled(analyticsEnabled);

        return true;
    }
}
