/*
 * Builds one HTTP request to the connectors endpoint of the given domain and brand, with the
 * caller's headers and a 30000 timeout, and hands it to HttpClient. Each reply the client reports
 * is logged by an inner callback and then passed unchanged to the listener.
 */
package app.sdk.infra.network.http.requests;

import java.util.List;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import sdk.network.HttpClient;
import sdk.network.http.DefaultHttpRequest;
import sdk.network.http.HttpRequest;

/**
 * Fetches the connectors of an account from the account configuration CDN. The body, a JSON array
 * of connectors, is passed on as text, empty or not; ACCDNConnectorsTask parses it.
 */
public class AccdnConnectorsRequest implements Request {
    private final String domain;
    private final String brandId;
    private final List<String> headers;
    private final Callback<String, Exception> listener;

    public AccdnConnectorsRequest(String domain, String brandId, List<String> headers,
                                  Callback<String, Exception> listener) {
        this.domain = domain;
        this.brandId = brandId;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public void execute() {
        // domain is a bare host name: the https scheme is fixed here, and brandId fills the
        // account path segment.
        String url = String.format("https://%s/api/account/%s/configuration/connectors", domain, brandId);
        HttpRequest httpRequest = new DefaultHttpRequest(url);
        httpRequest.setTimeout(30 * 1000);
        httpRequest.setHeaders(headers);
        httpRequest.setCallback(new Callback<String, Exception>() {
            @Override
            public void onError(Exception exception) {
                // url is captured from execute, so the warning names the exact endpoint that
                // failed.
                Logger.INSTANCE.warn("AccdnConnectorsRequest", "Connectors request failed. url = " + url, exception);
                listener.onError(exception);
            }

            @Override
            public void onSuccess(String connectors) {
                // The whole body is logged before the listener sees it, and it is not checked, so
                // an empty body still goes to onSuccess.
                Logger.INSTANCE.debug("AccdnConnectorsRequest", "Connectors: " + connectors);
                listener.onSuccess(connectors);
            }
        });

        // Nothing is sent until this call, so each execute issues a fresh request.
        HttpClient.execute(httpRequest);
    }
}
