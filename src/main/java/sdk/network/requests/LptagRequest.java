/*
 * Fetches an account's taglet settings and turns them into an LpTagSettings for the listener,
 * treating most failures as success with default settings. execute formats the lptag URL from
 * domain and accountId, sets headers and a timeout, and hands the request to HttpClient. The
 * response callback reads a "features" object or a "retry" object and fills the settings through
 * applyFeatures or applyRetry. Only an SSLPeerUnverifiedException from the transport reaches
 * listener.onError; every other path calls listener.onSuccess exactly once.
 */
package sdk.network.requests;

import android.text.TextUtils;

import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import sdk.model.LpTagSettings;
import sdk.network.HttpClient;
import sdk.network.http.DefaultHttpRequest;
import sdk.network.http.HttpRequest;

/**
 * Fetches the taglet settings of an account.
 */
public class LptagRequest implements Request {
  private Callback<LpTagSettings, Exception> listener;
  private String accountId;
  private List<String> headers;
  private String domain;

  /**
   * Instantiates a new Lptag request.
   *
   * @param domain the domain
   * @param accountId the account id
   * @param headers the headers
   * @param listener the listener
   */
  public LptagRequest(String domain, String accountId,
                      List<String> headers, Callback<LpTagSettings, Exception> listener) {
    this.listener = listener;
    this.accountId = accountId;
    this.domain = domain;
    this.headers = headers;
  }

  /**
   * Used when "features" is present. The enabled flag comes from the "Messaging.Auto_Messages"
   * key, which is false when the key is missing, and both retry values are forced to 0.
   */
  private void applyFeatures(LpTagSettings autoMessageSettings, JSONObject featuresJson) {
    boolean autoMessageEnabled = featuresJson.optBoolean("Messaging.Auto_Messages");
    autoMessageSettings.setAutoMessagesEnabled(autoMessageEnabled);
    autoMessageSettings.setRetryTimeout(0);
    autoMessageSettings.setMaxRetries(0);
  }

  /**
   * Used only when "features" is absent and "retry" is present. timeout and maxRetries default to
   * 0 when missing, and auto messages are switched off; for {"timeout":5,"maxRetries":3} the
   * settings get 5, 3 and false.
   */
  private void applyRetry(LpTagSettings autoMessageSettings, JSONObject retryJson) {
    int retryTimeout = retryJson.optInt("timeout", 0);
    int maxRetries = retryJson.optInt("maxRetries", 0);
    autoMessageSettings.setRetryTimeout(retryTimeout);
    autoMessageSettings.setMaxRetries(maxRetries);
    autoMessageSettings.setAutoMessagesEnabled(false);
  }

  @Override
  public void execute() {
    // create the URL
    String url = String.format("https://%1$s/lptag/api/account/%2$s/configuration/applications/taglets/?v=2.0&scp=mb",
        domain, accountId);

    HttpRequest httpRequest = new DefaultHttpRequest(url);
    httpRequest.setTimeout(30 * 1000);
    httpRequest.setHeaders(headers);
    httpRequest.setCallback(new Callback<String, Exception>() {
      @Override
      public void onError(Exception exception) {
        // an SSL peer error is reported, any other error returns default settings
        Logger.INSTANCE.warn("LptagRequest", "LPTag failed! Received error. AutoMessage is Off. Return success", exception);
        // The SSL peer case is the only transport error passed on; any other error still yields
        // onSuccess with a fresh LpTagSettings.
        if (exception instanceof SSLPeerUnverifiedException) {
          listener.onError(exception);
        } else {
          // set Auto Message's data and return success.
          listener.onSuccess(new LpTagSettings());
        }
      }

      @Override
      public void onSuccess(String lptagString) {
        Logger.INSTANCE.debug("LptagRequest", "onSuccess: received response: " + lptagString);
        LpTagSettings autoMessageSettings = new LpTagSettings();
        if (!TextUtils.isEmpty(lptagString)) {
          try {
            JSONObject rootJson = new JSONObject(lptagString);
            JSONObject featuresJson = rootJson.optJSONObject("features");
            // "features" wins when both keys exist. "retry" is read only without it, and with
            // neither key the new LpTagSettings is returned untouched.
            if (featuresJson == null) {
              JSONObject retryJson = rootJson.optJSONObject("retry");
              if (retryJson != null) {
                Logger.INSTANCE.debug("LptagRequest", "onSuccess: Received Retry json. Parse and return");
                applyRetry(autoMessageSettings, retryJson);
              }
              listener.onSuccess(autoMessageSettings);
            } else {
              Logger.INSTANCE.debug("LptagRequest", "onSuccess: Received Features json. Parse and return");
              applyFeatures(autoMessageSettings, featuresJson);
              listener.onSuccess(autoMessageSettings);
            }
            // Leaves after the single onSuccess call above; without it, the fallback onSuccess at
            // the end would notify the listener a second time.
            return;
          } catch (JSONException e) {
            // problem with the Json structure
            Logger.INSTANCE.warn("LptagRequest", "Error parsing LPTag data. AutoMessage is Off. Return success", e);
          }
        } else {
          // LPTag response is empty
          Logger.INSTANCE.warn("LptagRequest", "LPTag failed! lptagString is empty. AutoMessage is Off. Return success");
        }
        // set Auto Message's data and return success.
        listener.onSuccess(autoMessageSettings);
      }
    });

    HttpClient.execute(httpRequest);
  }
}
