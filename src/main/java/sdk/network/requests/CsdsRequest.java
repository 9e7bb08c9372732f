package sdk.network.requests;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import sdk.network.HttpClient;
import sdk.network.http.DefaultHttpRequest;
import sdk.network.http.HttpRequest;

/**
 * Fetches the service domains of an account from CSDS.
 */
public class CsdsRequest implements Request {
  private Callback<HashMap<String, String>, Exception> listener;
  private String accountId;
  private List<String> headers;
  private String domain;

  /**
   * Instantiates a new Csds request.
   *
   * @param domain the domain
   * @param accountId the account id
   * @param headers the headers
   * @param listener the listener
   */
  public CsdsRequest(String domain, String accountId, List<String> headers,
                     Callback<HashMap<String, String>, Exception> listener) {
    this.listener = listener;
    this.accountId = accountId;
    this.headers = headers;
    this.domain = domain;
  }

  /**
   * Build the result services map from the json String response from CSDS.
   *
   * @param jsonBaseURIs the "baseURIs" array of the CSDS response, each entry holding a "service" name
   *                     and its "baseURI" domain
   * @return the hash map of the resulted serviceName as the Key, and the domain as the value
   */
  private HashMap<String, String> parseServices(JSONArray jsonBaseURIs) {
    // A later entry with the same "service" name replaces an earlier one, so the map can hold
    // fewer keys than the array has entries.
    HashMap<String, String> servicesMap = new HashMap<>(jsonBaseURIs.length());
    for (int i = 0; i < jsonBaseURIs.length(); i++) {
      JSONObject baseUri = jsonBaseURIs.optJSONObject(i);
      // optString gives a default instead of throwing when "service" or "baseURI" is missing.
      String serviceName = baseUri.optString("service");
      String serviceDomain = baseUri.optString("baseURI");
      Logger.INSTANCE.debug("CSDSRequest", "serviceName: " + serviceName + " : " + serviceDomain);
      servicesMap.put(serviceName, serviceDomain);
    }
    return servicesMap;
  }

  /**
   * The domain and account id are placed unchanged into the host and path, and the query always
   * asks for version 1.0.
   */
  @Override
  public void execute() {
    // create the URL
    String url = String.format("https://%1$s/csdr/account/%2$s/service/baseURI.json?version=1.0",
        domain, accountId);

    HttpRequest httpRequest = new DefaultHttpRequest(url);
    // 30 * 1000 = 30000, the same timeout the other account requests in this package use.
    httpRequest.setTimeout(30 * 1000);
    httpRequest.setHeaders(headers);
    httpRequest.setCallback(new Callback<String, Exception>() {
      @Override
      public void onError(Exception exception) {
        // on CSDS error
        Logger.INSTANCE.warn("CSDSRequest", "CSDS failed! url = " + url + ". error: ", exception);
        listener.onError(exception);
      }

      @Override
      public void onSuccess(String csdsString) {
        // on CSDS response
        if (!TextUtils.isEmpty(csdsString)) {
          try {
            JSONObject serviceJson = new JSONObject(csdsString);
            // optJSONArray returns null rather than throwing when "baseURIs" is missing or is not
            // an array, so only unparseable text reaches the JSONException branch.
            JSONArray baseURIs = serviceJson.optJSONArray("baseURIs");
            // check for services
            if (baseURIs == null || baseURIs.length() == 0) {
              // We reached an account with no services. no need to proceed.
              listener.onError(new Exception("CSDS response: Brand not found. url = " + url));
            } else {
              // We reached an account with some services
              HashMap<String, String> servicesMap = parseServices(baseURIs);
              // Reached only with at least one entry, so the listener never receives an empty map.
              listener.onSuccess(servicesMap);
            }
          } catch (JSONException e) {
            // problem with the Json structure
            listener.onError(e);
          }
        } else {
          // CSDS response is empty
          listener.onError(new Exception("CSDS response: csdsString is empty"));
        }
      }
    });

    HttpClient.execute(httpRequest);
  }
}
