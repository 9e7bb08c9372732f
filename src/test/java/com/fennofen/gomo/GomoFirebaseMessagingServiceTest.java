/*
 * Checks that the push messaging service badges the launcher from a message's JSON payload only
 * when its sequence is newer than the last one it took, and ignores older or unparsable payloads.
 */
package com.fennofen.gomo;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.fennofen.gomo.services.GomoFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GomoFirebaseMessagingServiceTest {

  /**
   * The payload travels as one raw string in the data bundle, next to a sender.
   */
  private static RemoteMessage message(String payload) {
    Bundle bundle = new Bundle();
    bundle.putString("from", "sender");
    bundle.putString("payload", payload);
    return new RemoteMessage(bundle);
  }

  @Test
  public void newerSequencesSetTheBadgeAndOlderOrMalformedOnesDoNot() {
    Host.installLauncher();
    GomoFirebaseMessagingService service =
        Robolectric.buildService(GomoFirebaseMessagingService.class).create().get();

    service.onMessageReceived(message("{\"sequence\":2,\"badge\":4}"));
    service.onMessageReceived(message("{\"sequence\":1,\"badge\":9}"));
    // Truncated JSON must neither throw out of onMessageReceived nor send a badge.
    service.onMessageReceived(message("{\"sequence\":"));
    service.onMessageReceived(message("{\"sequence\":3,\"badge\":0}"));

    // Sequence 1 is below 2 and the truncated payload has none, so only 4 and then 0 reach the
    // launcher; a count of 0 is still sent.
    assertEquals(Arrays.asList(4, 0), Host.badgeCounts());
  }
}
