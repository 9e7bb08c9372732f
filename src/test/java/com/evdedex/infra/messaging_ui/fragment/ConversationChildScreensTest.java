/*
 * Exercises the conversation screen's child screens as the app hosts them, with the server's HTTP
 * control API acting as the agent and clicks, activity results and permission grants acting as the
 * user. setUp starts a MessagingServer, initialises the SDK through the React bridge module as the
 * app's JavaScript does, launches MessagingActivity for an unauthenticated consumer, and waits
 * until the ConversationFragment is attached and the brand's socket is ready. The local await runs
 * Robolectric's main looper in step with wall-clock time, because socket and server work happen on
 * real threads while screen updates need the looper to run. Tests then read back what the server
 * recorded, and tearDown destroys the activity before disconnecting and stopping the server.
 */
package com.evdedex.infra.messaging_ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evdedex.infra.messaging_ui.R;
import com.evdedex.infra.messaging_ui.dialog.NewUserDialog;
import com.evdedex.infra.utils.FileUtils;
import com.evdedex.infra.utils.MaskedMessage;
import com.fennofen.digital.evdedex.ui.MessagingActivity;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.fennofen.digital.evdedex.RNEvdeDexModule;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.commands.SendMessageCommand;
import app.sdk.messaging.MessagingController;
import sdk.core.infra.ConversationViewParams;
import sdk.core.infra.db.DataCommand;
import sdk.core.messaging.SessionManager;

/**
 * The conversation screen's child screens, from the screen as the app hosts it (MessagingActivity)
 * against the stand-in server, whose control API plays the agent.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationChildScreensTest {
  private static final String BRAND = "brand";
  private MessagingServer server;
  private ActivityController<MessagingActivity> host;
  /**
   * Set inside setUp's wait condition once the fragment with that tag is attached.
   */
  private ConversationFragment screen;

  @Before
  public void setUp() throws Exception {
    // FileProvider keeps each authority's folders for the process; each test has its own
    Field folders = FileProvider.class.getDeclaredField("sCache");
    // sCache is a private static field, so it can only be reached by reflection; clearing it makes
    // the next FileProvider lookup rebuild the folders for this test's cache directory.
    folders.setAccessible(true);
    ((Map<?, ?>) folders.get(null)).clear();
    server = new MessagingServer();
    server.start();
    // the app's JavaScript starts the SDK, then opens the conversation
    WritableMap init = new WritableMap();
    init.putString("brandId", BRAND);
    init.putString("appId", "app");
    init.putString("appInstallId", "install-1");
    TestPromise started = new TestPromise();
    ((RNEvdeDexModule) Host.module(new ReactApplicationContext(Host.app()), "EvdeDexModule")).init(init, started);
    // Waits only for the promise to settle, resolved or rejected; the socket-ready wait in this
    // method is what shows that init worked.
    await(() -> started.settled);
    // Unauthenticated auth params make the server assign an anonymous consumer, which is what the
    // expired-user test depends on.
    Intent intent = new Intent(Host.app(), MessagingActivity.class).putExtra("brand_id", BRAND).putExtra("app_id", "app")
        .putExtra("auth_key", new AuthParams(AuthType.UN_AUTH)).putExtra("view_params", new ConversationViewParams(false));
    // setup() takes the activity through create, start and resume, so the fragment transaction has
    // been submitted by the time the wait starts.
    host = Robolectric.buildActivity(MessagingActivity.class, intent).setup();
    await(() -> (screen = (ConversationFragment) host.get().getSupportFragmentManager()
        .findFragmentByTag("evdedex_fragment")) != null && controller() != null && controller().connections.isSocketReady(BRAND));
  }

  @After
  public void tearDown() throws Exception {
    // The screen is taken down before the connection, so no screen code reacts to the disconnect.
    host.pause().stop().destroy();
    controller().scheduleDisconnect(BRAND, 0);
    await(() -> !controller().connections.getConnection(BRAND).isConnectionOpen());
    server.shutdown();
  }

  private static MessagingController controller() {
    // Read fresh each time, because the controller only exists after the bridge's init has run in
    // setUp.
    return SessionManager.getInstance().getController();
  }

  /** Runs the main looper, its clock going with the real one, until the condition holds. */
  private static void await(BooleanSupplier condition) {
    // A 20-second deadline for any single wait.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      // Advances the looper's clock by 20 ms and runs what is due, then sleeps 20 ms of real time,
      // so delayed screen work and real network threads move at about the same pace.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    // A final idle runs anything posted by the change that made the condition true before the test
    // goes on.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The agent's console: a control API call, and what it answers. */
  private JSONObject control(String method, String path, String body) throws Exception {
    // A null body stays null, which makes call send no body at all.
    return control(method, path, body != null ? body.getBytes(StandardCharsets.UTF_8) : null, "application/json");
  }

  private JSONObject control(String method, String path, byte[] body, String contentType) throws Exception {
    String text = new String(call(method, path, body, contentType), StandardCharsets.UTF_8);
    // Array replies are wrapped so every caller gets an object; for example "[{…}]" becomes
    // {"list":[{…}]}.
    return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
  }

  private byte[] call(String method, String path, byte[] body, String contentType) throws Exception {
    // Here the path includes "/control/" itself, because call also fetches download paths that do
    // not start with it.
    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server.getHost() + path).openConnection();
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      // The content type is set only when there is a body, so GETs go out without one.
      connection.setRequestProperty("Content-Type", contentType);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body);
      }
    }
    // An error status makes getInputStream throw, so a failed call fails the test; the body is
    // read in 8192-byte chunks until read returns -1.
    try (InputStream in = connection.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      for (int count; (count = in.read(buffer)) != -1; ) {
        out.write(buffer, 0, count);
      }
      return out.toByteArray();
    }
  }

  /** The conversation the consumer's first message opened, as the server has it. */
  private JSONObject conversation() {
    try {
      JSONArray all = control("GET", "/control/conversations", null).getJSONArray("list");
      // The last entry of the list is the newest conversation; null while there is none, so await
      // conditions can test for it.
      return all.length() > 0 ? all.getJSONObject(all.length() - 1) : null;
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  /** The message of the last file event the server keeps, or null. */
  private JSONObject fileEvent() {
    JSONArray events = conversation().optJSONArray("dialogs").optJSONObject(0).optJSONArray("events");
    // Scans from the last event, so the newest file event wins when there are several.
    for (int i = events.length() - 1; i >= 0; i--) {
      JSONObject content = events.optJSONObject(i).optJSONObject("content");
      if ("hosted/file".equals(content.optString("contentType"))) return content.optJSONObject("message");
    }
    return null;
  }

  /** The user grants what the screen asks for: Android asks only for what the manifest declares. */
  private void grantRequestedPermissions() throws Exception {
    ShadowActivity.PermissionsRequest request = shadowOf(host.get()).getLastRequestedPermission();
    // Android only asks for permissions the manifest declares, so any undeclared one makes the
    // test fail here instead of being granted silently.
    assertTrue(Arrays.asList(Host.app().getPackageManager().getPackageInfo(Host.app().getPackageName(),
        PackageManager.GET_PERMISSIONS).requestedPermissions).containsAll(Arrays.asList(request.requestedPermissions)));
    shadowOf(Host.app()).grantPermissions(request.requestedPermissions);
    // as the system's permission dialog answers, which lets the activity ask again later
    ReflectionHelpers.callInstanceMethod(Activity.class, host.get(), "dispatchRequestPermissionsResult",
        ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, new Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[request.requestedPermissions.length])));
    // Runs the result handlers that the dispatch posted to the main looper.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A documents app's provider: its document 3021 is named roaming-terms.pdf. */
  public static class Documents extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Every uri is a PDF and every query gives one row with the display name, whatever the
     * projection or selection.
     */
    @Override public String getType(Uri uri) { return "application/pdf"; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {"roaming-terms.pdf"});
      return cursor;
    }
    /**
     * Writes are never used by the tests, so they do nothing.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  /** The consumer writes first, which opens a conversation, and an agent joins it. */
  private String conversationWithAgent(String profile) throws Exception {
    new SendMessageCommand(controller(), BRAND, BRAND, new MaskedMessage("Hi", null, "Hi", false)).execute();
    // The server turns the conversation OPEN only after the first text arrives, and its id is then
    // the one the agent joins.
    await(() -> conversation() != null && "OPEN".equals(conversation().optString("state")));
    String id = conversation().getString("conversationId");
    // The profile JSON is passed through as the join body, so each test picks the agent's fields.
    control("POST", "/control/conversations/" + id + "/join", profile);
    return id;
  }

  /** What a store's command gives. */
  private static <T> T stored(DataCommand<T> command) {
    // The queue holds an Optional because ArrayBlockingQueue refuses null, and a missing user must
    // still end the wait as null.
    BlockingQueue<Optional<T>> result = new ArrayBlockingQueue<>(1);
    command.setResultCallback(value -> result.add(Optional.ofNullable(value))).execute();
    try {
      // take blocks until the store's callback has run, on whatever thread the command uses.
      return result.take().orElse(null);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private static byte[] png(int width, int height) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank ARGB bitmap of the given size; PNG is lossless, so the quality of 100 does not
    // change the bytes.
    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    return out.toByteArray();
  }

  /** The list's row view for which the test holds, or null. */
  private View row(Predicate<View> test) {
    // Only the rows the list has laid out are children, so a row scrolled out of view is not
    // found.
    ViewGroup list = screen.getView().findViewById(R.id.message_list);
    for (int i = 0; i < list.getChildCount(); i++) {
      if (test.test(list.getChildAt(i))) return list.getChildAt(i);
    }
    return null;
  }

  private View row(String text) {
    // Matches the whole message text exactly, so a caption or file name must equal the text given.
    return row(view -> text.equals(((TextView) view.findViewById(R.id.message_text)).getText().toString()));
  }

  /** The gallery gives back the picked file, as the activity result the screen handles. */
  private void pick(File file) {
    screen.getView().findViewById(R.id.attach_gallery).performClick();
    // The gallery button must have started a pick activity for a result, which the test answers in
    // place of the gallery.
    Intent gallery = shadowOf(host.get()).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_PICK, gallery.getAction());
    shadowOf(host.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // The picked file opens the caption preview, which must be resumed before its views can be
    // used.
    await(() -> child("CaptionPreviewFragment") != null && child("CaptionPreviewFragment").isResumed());
  }

  private static String info(View row) {
    return ((TextView) row.findViewById(R.id.message_info)).getText().toString();
  }

  private Fragment child(String tag) {
    return screen.getChildFragmentManager().findFragmentByTag(tag);
  }

  @Test
  public void anExpiredUnauthenticatedUserIsToldANewOneStarts() throws Exception {
    // the server forgets the anonymous consumer: it gives a new one when the screen reconnects
    server.shutdown();
    // A new server instance has no record of the anonymous consumer the screen had.
    server = new MessagingServer();
    server.start();
    // The screen shows NewUserDialog under the fragment's own tag in the activity's fragment
    // manager once it reconnects as a new consumer.
    await(() -> host.get().getSupportFragmentManager().findFragmentByTag(ConversationFragment.TAG) instanceof NewUserDialog);
    NewUserDialog dialog = (NewUserDialog) host.get().getSupportFragmentManager().findFragmentByTag(ConversationFragment.TAG);
    assertTrue(dialog.getDialog().isShowing());
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The dismissal is posted, so the looper has to run before the dialog is detached.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isAdded());
  }

  @Test
  public void theAgentsCloseShowsTheSurveyWhoseRatingReachesTheServer() throws Exception {
    String id = conversationWithAgent("{\"userId\":\"agent-1\",\"firstName\":\"Ann\"}");
    // the agent who takes over has a picture on the server
    String picture = control("POST", "/control/conversations/" + id + "/file?fileName=ann.png", png(30, 20), "image/png")
        .getJSONObject("content").getJSONObject("message").getString("relativeUrl");
    // The avatar URL is made absolute on the server's host so the screen can fetch it.
    control("POST", "/control/conversations/" + id + "/join", "{\"userId\":\"agent-2\",\"firstName\":\"Bea\",\"nickname\":\"Bea\","
        + "\"avatarUrl\":\"https://" + server.getHost() + picture + "\"}");
    // The survey reads the agent from the users store, so the avatar URL has to be stored before
    // the close.
    await(() -> stored(controller().users.getUserById("agent-2")) != null
        && stored(controller().users.getUserById("agent-2")).getAvatarUrl() != null);
    control("POST", "/control/conversations/" + id + "/close", null);
    await(() -> child("FeedbackFragment") != null && child("FeedbackFragment").isResumed());
    View survey = child("FeedbackFragment").getView();
    assertEquals("Bea", ((TextView) survey.findViewById(R.id.feedback_agent_name)).getText().toString());
    ImageView avatar = survey.findViewById(R.id.feedback_agent_avatar);
    // the picture, cut to the circle of its square middle
    await(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 20);
    survey.findViewById(R.id.feedback_star_4).performClick();
    survey.findViewById(R.id.feedback_yes).performClick();
    // A star rating and an answer to the yes/no question are what enable Submit here.
    assertTrue(survey.findViewById(R.id.feedback_submit).isEnabled());
    survey.findViewById(R.id.feedback_submit).performClick();
    // The thank-you view shows straight away, before the server confirms anything.
    assertEquals(View.VISIBLE, survey.findViewById(R.id.feedback_thank_you).getVisibility());
    // the rated conversation takes the survey away
    await(() -> child("FeedbackFragment") == null);
    JSONObject csat = conversation().getJSONObject("csat");
    // ratingFrom is the fourth star that was tapped.
    assertEquals(4, csat.getInt("ratingFrom"));
    assertEquals(1, csat.getInt("ratingTo"));
    assertEquals("FILLED", csat.getString("status"));
  }

  @Test
  public void skipOrBackClosesTheSurvey() throws Exception {
    // Closing the first conversation shows the survey, which Skip then dismisses.
    control("POST", "/control/conversations/" + conversationWithAgent("{\"firstName\":\"Ann\"}") + "/close", null);
    await(() -> child("FeedbackFragment") != null && child("FeedbackFragment").isResumed());
    child("FeedbackFragment").getView().findViewById(R.id.feedback_skip).performClick();
    await(() -> child("FeedbackFragment") == null);
    // A second conversation with a second close, so the Back path starts from a fresh survey.
    control("POST", "/control/conversations/" + conversationWithAgent("{\"firstName\":\"Bea\"}") + "/close", null);
    await(() -> child("FeedbackFragment") != null && child("FeedbackFragment").isResumed());
    // true means the screen took the Back press itself and did not leave the activity.
    assertTrue(screen.handleBackPressed());
    await(() -> child("FeedbackFragment") == null);
    // the survey gone by Back, the consumer can write again
    EditText input = screen.getView().findViewById(R.id.enter_message_text);
    assertTrue(input.isEnabled());
    input.setText("One more question");
    // Send is enabled only after the typed text reaches the screen.
    await(() -> screen.getView().findViewById(R.id.enter_message_send).isEnabled());
    screen.getView().findViewById(R.id.enter_message_send).performClick();
    await(() -> conversation().toString().contains("One more question"));
  }

  @Test
  public void theAgentsQuickRepliesShowInRowsAndATapSendsTheReply() throws Exception {
    String id = conversationWithAgent("{\"firstName\":\"Ann\"}");
    String replies = "";
    for (String reply : new String[] {"Gold", "Silver", "Bronze"}) {
      // Builds three buttons, each of whose click publishes its title followed by " plan".
      replies += (replies.isEmpty() ? "" : ",") + "{\"type\":\"button\",\"title\":\"" + reply
          + "\",\"click\":{\"actions\":[{\"type\":\"publishText\",\"text\":\"" + reply + " plan\"}]}}";
    }
    control("POST", "/control/conversations/" + id + "/text",
        "{\"text\":\"Which plan?\",\"quickReplies\":{\"type\":\"quickReplies\",\"itemsPerRow\":2,\"replies\":[" + replies + "]}}");
    await(() -> row(view -> view.findViewById(R.id.message_quick_replies).getVisibility() == View.VISIBLE) != null);
    // the agent types, then stops: the list binds its rows again, and each reply still shows once
    control("POST", "/control/conversations/" + id + "/typing", "{\"typing\":true}");
    // Typing shows as a row of its own, and removing it makes the list bind its rows again.
    await(() -> row(view -> ((TextView) view.findViewById(R.id.message_text)).getText().toString().contains("typing")) != null);
    control("POST", "/control/conversations/" + id + "/typing", "{\"typing\":false}");
    await(() -> row(view -> ((TextView) view.findViewById(R.id.message_text)).getText().toString().contains("typing")) == null);
    ViewGroup rows = row(view -> view.findViewById(R.id.message_quick_replies).getVisibility() == View.VISIBLE)
        .findViewById(R.id.quick_replies_container);
    // Three replies at two per row give two rows: two buttons, then one.
    assertEquals(2, rows.getChildCount());
    assertEquals(2, ((ViewGroup) rows.getChildAt(0)).getChildCount());
    assertEquals(1, ((ViewGroup) rows.getChildAt(1)).getChildCount());
    // The second button of the first row is the second reply.
    Button silver = (Button) ((ViewGroup) rows.getChildAt(0)).getChildAt(1);
    assertEquals("Silver", silver.getText().toString());
    silver.performClick();
    // The tapped reply is sent as the published text, not as the button title.
    await(() -> conversation().toString().contains("\"message\":\"Silver plan\""));
  }

  @Test
  public void aTappedImageIsFetchedThenShownFullScreenToShareAndSave() throws Exception {
    String id = conversationWithAgent("{\"firstName\":\"Ann\"}");
    // A 40 by 30 PNG sent by the agent shows as a row labelled with its file name.
    control("POST", "/control/conversations/" + id + "/file?fileName=plan.png", png(40, 30), "image/png");
    // Until it is fetched, the row's info ends with the download label.
    await(() -> row("plan.png") != null && info(row("plan.png")).endsWith(Host.app().getString(R.string.file_download)));
    row("plan.png").findViewById(R.id.message_bubble).performClick();
    // fetched through its download url: the row now opens it
    await(() -> info(row("plan.png")).endsWith(Host.app().getString(R.string.file_open)));
    // The second tap on the same bubble opens the fetched image full screen.
    row("plan.png").findViewById(R.id.message_bubble).performClick();
    await(() -> child(FullImageFragment.logTag) != null
        && child(FullImageFragment.logTag).getView().findViewById(R.id.full_image_view).getVisibility() == View.VISIBLE);
    FullImageFragment image = (FullImageFragment) child(FullImageFragment.logTag);
    image.onMenuItemClick(new RoboMenuItem(R.id.menu_item_share));
    // Share starts a chooser whose EXTRA_INTENT holds the actual send intent.
    Intent share = shadowOf(host.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/plan.png"));
    // Save asks for storage first and saves once it is granted
    image.onMenuItemClick(new RoboMenuItem(R.id.menu_item_image));
    grantRequestedPermissions();
    // The image is saved under the public Download folder; delete returning true shows it was
    // written, and deleting it lets the later check prove that nothing wrote it again.
    File saved = new File(Environment.getExternalStorageDirectory(), "Download/plan.png");
    assertTrue(saved.delete());
    // a later grant for the gallery opens the gallery and saves nothing again
    shadowOf(Host.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.getView().findViewById(R.id.attach_gallery).performClick();
    grantRequestedPermissions();
    // This grant only opened the gallery; the save's pending action did not run again.
    assertEquals(Intent.ACTION_PICK, shadowOf(host.get()).getNextStartedActivityForResult().intent.getAction());
    assertFalse(saved.exists());
  }

  @Test
  public void theAgentsSecureFormOpensAsksBeforeLeavingAndSendsItsSubmission() throws Exception {
    String id = conversationWithAgent("{\"firstName\":\"Ann\"}");
    control("POST", "/control/conversations/" + id + "/secure-form", "{\"title\":\"Card details\",\"formId\":\"f-1\"}");
    await(() -> child("SecuredFormFragment") != null && child("SecuredFormFragment").isResumed());
    WebView page = child("SecuredFormFragment").getView().findViewById(R.id.secured_form_web_view);
    // The form page is loaded from the server's forms path for the brand and form id, with an
    // invitation id added.
    assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://" + server.getHost() + "/forms/" + BRAND + "/f-1?invitationId="));
    // The page's script reaches the screen through the interface registered under the name
    // "android".
    SecuredFormFragment.WebAppInterface android = (SecuredFormFragment.WebAppInterface) shadowOf(page).getJavascriptInterface("android");
    // the page's script calls in from a thread of its own: the viewed form's status reaches the server
    Thread script = new Thread(() -> android.onPCIMessage("{\"state\":\"viewed\"}"));
    script.start();
    // join makes sure the call has finished before the wait starts.
    script.join();
    // The conversation's string form escapes quotes, so the match is on the JSON text; the viewed
    // state was sent to the server as VIEWED.
    await(() -> conversation().toString().contains("\"status\":\"VIEWED\""));
    // an aborted form asks whether to leave
    script = new Thread(() -> android.onPCIMessage("{\"state\":\"aborted\"}"));
    script.start();
    script.join();
    await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    // back asks too, and staying keeps the form
    assertTrue(screen.handleBackPressed());
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    // Dismissing the Back dialog answers neither button, so the form stays.
    ShadowDialog.getLatestDialog().dismiss();
    script = new Thread(() -> android.onPCIMessage("{\"state\":\"submit\",\"token\":\"t-1\",\"gatewayDomain\":\"g\"}"));
    script.start();
    script.join();
    // Submitting with a token closes the form screen.
    await(() -> child("SecuredFormFragment") == null);
    // JSON text escapes "/" as "\/", so the submission's path is matched in escaped form, along
    // with the token.
    await(() -> conversation().toString().contains("forms\\/secure-submission") && conversation().toString().contains("t-1"));
  }

  @Test
  public void aPickedImageIsPreviewedAndSentAndOneTooBigFailsForItsSize() throws Exception {
    conversationWithAgent("{\"firstName\":\"Ann\"}");
    // Storage is granted up front, so the gallery opens without a permission request.
    shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Without this mapping the picked file's ".png" extension would give no MIME type.
    shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
    File big = new File(Host.app().getCacheDir(), "big.png");
    // One byte over 10 MiB (10 × 1024 × 1024 = 10,485,760 bytes); the test expects the size error
    // for this file.
    Files.write(big.toPath(), new byte[10 * 1024 * 1024 + 1]);
    pick(big);
    child("CaptionPreviewFragment").getView().findViewById(R.id.caption_send).performClick();
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    // The size error appears as an alert with the file-size message, and nothing is sent.
    assertEquals(Host.app().getString(R.string.file_size_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    File photo = new File(Host.app().getCacheDir(), "photo.png");
    // A small valid PNG this time, so the same path goes on to upload.
    Files.write(photo.toPath(), png(40, 30));
    pick(photo);
    View preview = child("CaptionPreviewFragment").getView();
    ((EditText) preview.findViewById(R.id.caption_edit)).setText("My plan");
    preview.findViewById(R.id.caption_send).performClick();
    await(() -> child("CaptionPreviewFragment") == null);
    // uploaded to the url the socket gave, then sent as the file message
    await(() -> conversation().toString().contains("hosted\\/file") && conversation().toString().contains("photo.png"));
    // The row is found by its caption and shows the image, so the sent file and its caption render
    // together.
    await(() -> row("My plan") != null && row("My plan").findViewById(R.id.message_image).getVisibility() == View.VISIBLE);
  }

  @Test
  public void aDocumentPickedByContentUriArrivesUnderItsDisplayNameWithItsCaption() throws Exception {
    conversationWithAgent("{\"firstName\":\"Ann\"}");
    Uri document = Uri.parse("content://org.example.documents/document/3021");
    // Registers the documents provider under the uri's authority, so name and type queries for the
    // document reach it.
    Robolectric.setupContentProvider(Documents.class, "org.example.documents");
    // Supplies the document's bytes for this uri, as a documents app would.
    shadowOf(Host.app().getContentResolver()).registerInputStreamSupplier(document,
        () -> new java.io.ByteArrayInputStream("%PDF-1.4 terms".getBytes(StandardCharsets.UTF_8)));
    // Attaching a document asks for a permission first; the picker only starts after the grant.
    screen.getView().findViewById(R.id.attach_document).performClick();
    grantRequestedPermissions();
    Intent picker = shadowOf(host.get()).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(host.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
    await(() -> child("CaptionPreviewFragment") != null && child("CaptionPreviewFragment").isResumed());
    View preview = child("CaptionPreviewFragment").getView();
    ((EditText) preview.findViewById(R.id.caption_edit)).setText("March bill, page 1");
    preview.findViewById(R.id.caption_send).performClick();
    await(() -> fileEvent() != null);
    // The file name comes from the provider's display name, not from the uri's last segment.
    assertEquals("roaming-terms.pdf", fileEvent().getString("fileName"));
    // The file type comes from the provider's getType.
    assertEquals("application/pdf", fileEvent().getString("fileType"));
    assertEquals("March bill, page 1", fileEvent().getString("caption"));
  }

  @Test
  public void aVoiceRecordingIsUploadedAndSentAsAudio() throws Exception {
    conversationWithAgent("{\"firstName\":\"Ann\"}");
    Button voice = screen.getView().findViewById(R.id.enter_message_voice);
    // The first tap only asks for the microphone permission.
    voice.performClick();
    grantRequestedPermissions();
    // a granted permission starts nothing: the user taps again
    voice.performClick();
    // The button's label turns to the stop text once recording starts.
    assertEquals(Host.app().getString(R.string.voice_stop), voice.getText().toString());
    // the microphone fills the recorder's file
    File recording = ReflectionHelpers.getField(screen.getView().findViewById(R.id.enter_message), "recording");
    byte[] audio = "ftypM4A voice".getBytes(StandardCharsets.UTF_8);
    Files.write(recording.toPath(), audio);
    // The third tap stops recording and sends the file.
    voice.performClick();
    await(() -> fileEvent() != null);
    assertEquals("audio/mp4", fileEvent().getString("fileType"));
    // The bytes downloaded from the event's relativeUrl are exactly the ones written into the
    // recording file.
    assertArrayEquals(audio, call("GET", fileEvent().getString("relativeUrl"), null, null));
    // The row is labelled with the recording file's name.
    await(() -> row(recording.getName()) != null);
  }

  @Test
  public void backFromTheCameraPhotosPreviewDeletesTheUnsentPhoto() throws Exception {
    shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "org.example.camera";
    camera.activityInfo.name = "org.example.camera.Camera";
    // Registers an activity for the capture intent, so the screen finds a camera app to start.
    shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    screen.getView().findViewById(R.id.attach_camera).performClick();
    Intent capture = shadowOf(host.get()).getNextStartedActivityForResult().intent;
    // the camera app writes the photo to the file it was given
    assertTrue(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://"));
    File photos = FileUtils.getBrandDirectory(Host.app(), BRAND, "images");
    // The screen created the output file in the brand's images folder before starting the camera;
    // listFiles()[0] relies on it being the only file there.
    Files.write(photos.listFiles()[0].toPath(), png(40, 30));
    // A camera result has no data intent; the photo is the file that was given to the camera.
    shadowOf(host.get()).receiveResult(capture, Activity.RESULT_OK, null);
    await(() -> child("CaptionPreviewFragment") != null && child("CaptionPreviewFragment").isResumed());
    host.get().onBackPressed();
    await(() -> child("CaptionPreviewFragment") == null);
    // Backing out of the preview deleted the photo that was never sent, leaving the folder empty.
    assertEquals(0, photos.list().length);
  }
}
