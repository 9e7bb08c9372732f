/*
 * Runs the SDK's account requests against a local MessagingServer and checks both the parsed
 * replies and what the SDK then stores. Each test initialises SdkCore and starts the server, then
 * sets account properties or reads registration records on the server through control calls.
 * Requests report through Callbacks that into turns into CompletableFutures, and every wait is
 * bounded at ten seconds. Each test uses account names of its own.
 */
package sdk.network.requests;

import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.connection.ConnectionParams;
import app.connection.ConnectionParamsImpl;
import app.sdk.infra.Callback;
import app.sdk.infra.SdkCore;
import app.sdk.infra.model.errors.FailureDetails;
import app.sdk.infra.settings.SettingsStore;
import app.sdk.messaging.FailureReason;
import app.sdk.messaging.FailureType;
import app.sdk.messaging.controller.AccountsController;
import app.sdk.task.SiteSettingsFetcherTask;
import app.sdk.task.TaskListener;

import com.fennofen.gomo.server.MessagingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import sdk.core.infra.SessionType;
import sdk.model.LpTagSettings;

/** The account requests' replies from the stand-in messaging server, and what the SDK makes of them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRequestsTest {
  /**
   * The preference scope that siteFlags reads the site settings task's values from.
   */
  private static final String APP_SCOPE = "appLevelPreferences";
  /**
   * A server per test instance, started in setUp and shut down in tearDown.
   */
  private final MessagingServer server = new MessagingServer(0);
  private String host;

  @Before
  public void setUp() throws Exception {
    // The SDK is initialised before any request is made or SettingsStore is read.
    SdkCore.instance.init(RuntimeEnvironment.getApplication());
    server.start();
    host = server.getHost();
  }

  @After
  public void tearDown() throws Exception {
    server.shutdown();
  }

  @Test
  public void csdsDomainsFillTheAccountsParamsAndOnlyAMovedDomainIsAChange() throws Exception {
    // The server answers ten domains, with the messaging domain at its own host.
    HashMap<String, String> domains = csds("csds");
    assertEquals(10, domains.size());
    assertEquals(host, domains.get("asyncMessagingEnt"));
    ConnectionParams params = new AccountsController("csds").getConnectionParams("csds");
    assertFalse(params.updateCsdsDomains(domains)); // first values are no change
    assertTrue(params.hasAllDomains());
    HashMap<String, String> moved = new HashMap<>(domains);
    moved.put("asyncMessagingEnt", "moved.example");
    moved.put("eventManager", "moved.example");
    // Moving two domains reports a change, and repeating the same map reports none, so the
    // comparison is against what was last taken in.
    assertTrue(params.updateCsdsDomains(moved));
    assertFalse(params.updateCsdsDomains(moved));
    ConnectionParams stored = new ConnectionParamsImpl("csds"); // kept per account, every domain
    assertEquals("moved.example", stored.getDomain("eventManager"));
    // loggos was copied unchanged into moved, so it keeps the server host.
    assertEquals(host, stored.getDomain("loggos"));
  }

  @Test
  public void siteSettingsFlagsFollowTheAccountPropertiesAndResetOnTheNextFetch() throws Exception {
    SiteSettingsFetcherTask task = siteSettingsTask("site");
    // Observed mapping: FALSE turns photo sharing off while "no" leaves voice sharing on, and a
    // true controllerBotPreferredForSystemMessages turns transcendent messages off.
    control("PUT", "/control/accounts/site/properties", "{\"messaging.file.sharing.enabled\":\"FALSE\","
        + "\"messaging.audio.sharing.enabled\":\"no\",\"messaging.android.sdk.analytics.enabled\":\"false\","
        + "\"le.site.cobrowse.controllerBotPreferredForSystemMessages\":\"true\","
        + "\"messaging.sdk.event.manager.domain\":\"events.example\"}");
    assertEquals("success", run(task));
    assertEquals(asList(false, true, false, false, "events.example"), siteFlags());
    // With no properties, every flag returns to true and the domain to null, so the same task
    // instance overwrites what its first run stored.
    control("PUT", "/control/accounts/site/properties", "{}");
    assertEquals("success", run(task));
    assertEquals(asList(true, true, true, true, null), siteFlags());
  }

  @Test
  public void aMinimumVersionAboveTheSdksFailsTheSiteSettingsTask() throws Exception {
    // 99.0 is above the SDK's own version, so the listener reports type VERSION with reason
    // INVALID_SDK_VERSION.
    control("PUT", "/control/accounts/old/properties", "{\"messaging.android.sdk.min.version\":\"99.0\"}");
    assertEquals("VERSION INVALID_SDK_VERSION", run(siteSettingsTask("old")));
  }

  @Test
  public void registerSucceedsOnlyWithAPnTokenInTheReply() throws Exception {
    // null is the Void success value; on failure, register returns the exception instead.
    assertNull(register("push", "token"));
    assertTrue(registrations("push").has("consumer/app"));
    // A null pnToken gives an error whose cause names pnToken as required.
    assertTrue(((Exception) register("push", null)).getCause().getMessage().contains("pnToken are required"));
    // 2xx replies without a pnToken: their message, else a generic text, else the text itself
    assertEquals("refused", pushReplyError("{\"message\":\"refused\"}"));
    assertEquals("Empty register pusher response {}", pushReplyError("{}"));
    assertEquals("not json", pushReplyError("not json"));
  }

  @Test
  public void unregisterTakesAnyReplyAndTokenNotFoundAsSuccess() throws Exception {
    // Registered first, so the first unregister has a record to remove.
    register("unreg", "token");
    assertNull(unregister("unreg/push/unregister", null, "AUTH"));
    assertFalse(registrations("unreg").has("consumer/app"));
    assertNull(unregister("unreg/push/unregister", null, "AUTH")); // 404 "Token not found"
    // A path the server does not serve fails with an error whose message starts with the fixed
    // text.
    Exception error = (Exception) unregister("unreg/push/nowhere", null, "AUTH");
    assertTrue(error.getMessage().startsWith("Failed to unregister to pusher"));
  }

  @Test
  public void onlyAnAuthenticatedAgentUnregistersBySoftDelete() throws Exception {
    register("soft", "token");
    // An unauthenticated agent's unregister removes the record outright, while an authenticated
    // one only marks it deleted.
    assertNull(unregister("soft/push/unregister", SessionType.AGENT, "UN_AUTH"));
    assertFalse(registrations("soft").has("consumer/app"));
    register("soft", "token");
    assertNull(unregister("soft/push/unregister", SessionType.AGENT, "AUTH"));
    assertTrue(registrations("soft").getJSONObject("consumer/app").getBoolean("deleted"));
  }

  @Test
  public void tagletsFollowTheAutoMessagesFeature() throws Exception {
    // Both retry values stay 0 and auto messages off until the control call enables the account's
    // auto messages.
    assertEquals(asList(false, 0, 0), taglets(host));
    control("PUT", "/control/accounts/tag/autoMessages", "true");
    assertEquals(asList(true, 0, 0), taglets(host));
  }

  @Test
  public void aTagletsRetryObjectIsReadAndAnythingElseGivesDefaults() throws Exception {
    // The server's configuration document stands in for the taglet replies it does not give.
    String document = host + "/mobile/configuration/androidConfig.json?";
    // The retry object's timeout 5 and maxRetries 3 land in retryTimeout and maxRetries.
    control("PUT", "/control/android-config", "{\"retry\":{\"timeout\":5,\"maxRetries\":3}}");
    assertEquals(asList(false, 5, 3), taglets(document));
    control("PUT", "/control/android-config", "{\"features\":\"off\"}");
    // A features value that is not an object gives the same defaults as a 404.
    assertEquals(asList(false, 0, 0), taglets(document));
    assertEquals(asList(false, 0, 0), taglets(host + "/nowhere?")); // a 404
  }

  /**
   * An error given to the callback makes get throw ExecutionException, which fails the calling
   * test.
   */
  private HashMap<String, String> csds(String account) throws Exception {
    CompletableFuture<HashMap<String, String>> domains = new CompletableFuture<>();
    new CsdsRequest(host, account, null, into(domains)).execute();
    return domains.get(10, SECONDS);
  }

  /** The task for an account whose CSDS domains the SDK has taken in. */
  private SiteSettingsFetcherTask siteSettingsTask(String account) throws Exception {
    // The domains are taken in first, so the task has the account's domains to call.
    AccountsController accounts = new AccountsController(account);
    accounts.getConnectionParams(account).updateCsdsDomains(csds(account));
    SiteSettingsFetcherTask task = new SiteSettingsFetcherTask(accounts);
    task.setBrandId(account);
    return task;
  }

  /**
   * Turns the listener into one string: "success", or the failure type and reason joined by a
   * space, as in "VERSION INVALID_SDK_VERSION". onFailureDetailed reports the same way, and state
   * changes are ignored.
   */
  private static String run(SiteSettingsFetcherTask task) throws Exception {
    CompletableFuture<String> outcome = new CompletableFuture<>();
    task.setListener(new TaskListener() {
      @Override public void onSuccess() {
        outcome.complete("success");
      }

      @Override public void onFailure(FailureType type, FailureReason reason, Exception e) {
        outcome.complete(type + " " + reason);
      }

      @Override public void onStateChanged(boolean inProgress) {
      }

      @Override public void onFailureDetailed(FailureType type, FailureReason reason, FailureDetails details, Exception e) {
        onFailure(type, reason, e);
      }
    });
    task.execute();
    // A task that never calls its listener fails the test with a TimeoutException after ten
    // seconds.
    return outcome.get(10, SECONDS);
  }

  /** Photo, voice, analytics, transcendent messages, event manager domain, as the task stored them. */
  private static List<Object> siteFlags() {
    SettingsStore store = SettingsStore.getInstance();
    // Defaults of true and null are what a key the task did not write reads as, so a missing flag
    // reads as on.
    return asList(store.getBoolean("site_settings_photo_sharing_enabled_preference_key", APP_SCOPE, true),
        store.getBoolean("site_settings_voice_sharing_enabled_preference_key", APP_SCOPE, true),
        store.getBoolean("site_settings_sdk_analytics_enabled_preference_key", APP_SCOPE, true),
        store.getBoolean("enable_transcendent_messages_preference_key", APP_SCOPE, true),
        store.getString("site_settings_event_manager_domain_preference_key", APP_SCOPE, null));
  }

  private Object register(String account, String pnToken) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    // Posts to the account's register path on the server, with a fixed user, app, jwt, platform
    // and auth type.
    new PushRequest("https://" + host + "/api/account/" + account + "/push/register", "consumer", "app", pnToken,
        "jwt", "android", "AUTH", null).setCallback(into(done)).execute();
    return outcome(done);
  }

  private static String pushReplyError(String reply) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    // execute is not called: the reply goes straight to onSuccess, so the URL is never contacted.
    new PushRequest("unused", "consumer", "app", "token", null, "android", "AUTH", null).setCallback(into(done))
        .onSuccess(reply);
    // The callback's error wraps the one that carries the checked message, hence getCause.
    return ((Exception) outcome(done)).getCause().getMessage();
  }

  private Object unregister(String path, SessionType userType, String authType) throws Exception {
    CompletableFuture<Void> done = new CompletableFuture<>();
    // setUserType gets null when the test gives no session type.
    new UnregisterPushRequest("https://" + host + "/api/account/" + path, "consumer", "app", "android", authType, null)
        .setUserType(userType).setCallback(into(done)).execute();
    return outcome(done);
  }

  private JSONObject registrations(String account) throws Exception {
    // The server's record for the account; its push object holds registrations under user/app keys
    // such as consumer/app.
    return new JSONObject(control("GET", "/control/accounts/" + account, null)).getJSONObject("push");
  }

  /** Auto messages, retry timeout and max retries of the settings LptagRequest hands back (no getters). */
  private static List<Object> taglets(String domain) throws Exception {
    CompletableFuture<LpTagSettings> settings = new CompletableFuture<>();
    new LptagRequest(domain, "tag", null, into(settings)).execute();
    List<Object> values = new ArrayList<>();
    for (String name : new String[] {"autoMessagesEnabled", "retryTimeout", "maxRetries"}) {
      // Private fields are read by name, so renaming one in LpTagSettings makes this throw
      // NoSuchFieldException. The int values are boxed, so they compare equal to 0, 3 and 5 in the
      // lists.
      Field field = LpTagSettings.class.getDeclaredField(name);
      field.setAccessible(true);
      values.add(field.get(settings.get(10, SECONDS)));
    }
    return values;
  }

  /** The agent's side: a control API call, answering its body. */
  private String control(String method, String path, String body) throws Exception {
    // Control calls go over https to the same host as the SDK's requests.
    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + host + path).openConnection();
    connection.setRequestMethod(method);
    // Only PUTs carry a body here; a GET passes null and sends none.
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    // HttpURLConnection.getInputStream throws for an error status, so a failing control call fails
    // the test.
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Adapts a Callback to a future: onSuccess completes it with the data, onError completes it
   * exceptionally.
   */
  private static <T> Callback<T, Exception> into(CompletableFuture<T> future) {
    return new Callback<T, Exception>() {
      @Override public void onSuccess(T data) {
        future.complete(data);
      }

      @Override public void onError(Exception error) {
        future.completeExceptionally(error);
      }
    };
  }

  /** The value a callback was given, or its error. */
  private static Object outcome(CompletableFuture<?> future) throws Exception {
    try {
      // An error passed to onError is returned as the value rather than thrown, so callers cast it
      // to Exception; a timeout still throws.
      return future.get(10, SECONDS);
    } catch (ExecutionException e) {
      return e.getCause();
    }
  }
}
