/*
 * Defines a WorkManager worker whose doWork only writes a debug log line and reports success at
 * once, so work scheduled with it performs no task and is not retried.
 */
package com.fennofen.gomo.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class GomoWorker extends Worker {

    public GomoWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Log.d("MyWorker", "Performing long running task in scheduled job");
        return ListenableWorker.Result.success();
    }
}
