package com.evdedex.infra.messaging_ui.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.evdedex.infra.messaging_ui.dialog.NewUserDialog;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import app.auth.AuthParams;
import app.auth.AuthType;
import app.sdk.messaging.MessagingController;
import sdk.core.infra.ConversationViewParams;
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
  private ConversationFragment screen;

  @Before
  public void setUp() throws Exception {
    server = new MessagingServer();
    server.start();
    // the app's JavaScript starts the SDK, then opens the conversation
    WritableMap init = new WritableMap();
    init.putString("brandId", BRAND);
    init.putString("appId", "app");
    init.putString("appInstallId", "install-1");
    TestPromise started = new TestPromise();
    ((RNEvdeDexModule) Host.module(new ReactApplicationContext(Host.app()), "EvdeDexModule")).init(init, started);
    await(() -> started.settled);
    Intent intent = new Intent(Host.app(), MessagingActivity.class).putExtra("brand_id", BRAND).putExtra("app_id", "app")
        .putExtra("auth_key", new AuthParams(AuthType.UN_AUTH)).putExtra("view_params", new ConversationViewParams(false));
    host = Robolectric.buildActivity(MessagingActivity.class, intent).setup();
    await(() -> (screen = (ConversationFragment) host.get().getSupportFragmentManager()
        .findFragmentByTag("evdedex_fragment")) != null && controller() != null && controller().connections.isSocketReady(BRAND));
  }

  @After
  public void tearDown() throws Exception {
    host.pause().stop().destroy();
    controller().scheduleDisconnect(BRAND, 0);
    await(() -> !controller().connections.getConnection(BRAND).isConnectionOpen());
    server.shutdown();
  }

  private static MessagingController controller() {
    return SessionManager.getInstance().getController();
  }

  /** Runs the main looper until the condition holds. */
  private static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue("timed out", System.currentTimeMillis() < end);
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The agent's console: a control API call, and what it answers. */
  private JSONObject control(String method, String path, String body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL("https://" + server.getHost() + path).openConnection();
    connection.setRequestMethod(method);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    try (InputStream in = connection.getInputStream()) {
      String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
      return new JSONObject(text.startsWith("[") ? "{\"list\":" + text + "}" : text);
    }
  }

  private Fragment child(String tag) {
    return screen.getChildFragmentManager().findFragmentByTag(tag);
  }

  @Test
  public void anExpiredUnauthenticatedUserIsToldANewOneStarts() throws Exception {
    // the server forgets the anonymous consumer: it gives a new one when the screen reconnects
    server.shutdown();
    server = new MessagingServer();
    server.start();
    await(() -> host.get().getSupportFragmentManager().findFragmentByTag(ConversationFragment.TAG) instanceof NewUserDialog);
    NewUserDialog dialog = (NewUserDialog) host.get().getSupportFragmentManager().findFragmentByTag(ConversationFragment.TAG);
    assertTrue(dialog.getDialog().isShowing());
    ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isAdded());
  }
}
