/*
 * Looks up the brand's connectors on the account configuration CDN and, unless step-up is switched
 * off, saves the id of the first connector that fits the current credentials. execute sends the
 * request. Its callback parses the body as a JSON array and hands it to findValidConnectorId,
 * which gets the wanted type from resolveConnectorType and writes any match to SettingsStore.
 * Request errors and JSON errors both end in reportFailure. A missing match or an empty body still
 * reports success. brandId and listener come from the base classes and must be set before execute.
 */
package app.sdk.task;

import app.sdk.infra.Callback;
import app.auth.AuthParams;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.infra.network.http.requests.AccdnConnectorsRequest;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.messaging.ams.BrandSettings;
import app.sdk.messaging.controller.AccountsController;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the connector information from the account configuration CDN and stores
 * the id of a valid auth connector for the brand.
 */
public final class ACCDNConnectorsTask
        extends BaseTask {

    /**
     * Source of the brand's auth params, brand settings, headers and CDN domain; every lookup is
     * keyed by brandId.
     */
    private final AccountsController accountsController;

    private final String configurationKey = "configuration";

    private final String idKey = "id";

    private final String jsMethodNameKey = "jsMethodName";

    private final String jsContextKey = "jsContext";

    private final String typeKey = "type";

    private final String logTag;

    public ACCDNConnectorsTask(AccountsController accountsController) {
        super();

        Intrinsics.checkParameterIsNotNull(accountsController, "accountsController");
        this.accountsController = accountsController;

        logTag = "ACCDNConnectorsTask";
    }

    /**
     * These static bridges let the request callback reach the private parser, the log tag and the
     * failure path.
     */
    public static final void handleConnectorsResponse(ACCDNConnectorsTask task, JSONArray connectorsArray) throws JSONException {
        task.findValidConnectorId(connectorsArray);
    }

    public static final String getLogTag(ACCDNConnectorsTask task) {
        return task.logTag;
    }

    public static final void handleConnectorsError(ACCDNConnectorsTask task, Exception error) {
        task.reportFailure(error);
    }

    /**
     * Walks the array in order and stops at the first match, so with two fitting connectors only
     * the earlier one is saved. An entry is skipped when it lacks id or configuration, or when its
     * configuration names the unauthenticated messaging method or context. A remaining entry
     * without an int "type" makes getInt throw, which ends the scan and reaches the caller's
     * failure path.
     */
    private final void findValidConnectorId(JSONArray connectorsArray) throws JSONException {
        int size = connectorsArray.length();
        for (int idx = 0; idx < size; idx++) {
            JSONObject connector = connectorsArray.getJSONObject(idx);

            int connectorType = resolveConnectorType();
            if (!connector.has(idKey) || !connector.has(configurationKey)) {
                continue;
            } else {
                JSONObject configuration = connector.getJSONObject(configurationKey);
                if (configuration.has(jsMethodNameKey)) {
                    String jsMethodName = configuration.getString(jsMethodNameKey);
                    if (jsMethodName.equals("lpTag.taglets.unAuthMessaging.lpUnauthFunction")) {
                        continue;
                    }
                }

                if (configuration.has(jsContextKey)) {
                    String jsContext = configuration.getString(jsContextKey);
                    if (jsContext.equals("lpTag.taglets.unAuthMessaging")) {
                        continue;
                    }
                }

                int configurationType = connector.getInt(typeKey);
                if (configurationType == connectorType) {
                    // get(...).toString() accepts a numeric or a string id, so an id of 123 is
                    // stored as "123".
                    String id = connector.get(idKey).toString();
                    Logger.INSTANCE.info(logTag, "Found valid connector id: " + id);

                    SettingsStore preferenceStore = SettingsStore.getInstance();
                    String key = "step_up_connector_id";
                    String data = brandId;
                    // The id is stored under the step_up_connector_id key with brandId as the
                    // second argument, so each brand keeps its own value, and a later match
                    // overwrites it.
                    preferenceStore.setString(key, data, id);
                    return;
                } else {
                    continue;
                }
            }
        }

        // Reaching here means no entry matched. This is only logged, and the caller still reports
        // success.
        Logger.INSTANCE.warn(logTag, "Valid auth connector id not found.");
    }

    /**
     * Picks the connector type from the brand's credentials: a non-empty username gives 2,
     * otherwise a non-empty password gives 1, otherwise -1. For example, username "" and password
     * "x" give 1, and null auth params give -1.
     */
    private final int resolveConnectorType() {
        AuthParams authParams = accountsController.getAuthParams(brandId);
        CharSequence authType = null;
        authType = authParams != null ? authParams.getUsername() : null;
        boolean isUsernameEmpty = authType != null && authType.length() != 0 ? false : true;
        if (!isUsernameEmpty) {
            return 2;
        }
        authType = authParams != null ? authParams.getPassword() : null;
        boolean isPasswordEmpty = authType != null && authType.length() != 0 ? false : true;
        if (!isPasswordEmpty) {
            return 1;
        }
        return -1;
    }

    private final void reportFailure(Exception error) {
        Logger.INSTANCE.error(logTag, ErrorCode.ERR_00000164, "Failed to get connector information: " + error);

        listener.onFailure(FailureType.ACCDN_CONNECTORS, FailureReason.UNKNOWN, error);
    }

    @Override
    public String getTaskName() {
        return logTag;
    }

    @Override
    public void execute() {
        BrandSettings brandSettings = accountsController.getBrandSettings(brandId);
        // Only an explicit false skips the fetch; null brand settings or a null flag still run the
        // request.
        if (Boolean.FALSE.equals(brandSettings != null ? brandSettings.isStepUpEnabled() : null)) {
            listener.onSuccess();
        } else {
            List<String> headerList = accountsController.getHeaders(brandId);
            String domain = accountsController.getDomain(brandId, "acCdnDomain");

            Logger.INSTANCE.info(logTag, "Starting ACCDNConnectors Task....");

            AccdnConnectorsRequest accdnConnectorsRequest = new AccdnConnectorsRequest(domain, brandId, headerList, new Callback<String, Exception>() {
                @Override
                public void onError(Exception error) {
                    handleConnectorsError(ACCDNConnectorsTask.this, error);
                }

                @Override
                public void onSuccess(String response) {
                    Logger.INSTANCE.info(getLogTag(ACCDNConnectorsTask.this), "Successfully got connector information: " + response);
                    // An empty or null body skips parsing and falls through to success with
                    // nothing stored.
                    if (!(response == null || response.length() == 0)) {
                        try {
                            JSONArray connectorsArray = new JSONArray(response);
                            handleConnectorsResponse(ACCDNConnectorsTask.this, connectorsArray);
                        } catch (Exception error) {
                            handleConnectorsError(ACCDNConnectorsTask.this, error);
                            // Returning here keeps onSuccess from being called after the failure
                            // was reported.
                            return;
                        }
                    }

                    listener.onSuccess();
                }
            });

            accdnConnectorsRequest.execute();
        }
    }
}
