/*
 * Fetches the brand's service domains from CSDS at the environment's server host, sending the
 * brand's headers, and merges them into its connection parameters. Errors split two ways: a TLS
 * peer that could not be verified is a certificate failure, and anything else is unknown.
 */
package app.sdk.messaging.network.tasks;

import android.content.Context;

import app.ams.connection.AmsConnectionAnalytics;
import app.config.EnvironmentConfig;
import app.connection.ConnectionParams;
import app.sdk.infra.Callback;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.task.BaseTask;
import sdk.network.requests.CsdsRequest;

import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * The first step of a brand's session with the service: its service domains, from CSDS at the
 * SDK's server host, kept in the brand's connection parameters. A changed domain makes the next
 * connection take the full flow again.
 */
public class SessionTask extends BaseTask {
    private final AccountsController accountsController;

    public SessionTask(Context context, AccountsController accountsController, String brandId) {
        this.accountsController = accountsController;
        // The brand is set here, but a QueueTask running this task overwrites it with the queue's
        // own brand.
        setBrandId(brandId);
    }

    @Override
    public String getTaskName() {
        return "SessionTask";
    }

    @Override
    public void execute() {
        AmsConnectionAnalytics.startCsdsTask();
        // The host is read from a new EnvironmentConfig on each run.
        String host = new EnvironmentConfig().getServerHost();
        new CsdsRequest(host, brandId, accountsController.getHeaders(brandId), new Callback<HashMap<String, String>, Exception>() {
            @Override
            public void onSuccess(HashMap<String, String> domains) {
                ConnectionParams params = accountsController.getConnectionParams(brandId);
                // Without connection parameters the domains have nowhere to be kept, so the step
                // fails before the analytics timing ends.
                if (params == null) {
                    listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN, new Exception("Brand " + brandId + " is not served"));
                    return;
                }
                AmsConnectionAnalytics.endCsdsTask();
                // updateCsdsDomains returns true when a stored domain changed. A changed domain
                // marks the full flow required, while identical domains leave the flag as it was,
                // since it is never set false here.
                if (params.updateCsdsDomains(domains)) {
                    params.setFullConnectionFlowRequired(true);
                }
                listener.onSuccess();
            }

            @Override
            public void onError(Exception e) {
                // SSLPeerUnverifiedException means the TLS handshake could not verify the server's
                // identity.
                if (e instanceof SSLPeerUnverifiedException) {
                    listener.onFailure(FailureType.INVALID_CERTIFICATE, FailureReason.INVALID_CERTIFICATE, e);
                } else {
                    listener.onFailure(FailureType.UNKNOWN, FailureReason.UNKNOWN, e);
                }
            }
        }).execute();
    }
}
