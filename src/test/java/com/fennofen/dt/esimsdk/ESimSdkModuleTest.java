/*
 * Tests the RNeSIMSdk module through the React bridge, with DeviceEuicc as the EuiccManager shadow
 * so install requests are captured and answered by the test. setUp resumes the React context with
 * a plain ComponentActivity and enables the eUICC. The tests cover support detection, rejected
 * arguments, the results of install, timeout and termination, consent resolution, barcode parsing
 * and the activation screen. Results are read from the TestPromise fields value, code and error,
 * either as soon as a call returns or after the main looper has been idled.
 */
package com.fennofen.dt.esimsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.euicc.EuiccManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.fennofen.dt.esimsdk.ui.ESimActivity;
import com.fennofen.gomo.Host;
import com.fennofen.gomo.TestPromise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceEuicc.class)
public class ESimSdkModuleTest {
  private static final String ADDRESS = "sin.prod.ondemandconnectivity.com";
  private ReactApplicationContext context;
  private eSIMSdkModule module;
  private ComponentActivity activity;

  @Before
  public void setUp() {
    context = new ReactApplicationContext(Host.app());
    module = (eSIMSdkModule) Host.module(context, "RNeSIMSdk");
    activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    // Makes the activity the context's current one, which the module uses; the last test passes
    // null to cover the case without one.
    context.onHostResume(activity);
    setEuiccEnabled(true);
  }

  private void setEuiccEnabled(boolean enabled) {
    // Shadow.extract returns the DeviceEuicc behind the app's EuiccManager, so setIsEnabled
    // controls what the module sees as eUICC support.
    DeviceEuicc euicc = Shadow.extract(Host.app().getSystemService(EuiccManager.class));
    euicc.setIsEnabled(enabled);
  }

  private TestPromise addESIM(String address, String matchingId) {
    TestPromise promise = new TestPromise();
    module.addESIM(address, matchingId, true, promise);
    return promise;
  }

  @Test
  public void supportFollowsTheEuicc() {
    TestPromise supported = new TestPromise();
    module.isESIMSupported(supported);
    setEuiccEnabled(false);
    TestPromise unsupported = new TestPromise();
    module.isESIMSupported(unsupported);
    assertEquals(true, supported.value);
    assertEquals(false, unsupported.value);
  }

  @Test
  public void addESIMRejectsWhatCannotBeInstalled() {
    // The cases give different codes: another address is rejected with -1002, a blank matching id
    // with -1003, and a disabled eUICC with -1001.
    assertEquals("-1002", addESIM("other.example.com", "ID-1").code);
    assertEquals("-1003", addESIM(ADDRESS, " ").code);
    setEuiccEnabled(false);
    assertEquals("-1001", addESIM(ADDRESS, "ID-1").code);
  }

  @Test
  public void addESIMInstallsTheProfileAndReportsTheDevicesAnswer() throws Exception {
    TestPromise installed = addESIM(ADDRESS, "ID-1");
    // Shows the activation code is built as "LPA:1$", then the address, then "$", then the
    // matching id.
    assertEquals("LPA:1$" + ADDRESS + "$ID-1", DeviceEuicc.activationCode);
    DeviceEuicc.answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK);
    assertEquals(true, installed.value);

    TestPromise failed = addESIM(ADDRESS, "ID-2");
    DeviceEuicc.answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR);
    assertEquals("-1005", failed.code);
  }

  @Test
  public void aTimedOutInstallDoesNotSpoilTheNextOne() throws Exception {
    TestPromise timedOut = addESIM(ADDRESS, "ID-1");
    // Two minutes of looper time are enough for the module's timeout to reject the install with
    // -1004.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
    assertEquals("-1004", timedOut.code);

    TestPromise next = addESIM(ADDRESS, "ID-2");
    DeviceEuicc.answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK);
    // The second install still resolves true from the device's answer, so nothing left over from
    // the timed-out one interferes with it.
    assertEquals(true, next.value);
  }

  @Test
  public void terminateInstallationEndsTheInstallAndStopsTheTimeout() throws Exception {
    TestPromise installing = addESIM(ADDRESS, "ID-1");
    TestPromise terminated = new TestPromise();
    module.terminateInstallation(terminated);
    assertEquals("-1006", installing.code);
    // Idling past any timeout shows the terminated install keeps -1006 and is not rejected again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    // the device's late answer reaches neither promise
    DeviceEuicc.answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR);
    assertEquals(true, terminated.value);
    assertNull(terminated.code);
    assertEquals("-1006", installing.code);
  }

  @Test
  public void theDevicesConsentScreenOpensOverTheRecreatedActivity() throws Exception {
    // The first call is made while the setUp activity is current; the consent screen must then
    // open over the activity resumed afterwards.
    module.isESIMSupported(new TestPromise());
    ComponentActivity recreated = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    context.onHostResume(recreated);
    addESIM(ADDRESS, "ID-1");
    PendingIntent consent = PendingIntent.getActivity(Host.app(), 0, new Intent("consent"), PendingIntent.FLAG_IMMUTABLE);
    DeviceEuicc.answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR,
        new Intent().putExtra("android.telephony.euicc.extra.EMBEDDED_SUBSCRIPTION_RESOLUTION_INTENT", consent));
    assertNotNull(shadowOf(recreated).getLastIntentSenderRequest());
  }

  @Test
  public void parseEsimBarcodeDataSplitsTheActivationCode() {
    TestPromise parsed = new TestPromise();
    module.parseEsimBarcodeData("LPA:1$" + ADDRESS + "$ID-1", parsed);
    TestPromise unparsed = new TestPromise();
    module.parseEsimBarcodeData("LPA:1$" + ADDRESS, unparsed);
    assertEquals(ADDRESS, ((ReadableMap) parsed.value).getString("smdpAddress"));
    assertEquals("ID-1", ((ReadableMap) parsed.value).getString("matchingId"));
    // Without a second "$" part, matchingId comes back as null, while the address is still parsed.
    assertTrue(((ReadableMap) unparsed.value).isNull("matchingId"));
  }

  @Test
  public void qrCodeReaderIsNotThere() {
    TestPromise promise = new TestPromise();
    module.startActivationUsingQRCodeReader(promise);
    assertEquals("404", promise.code);
  }

  @Test
  public void startActivationOpensTheActivationScreenWhichInstallsTheCode() throws Exception {
    TestPromise started = new TestPromise();
    module.startActivation(started);
    // startActivation resolves true and starts ESimActivity from the current activity; that intent
    // is then used to build the screen.
    Intent opened = shadowOf(activity).getNextStartedActivity();
    assertEquals(true, started.value);
    assertEquals(ESimActivity.class.getName(), opened.getComponent().getClassName());

    ESimActivity screen = Robolectric.buildActivity(ESimActivity.class, opened).setup().get();
    ((EditText) screen.findViewById(R.id.activation_code)).setText("LPA:1$" + ADDRESS + "$ID-9");
    screen.findViewById(R.id.install).performClick();
    // The screen's install goes through the same shadow, so the activation code typed into the
    // screen is the one recorded, and OK sets the status text.
    DeviceEuicc.answer(EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK);
    assertEquals("LPA:1$" + ADDRESS + "$ID-9", DeviceEuicc.activationCode);
    assertEquals("eSim installation success !", ((TextView) screen.findViewById(R.id.status)).getText().toString());
  }

  @Test
  public void withoutAnActivityStartActivationStillResolvesAndTheOthersReject() {
    context.onHostResume(null);
    TestPromise started = new TestPromise();
    module.startActivation(started);
    assertEquals(true, started.value);
    // With no current activity, startActivation still resolves with no error code, while
    // terminateInstallation, parseEsimBarcodeData and addESIM each reject.
    assertFalse(started.code != null);
    TestPromise terminated = new TestPromise();
    module.terminateInstallation(terminated);
    TestPromise parsed = new TestPromise();
    module.parseEsimBarcodeData("LPA:1$" + ADDRESS + "$ID-1", parsed);
    assertNotNull(addESIM(ADDRESS, "ID-1").error);
    assertNotNull(terminated.error);
    assertNotNull(parsed.error);
  }
}
