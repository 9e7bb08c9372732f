/*
 * Lists the native packages the React Native host loads and starts background work. getPackages
 * returns five packages, one of them built inline so RNConfigModule can be registered. onCreate
 * enqueues one run of GomoWorker. As a Configuration.Provider, the class hands WorkManager a
 * default configuration.
 */
package com.fennofen.gomo;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fennofen.digital.evdedex.EvdeDexPackage;
import com.fennofen.digital.myinfo.webview.MyinfoWebviewPackage;
import com.fennofen.dls.core.DLSReactPackage;
import com.fennofen.dt.esimsdk.ESimSdkPackage;
import com.fennofen.gomo.modules.RNConfigModule;
import com.fennofen.gomo.workers.GomoWorker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app: the React Native host asks it for its packages; at start it schedules GomoWorker.
 */
public class MainApplication extends Application implements Configuration.Provider {

  public List<ReactPackage> getPackages() {
    return Arrays.asList(
        new MyinfoWebviewPackage(),
        new ESimSdkPackage(),
        new DLSReactPackage(),
        new EvdeDexPackage(),
        // RNConfigModule has no package of its own
        new ReactPackage() {
          @Override
          public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            // A new RNConfigModule is built for each React context the host passes in; this inline
            // package adds no views.
            return Collections.singletonList(new RNConfigModule(reactContext));
          }

          @Override
          public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return Collections.emptyList();
          }
        });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // A one-time request is enqueued each time the application process starts, since onCreate runs
    // once per process.
    WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(GomoWorker.class));
  }

  @Override
  public Configuration getWorkManagerConfiguration() {
    // Builder defaults only: no custom worker factory, executor or logging level is set.
    return new Configuration.Builder().build();
  }
}
