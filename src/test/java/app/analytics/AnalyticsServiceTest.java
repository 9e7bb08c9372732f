/*
 * Drives AnalyticsService through ConversationEvents and AnalyticsBridge with Loggos shadowed,
 * checking when queued events are sent as a batch, what each batch holds, and how a
 * not-initialized error leads to Loggos being initialized again from the stored domain. No batch
 * is answered on its own: each test calls the captured callback by hand, so the order of sends and
 * answers is fully set by the test.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;

import app.analytics.bridge.AnalyticsBridge;
import app.sdk.core.analytics.events.ConversationEvents;
import app.sdk.core.loggos.Loggos;
import app.sdk.core.loggos.LoggosRequest;
import app.sdk.infra.SdkCore;
import app.sdk.infra.settings.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;

import sdk.core.infra.SessionType;

/**
 * Loggos posts only to https://{loggos domain}/..., so no plain-http local server can stand in;
 * the batches are observed where AnalyticsService hands them over: Loggos.send with its queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsServiceTest.LoggosEdge.class, instrumentedPackages = "app.sdk.core.loggos")
public class AnalyticsServiceTest {
  /**
   * One shared instance passed to onError in the retry test, where this error is expected to make
   * the service initialize Loggos again and resend.
   */
  private static final Exception NOT_INITIALIZED = new Exception("Loggos is not initialized.");

  /** Records each batch Loggos is handed and the domains it is initialized with. */
  @Implements(Loggos.class)
  public static class LoggosEdge {
    /**
     * Each batch as "eventKey@value" strings, the value being the second property, which for these
     * events is the first argument of the tracking call, e.g. "lpf_has_active_conversation@brand".
     */
    final List<List<String>> batches = new ArrayList<>();
    final List<String> domains = new ArrayList<>();
    /**
     * Only the latest batch's callback is kept; calling it answers that batch.
     */
    LoggosRequest.ResponseCallback callback;

    @Implementation
    protected void initialize(String domain, String brandId, List<String> headers) {
      domains.add(domain);
    }

    @Implementation
    protected void send(HashMap<String, Object> userProperties, Queue<AnalyticsEvent> queue, LoggosRequest.ResponseCallback cb) {
      List<String> keys = new ArrayList<>();
      // Assumes every event has at least two properties; an event with fewer would throw here.
      for (AnalyticsEvent event : queue) keys.add(event.getEventKey() + "@" + event.getEventProperties()[1].getPropertyValue());
      batches.add(keys);
      callback = cb;
    }
  }

  private LoggosEdge loggos;
  private ConversationEvents events;

  @Before
  public void setUp() {
    SdkCore.instance.init(RuntimeEnvironment.getApplication());
    loggos = Shadow.extract(SdkCore.instance.getLoggos());
    // Cleared so each test sees only its own batches and domains from the SdkCore-held Loggos.
    loggos.batches.clear();
    loggos.domains.clear();
    AnalyticsService service = new AnalyticsService();
    service.initialize(RuntimeEnvironment.getApplication(), "brand", "app");
    events = new ConversationEvents(service);
  }

  @Test
  public void tenEventsGoOutAsOneBatchAndOnlyTheSentTenLeaveTheQueue() {
    // Nine events stay queued, so no batch yet; the tenth triggers the send.
    for (int i = 0; i < 9; i++) events.trackCheckActiveConversation("brand", null);
    assertEquals(0, loggos.batches.size());
    events.trackCheckActiveConversation("brand", null);
    // Tracked after the tenth send but before its answer, so batch 0 must still be exactly ten
    // copies.
    events.trackCheckAgentId("other", null); // queued while the first batch is still being sent
    assertEquals(Collections.nCopies(10, "lpf_has_active_conversation@brand"), loggos.batches.get(0));
    // Success removes only the ten that were sent; the "other" event stays at the head of the
    // queue.
    loggos.callback.onSuccess("ok");
    // One left plus eight makes nine, still short of ten, so no second batch; the next event makes
    // ten, with "other" first.
    for (int i = 0; i < 8; i++) events.trackCheckActiveConversation("brand", null);
    assertEquals(1, loggos.batches.size());
    events.trackCheckActiveConversation("brand", null);
    assertEquals("lpf_get_agent_profile@other", loggos.batches.get(1).get(0));
    assertEquals(10, loggos.batches.get(1).size());
  }

  @Test
  public void logoutAndHandlePushFromTheBridgeGoOutAtOnce() {
    AnalyticsBridge bridge = AnalyticsBridge.Companion.getInstance();
    // Logout is sent at once as a batch of one, without waiting for ten events.
    bridge.trackLogout(ApiVersion.VERSION_2, "brand", System.currentTimeMillis(), true, false, SessionType.ALL, null);
    assertEquals(Collections.singletonList("lpf_logout@brand"), loggos.batches.get(0));
    loggos.callback.onSuccess("ok");
    bridge.trackPushReceived(ApiVersion.VERSION_2, RuntimeEnvironment.getApplication(), "brand", true, null, null);
    // Push handling is likewise sent alone, as its own batch.
    assertEquals(Collections.singletonList("lpf_handle_push@brand"), loggos.batches.get(1));
    loggos.callback.onSuccess("ok");
  }

  @Test
  public void notInitializedRetriesFromTheStoredDomainAtMostFourTimes() {
    // The domain the service is expected to read back when Loggos reports it is not initialized.
    SettingsStore.getInstance().setString("loggos", "brand", "loggos.example");
    events.trackLogout(ApiVersion.VERSION_2, "brand", "1s", true, false, SessionType.ALL, null);
    // Each of the first four errors initializes Loggos with the stored domain and resends, giving
    // 1 + 4 = 5 batches; the fifth error neither initializes nor resends.
    for (int i = 0; i < 5; i++) loggos.callback.onError(Collections.emptyList(), NOT_INITIALIZED);
    assertEquals(5, loggos.batches.size());
    assertEquals(Collections.nCopies(4, "loggos.example"), loggos.domains);
    // A later logout is still sent as batch six, and an HTTP 500 error then brings no further
    // batch.
    events.trackLogout(ApiVersion.VERSION_2, "brand", "1s", true, false, SessionType.ALL, null);
    loggos.callback.onError(Collections.emptyList(), new IOException("HTTP 500"));
    assertEquals(6, loggos.batches.size());
  }
}
