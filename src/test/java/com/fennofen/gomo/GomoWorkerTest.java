package com.fennofen.gomo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.fennofen.gomo.workers.GomoWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Runs in a sandbox of its own: WorkManager's instance is static, so in a shared one it would still
 * belong to an earlier test's application and main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fennofen.gomo.workers")
public class GomoWorkerTest {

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
