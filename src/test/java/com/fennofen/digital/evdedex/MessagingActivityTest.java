/*
 * Runs MessagingActivity under Robolectric against a MessagingServer started for each test,
 * checking the toolbar title, the options menu, the back stack, unread counts and the close event
 * sent to JavaScript. setUp initialises the module through the React bridge and launches the
 * activity with the brand, the app, unauthenticated AuthParams and view params that carry a
 * CampaignInfo. It then waits until the conversation fragment is attached and the socket for BRAND
 * is ready, and every test starts from that state. Tests drive and read the server through control
 * calls on /control/conversations paths, and they wait on conditions with await because the screen
 * and socket update asynchronously. tearDown destroys the activity unless a test already did, logs
 * the module out and shuts the server down.
 */
package com.fennofen.digital.evdedex;

import static com.fennofen.digital.evdedex.EvdeDexModuleTest.BRAND;
import static com.fennofen.gomo.Host.await;
import static com.fennofen.digital.evdedex.EvdeDexModuleTest.control;
import static com.fennofen.digital.evdedex.EvdeDexModuleTest.firstMessage;
import static com.fennofen.digital.evdedex.EvdeDexModuleTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdedex.infra.messaging_ui.fragment.ConversationFragment;
import com.evdedex.messaging.background.files.FileExtension;
import com.facebook.react.bridge.ReactApplicationContext;
import com.fennofen.digital.evdedex.ui.MessagingActivity;
import com.fennofen.gomo.Host;
import com.fennofen.gomo.TestPromise;
import com.fennofen.gomo.server.MessagingServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.sdk.messaging.MessagingController;
import sdk.chat.infra.CampaignInfo;
import sdk.core.infra.ConversationViewParams;
import sdk.core.messaging.SessionManager;

/** MessagingActivity as showConversation starts it, against the stand-in messaging server. */
@RunWith(RobolectricTestRunner.class)
public class MessagingActivityTest {
  private MessagingServer server;
  private ReactApplicationContext context;
  private RNEvdeDexModule module;
  /**
   * Kept so tests and tearDown can drive the lifecycle themselves through pause, stop, destroy and
   * recreate.
   */
  private ActivityController<MessagingActivity> controller;
  private MessagingActivity activity;

  @Before
  public void setUp() throws Exception {
    server = new MessagingServer();
    server.start();
    context = new ReactApplicationContext(Host.app());
    module = (RNEvdeDexModule) Host.module(context, "EvdeDexModule");
    TestPromise promise = new TestPromise();
    module.init(map("brandId", BRAND, "appId", "app", "appInstallId", "install-1"), promise);
    // init answers through its promise, so setUp waits for it to settle before the activity is
    // launched against the module.
    await(() -> promise.settled);
    ConversationViewParams viewParams = new ConversationViewParams(false);
    // The campaign id 12 and the entry point "entry" are the values
    // theConversationItStartsComesFromItsCampaign later expects to find in the server's copy of
    // the request.
    viewParams.setCampaignInfo(new CampaignInfo(12L, 34L, "3", "ctx", "entry", "label"));
    Intent intent = new Intent(Host.app(), MessagingActivity.class).putExtra("brand_id", BRAND).putExtra("app_id", "app")
        .putExtra("auth_key", new AuthParams(AuthType.UN_AUTH)).putExtra("view_params", viewParams);
    // setup() takes the activity through create, start and resume, so the fragment transaction and
    // the socket connection can begin.
    controller = Robolectric.buildActivity(MessagingActivity.class, intent).setup();
    activity = controller.get();
    // Both conditions are needed: fragment() stays null until the fragment is added under its tag,
    // and tests that post through the server need the socket for BRAND to be ready.
    await(() -> fragment() != null && SessionManager.getInstance().getController().connections.isSocketReady(BRAND));
  }

  @After
  public void tearDown() throws Exception {
    try {
      // Two tests destroy the activity themselves, so it is destroyed here only when that has not
      // happened yet.
      if (!activity.isDestroyed()) controller.pause().stop().destroy();
      TestPromise loggedOut = new TestPromise();
      module.logout(BRAND, "app", loggedOut);
      await(() -> loggedOut.settled);
    } finally {
      // Runs in finally so the server is shut down even when the destroy, the logout or its wait
      // throws.
      server.shutdown();
    }
  }

  private ConversationFragment fragment() {
    // Looks the fragment up by the tag "evdedex_fragment" and returns null until it has been
    // added, which the wait in setUp relies on.
    return (ConversationFragment) activity.getSupportFragmentManager().findFragmentByTag("evdedex_fragment");
  }

  private String title() {
    return ((TextView) activity.findViewById(ViewIds.titleId)).getText().toString();
  }

  private View menuButton() {
    return activity.findViewById(ViewIds.menuButtonId);
  }

  /** Opens the options and picks a row: its label. */
  private String pickOption(int row) {
    // Clicking the menu button opens an AlertDialog whose view is a ListView of options; row 0
    // ends the conversation and row 1 toggles urgency.
    menuButton().performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ListView options = (ListView) shadowOf(dialog).getView();
    // The label is read before the click, so the returned value is the label of the option that
    // was picked.
    String label = (String) options.getAdapter().getItem(row);
    options.performItemClick(options.getChildAt(row), row, row);
    return label;
  }

  /** The option's label as the menu shows it now. */
  private String optionLabel(int row) {
    menuButton().performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    String label = (String) ((ListView) shadowOf(dialog).getView()).getAdapter().getItem(row);
    // Dismissed so that the next pickOption or optionLabel call reads the dialog it opens itself
    // as the latest one.
    dialog.dismiss();
    return label;
  }

  private int serverUnread(String conversationId) throws Exception {
    return new JSONObject(control(server, "/control/conversations/" + conversationId, null)).getInt("unreadMessages");
  }

  private Object unreadCount() {
    TestPromise promise = new TestPromise();
    module.getUnreadMessagesCount(promise);
    await(() -> promise.settled);
    // Returned as an Object, so assertEquals with an int literal compares boxed values and the
    // count must come back as an Integer to match.
    return promise.value;
  }

  private String ttrType(String conversationId) throws Exception {
    return new JSONObject(control(server, "/control/conversations/" + conversationId, null)).getString("ttrType");
  }

  @Test
  public void opensWithItsToolbarDefaultTitleAndTheConversation() {
    assertNotNull(activity.getSupportActionBar());
    assertEquals("Messaging", title());
    // The menu button stays invisible until a conversation exists;
    // theMenuEndsTheConversationAndTogglesItsUrgency waits for it to become visible after
    // firstMessage.
    assertEquals(View.INVISIBLE, menuButton().getVisibility());
    assertTrue(fragment().isAdded());
  }

  @Test
  public void theTitleFollowsTheAgentsName() throws Exception {
    String conversationId = firstMessage(server);
    control(server, "/control/conversations/" + conversationId + "/join", "{\"firstName\":\"Ann\"}");
    await(() -> title().equals("Ann"));
    // The second join carries both a first name and a nickname, and the title shows the nickname.
    control(server, "/control/conversations/" + conversationId + "/join", "{\"firstName\":\"Ben\",\"nickname\":\"Benny\"}");
    await(() -> title().equals("Benny"));
  }

  @Test
  public void theMenuEndsTheConversationAndTogglesItsUrgency() throws Exception {
    String conversationId = firstMessage(server);
    await(() -> menuButton().getVisibility() == View.VISIBLE);
    assertEquals("Mark as urgent", pickOption(1));
    await(() -> "URGENT".equals(ttrType(conversationId)));
    // The label flips only after the urgent state has come back from the server, so it is polled
    // instead of being read once.
    await(() -> "Mark as normal".equals(optionLabel(1)));
    pickOption(1);
    await(() -> "NORMAL".equals(ttrType(conversationId)));
    assertEquals("End conversation", pickOption(0));
    // Once the conversation is ended the menu button hides again, and the server records the state
    // CLOSE.
    await(() -> menuButton().getVisibility() == View.INVISIBLE);
    assertEquals("CLOSE", new JSONObject(control(server, "/control/conversations/" + conversationId, null)).getString("state"));
  }

  @Test
  public void theConversationItStartsComesFromItsCampaign() throws Exception {
    String conversationId = firstMessage(server);
    JSONObject campaign = new JSONObject(control(server, "/control/conversations/" + conversationId, null))
        .getJSONObject("request").getJSONObject("campaignInfo");
    assertEquals(12, campaign.getLong("campaignId"));
    assertEquals("entry", campaign.getString("entryPoint"));
  }

  @Test
  public void backGoesToTheConversationFirst() throws Exception {
    File image = new File(activity.getCacheDir(), "photo.jpg");
    try (FileOutputStream out = new FileOutputStream(image)) {
      out.write(new byte[] {1, 2, 3});
    }
    // Opening a JPG pushes one entry on the fragment's child back stack; the first back press pops
    // it, and only the second one finishes the activity.
    fragment().onFileClicked(FileExtension.JPG, image.getPath(), "", 0, 0, null);
    await(() -> fragment().getChildFragmentManager().getBackStackEntryCount() == 1);
    activity.onBackPressed();
    await(() -> fragment().getChildFragmentManager().getBackStackEntryCount() == 0);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void getUnreadMessagesCountFallsAsTheScreenShowsTheMessagesAndFollowsTheServerOnceClosed() throws Exception {
    String conversationId = firstMessage(server);
    control(server, "/control/conversations/" + conversationId + "/join", "{\"firstName\":\"Ann\"}");
    control(server, "/control/conversations/" + conversationId + "/text", "{\"text\":\"One\"}");
    control(server, "/control/conversations/" + conversationId + "/text", "{\"text\":\"Two\"}");
    // the screen shows both and sends them as read
    await(() -> serverUnread(conversationId) == 0);
    assertEquals(0, unreadCount());
    // leaving the open conversation clears what the device kept and closes the socket
    controller.pause().stop().destroy();
    // Read after destroy because the checks below are on the shared SessionManager controller,
    // which outlives the activity.
    MessagingController messaging = SessionManager.getInstance().getController();
    await(() -> !messaging.connections.getConnection(BRAND).isConnectionOpen() && !messaging.connections.isSynchronized(BRAND));
    control(server, "/control/conversations/" + conversationId + "/text", "{\"text\":\"Three\"}");
    control(server, "/control/conversations/" + conversationId + "/text", "{\"text\":\"Four\"}");
    // The two texts arrive while the socket is closed, so the count of 2 comes from the server and
    // not from messages held on the device.
    assertEquals(2, unreadCount());
    // the history fetched since is in the server's count already
    await(() -> messaging.messages.getLastMessage() != null);
    // After history is fetched, the count stays at 2 instead of becoming 4, which shows the
    // fetched messages are not counted a second time.
    assertEquals(2, unreadCount());
  }

  @Test
  public void closingTheConversationTellsJavaScriptOnceAfterARotation() {
    // a module the host tore down (a reload of JavaScript) tells its context nothing
    ReactApplicationContext reloaded = new ReactApplicationContext(Host.app());
    // This second module instance is invalidated before the activity is recreated, standing for a
    // rotation.
    Host.module(reloaded, "EvdeDexModule").invalidate();
    controller.recreate();
    shadowOf(Looper.getMainLooper()).idle();
    // Recreating the activity and idling the main looper emits nothing, so a rotation does not
    // count as closing.
    assertTrue(context.getEmittedEvents().isEmpty());
    controller.pause().stop().destroy();
    await(() -> !context.getEmittedEvents().isEmpty());
    // Exactly one onConversationWindowClose event with a null payload reaches the original
    // context, and the invalidated module's context gets none.
    assertEquals(1, context.getEmittedEvents().size());
    Map.Entry<String, Object> event = context.getEmittedEvents().get(0);
    assertEquals("onConversationWindowClose", event.getKey());
    assertNull(event.getValue());
    assertTrue(reloaded.getEmittedEvents().isEmpty());
  }
}
