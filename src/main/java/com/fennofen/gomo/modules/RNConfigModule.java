/*
 * Exposes device and app details to React Native JavaScript as constants of a bridge module, and
 * lets JavaScript set the launcher icon badge count through ShortcutBadger. getConstants builds a
 * new map from Build fields, a string resource and this app's package info; setBadgeCount uses the
 * current activity when there is one, else the application context.
 */
package com.fennofen.gomo.modules;

import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fennofen.gomo.release.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.util.HashMap;
import java.util.Map;

// RN-Config module to pass app & device state to react-native code
public class RNConfigModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public RNConfigModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();

    // get info
    PackageManager packageManager = this.reactContext.getPackageManager();
    String packageName = this.reactContext.getPackageName();

    // add to RN exported constants
    constants.put("deviceModel", Build.MODEL);
    constants.put("deviceVersion", Build.VERSION.RELEASE);
    constants.put("buildEnvironment", "production");
    constants.put("schema", reactContext.getString(R.string.schema));
    // If the package lookup throws, appVersion and buildVersion are left out of the map while the
    // other keys are still returned.
    try {
      constants.put("appVersion", packageManager.getPackageInfo(packageName, 0).versionName);
      constants.put("buildVersion", packageManager.getPackageInfo(packageName, 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    constants.put("bundleIdentifier", packageName);
    return constants;
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name, and the log calls below also use it as their
    // tag.
    return "RNConfig";
  }

  @ReactMethod
  public void setBadgeCount(int count) {
    // Any exception from badging is logged and swallowed, so the JavaScript caller gets no error.
    try {
      Log.d(getName(), "Setting the badge" + count);
      // prefer the current activity, fall back to the application context
      ContextWrapper context = getCurrentActivity();
      if (context == null) {
        context = getReactApplicationContext();
      }
      ShortcutBadger.applyCount(context, count);
    } catch (Exception e) {
      Log.e(getName(), "Error setting the badge", e);
    }
  }
}
