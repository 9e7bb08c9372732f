/*
 * Checks one brand's socket lifecycle through the controller: reaching ready, losing and regaining
 * the network or the server, a delayed background disconnect, and closures that must not be
 * retried. A local broadcast receiver records the socket-ready action with its boolean extra,
 * token expiry and connection errors. awaitSince looks only at entries added after a given index,
 * so a broadcast from earlier in the same test cannot satisfy a later wait. Network changes are
 * simulated by invoking the ConnectivityManager callbacks that Robolectric has registered, and
 * tearDown closes the connection before stopping the server.
 */
package app.sdk.messaging;

import static com.fennofen.gomo.Host.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.auth.AuthParams;
import app.config.EnvironmentConfig;
import com.fennofen.gomo.server.MessagingServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sdk.core.messaging.SessionManager;

/** A brand's connection through the controller, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MessagingConnectionTest {
  private static final String BRAND = "brand";
  /**
   * The action the connection broadcasts on every change of socket readiness; its extra tells
   * which way the change went.
   */
  private static final String READY = "BROADCAST_KEY_SOCKET_READY_ACTION";

  private final List<String> broadcasts = new CopyOnWriteArrayList<>();
  private MessagingServer server;
  private MessagingController controller;

  @Before
  public void setUp() throws Exception {
    server = new MessagingServer();
    server.start();
    Context app = RuntimeEnvironment.getApplication();
    SessionManager.getInstance().init(app, BRAND, new EnvironmentConfig());
    controller = SessionManager.getInstance().getController();
    IntentFilter filter = new IntentFilter(READY);
    filter.addAction("BROADCAST_AMS_TOKEN_EXPIRED");
    filter.addAction("BROADCAST_CONNECTING_TO_SERVER_ERROR");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // Ready broadcasts are stored as "…=true" or "…=false" from their extra, and the other
        // actions as their bare name.
        broadcasts.add(intent.getAction() + (READY.equals(intent.getAction()) ? "=" + intent.getBooleanExtra("BROADCAST_KEY_SOCKET_READY_EXTRA", false) : ""));
      }
    }, filter);
  }

  @After
  public void tearDown() throws Exception {
    controller.scheduleDisconnect(BRAND, 0);
    await(() -> !controller.connections.getConnection(BRAND).isConnectionOpen());
    server.shutdown();
  }

  private void connect(AuthParams auth) {
    // The list's size before connecting, so a ready=true left over from an earlier connect in the
    // same test cannot end this wait.
    int from = broadcasts.size();
    controller.connect(BRAND, auth, null);
    awaitSince(from, READY + "=true");
  }

  /** Waits for the broadcasts, in any order, among those sent since the from-th. */
  private void awaitSince(int from, String... expected) {
    // subList is a view over the entries since the given index; containsAll ignores order and
    // duplicates.
    await(() -> broadcasts.subList(from, broadcasts.size()).containsAll(Arrays.asList(expected)));
  }

  private void network(boolean available) {
    ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // Every callback the app registered is told about the change, with a null network, as the
    // system would call them.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      if (available) callback.onAvailable(null); else callback.onLost(null);
    }
  }

  @Test
  public void connectingABrandReachesSocketReady() {
    connect(new AuthParams().setToken("alice"));
    assertTrue(controller.connections.isSocketReady(BRAND));
    assertNotNull(controller.consumers.getConsumerId(BRAND));
    assertTrue(controller.clockOffsetStore.isSynchronized(BRAND));
  }

  @Test
  public void theSocketComesBackWhenTheNetworkDoes() throws Exception {
    connect(new AuthParams().setToken("alice"));
    network(false);
    // Counting from 0 is enough here, because the only ready=false so far can come from the lost
    // network.
    awaitSince(0, READY + "=false");
    assertFalse(controller.connections.getConnection(BRAND).isConnectionOpen());
    Thread.sleep(1500); // past the first retry delay: no attempt without a network
    // No reconnect attempt is in progress even though the first retry delay has passed.
    assertFalse(controller.connections.isConnecting(BRAND));
    int from = broadcasts.size();
    network(true);
    awaitSince(from, READY + "=true");
  }

  @Test
  public void theBackgroundClosesAfterItsKeepAliveAndTheForegroundReconnects() throws Exception {
    connect(new AuthParams().setToken("alice"));
    // Schedules a disconnect 300 ms away; moving to the foreground before then cancels it, which
    // the ready check after 600 ms shows.
    controller.scheduleDisconnect(BRAND, 300);
    controller.connections.getConnection(BRAND).moveToForeground();
    Thread.sleep(600);
    assertTrue(controller.connections.isSocketReady(BRAND));
    controller.scheduleDisconnect(BRAND, 0);
    awaitSince(0, READY + "=false");
    int from = broadcasts.size();
    // Moving to the foreground after an immediate disconnect has to open the socket again.
    controller.connections.getConnection(BRAND).moveToForeground();
    awaitSince(from, READY + "=true");
  }

  @Test
  public void anExpiredTokenOrAFailedPinCloseTheConnectionForGood() throws Exception {
    // Both close codes must give the same result: the socket reports not ready and the
    // token-expired broadcast is sent.
    for (int code : new int[] {4401, 4407}) {
      connect(new AuthParams().setToken("alice"));
      int from = broadcasts.size();
      // Calls the registered socket's disconnect handler directly with the code, as if the server
      // had closed with it.
      controller.connections.getConnection(BRAND).registerSocket().onDisconnected("expired", code);
      awaitSince(from, READY + "=false", "BROADCAST_AMS_TOKEN_EXPIRED");
    }
    // a pin the server's certificate does not match closes the socket with code 1200
    int from = broadcasts.size();
    controller.connect(BRAND, new AuthParams().setToken("alice").addCertificatePin("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA="), null);
    awaitSince(from, "BROADCAST_CONNECTING_TO_SERVER_ERROR");
    // Waiting past the first retry delay shows that the failed pin is not retried.
    Thread.sleep(1500); // past the first retry delay
    assertFalse(controller.connections.getConnection(BRAND).isConnectionOpen());
    assertFalse(controller.connections.isSocketReady(BRAND));
  }

  @Test
  public void aDroppedSocketIsTriedAgainUntilTheServerIsBack() throws Exception {
    connect(new AuthParams().setToken("alice"));
    // Stopping the server drops the open socket, so the connection sees a closure it did not ask
    // for.
    server.shutdown();
    awaitSince(0, READY + "=false");
    int from = broadcasts.size();
    server = new MessagingServer();
    server.start();
    // Passes only once the retrying connection reaches the new server instance.
    awaitSince(from, READY + "=true");
  }
}
