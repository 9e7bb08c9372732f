package sdk.network.requests;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.sdk.infra.Callback;
import app.sdk.infra.Request;
import app.sdk.infra.log.Logger;
import sdk.network.HttpClient;
import sdk.network.body.JsonArrayBody;
import sdk.network.http.HttpPostRequest;

/**
 * This class is responsible for sending an event report to the Event Manager.
 */
public final class EventManagerRequest implements Request {

  /**
   * Holds nothing and has a private constructor, so this field is its only instance.
   */
  public static final Companion Companion = new Companion();

  private final List<JSONObject> events;
  private final String domain;
  private final String accountId;
  private final String token;
  private final List<String> headers;
  private final Callback<String, Exception> callback;

  public Callback<String, Exception> getCallback() {
    return callback;
  }

  /**
   * Creates an event manager request.
   *
   * @param domain    the event manager domain
   * @param accountId the account id
   * @param token     the consumer jwt
   * @param events    the events
   * @param headers   the headers
   * @param callback  to caller to update on success or failure
   */
  public EventManagerRequest(String domain, String accountId, String token, List<? extends JSONObject> events, List<String> headers,
                             Callback<String, Exception> callback) {
    this.domain = domain;
    this.accountId = accountId;
    this.token = token;
    // The cast keeps the caller's own list, so events the caller adds before execute() runs are
    // sent too.
    this.events = (List<JSONObject>) events;
    this.headers = headers;
    this.callback = callback;
  }

  /**
   * Sends the events to the event manager and updates the callback on success or failure
   */
  @Override
  public void execute() {
    // A null or empty list returns without sending anything and without calling the callback.
    if (events == null || events.isEmpty()) {
      Logger.INSTANCE.warn("EventManagerRequest", "Domain or Message is empty. Did not send log to event manager.");
      return;
    }
    JSONArray json = new JSONArray();
    for (JSONObject event : events) {
      Logger.INSTANCE.debug("EventManagerRequest", "sending event: " + event);
      json.put(event);
    }
    String url = String.format("https://%s/api/account/%s/events", domain, accountId);
    HttpPostRequest httpPostRequest = new HttpPostRequest(url);
    httpPostRequest.addHeader("Authorization", "Bearer " + token);
    httpPostRequest.setBody(new JsonArrayBody(json));
    httpPostRequest.setHeaders(headers);
    httpPostRequest.setCallback(new Callback<String, Exception>() {

      @Override
      public void onError(Exception exception) {
        Logger.INSTANCE.error("EventManagerRequest", "Error uploading report to event manager.", exception);
        // The callback is optional, and both paths check it for null.
        Callback<String, Exception> callback = getCallback();
        if (callback != null) { callback.onError(exception); }
      }

      @Override
      public void onSuccess(String value) {
        Logger.INSTANCE.info("EventManagerRequest", "Successfully uploaded report to event manager.");
        Callback<String, Exception> callback = getCallback();
        if (callback != null) { callback.onSuccess(value); }
      }
    });
    HttpClient.execute(httpPostRequest);
  }

  public static final class Companion {
    private Companion() {
    }
  }
}
