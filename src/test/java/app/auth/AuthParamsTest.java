/*
 * Checks AuthParams rules: how setting credentials switches its AuthType, how certificate pins get
 * normalized, and that a Parcel round trip keeps every field.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AuthParamsTest {

  @Test
  public void aNonEmptyUsernamePasswordOrTokenSwitchesTheTypeToAuth() {
    // An empty username and a null password leave the default type, SIGN_UP, in place.
    assertEquals(AuthType.SIGN_UP, new AuthParams().setUsername("").setPassword(null).getAuthType());
    assertEquals(AuthType.AUTH, new AuthParams().setUsername("user").getAuthType());
    assertEquals(AuthType.AUTH, new AuthParams(AuthType.UN_AUTH).setPassword("secret").getAuthType());
    // An empty token leaves UN_AUTH as it is; a non-empty token then switches it to AUTH.
    AuthParams unAuth = new AuthParams(AuthType.UN_AUTH).setToken("");
    assertEquals(AuthType.UN_AUTH, unAuth.getAuthType());
    assertEquals(AuthType.AUTH, unAuth.setToken("jwt").getAuthType());
  }

  @Test
  public void certificatePinsGetTheSha256PrefixOnceAndEmptyOnesAreDropped() {
    // "abc" gains the prefix, "sha256/def" keeps its single prefix, and "" is dropped.
    AuthParams params = new AuthParams().addCertificatePin("abc").addCertificatePin("sha256/def").addCertificatePin("");
    assertEquals(Arrays.asList("sha256/abc", "sha256/def"), params.getCertificatePins());
  }

  @Test
  public void parcelRoundTripKeepsEveryFieldAndANullType() {
    AuthParams back = roundTrip(new AuthParams().setUsername("user").setPassword("secret").setToken("jwt").addCertificatePin("abc"));
    assertEquals(Arrays.asList("user", "secret", "jwt"), Arrays.asList(back.getUsername(), back.getPassword(), back.getToken()));
    assertEquals(Arrays.asList("sha256/abc"), back.getCertificatePins());
    assertEquals(AuthType.AUTH, back.getAuthType());
    // rememberMe was never set, so it must read false after the trip.
    assertFalse(back.isRememberMe());
    assertEquals(AuthType.UN_AUTH, roundTrip(new AuthParams(AuthType.UN_AUTH)).getAuthType());
    // The cast picks the AuthType constructor; a null type must be written and read back as null.
    assertNull(roundTrip(new AuthParams((AuthType) null)).getAuthType());
  }

  /**
   * Writes into a fresh Parcel, rewinds to position 0 so CREATOR reads from the start, and
   * recycles the Parcel even if reading throws.
   */
  private static AuthParams roundTrip(AuthParams params) {
    Parcel parcel = Parcel.obtain();
    try {
      params.writeToParcel(parcel, 0);
      parcel.setDataPosition(0);
      return AuthParams.CREATOR.createFromParcel(parcel);
    } finally {
      parcel.recycle();
    }
  }
}
