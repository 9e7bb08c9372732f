/*
 * Fetches an account's property settings as raw text and passes them to the listener. execute
 * fills the URL with domain and accountId, sets the headers and a 30 * 1000 timeout, and sends the
 * request through HttpClient. Transport errors are logged and forwarded unchanged. A null or empty
 * body is reported as an error with ErrorCode ERR_0000004C, so onSuccess only receives non-empty
 * text.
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
 * Fetches the account properties of an account.
 */
public class SiteSettingsRequest implements Request {
  private String domain;
  private Callback<String, Exception> listener;
  private String accountId;
  private List<String> headers;

  public SiteSettingsRequest(String domain, String accountId, List<String> headers,
                             Callback<String, Exception> listener) {
    this.domain = domain;
    this.listener = listener;
    this.accountId = accountId;
    this.headers = headers;
  }

  @Override
  public void execute() {
    String url = String.format("https://%s/api/account/%s/configuration/setting/accountproperties", domain,
        accountId);
    HttpRequest httpRequest = new DefaultHttpRequest(url);
    httpRequest.setTimeout(30 * 1000);
    httpRequest.setHeaders(headers);
    httpRequest.setCallback(new Callback<String, Exception>() {
      @Override
      public void onError(Exception exception) {
        Logger.INSTANCE.error("SiteSettingsRequest", "Exception: ", exception);
        // The listener is called without a null check, so the constructor must be given one.
        listener.onError(exception);
      }

      @Override
      public void onSuccess(String settingsData) {
        if (!TextUtils.isEmpty(settingsData)) {
          Logger.INSTANCE.debug("SiteSettingsRequest", "siteSettingsRequest - onCompleted " + settingsData);
          listener.onSuccess(settingsData);
        } else {
          Logger.INSTANCE.error("SiteSettingsRequest", ErrorCode.ERR_0000004C, "onSuccess: site settings string is empty");
          listener.onError(new Exception("site settings string is empty"));
        }
      }
    });

    HttpClient.execute(httpRequest);
  }
}
