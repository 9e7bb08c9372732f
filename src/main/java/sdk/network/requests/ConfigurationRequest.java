/*
 * Downloads the Android configuration JSON for one domain and hands the raw text to the listener.
 * execute builds the HTTPS URL from the domain, attaches the given headers and a 30 * 1000
 * timeout, and passes the request to HttpClient. The anonymous callback then forwards the result.
 * A transport error is logged and passed on unchanged. A reply with no text is turned into an
 * error, so the listener's onSuccess only sees a non-empty string.
 */
package sdk.network.requests;

import android.text.TextUtils;

import java.util.List;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.errors.ErrorCode;
import app.sdk.infra.log.Logger;
import sdk.network.HttpClient;
import sdk.network.http.DefaultHttpRequest;
import sdk.network.http.HttpRequest;

/**
 * Fetches the Android configuration json of the given domain.
 */

public class ConfigurationRequest implements Request {
  private String domain;
  private Callback<String, Exception> listener;
  private List<String> headers;

  public ConfigurationRequest(String domain, List<String> headers, Callback<String, Exception> listener) {
    this.domain = domain;
    this.headers = headers;
    this.listener = listener;
  }

  @Override
  public void execute() {
    String url = String.format("https://%s/mobile/configuration/androidConfig.json", domain);
    HttpRequest httpRequest = new DefaultHttpRequest(url);
    httpRequest.setTimeout(30 * 1000);
    httpRequest.setHeaders(headers);
    httpRequest.setCallback(new Callback<String, Exception>() {
      @Override
      public void onError(Exception exception) {
        Logger.INSTANCE.error("ConfigurationRequest", "Exception: ", exception);
        listener.onError(exception);
      }

      @Override
      public void onSuccess(String configurationData) {

        // TextUtils.isEmpty is true for both null and "", so either reply goes to the error branch
        // with ErrorCode ERR_0000004E.
        if (!TextUtils.isEmpty(configurationData)) {
          Logger.INSTANCE.debug("ConfigurationRequest", "configurationRequest - onCompleted " + configurationData);
          listener.onSuccess(configurationData);
        } else {
          Logger.INSTANCE.error("ConfigurationRequest", ErrorCode.ERR_0000004E, "onSuccess: configuration string is empty");
          listener.onError(new Exception("Configuration string is empty"));
        }

      }
    });

    HttpClient.execute(httpRequest);
  }
}
