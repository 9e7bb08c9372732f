// Stand-in for the React Native host's start (React Native is not served here), run under
// Robolectric: it starts the stand-in messaging server (stubs/server) at the SDK's server host,
// then the app, asks each package for its modules and view managers, and calls them as
// JavaScript would, printing what comes back. The README's start command runs it.
package com.fennofen.gomo;

import androidx.activity.ComponentActivity;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.fennofen.gomo.server.MessagingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HostStart {
  private static final Promise PRINT = new Promise() {
    @Override public void resolve(Object value) {
      System.out.println("    resolved: " + value);
    }

    @Override public void reject(String code, String message) {
      System.out.println("    rejected: " + code + " " + message);
    }

    @Override public void reject(String code, String message, WritableMap userInfo) {
      reject(code, message);
    }

    @Override public void reject(Throwable throwable) {
      System.out.println("    rejected: " + throwable);
    }
  };

  /** Calls a module's @ReactMethod by name; a method that takes a promise gets one that prints. */
  private static void call(NativeModule module, String name, Object... args) throws Exception {
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)) {
        System.out.println("  " + module.getName() + "." + name + Arrays.toString(args));
        Object[] all = Arrays.copyOf(args, method.getParameterCount());
        // The printing promise goes right after the given arguments and any later parameters stay
        // null, whereas React Native passes a promise as the method's last parameter.
        if (all.length > args.length) all[args.length] = PRINT;
        // The call runs at once on the test's own thread, whereas React Native queues @ReactMethod
        // calls onto its native-modules thread.
        method.invoke(module, all);
      }
    }
  }

  @Test
  public void start() throws Exception {
    MessagingServer server = new MessagingServer();
    server.start();
    System.out.println("messaging server at https://" + server.getHost());
    try {
      startApp();
    } finally {
      server.shutdown();
    }
  }

  private void startApp() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    ReactApplicationContext context = new ReactApplicationContext(app);
    context.onHostResume(Robolectric.buildActivity(ComponentActivity.class).setup().get());
    for (ReactPackage reactPackage : app.getPackages()) {
      for (NativeModule module : reactPackage.createNativeModules(context)) {
        System.out.println("module " + module.getName() + ", constants "
            + ((ReactContextBaseJavaModule) module).getConstants());
        call(module, "setBadgeCount", 3);
        call(module, "isESIMSupported");
        call(module, "addESIM", "sin.prod.ondemandconnectivity.com", "DEMO-1", true);
        call(module, "parseEsimBarcodeData", "LPA:1$sin.prod.ondemandconnectivity.com$DEMO-1");
        call(module, "startActivation");
        call(module, "startActivationUsingQRCodeReader");
      }
      for (ViewManager manager : reactPackage.createViewManagers(context)) {
        System.out.println("view manager " + manager.getName());
        WritableMap props = Arguments.createMap();
        props.putString("myInfoMatchUrl", "https://app.example/callback");
        props.putString("src", "https://myinfo.example/authorise");
        manager.updateProperties(manager.createViewInstance(new ThemedReactContext(context, app)), props);
        System.out.println("  props set: " + props);
      }
    }
    // React Native would deliver these events to JavaScript listeners, but the stub context only
    // records them in order.
    System.out.println("events sent to JavaScript: " + context.getEmittedEvents());
  }
}
