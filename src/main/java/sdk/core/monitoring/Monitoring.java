package sdk.core.monitoring;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.EnvironmentConfig;
import app.sdk.infra.Callback;
import app.sdk.infra.SdkCore;
import app.sdk.monitoring.connectors.ConnectorItem;
import app.sdk.monitoring.connectors.ConnectorQuery;
import app.sdk.monitoring.model.ConnectorInfo;
import app.sdk.monitoring.network.callbacks.ConnectorRequest;
import app.sdk.monitoring.network.callbacks.ConnectorsCallback;
import app.sdk.monitoring.network.responses.ConnectorsResponse;
import sdk.core.monitoring.config.MonitoringConfig;
import sdk.network.HttpClient;
import sdk.network.body.JsonObjectBody;
import sdk.network.http.DefaultHttpRequest;
import sdk.network.http.HttpPostRequest;
import sdk.network.http.HttpRequest;

/**
 * The monitoring service of the app: it fetches the app's connectors for the unauthenticated flow
 * and its engagements. It is ready once it knows the monitoring domain, the account and the app
 * install id, which initialize sets; the domain is the server host the SDK starts from.
 */
public class Monitoring {
    public static final Monitoring instance = new Monitoring();

    private final Monitor monitor = new Monitor();
    private String domain;
    private String accountId;
    private String appInstallId;

    public boolean isInitialized() {
        return domain != null && accountId != null && appInstallId != null;
    }

    /**
     * Takes the account and the app install id of the config; false without either.
     */
    public boolean initialize(MonitoringConfig config) {
        String installId = config.getInitParams() != null ? config.getInitParams().getAppInstallId() : null;
        if (TextUtils.isEmpty(config.getAccountId()) || TextUtils.isEmpty(installId)) {
            return false;
        }
        SdkCore.instance.init(config.getContext());
        domain = new EnvironmentConfig().getServerHost();
        accountId = config.getAccountId();
        appInstallId = installId;
        return true;
    }

    public Monitor getMonitor() {
        return monitor;
    }

    /**
     * Fetches the app's connectors. The first one returned becomes the monitor's connector. Every
     * outcome reaches the callback, on a background thread.
     */
    public void fetchConnectors(Context context, List<ConnectorQuery> queries, List<String> headers, final ConnectorsCallback callback) {
        final ConnectorRequest request = new ConnectorRequest();
        if (!isInitialized()) {
            callback.onFailure(request, new IllegalStateException("Monitoring is not initialized."));
            return;
        }
        String url = String.format("https://%s/api/account/%s/app/%s/connectors", domain, accountId, appInstallId);
        HttpRequest httpRequest = new DefaultHttpRequest(url);
        httpRequest.setTimeout(30 * 1000);
        httpRequest.setHeaders(headers);
        httpRequest.setCallback(new Callback<String, Exception>() {
            @Override
            public void onSuccess(String body) {
                ConnectorsResponse response;
                try {
                    response = new ConnectorsResponse(body);
                } catch (JSONException e) {
                    callback.onFailure(request, e);
                    return;
                }
                List<ConnectorItem> connectors = response.getConnectors();
                if (!connectors.isEmpty()) {
                    monitor.setConnectorInfo(new ConnectorInfo(connectors.get(0).getId()));
                }
                callback.onSuccess(response);
            }

            @Override
            public void onError(Exception exception) {
                callback.onFailure(request, exception);
            }
        });
        HttpClient.execute(httpRequest);
    }

    /**
     * Posts the engagement request of the app's visitor; the callback hears the response body or
     * the failure, on a background thread.
     */
    public void fetchEngagement(JSONObject body, Callback<String, Exception> callback) {
        if (!isInitialized()) {
            callback.onError(new IllegalStateException("Monitoring is not initialized."));
            return;
        }
        HttpPostRequest httpRequest = new HttpPostRequest(
                String.format("https://%s/api/account/%s/app/%s/engagement", domain, accountId, appInstallId));
        httpRequest.setTimeout(30 * 1000);
        httpRequest.setBody(new JsonObjectBody(body));
        httpRequest.setCallback(callback);
        HttpClient.execute(httpRequest);
    }
}
