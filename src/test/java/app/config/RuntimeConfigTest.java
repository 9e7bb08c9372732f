/*
 * Checks that a boolean resource can be overridden through the "lp_runtime_config" shared
 * preferences and that clearing the runtime config brings back the resource value.
 */
package app.config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.sdk.infra.SdkCore;
import ui.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeConfigTest {

  @Test
  public void overrideInPreferencesWinsUntilCleared() {
    Context app = RuntimeEnvironment.getApplication();
    SdkCore.instance.init(app);
    int id = R.bool.show_outbound_message;
    assertTrue(RuntimeConfig.getBooleanValue(id));
    // The key is the resource id as decimal text; commit writes synchronously, so the very next
    // read sees the override.
    app.getSharedPreferences("lp_runtime_config", Context.MODE_PRIVATE).edit()
        .putBoolean(String.valueOf(id), false).commit();
    assertFalse(RuntimeConfig.getBooleanValue(id));
    RuntimeConfig.clearRuntimeConfig();
    assertTrue(RuntimeConfig.getBooleanValue(id));
  }
}
