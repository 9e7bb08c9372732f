/*
 * Runs the conversation screen end to end under Robolectric, against a local MessagingServer. Each
 * test starts the server, initializes the React module for the brand, and builds MessagingActivity
 * with the brand, app, unauthenticated auth and editable view params. It then waits until the
 * fragment is attached and the brand's socket is ready. Tests act as the consumer through the
 * fragment's own views, and as the agent through HTTP calls to the server's control path, then
 * poll with await until the list and the server agree. Teardown destroys a live activity and logs
 * out, and shuts the server down even if logout fails.
 */
package com.evdedex.infra.messaging_ui.fragment;

import static com.fennofen.gomo.Host.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdedex.infra.messaging_ui.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.fennofen.digital.evdedex.RNEvdeDexModule;
import com.fennofen.digital.evdedex.ui.MessagingActivity;
import com.fennofen.gomo.Host;
import com.fennofen.gomo.TestPromise;
import com.fennofen.gomo.server.MessagingServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import app.auth.AuthParams;
import app.auth.AuthType;
import sdk.core.infra.ConversationViewParams;
import sdk.core.messaging.SessionManager;

/** The conversation screen in MessagingActivity, as showConversation opens it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {
  /**
   * The same id is used as brandId at init, as the brand_id extra and as the key for the socket
   * checks, so socketReady only sees the screen's connection while these agree.
   */
  private static final String BRAND = "brand";
  private MessagingServer server;
  private RNEvdeDexModule module;
  private ActivityController<MessagingActivity> controller;
  /**
   * Replaced on every open(), and all view helpers read the fragment from whichever activity is
   * current.
   */
  private MessagingActivity activity;

  @Before
  public void setUp() throws Exception {
    // The server has to be running before the activity is built, because open() does not return
    // until the brand's socket is ready.
    server = new MessagingServer();
    server.start();
    module = (RNEvdeDexModule) Host.module(new ReactApplicationContext(Host.app()), "EvdeDexModule");
    TestPromise promise = new TestPromise();
    WritableMap params = new WritableMap();
    params.putString("brandId", BRAND);
    params.putString("appId", "app");
    params.putString("appInstallId", "install-1");
    module.init(params, promise);
    // Only completion is awaited; the init result is not checked here.
    await(() -> promise.settled);
    open();
  }

  @After
  public void tearDown() throws Exception {
    try {
      // Avoids driving an activity that is already destroyed through pause, stop and destroy a
      // second time.
      if (!activity.isDestroyed()) controller.pause().stop().destroy();
      TestPromise loggedOut = new TestPromise();
      module.logout(BRAND, "app", loggedOut);
      await(() -> loggedOut.settled);
    } finally {
      // Placed in finally so the server is stopped even when logout throws or its wait fails.
      server.shutdown();
    }
  }

  private void open() {
    // These are the extras that showConversation puts on its intent, as the module test checks, so
    // the screen opens as the app would open it.
    Intent intent = new Intent(Host.app(), MessagingActivity.class).putExtra("brand_id", BRAND).putExtra("app_id", "app")
        .putExtra("auth_key", new AuthParams(AuthType.UN_AUTH)).putExtra("view_params", new ConversationViewParams(false));
    // setup() takes the activity through create, start, post-create, resume and visible, so the
    // fragment's view exists when the wait begins.
    controller = Robolectric.buildActivity(MessagingActivity.class, intent).setup();
    activity = controller.get();
    // Both conditions are needed before a test touches views or sends: the fragment tagged
    // "evdedex_fragment" is attached, and the SDK reports the brand's socket ready.
    await(() -> fragment() != null && socketReady());
  }

  private void close() {
    // After this, anything the reopened screen shows, such as the draft or the history, must come
    // from what the SDK kept and not from the old views.
    controller.pause().stop().destroy();
  }

  /** The control API (the agent's console): a GET, or a POST of body. */
  private String control(String path, String body) throws Exception {
    // The path is appended to /control/conversations, so "" lists the conversations, and
    // "/<id>/text" posts a text as the agent.
    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server.getHost() + "/control/conversations" + path).openConnection();
    // setDoOutput makes HttpURLConnection send a POST, so a null body leaves the request as a GET.
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    // getInputStream throws an IOException on an error status, so a rejected control call fails
    // the test.
    try (InputStream in = connection.getInputStream()) {
      // The "\A" delimiter makes the whole response one token; next() throws if the body is empty.
      return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
    }
  }

  private int conversations() throws Exception {
    // Counts the server's conversations; it is 0 until the consumer's first message opens one.
    return new JSONArray(control("", null)).length();
  }

  private String conversationId() throws Exception {
    // Takes the first conversation, which is the only one in these tests; on an empty list
    // getJSONObject(0) throws a JSONException.
    return new JSONArray(control("", null)).getJSONObject(0).getString("conversationId");
  }

  private boolean socketReady() {
    // Reads the SessionManager singleton, which holds the connection the screen itself opened for
    // BRAND.
    return SessionManager.getInstance().getController().connections.isSocketReady(BRAND);
  }

  private ConversationFragment fragment() {
    return (ConversationFragment) activity.getSupportFragmentManager().findFragmentByTag("evdedex_fragment");
  }

  private View view(int id) {
    // Only valid while the fragment has a view; after close() the fragment must be looked up again
    // from the new activity.
    return fragment().getView().findViewById(id);
  }

  private EditText input() {
    return (EditText) view(R.id.enter_message_text);
  }

  /** The message rows the list shows: each row's text view. */
  private List<TextView> rows() {
    List<TextView> rows = new ArrayList<>();
    ViewGroup list = (ViewGroup) view(R.id.message_list);
    // Only the list's current child views are read, so a message row that has not been laid out is
    // not seen.
    for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i).findViewById(R.id.message_text));
    return rows;
  }

  private TextView row(String text) {
    // Matches the row's whole text exactly and returns the first match, or null when no row
    // matches.
    for (TextView row : rows()) if (row.getText().toString().equals(text)) return row;
    return null;
  }

  private boolean agentTyping() {
    // The typing indicator is itself a list row whose text ends with " is typing…", after the
    // agent's name.
    for (TextView row : rows()) if (row.getText().toString().endsWith(" is typing…")) return true;
    return false;
  }

  private boolean shows(String text) {
    return row(text) != null;
  }

  /** Types and taps Send. */
  private void send(String text) {
    input().setText(text);
    // Clicking goes through the screen's own Send handler, which, as the tests check, posts the
    // message and clears the input.
    view(R.id.enter_message_send).performClick();
  }

  @Test
  public void theScreenConnectsAndItsStatusHidesWhenTheSocketIsReady() {
    TextView status = (TextView) view(R.id.connection_status);
    // The text stays at "Connecting…" once the view is hidden, so this reads what was shown before
    // the socket became ready.
    assertEquals("Connecting…", status.getText().toString()); // what it showed, before it hid
    assertEquals(View.GONE, status.getVisibility());
    assertTrue(view(R.id.enter_message).isShown());
  }

  @Test
  public void aSentTextShowsInTheListAndReachesTheServer() throws Exception {
    send("Hello there");
    // All three conditions are polled together: the row shows, the server has exactly one
    // conversation, and that conversation's JSON holds the message.
    await(() -> shows("Hello there") && conversations() == 1
        && control("/" + conversationId(), null).contains("\"message\":\"Hello there\""));
    // The input is cleared once the message has been sent.
    assertEquals("", input().getText().toString());
  }

  @Test
  public void anEmptyMessageIsNotSent() throws Exception {
    send("   ");
    // Whitespace-only input leaves Send disabled, so the click had no effect.
    assertFalse(view(R.id.enter_message_send).isEnabled());
    Thread.sleep(300);
    // Runs any tasks queued on the main looper, so a send that had been posted would have shown by
    // now.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(rows().isEmpty());
    assertEquals(0, conversations());
  }

  @Test
  public void anAgentsTextAndTypingShow() throws Exception {
    send("Hi");
    // The agent calls below need a conversation id, and only the consumer's first message opens a
    // conversation.
    await(() -> conversations() == 1);
    // The agent joins before any typing or text is posted to the conversation.
    control("/" + conversationId() + "/join", "{\"firstName\":\"Ann\"}");
    control("/" + conversationId() + "/typing", "{\"typing\":true}");
    await(this::agentTyping);
    control("/" + conversationId() + "/text", "{\"text\":\"How can I help?\"}");
    control("/" + conversationId() + "/typing", "{\"typing\":false}");
    // Waits for both changes: the agent's text appears and the typing row goes away.
    await(() -> shows("How can I help?") && !agentTyping());
  }

  @Test
  public void theHistoryShowsWhenTheScreenOpensAgain() throws Exception {
    send("Hi");
    await(() -> conversations() == 1);
    control("/" + conversationId() + "/join", "{\"firstName\":\"Ann\"}");
    control("/" + conversationId() + "/text", "{\"text\":\"Welcome back\"}");
    await(() -> shows("Welcome back"));
    // A full destroy, so the reopened screen has to load both the consumer's and the agent's
    // messages again.
    close();
    open();
    await(() -> shows("Hi") && shows("Welcome back"));
  }

  @Test
  public void theDraftIsKeptWhenTheScreenComesBack() {
    input().setText("half a thought");
    close();
    // No wait is needed after reopening, because open() already waits for the fragment and the
    // socket.
    open();
    assertEquals("half a thought", input().getText().toString());
  }

  @Test
  public void aTappedLinkOpensAndALongPressedMessageCopies() throws Exception {
    // Holds a phone number, an email address and an https link, and each is expected to become its
    // own clickable span.
    String message = "Call 5551234567, mail ann@example.com or see https://example.com/help";
    send(message);
    await(() -> shows(message));
    TextView text = row(message);
    ClickableSpan[] links = ((android.text.Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
    // One activity accepting dial, sendto and view intents for tel, mailto and https is registered
    // with the package manager, so each link's intent has a handler.
    ComponentName browser = new ComponentName(activity, "Handler");
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_VIEW}) filter.addAction(action);
    for (String scheme : new String[] {"tel", "mailto", "https"}) filter.addDataScheme(scheme);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
    List<String> opened = new ArrayList<>();
    for (ClickableSpan link : links) {
      link.onClick(text);
      // Records each started intent as "action data"; a span that starts nothing gives null and is
      // skipped.
      Intent intent = shadowOf(activity).getNextStartedActivity();
      if (intent != null) opened.add(intent.getAction() + " " + intent.getData());
    }
    // The failure message is the whole list of opened intents, which shows what the spans actually
    // started.
    assertTrue(opened.toString(), opened.contains(Intent.ACTION_DIAL + " tel:5551234567"));
    assertTrue(opened.toString(), opened.contains(Intent.ACTION_SENDTO + " mailto:ann@example.com"));
    assertTrue(opened.toString(), opened.contains(Intent.ACTION_VIEW + " https://example.com/help"));
    ((View) text.getParent()).performLongClick();
    // A long press on the row's parent copies the full message text to the clipboard.
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(message, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void aDroppedSocketShowsTheStatusAndRetryReconnects() throws Exception {
    TextView status = (TextView) view(R.id.connection_status);
    // Stopping the server drops the socket, and the status view should become visible again.
    server.shutdown();
    await(() -> status.getVisibility() == View.VISIBLE && !socketReady());
    server = new MessagingServer();
    // A new server is started, and tapping the status view retries the connection.
    server.start();
    status.performClick();
    await(() -> status.getVisibility() == View.GONE && socketReady());
  }

  @Test
  public void leavingTheScreenSchedulesTheDisconnect() throws Exception {
    send("Hi");
    await(() -> conversations() == 1);
    // A pause alone, with the activity kept alive, has to end the socket.
    controller.pause();
    await(() -> !socketReady());
    // The connection itself is closed, not only marked not ready.
    assertFalse(SessionManager.getInstance().getController().connections.getConnection(BRAND).isConnectionOpen());
  }
}
