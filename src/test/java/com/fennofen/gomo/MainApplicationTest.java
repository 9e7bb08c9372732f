/*
 * Checks that the packages MainApplication returns give, by name, the three native modules and the
 * view manager that the JavaScript side asks for.
 */
package com.fennofen.gomo;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

  @Test
  public void packagesGiveTheModulesAndViewsJavaScriptAsksFor() {
    ReactApplicationContext context = new ReactApplicationContext(Host.app());
    // Host.module already fails on an absent name, so the equality guards the name the module
    // reports.
    for (String name : new String[] {"RNConfig", "RNeSIMSdk", "RNDLS"}) {
      assertEquals(name, Host.module(context, name).getName());
    }
    assertEquals("MyinfoWebview", Host.viewManager(context, "MyinfoWebview").getName());
  }
}
