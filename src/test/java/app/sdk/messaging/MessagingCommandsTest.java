/*
 * Drives the messaging controller's commands end to end against a MessagingServer started for each
 * test, checking both what the server holds (read through its HTTP control API, which also acts as
 * the agent) and the SQLite rows the controller writes. Each test connects a consumer by token and
 * usually sends a first text to open a conversation. It then acts as the consumer through commands
 * or as the agent through control calls, and polls with await until the stores or the recorded
 * broadcasts catch up. setUp initialises the SessionManager singleton and records typing and close
 * broadcasts. tearDown disconnects and waits for the socket to close before stopping the server,
 * so no test inherits an open connection.
 */
package app.sdk.messaging;

import static com.fennofen.gomo.Host.await;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.AuthParams;
import app.commands.ChangeConversationTtrCommand;
import app.commands.CloseDialogCommand;
import app.commands.DeliveryStatusUpdateCommand;
import app.commands.ResolveConversationCommand;
import app.commands.SendFileCommand;
import app.commands.SendMessageCommand;
import app.commands.SendMessageWithUrlCommand;
import app.commands.SetUserProfileCommand;
import app.config.EnvironmentConfig;
import app.db.DatabaseHelper;
import app.sdk.api.model.dialogs.TtrType;
import app.sdk.api.model.state.DeliveryStatus;
import app.sdk.infra.Callback;
import app.sdk.infra.network.socket.SocketManager;
import app.sdk.messaging.model.ConsumerProfile;
import app.sdk.task.TaskCallback;
import app.sdk.task.UpdateConversationFieldTask;
import com.evdedex.infra.utils.MaskedMessage;
import com.fennofen.gomo.server.MessagingServer;
import conversation.request.GetUrlForDownloadRequest;
import sdk.chat.api.model.EventSink;
import sdk.chat.api.request.UrlData;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import sdk.core.messaging.SessionManager;

/** The commands and the stores through the controller, against the stand-in server playing the agent. */
@RunWith(RobolectricTestRunner.class)
public class MessagingCommandsTest {
  /**
   * The brand used to initialise the session, open the connection and build every command; the
   * send commands also take it in their second id slot.
   */
  private static final String BRAND = "brand";

  /**
   * The receiver adds entries on the main thread while await reads them from the test thread,
   * hence the copy-on-write list; an entry is the action, followed by "=true" or "=false" only
   * when the intent carries is_typing.
   */
  private final List<String> broadcasts = new CopyOnWriteArrayList<>();
  private MessagingServer server;
  private MessagingController controller;
  private SQLiteDatabase db;

  @Before
  public void setUp() throws Exception {
    server = new MessagingServer();
    server.start();
    Context app = RuntimeEnvironment.getApplication();
    SessionManager.getInstance().init(app, BRAND, new EnvironmentConfig());
    controller = SessionManager.getInstance().getController();
    // Opens its own handle on the helper's database so queries see the rows the controller writes
    // without going through its stores.
    db = new DatabaseHelper(app).getReadableDatabase();
    // Only typing and the two close actions are recorded; other local broadcasts never reach the
    // list.
    IntentFilter filter = new IntentFilter("agent_typing");
    filter.addAction("BROADCAST_UPDATE_DIALOG_CLOSED");
    filter.addAction("BROADCAST_UPDATE_CONVERSATION_CLOSED");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // For example, an agent_typing intent with is_typing true is stored as
        // "agent_typing=true", and a close intent without that extra as its bare action.
        broadcasts.add(intent.getAction() + (intent.hasExtra("is_typing") ? "=" + intent.getBooleanExtra("is_typing", false) : ""));
      }
    }, filter);
  }

  @After
  public void tearDown() throws Exception {
    // A delay of 0 disconnects at once; waiting for the connection to report closed before
    // stopping the server keeps the shutdown from being seen as a dropped socket that would be
    // retried.
    controller.scheduleDisconnect(BRAND, 0);
    await(() -> !controller.connections.getConnection(BRAND).isConnectionOpen());
    server.shutdown();
  }

  private void connect(String token) {
    controller.connect(BRAND, new AuthParams().setToken(token), null);
    // Commands sent before the socket is ready would have no socket to go out on, so every test
    // waits here first.
    await(() -> controller.connections.isSocketReady(BRAND));
  }

  /** Sends a text as the screen's input does; gives the id of the dialog (and conversation) it is delivered on. */
  private String send(MaskedMessage text) throws Exception {
    return send(new SendMessageCommand(controller, BRAND, BRAND, text));
  }

  private String send(SendMessageCommand command) throws Exception {
    command.execute();
    // Status 2 is the value the message row reaches once the server has taken the text, and "2;"
    // means exactly one row for this event id; other statuses or a missing row keep the loop
    // waiting.
    await(() -> rows("select status from messages where eventId = ?", command.getEventId()).equals("2;"));
    // Strips the trailing row separator; for a single row this leaves just the dialog id, which
    // the first text's tests also use as the conversation id.
    return rows("select dialogId from messages where eventId = ?", command.getEventId()).replace(";", "");
  }

  /** The rows of a query, each as its columns joined by ",", the rows joined by ";". */
  private String rows(String sql, String... args) {
    StringBuilder out = new StringBuilder();
    // The cursor is closed even when an assertion inside a caller's lambda fails; a query with no
    // rows gives "", and a NULL column is appended as the text "null".
    try (Cursor c = db.rawQuery(sql, args)) {
      while (c.moveToNext()) {
        for (int i = 0; i < c.getColumnCount(); i++) out.append(i > 0 ? "," : "").append(c.getString(i));
        out.append(';');
      }
    }
    return out.toString();
  }

  /** The agent's side: a control API call, answering its body. */
  private String control(String method, String path, String body) throws Exception {
    // The control path is appended after "/control/", so callers pass it relative, as in
    // "conversations/<id>/join".
    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server.getHost() + "/control/" + path).openConnection();
    connection.setRequestMethod(method);
    // GET calls pass a null body, and only a non-null body switches the connection to output and
    // writes UTF-8 bytes.
    if (body != null) {
      connection.setDoOutput(true);
      connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    }
    // getInputStream throws on an error status, so a refused control call fails the test instead
    // of giving an empty body.
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  private JSONObject conversation(String id) {
    try {
      return new JSONObject(control("GET", "conversations/" + id, null));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void aFirstTextOpensAConversationAndIsDeliveredMasked() throws Exception {
    connect("alice");
    // The raw text, the notice shown for masking, the masked text and the masking flag: the server
    // gets only the masked form, while the device keeps the raw one.
    String id = send(new MaskedMessage("card 4111", "Masked for your safety", "card ****", true));
    JSONObject conversation = conversation(id);
    assertEquals("OPEN", conversation.getString("state"));
    JSONArray events = conversation.getJSONArray("dialogs").getJSONObject(0).getJSONArray("events");
    assertEquals("card ****", events.getJSONObject(0).getJSONObject("content").getString("message"));
    // the pending conversation and dialog took the server's id; the text is kept, the masked notice after it
    assertEquals(id + ",0;", rows("select conversation_id, state from conversations"));
    assertEquals(id + ",0,0;", rows("select dialog_id, state, last_server_sequence from dialogs"));
    // Rows are ordered by timestamp: the raw text is type 1 with sequence 0, and the masking
    // notice that follows is type 9 with the local sequence -3.
    assertEquals("card 4111,1,0;Masked for your safety,9,-3;",
        rows("select text, type, serverSequence from messages where dialogId = ? order by timeStamp", id));
    // a text with a link preview goes as text on the open conversation and is kept with its preview
    send(new SendMessageWithUrlCommand(controller, BRAND, BRAND, new MaskedMessage("see x.org", null, "see x.org", false),
        "https://x.org", "X", "An example", null, "x.org"));
    // The second event (index 1) on the first dialog is the link-preview text, sent as plain text.
    assertEquals("see x.org", conversation(id).getJSONArray("dialogs").getJSONObject(0).getJSONArray("events")
        .getJSONObject(1).getJSONObject("content").getString("message"));
    // json_extract reads the stored preview JSON; sequence 1 picks out the second message, stored
    // as type 2.
    assertEquals("X,see x.org,2,1;", rows("select json_extract(text, '$.message_with_url.title'),"
        + " json_extract(text, '$.message_with_url.original_message'), type, serverSequence from messages where serverSequence = 1"));
  }

  @Test
  public void anAgentsTextAndTypingReachTheStoresAndTheScreen() throws Exception {
    connect("alice");
    String id = send(new MaskedMessage("hello", null, "hello", false));
    // Joining returns the id the server gave the agent, which the local user and message rows must
    // carry.
    String agentId = new JSONObject(control("POST", "conversations/" + id + "/join",
        "{\"firstName\":\"Ann\",\"nickname\":\"Ann B\"}")).getString("agentId");
    control("POST", "conversations/" + id + "/typing", "{\"typing\":true}");
    control("POST", "conversations/" + id + "/text", "{\"text\":\"How can I help?\"}");
    // The typing broadcast, the agent's message row and the agent's user row arrive separately, so
    // the wait covers all three.
    await(() -> broadcasts.contains("agent_typing=true") && !rows("select * from messages where type = 6").isEmpty()
        && !rows("select * from users where nickname = 'Ann B'").isEmpty());
    // Type 6 is the agent's text; it took sequence 1 after the consumer's sequence 0 and is stored
    // with status 2.
    assertEquals("How can I help?," + agentId + ",1,2;", rows("select text, originatorId, serverSequence, status from messages where type = 6"));
    assertEquals(agentId + ",1;", rows("select assigned_agent_id, unread_msg_count from dialogs"));
    // userType 0 marks the agent's row, against 1 for the consumer in the profile test.
    assertEquals("Ann,0;", rows("select firstName, userType from users where originatorId = ?", agentId));
  }

  @Test
  public void readReceiptsGoBothWays() throws Exception {
    connect("alice");
    String id = send(new MaskedMessage("hello", null, "hello", false));
    control("POST", "conversations/" + id + "/join", "{\"firstName\":\"Ann\"}");
    control("POST", "conversations/" + id + "/text", "{\"text\":\"Hi\"}");
    await(() -> !rows("select * from messages where type = 6").isEmpty());
    // The agent's text counts as unread on the server until the consumer sends a read receipt.
    assertEquals(1, conversation(id).getInt("unreadMessages"));
    // A READ receipt for sequence 1, the agent's text, on the dialog and conversation that share
    // this id.
    new DeliveryStatusUpdateCommand(BRAND, null, id, id, 1, DeliveryStatus.READ).execute();
    // optInt gives 0 when the field is missing, so either a zero count or a dropped field ends the
    // wait.
    await(() -> conversation(id).optInt("unreadMessages") == 0);
    // the agent reads the consumer's text, which shows read
    control("POST", "conversations/" + id + "/read", null);
    // Type 0 is the consumer's own text, whose status goes from 2 to 3 once the agent reads it.
    await(() -> rows("select status from messages where type = 0").equals("3;"));
  }

  @Test
  public void theConversationTurnsUrgentAndNormalAgain() throws Exception {
    connect("alice");
    String id = send(new MaskedMessage("hello", null, "hello", false));
    // URGENT comes first so that the NORMAL pass shows the change back, not just the default
    // value.
    for (TtrType ttr : new TtrType[] {TtrType.URGENT, TtrType.NORMAL}) {
      // as the controller's setUrgentPriority and setNormalPriority send it: the command's brand slot takes the socket
      new ChangeConversationTtrCommand(controller.conversations, BRAND, controller.getConnectionUrl(BRAND), ttr).execute();
      // The local active dialog is checked before the server, so both ends agree after each
      // change.
      await(() -> controller.dialogs.getActiveDialog().getTtrType() == ttr);
      assertEquals(ttr.name(), conversation(id).getString("ttrType"));
    }
  }

  @Test
  public void theDialogClosesAndTheNextConversationIsResolved() throws Exception {
    connect("alice");
    String first = send(new MaskedMessage("hello", null, "hello", false));
    // Callbacks append in the order they arrive, so the list's string form shows each outcome in
    // order.
    List<Object> outcomes = new CopyOnWriteArrayList<>();
    CloseDialogCommand close = new CloseDialogCommand(controller.dialogs, first, BRAND);
    close.setCallback(into(outcomes));
    close.execute();
    // Both close broadcasts, plus a last message of type 10 on the closed dialog, must be seen
    // before the stores are checked.
    await(() -> broadcasts.contains("BROADCAST_UPDATE_CONVERSATION_CLOSED") && broadcasts.contains("BROADCAST_UPDATE_DIALOG_CLOSED")
        && rows("select type from messages where dialogId = ?", first).endsWith("10;"));
    // The close command's callback succeeded with the result 200.
    assertEquals("[200]", outcomes.toString());
    assertEquals("CONSUMER", conversation(first).getString("closeReason"));
    // After the close, the dialog and its conversation are both in state 1.
    assertEquals(first + ",1,1;", rows("select d.dialog_id, d.state, c.state from dialogs d join conversations c using (conversation_id)"));
    // the next text opens a new conversation, which the consumer resolves
    String second = send(new MaskedMessage("again", null, "again", false));
    ResolveConversationCommand resolve = new ResolveConversationCommand(controller.conversations, BRAND, controller.getConnectionUrl(BRAND));
    resolve.setCallback(into(outcomes));
    resolve.execute();
    // The second conversation turns to state 1 locally once the server has resolved it.
    await(() -> rows("select state from conversations where conversation_id = ?", second).equals("1;"));
    // The resolve callback appends "OK" after the close's 200.
    assertEquals("[200, OK]", outcomes.toString());
    assertEquals("CLOSE", conversation(second).getString("state"));
  }

  @Test
  public void theUserProfileIsSetOnTheServerAndKept() throws Exception {
    connect("alice");
    new SetUserProfileCommand(controller, BRAND, new ConsumerProfile("Ada", "Lovelace", null, "555", "ada@example.com")).execute();
    // The consumer id the connection was given is the key of the profile's user row.
    String consumerId = controller.consumers.getConsumerId(BRAND);
    await(() -> !rows("select * from users where originatorId = ?", consumerId).isEmpty());
    // userType 1 marks the consumer's own row; the null middle field of the profile is not among
    // the checked columns.
    assertEquals("Ada,Lovelace,555,ada@example.com,1;", rows("select firstName, lastName, phoneNumber, email, userType from users"));
    // A separate socket with the same token reads the profile back, which shows the server stored
    // it and not only the device.
    assertEquals("Ada", new JSONObject(socketRequest("alice", "{\"id\":1,\"type\":\"userprofile.GetUserProfile\",\"body\":{}}"))
        .getJSONObject("body").getString("firstName"));
  }

  @Test
  public void aFileIsUploadedSentAndGivenADownloadUrl() throws Exception {
    connect("alice");
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
    // Three known bytes, so the download at the end can be compared byte for byte.
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    SendFileCommand command = new SendFileCommand(controller, BRAND, BRAND, null, null, null, "my photo",
        new MaskedMessage("my photo", null, "my photo", false), "image/png").setFileUri(Uri.fromFile(file).toString());
    command.execute();
    // The message must be delivered and the file row written; the two can finish in either order.
    await(() -> rows("select status from messages where eventId = ?", command.getEventId()).equals("2;")
        && !rows("select * from files").isEmpty());
    // The upload path the device recorded is the path the sent event must carry.
    String path = rows("select swiftPath from files").replace(";", "");
    // The file type comes from the file name's extension, and the local path links to the message
    // row through relatedMessageRowID.
    assertEquals("png," + file.getPath() + ";", rows("select f.fileType, f.localUrl from files f join messages m"
        + " on m._id = f.relatedMessageRowID where m.text = 'my photo'"));
    String id = rows("select dialogId from messages where eventId = ?", command.getEventId()).replace(";", "");
    JSONObject sent = conversation(id).getJSONArray("dialogs").getJSONObject(0).getJSONArray("events").getJSONObject(0);
    assertEquals(path, sent.getJSONObject("content").getJSONObject("message").getString("relativeUrl"));
    // the download url the socket gives fetches the file
    List<Object> urls = new CopyOnWriteArrayList<>();
    // The request goes straight through the socket singleton; the sink stores either the relative
    // path or the error text, so the wait ends either way.
    SocketManager.getInstance().send(new GetUrlForDownloadRequest(controller, BRAND, path, new EventSink() {
      @Override public void onSuccess(UrlData urlData) {
        urls.add(urlData.relativePath);
      }

      @Override public void onError(String message) {
        urls.add(message);
      }
    }));
    await(() -> !urls.isEmpty());
    // The relative path is fetched from the server's host; if an error text was stored instead,
    // the URL fails and the test fails.
    try (InputStream in = new URL("https://" + server.getHost() + urls.get(0)).openStream()) {
      assertEquals("[1, 2, 3]", Arrays.toString(in.readAllBytes()));
    }
  }

  @Test
  public void missedEventsComeFromTheLastSequenceOnceEach() throws Exception {
    connect("alice");
    String id = send(new MaskedMessage("hello", null, "hello", false));
    control("POST", "conversations/" + id + "/join", "{\"firstName\":\"Ann\"}");
    control("POST", "conversations/" + id + "/text", "{\"text\":\"one\"}");
    control("POST", "conversations/" + id + "/text", "{\"text\":\"two\"}");
    // The agent's two texts take sequences 1 and 2 after the consumer's 0.
    await(() -> rows("select last_server_sequence from dialogs").equals("2;"));
    controller.scheduleDisconnect(BRAND, 0);
    await(() -> !controller.connections.getConnection(BRAND).isConnectionOpen());
    // Sent while the consumer is offline, this text can only arrive through the catch-up on
    // reconnect.
    control("POST", "conversations/" + id + "/text", "{\"text\":\"three\"}");
    // back online, the session asks from sequence 2 on: two comes again, three is new
    connect("alice");
    await(() -> rows("select last_server_sequence from dialogs").equals("3;"));
    // Each text appears once, so the re-sent "two" updated its row instead of adding a second one.
    assertEquals("hello,0;one,1;two,2;three,3;", rows("select text, serverSequence from messages order by serverSequence"));
    // All three agent texts count as unread: one, two and three.
    assertEquals("3;", rows("select unread_msg_count from dialogs"));
  }

  @Test
  public void aSteppedUpConsumerTakesTheOpenConversationUnlessItHasItsOwn() throws Exception {
    connect("alice");
    String alices = send(new MaskedMessage("hello", null, "hello", false));
    // bob now: his session swaps alice for him in her open conversation
    reconnect("bob");
    // Read after reconnecting, so this is the id the second token's session was given.
    String bob = controller.consumers.getConsumerId(BRAND);
    assertEquals(bob, conversation(alices).getString("consumerId"));
    // carol has an open conversation of her own: the server refuses with the known text, which ends the step as a success
    String carol = new JSONObject(socketRequest("carol", "{\"id\":1,\"type\":\"userprofile.GetUserProfile\",\"body\":{}}"))
        .getJSONObject("body").getString("userId");
    // Opens a conversation owned by the third consumer, which makes the server refuse the swap
    // that follows.
    socketRequest("carol", "{\"id\":1,\"type\":\"cm.RequestConversation\",\"body\":{}}");
    // Points the controller's brand at the third consumer so the task acts as that consumer.
    controller.consumers.setConsumerId(BRAND, carol);
    List<Object> outcomes = new CopyOnWriteArrayList<>();
    UpdateConversationFieldTask step = new UpdateConversationFieldTask(controller);
    step.setBrandId(BRAND);
    step.setCallback(new TaskCallback() {
      @Override public void onSuccess() {
        outcomes.add("success");
      }

      @Override public void onFailure(ActionType actionType, Throwable error) {
        outcomes.add(actionType);
      }
    });
    step.execute();
    await(() -> !outcomes.isEmpty());
    // The refusal is reported through onSuccess, not onFailure, as the string form shows.
    assertEquals("[success]", outcomes.toString());
    // The refused swap left the first conversation with the second consumer.
    assertEquals(bob, conversation(alices).getString("consumerId"));
  }

  private void reconnect(String token) {
    // The old socket must be fully closed first, or connect would keep the session opened with the
    // previous token.
    controller.scheduleDisconnect(BRAND, 0);
    await(() -> !controller.connections.getConnection(BRAND).isConnectionOpen());
    connect(token);
  }

  /** One request on a socket of the consumer the token names; gives the reply. */
  private String socketRequest(String token, String request) throws Exception {
    // Completed by the first text frame the socket receives, whatever it is, so one request gets
    // one reply.
    CompletableFuture<String> reply = new CompletableFuture<>();
    WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
        .url("wss://" + server.getHost() + "/api/account/" + BRAND + "/messaging?token=" + token).build(), new WebSocketListener() {
      @Override public void onMessage(WebSocket webSocket, String text) {
        reply.complete(text);
      }
    });
    socket.send(request);
    try {
      // Waits at most 20 seconds; a timeout throws and fails the test.
      return reply.get(20, TimeUnit.SECONDS);
    } finally {
      // Closed with the normal-closure code 1000 even when the wait fails, so no socket outlives
      // the call.
      socket.close(1000, null);
    }
  }

  /**
   * Success results and errors go into the same list, so a test can assert on both the order and
   * the kind of outcome.
   */
  private static <T, E> Callback<T, E> into(List<Object> outcomes) {
    return new Callback<T, E>() {
      @Override public void onSuccess(T result) {
        outcomes.add(result);
      }

      @Override public void onError(E error) {
        outcomes.add(error);
      }
    };
  }
}
