/*
 * Posts a prepared report to the account's analytics endpoint on the configured domain. It relays
 * the HTTP outcome to the caller's callback and logs each outcome. The report is sent as given.
 * The separate events list is only counted for the success log and handed back on error, so the
 * caller knows which events were not delivered.
 */
package app.sdk.core.loggos;

import java.util.List;

import org.json.JSONObject;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import sdk.network.HttpClient;
import sdk.network.body.JsonObjectBody;
import sdk.network.http.HttpPostRequest;

/**
 * Posts one analytics report to the Loggos domain of an account.
 */
public class LoggosRequest implements Request {

    /**
     * onError gets the events of the report that was not delivered.
     */
    public interface ResponseCallback {
        void onSuccess(String response);

        void onError(List<? extends JSONObject> events, Throwable error);
    }

    private final String domain;
    private final String brandId;
    private final List<String> headers;
    private final JSONObject report;
    private final List<JSONObject> events;
    private final ResponseCallback callback;

    public LoggosRequest(String domain, String brandId, List<String> headers, JSONObject report,
                         List<JSONObject> events, ResponseCallback callback) {
        this.domain = domain;
        this.brandId = brandId;
        this.headers = headers;
        this.report = report;
        this.events = events;
        this.callback = callback;
    }

    @Override
    public void execute() {
        // The domain and the brand id fill the two placeholders, so each account posts to its own
        // path on the domain.
        String url = String.format("https://%s/api/account/%s/analytics", domain, brandId);
        HttpPostRequest httpPostRequest = new HttpPostRequest(url);
        httpPostRequest.setHeaders(headers);
        httpPostRequest.setBody(new JsonObjectBody(report));
        httpPostRequest.setCallback(new Callback<String, Exception>() {
            @Override
            public void onSuccess(String response) {
                Logger.INSTANCE.debug("LoggosRequest", "Sent " + events.size() + " events to " + url);
                callback.onSuccess(response);
            }

            @Override
            public void onError(Exception exception) {
                Logger.INSTANCE.warn("LoggosRequest", "Failed to send events to " + url, exception);
                callback.onError(events, exception);
            }
        });
        // Completion arrives only through the callback set above; execute returns without a
        // result.
        HttpClient.execute(httpPostRequest);
    }
}
