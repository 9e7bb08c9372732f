/*
 * Checks the constants RNConfig exports to JavaScript, and that setBadgeCount sends a single badge
 * broadcast to the launcher Host registers.
 */
package com.fennofen.gomo;

import static org.junit.Assert.assertEquals;

import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.fennofen.gomo.modules.RNConfigModule;
import com.fennofen.gomo.release.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RNConfigModuleTest {
  /**
   * Built anew for each test, since JUnit makes a new instance of the class per test method.
   */
  private final RNConfigModule module =
      (RNConfigModule) Host.module(new ReactApplicationContext(Host.app()), "RNConfig");

  @Test
  public void constantsDescribeTheAppAndDevice() {
    Map<String, Object> constants = module.getConstants();
    assertEquals(Build.MODEL, constants.get("deviceModel"));
    assertEquals(Build.VERSION.RELEASE, constants.get("deviceVersion"));
    // These expect the release package's resources and version values; another build type or
    // version changes them.
    assertEquals("production", constants.get("buildEnvironment"));
    assertEquals(Host.app().getString(R.string.schema), constants.get("schema"));
    assertEquals("1.0", constants.get("appVersion"));
    // Compared as an Integer, so a String or Long value would fail.
    assertEquals(1, constants.get("buildVersion"));
    assertEquals("com.fennofen.gomo.release", constants.get("bundleIdentifier"));
  }

  @Test
  public void setBadgeCountBadgesTheLauncher() {
    Host.installLauncher();
    module.setBadgeCount(5);
    // Exactly one broadcast, with count 5.
    assertEquals(Arrays.asList(5), Host.badgeCounts());
  }
}
