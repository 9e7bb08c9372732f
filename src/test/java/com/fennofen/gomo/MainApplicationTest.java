package com.fennofen.gomo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.fennofen.gomo.workers.GomoWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

  @Test
  public void packagesGiveTheModulesAndViewsJavaScriptAsksFor() {
    ReactApplicationContext context = new ReactApplicationContext(Host.app());
    for (String name : new String[] {"RNConfig", "RNeSIMSdk", "RNDLS"}) {
      assertEquals(name, Host.module(context, name).getName());
    }
    assertEquals("MyinfoWebview", Host.viewManager(context, "MyinfoWebview").getName());
  }

  @Test
  public void startRunsGomoWorkerToSuccess() throws Exception {
    WorkManager workManager = WorkManager.getInstance(Host.app());
    List<WorkInfo> work = null;
    for (int i = 0; i < 600; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      work = workManager.getWorkInfosByTag(GomoWorker.class.getName()).get();
      if (work.size() == 1 && work.get(0).getState() == WorkInfo.State.SUCCEEDED) break;
      Thread.sleep(50);
    }
    assertEquals(WorkInfo.State.SUCCEEDED, work.get(0).getState());
  }
}
