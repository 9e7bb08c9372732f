/*
 * Tests RNEvdeDexModule, which Host returns by its JavaScript name "EvdeDexModule", against a
 * MessagingServer started for each test. Each module call gets a TestPromise, and the test waits
 * for it to settle before checking the value or error, and, through the server's HTTP control API,
 * what the server recorded. Some tests connect the SDK through the SessionManager's
 * MessagingController and send a first message directly, as the conversation screen does. setUp
 * does not initialize the module, so tests that need it call init() first. Teardown logs the brand
 * out, then shuts the server down in a finally block.
 */
package com.fennofen.digital.evdedex;

import static com.fennofen.gomo.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.facebook.react.bridge.JSApplicationCausedNativeException;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fennofen.digital.evdedex.ui.MessagingActivity;
import com.fennofen.gomo.Host;
import com.fennofen.gomo.TestPromise;
import com.fennofen.gomo.server.MessagingServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.commands.SendMessageCommand;
import app.sdk.messaging.MessagingController;
import com.evdedex.infra.utils.MaskedMessage;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import sdk.core.infra.ConversationViewParams;
import sdk.core.messaging.SessionManager;
import sdk.core.messaging.api.facade.exceptions.SdkNotInitializedException;

/** JavaScript's EvdeDexModule, from the app's packages, against the stand-in messaging server. */
@RunWith(RobolectricTestRunner.class)
public class EvdeDexModuleTest {
  /**
   * Used as brandId at init, as the account segment of the control and socket paths, and as the
   * connections key; firstMessage also passes it twice to SendMessageCommand.
   */
  static final String BRAND = "brand";
  private MessagingServer server;
  private ReactApplicationContext context;
  private RNEvdeDexModule module;

  @Before
  public void setUp() throws Exception {
    server = new MessagingServer();
    server.start();
    // Kept so a test can make an activity the context's current one with onHostResume.
    context = new ReactApplicationContext(Host.app());
    module = (RNEvdeDexModule) Host.module(context, "EvdeDexModule");
  }

  @After
  public void tearDown() throws Exception {
    try {
      TestPromise loggedOut = new TestPromise();
      // Runs even when a test never initialized the module; the promise's outcome is ignored.
      module.logout(BRAND, "app", loggedOut);
      await(() -> loggedOut.settled);
    } finally {
      server.shutdown();
    }
  }

  /**
   * Takes keys and values in turn, so map("a", "1", "b", "2") puts a→1 and b→2; an odd count makes
   * keysAndValues[i + 1] throw on the last key.
   */
  static WritableMap map(String... keysAndValues) {
    WritableMap map = new WritableMap();
    for (int i = 0; i < keysAndValues.length; i += 2) map.putString(keysAndValues[i], keysAndValues[i + 1]);
    return map;
  }

  /** What the server's control API (the agent's console) shows at path. */
  JSONObject control(String path) throws Exception {
    // For control paths that answer with one JSON object, such as /control/accounts/<brand>.
    return new JSONObject(control(server, path, null));
  }

  /** The control API's answer at path: a GET, or a POST of body. */
  static String control(MessagingServer server, String path, String body) throws Exception {
    // Unlike the fragment test's helper, the path is taken from the root, so callers pass
    // /control/... in full.
    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server.getHost() + path).openConnection();
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = connection.getInputStream()) {
      return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }
  }

  /** The consumer's first message, as the conversation screen sends it, opens a conversation: its id. */
  static String firstMessage(MessagingServer server) throws Exception {
    // Sends "Hi" through the controller directly, with no UI involved.
    new SendMessageCommand(SessionManager.getInstance().getController(), BRAND, BRAND, new MaskedMessage("Hi", null, "Hi", false)).execute();
    // Polls until the server lists exactly one conversation, so the id read next is that
    // conversation's.
    await(() -> new JSONArray(control(server, "/control/conversations", null)).length() == 1);
    return new JSONArray(control(server, "/control/conversations", null)).getJSONObject(0).getString("conversationId");
  }

  /**
   * Runs any promise-taking module method, blocks until the promise settles, and returns it so the
   * caller can check value or error.
   */
  private TestPromise call(java.util.function.Consumer<TestPromise> method) {
    TestPromise promise = new TestPromise();
    method.accept(promise);
    await(() -> promise.settled);
    return promise;
  }

  private TestPromise init() {
    return call(promise -> module.init(map("brandId", BRAND, "appId", "app", "appInstallId", "install-1"), promise));
  }

  /** The brand connects as the conversation screen connects it. */
  private void connect() {
    // Connects unauthenticated with the same controller call the screen makes, passing null as the
    // third argument.
    SessionManager.getInstance().getController().connect(BRAND, new AuthParams(AuthType.UN_AUTH), null);
    await(() -> SessionManager.getInstance().getController().connections.isSocketReady(BRAND));
  }

  @Test
  public void initRejectsWithoutAnAppInstallIdAndResolvesWithOne() {
    // A missing appInstallId and an empty one are rejected with different messages.
    TestPromise rejected = call(promise -> module.init(map("brandId", BRAND, "appId", "app"), promise));
    assertEquals("Please init SDK with appInstallId.", rejected.error.getMessage());
    rejected = call(promise -> module.init(map("brandId", BRAND, "appId", "app", "appInstallId", ""), promise));
    assertEquals("InitProperties not valid or missing parameters.", rejected.error.getMessage());
    TestPromise resolved = init();
    assertNull(resolved.error);
    // On success init resolves with a null value.
    assertNull(resolved.value);
  }

  @Test
  public void registerPushNotificationKeepsTheTokenOnTheServer() throws Exception {
    // after a logout the SDK is not initialized, and registering is refused
    call(promise -> module.logout(BRAND, "app", promise));
    // The refusal arrives as an SdkNotInitializedException on the promise, not as a thrown
    // exception.
    assertTrue(call(promise -> module.registerPushNotification("fcm-token", promise)).error instanceof SdkNotInitializedException);
    init();
    assertNull(call(promise -> module.registerPushNotification("fcm-token", promise)).error);
    JSONObject push = control("/control/accounts/" + BRAND).getJSONObject("push");
    // Registrations are keyed by an id the test does not know, so the first key is taken; with one
    // registration that key is the one.
    JSONObject registration = push.getJSONObject(push.keys().next());
    assertEquals("fcm-token", registration.getString("pnToken"));
    assertEquals("app", registration.getString("appId"));
  }

  @Test
  public void logoutUnregistersThePushTokenAndEndsTheSession() throws Exception {
    init();
    call(promise -> module.registerPushNotification("fcm-token", promise));
    assertNull(call(promise -> module.logout(BRAND, "app", promise)).error);
    // Polled, because the registration is only removed from the server some time after logout
    // resolves.
    await(() -> control("/control/accounts/" + BRAND).getJSONObject("push").length() == 0);
    // After logout the module refuses calls as uninitialized.
    assertTrue(call(module::getConversationStatus).error instanceof SdkNotInitializedException);
  }

  @Test
  public void handlePushMessageNotifiesInTheBackgroundAndGivesTheFieldsBack() {
    init();
    NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
    // badge is given as the string "3.0" and comes back as unreadMessagesCounter, the double 3.0.
    ReadableMap push = map("message", "Hello", "backendService", "ams", "collapseKey", "key", "conversationId", "c-1",
        "from", "sender", "badge", "3.0");
    // The flag is true here, the background case in which a notification is posted.
    ReadableMap fields = (ReadableMap) call(promise -> module.handlePushMessage(push, true, promise)).value;
    assertEquals("Hello", fields.getString("message"));
    assertEquals("ams", fields.getString("backendService"));
    assertEquals("key", fields.getString("collapseKey"));
    assertEquals("c-1", fields.getString("conversationId"));
    assertEquals("sender", fields.getString("from"));
    assertEquals(3.0, fields.getDouble("unreadMessagesCounter"), 0);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    // The small icon is the SDK's chat drawable.
    assertEquals(ui.resources.R.drawable.ic_stat_chat, notification.getSmallIcon().getResId());
    assertEquals("Hello", shadowOf(notification).getContentText());
    // in the foreground: the fields, no notification; the app's own push is not the SDK's
    call(promise -> module.handlePushMessage(push, false, promise));
    // A push that holds only a payload is not treated as the SDK's, so it resolves with null.
    assertNull(call(promise -> module.handlePushMessage(map("payload", "{\"badge\":2}"), true, promise)).value);
    // Three calls leave exactly one notification, the one from the background call.
    assertEquals(1, shadowOf(notifications).getAllNotifications().size());
  }

  @Test
  public void showConversationNeedsInitThenStartsMessagingActivityWithItsExtras() {
    // campaignId is passed as the string "12" and is expected as the Long 12 in the campaign info.
    ReadableMap template = map("campaignId", "12", "engagementId", "34", "connectorId", "3", "contextId", "ctx",
        "conversationId", "c-1");
    try {
      // Before init the method throws a JSApplicationCausedNativeException synchronously; fail()
      // runs only if it returns.
      module.showConversation("entry", "label", template);
      fail();
    } catch (JSApplicationCausedNativeException expected) {
    }
    init();
    module.showConversation("entry", "label", template); // no activity: nothing starts
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // onHostResume makes this activity the context's current activity, which showConversation
    // starts the screen from.
    context.onHostResume(activity);
    module.showConversation("entry", "label", template);
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(MessagingActivity.class.getName(), intent.getComponent().getClassName());
    assertEquals(BRAND, intent.getStringExtra("brand_id"));
    assertEquals("app", intent.getStringExtra("app_id"));
    assertEquals("c-1", intent.getStringExtra("conversationId"));
    // The extras match what the fragment test's open() builds by hand: brand, app, unauthenticated
    // auth and editable view params.
    assertEquals(AuthType.UN_AUTH, ((AuthParams) intent.getParcelableExtra("auth_key")).getAuthType());
    ConversationViewParams viewParams = intent.getParcelableExtra("view_params");
    assertFalse(viewParams.isReadOnly());
    assertEquals(Long.valueOf(12), viewParams.getCampaignInfo().getCampaignId());
    assertEquals("entry", viewParams.getCampaignInfo().getEntryPoint());
  }

  @Test
  public void setUserProfileReachesTheServer() throws Exception {
    init();
    // The profile is sent over the socket, so it has to be connected first.
    connect();
    // This call takes no promise, so ownProfile polls the server until the profile arrives.
    module.setUserProfile(map("firstName", "Ada", "lastName", "Lovelace", "phoneNumber", "+6512345678"));
    JSONObject profile = ownProfile();
    assertEquals("Ada", profile.getString("firstName"));
    assertEquals("Lovelace", profile.getString("lastName"));
  }

  /** The profile the server keeps for the account's anonymous consumer, asked over a socket of its own. */
  private JSONObject ownProfile() throws Exception {
    BlockingQueue<String> replies = new ArrayBlockingQueue<>(10);
    WebSocket socket = consumerSocket(replies);
    // Retries every 100 ms until a 20-second deadline, then fails the test.
    long end = System.currentTimeMillis() + 20000;
    try {
      while (System.currentTimeMillis() < end) {
        socket.send("{\"id\":1,\"type\":\"userprofile.GetUserProfile\",\"body\":{\"profileId\":\"\"}}");
        // take() blocks until a reply arrives; only the reply's body is checked.
        JSONObject profile = new JSONObject(replies.take()).getJSONObject("body");
        // A body with no firstName means the update has not reached the server yet.
        if (profile.has("firstName")) return profile;
        Thread.sleep(100);
      }
      throw new AssertionError("the server never got the profile");
    } finally {
      // 1000 is the WebSocket code for a normal closure.
      socket.close(1000, null);
    }
  }

  @Test
  public void getConversationStatusTellsWhetherAConversationIsOpen() throws Exception {
    init();
    connect();
    assertEquals(false, call(module::getConversationStatus).value);
    String conversationId = firstMessage(server);
    // No wait is needed here, because firstMessage returns only after the server lists the
    // conversation.
    assertEquals(true, call(module::getConversationStatus).value);
    control(server, "/control/conversations/" + conversationId + "/close", "{}");
    // Polled, because the agent's close reaches the client only some time later.
    await(() -> Boolean.FALSE.equals(call(module::getConversationStatus).value));
  }

  @Test
  public void getUnreadMessagesCountCountsTheAgentsMessagesAndTakesTheServersCountOnConnecting() throws Exception {
    init();
    connect();
    assertEquals(0, call(module::getUnreadMessagesCount).value);
    String conversationId = firstMessage(server);
    control(server, "/control/conversations/" + conversationId + "/join", "{\"firstName\":\"Ann\"}");
    control(server, "/control/conversations/" + conversationId + "/text", "{\"text\":\"Hello\"}");
    // The count is read as an Integer and becomes 1 once the agent's text arrives.
    await(() -> Integer.valueOf(1).equals(call(module::getUnreadMessagesCount).value));
    // the consumer reads it on another device; offline, this one misses two more: the count it connects for is the server's
    readElsewhere(conversationId, 1);
    MessagingController messaging = SessionManager.getInstance().getController();
    // A delay of 0 disconnects right away; the wait makes sure the connection is closed and no
    // longer synchronized before the server changes.
    messaging.scheduleDisconnect(BRAND, 0);
    await(() -> !messaging.connections.getConnection(BRAND).isConnectionOpen() && !messaging.connections.isSynchronized(BRAND));
    control(server, "/control/conversations/" + conversationId + "/text", "{\"text\":\"Still there?\"}");
    control(server, "/control/conversations/" + conversationId + "/text", "{\"text\":\"Bye\"}");
    // Asserted without a wait: the SDK is expected to use the server's count once it connects.
    // Sequence 1 was read elsewhere and the two later texts are unread, so the count is 2, not the
    // 1 held locally.
    assertEquals(2, call(module::getUnreadMessagesCount).value);
  }

  /** A socket of the test's own, as the account's anonymous consumer: what it receives goes to replies. */
  private WebSocket consumerSocket(BlockingQueue<String> replies) {
    // A separate OkHttp socket to the account's messaging path, apart from the SDK's own
    // connection.
    return new OkHttpClient().newWebSocket(new Request.Builder()
        .url("wss://" + server.getHost() + "/api/account/" + BRAND + "/messaging").build(), new WebSocketListener() {
          @Override public void onMessage(WebSocket webSocket, String text) {
            // Every text frame goes into the queue, in the order it arrives.
            replies.add(text);
          }
        });
  }

  /** The account's anonymous consumer, on a socket of its own, reads the message of this sequence. */
  private void readElsewhere(String conversationId, int sequence) throws Exception {
    BlockingQueue<String> replies = new ArrayBlockingQueue<>(10);
    WebSocket socket = consumerSocket(replies);
    // Publishes an AcceptStatusEvent with status READ for a list holding only this sequence.
    socket.send("{\"id\":1,\"type\":\"ms.PublishEvent\",\"body\":{\"dialogId\":\"" + conversationId + "\",\"event\":"
        + "{\"type\":\"AcceptStatusEvent\",\"status\":\"READ\",\"sequenceList\":[" + sequence + "]}}}");
    // Waits up to 20 seconds for the first reply and expects it to carry code 200.
    assertEquals(200, new JSONObject(replies.poll(20, TimeUnit.SECONDS)).getInt("code"));
    socket.close(1000, null);
  }

  @Test
  public void getEngagementsSendsTheVariablesAndMapsTheEngagement() throws Exception {
    init();
    WritableArray pageVars = new WritableArray();
    // A null first entry in pageVars must stay null at index 0 on the server.
    pageVars.pushNull();
    pageVars.pushMap(map("name", "section", "value", "plans"));
    WritableArray sessionVars = new WritableArray();
    sessionVars.pushMap(map("name", "plan", "value", "gold"));
    ReadableMap result = (ReadableMap) call(promise -> module.getEngagements(pageVars, sessionVars, promise)).value;
    // The server keys the visitor as appId and appInstallId joined with a colon, here
    // "app:install-1".
    JSONObject visitor = control("/control/accounts/" + BRAND).getJSONObject("visitors").getJSONObject("app:install-1");
    assertTrue(visitor.getJSONArray("pageVars").isNull(0));
    assertEquals("plans", visitor.getJSONArray("pageVars").getJSONObject(1).getString("value"));
    assertEquals("gold", visitor.getJSONArray("sessionVars").getJSONObject(0).getString("value"));
    // The ids in the result must equal the ones the server gave this visitor.
    assertEquals(visitor.getString("visitorId"), result.getString("visitorId"));
    assertEquals(visitor.getString("sessionId"), result.getString("sessionId"));
    ReadableMap engagement = result.getArray("engagementDetails").getMap(0);
    // The engagement's fields come back as strings, with campaignId "1", connectorId "3" and
    // status "ACTIVE".
    assertEquals("1", engagement.getString("campaignId"));
    assertEquals("3", engagement.getString("connectorId"));
    assertEquals("ACTIVE", engagement.getString("status"));
  }
}
