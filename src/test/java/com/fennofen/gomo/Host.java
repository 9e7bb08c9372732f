/*
 * Helpers the tests share. They find a native module or view manager by name across the packages
 * MainApplication returns, and run the Robolectric main looper until a condition holds. They also
 * register a home screen app with Robolectric's package manager, then read back the badge counts
 * the application broadcast. installLauncher has to run before the code under test sends a badge,
 * and badgeCounts reads every broadcast sent so far in that test's sandbox.
 */
package com.fennofen.gomo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The React Native host's part in tests: the app's packages, and a launcher that shows badges. */
public final class Host {
  /**
   * Both ends use this action: installLauncher resolves it to the home app, and badgeCounts keeps
   * only broadcasts with it.
   */
  private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

  private Host() {
  }

  public static MainApplication app() {
    return (MainApplication) RuntimeEnvironment.getApplication();
  }

  /**
   * Returns the first module with that name, in the order getPackages gives the packages, and
   * calls createNativeModules on each package it passes. A name no package has fails the test
   * rather than giving null.
   */
  public static NativeModule module(ReactApplicationContext context, String name) {
    for (ReactPackage reactPackage : app().getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        if (module.getName().equals(name)) return module;
      }
    }
    throw new AssertionError("no module " + name);
  }

  /**
   * Same search as module, over createViewManagers.
   */
  public static ViewManager viewManager(ReactApplicationContext context, String name) {
    for (ReactPackage reactPackage : app().getPackages()) {
      for (ViewManager manager : reactPackage.createViewManagers(context)) {
        if (manager.getName().equals(name)) return manager;
      }
    }
    throw new AssertionError("no view manager " + name);
  }

  /**
   * Lets a condition throw checked exceptions, which await rethrows wrapped in an AssertionError.
   */
  public interface Condition {
    boolean holds() throws Exception;
  }

  /** Runs the main looper (which delivers the broadcasts) until the condition holds. */
  public static void await(Condition condition) {
    // The 20-second limit is wall-clock time. The timeout's AssertionError is an Error, so it
    // passes the catch below unwrapped.
    long end = System.currentTimeMillis() + 20000;
    try {
      while (!condition.holds()) {
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", System.currentTimeMillis() < end);
        Thread.sleep(20);
      }
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    // One more idle, so work posted by the step that made the condition hold also runs before the
    // caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** A home screen app that takes badge counts, and the app's launcher entry it badges. */
  public static void installLauncher() {
    ComponentName entry = new ComponentName(app(), "com.fennofen.gomo.MainActivity");
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    // Robolectric's addIntentFilterForActivity needs the activity to be known, so it is added
    // first if absent.
    shadowOf(app().getPackageManager()).addActivityIfNotPresent(entry);
    shadowOf(app().getPackageManager()).addIntentFilterForActivity(entry, launcher);
    ResolveInfo home = new ResolveInfo();
    home.activityInfo = new ActivityInfo();
    home.activityInfo.packageName = "org.example.home";
    home.activityInfo.name = "org.example.home.Home";
    // One ResolveInfo answers both the home query and the badge action query, so either lookup
    // finds the same home app.
    shadowOf(app().getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
    shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_ACTION), home);
  }

  /** The badge counts the launcher was sent, in order. */
  public static List<Integer> badgeCounts() {
    List<Integer> counts = new ArrayList<>();
    for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
      // A badge intent without the count extra is recorded as -1.
      if (BADGE_ACTION.equals(intent.getAction())) counts.add(intent.getIntExtra("badge_count", -1));
    }
    return counts;
  }
}
