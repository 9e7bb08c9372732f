/*
 * For brands using unauthenticated messaging, makes sure a connector id is known before the flow
 * continues. execute checks the auth type, then the monitoring setup, then isConnectorMissing.
 * Only when the id is missing does it fetch connectors through Monitoring and store the first id
 * in the brand settings. Other auth types pass straight through, while missing auth params,
 * uninitialized monitoring or a failed fetch report an IDP failure.
 */
package app.sdk.task;

import android.text.TextUtils;

import app.sdk.infra.SdkCore;
import app.auth.AuthParams;
import app.auth.AuthType;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.messaging.ams.BrandSettings;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.monitoring.connectors.ConnectorItem;
import app.sdk.monitoring.connectors.ConnectorQuery;
import app.sdk.monitoring.model.ConnectorInfo;
import app.sdk.monitoring.network.callbacks.ConnectorRequest;
import app.sdk.monitoring.network.callbacks.ConnectorsCallback;
import app.sdk.monitoring.network.responses.ConnectorsResponse;

import sdk.core.monitoring.Monitoring;

import java.util.Collections;
import java.util.List;

public class UnAuthGetEngagementTask extends BaseTask {

    private AccountsController accountsController;

    public UnAuthGetEngagementTask(AccountsController accountsController) {
        this.accountsController = accountsController;
    }

    @Override
    public String getTaskName() {
        return "UnAuthGetEngagementTask";
    }

    @Override
    public void execute() {
        AuthParams authParams = accountsController.getAuthParams(brandId);
        if (authParams != null) {
            Logger.INSTANCE.debug("UnAuthGetEngagementTask", "Running GetEngagement task, relevant only if auth type is UnAuth. current type: " + authParams.getAuthType());
            // Any auth type other than UN_AUTH needs no connector, so the task succeeds without
            // further checks.
            if (authParams.getAuthType() != AuthType.UN_AUTH) {
                listener.onSuccess();
                return;
            }
        } else {
            Logger.INSTANCE.debug("UnAuthGetEngagementTask", "getLPAuthenticationParams: getLPAuthenticationParams returns null for brand with id: " + brandId);
            listener.onFailure(FailureType.IDP, FailureReason.IDP, new NullPointerException());
            return;
        }
        Monitoring monitoringFactory = Monitoring.instance;
        if (!monitoringFactory.isInitialized()) {
            Exception exception = new Exception(brandId + ": UnAuth flow, monitoring isn't initialized. Are you missing 'app install id' in EvdeDex.init? ");
            Logger.INSTANCE.error("UnAuthGetEngagementTask", ErrorCode.ERR_000000D8,
                    "MonitoringFactory is not initialized.", exception);
            listener.onFailure(FailureType.IDP, FailureReason.IDP, exception);
        } else if (isConnectorMissing()) {
            ConnectorsCallback callback;
            List<ConnectorQuery> queries;
            queries = Collections.singletonList(new ConnectorQuery());
            callback = new ConnectorsCallback() {
                @Override
                public void onSuccess(ConnectorsResponse response) {
                    try {
                        List<ConnectorItem> connectorItems = response.getConnectors();
                        // An empty list still succeeds and stores nothing; a null list throws
                        // NullPointerException, which the catch below turns into an IDP failure.
                        if (!connectorItems.isEmpty()) {
                            String connectorId = connectorItems.get(0).getId();

                            // Settings are looked up again here, so if the brand has none at this
                            // point the id is dropped and the task still succeeds.
                            BrandSettings brandSettings = accountsController.getBrandSettings(brandId);
                            if (brandSettings != null) {
                                brandSettings.setConnectorId(connectorId);
                            }
                        }

                        listener.onSuccess();
                    } catch (NullPointerException e) {
                        listener.onFailure(FailureType.IDP, FailureReason.IDP, e);
                    }
                }

                @Override
                public void onFailure(ConnectorRequest request, Exception e) {
                    listener.onFailure(FailureType.IDP, FailureReason.IDP, e);
                }
            };

            monitoringFactory.fetchConnectors(SdkCore.instance.getContext(), queries, null, callback);
        } else {
            Logger.INSTANCE.debug("UnAuthGetEngagementTask", "Type is UnAuth and we already have connector id");
            listener.onSuccess();
        }
    }

    /**
     * Reports whether a connector id must still be fetched, and copies one from the monitor into
     * the brand settings when the monitor has one. No brand settings gives true. No monitor id
     * gives true only if the brand's stored id is empty. A monitor id with brand settings present
     * is copied over and gives false.
     */
    private boolean isConnectorMissing() {
        String connectorId = null;
        ConnectorInfo connectorInfo = Monitoring.instance.getMonitor()
                .getConnectorInfo();
        if (connectorInfo != null) {
            connectorId = connectorInfo.getConnectorId();
        }

        BrandSettings brandSettings = accountsController.getBrandSettings(brandId);
        if (brandSettings == null) {
            return true;
        }

        if (connectorId == null) {
            return TextUtils.isEmpty(brandSettings.getConnectorId());
        }

        // The monitor's id replaces whatever id the brand settings held, even a non-empty one.
        brandSettings.setConnectorId(connectorId);
        return false;
    }
}
