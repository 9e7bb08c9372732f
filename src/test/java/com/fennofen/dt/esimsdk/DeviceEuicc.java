/*
 * Replaces EuiccManager under Robolectric: downloadSubscription only records the encoded
 * activation code and the callback PendingIntent in static fields. A test then calls answer, which
 * sends that callback with the chosen result code and optional details and idles the main looper
 * so the receivers run. Each new download overwrites the one recorded before it.
 */
package com.fennofen.dt.esimsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEuiccManager;

/** The device's eUICC: keeps the download asked of it until the test answers it. */
@Implements(EuiccManager.class)
public class DeviceEuicc extends ShadowEuiccManager {
  static String activationCode;
  private static PendingIntent callback;

  @Implementation
  protected void downloadSubscription(DownloadableSubscription subscription, boolean switchAfterDownload,
      PendingIntent callbackIntent) {
    activationCode = subscription.getEncodedActivationCode();
    callback = callbackIntent;
  }

  static void answer(int resultCode) throws PendingIntent.CanceledException {
    answer(resultCode, null);
  }

  static void answer(int resultCode, Intent details) throws PendingIntent.CanceledException {
    // A download must have been requested first, because callback stays unset until
    // downloadSubscription runs.
    callback.send(RuntimeEnvironment.getApplication(), resultCode, details);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
