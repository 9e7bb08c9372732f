/*
 * Wraps EuiccManager for one flow: install trims the activation code, registers a non-exported
 * receiver for a private action, then asks the eUICC to download and switch with a PendingIntent
 * aimed at that action. The receiver either opens the consent screen and waits for a further
 * broadcast, or unregisters itself and calls the listener with Success or Failure. isEuiccEnabled
 * reports whether the eUICC service exists and is on.
 */
package com.fennofen.dt.esimsdk.callback;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Downloads an eSIM profile through the device's eUICC and reports the outcome once.
 */
public final class ESimManager {
    private static final String ACTION_DOWNLOAD_RESULT = "com.fennofen.dt.esimsdk.DOWNLOAD_RESULT";
    private static final String LPA_HEADER = "LPA:";

    private final Context context;
    private final ComponentActivity activity;
    private final EuiccManager euiccManager;

    public ESimManager(Context context, ComponentActivity activity) {
        this.context = context;
        this.activity = activity;
        this.euiccManager = (EuiccManager) context.getSystemService(Context.EUICC_SERVICE);
    }

    public boolean isEuiccEnabled() {
        return euiccManager != null && euiccManager.isEnabled();
    }

    /**
     * Downloads and switches to the profile of lpaCode ("LPA:1$address$matchingId"); without the
     * LPA header the code is handed on as "1$address$matchingId". A result the user must resolve
     * opens the system's consent screen, whose answer comes back to the same receiver.
     */
    public void install(String lpaCode, boolean lpaHeaderEnabled, Function1<InstallState, Unit> listener) {
        // With the header off, "LPA:1$a$b" becomes "1$a$b"; with the header on, or a code lacking
        // the prefix, the code passes unchanged.
        String code = lpaHeaderEnabled || !lpaCode.startsWith(LPA_HEADER) ? lpaCode : lpaCode.substring(LPA_HEADER.length());
        Intent resultIntent = new Intent(ACTION_DOWNLOAD_RESULT).setPackage(context.getPackageName());
        // FLAG_MUTABLE lets the system add result extras to the broadcast; with request code 0 and
        // FLAG_UPDATE_CURRENT, a later install reuses the same PendingIntent.
        PendingIntent callback = PendingIntent.getBroadcast(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                int result = getResultCode();
                // A resolvable error keeps the receiver registered because the consent screen
                // answers through the same callback; if that screen cannot start, the receiver
                // unregisters and reports the exception's message.
                if (result == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
                    try {
                        euiccManager.startResolutionActivity(activity, 0, intent, callback);
                        return;
                    } catch (Exception e) {
                        context.unregisterReceiver(this);
                        listener.invoke(new InstallState.Failure(e.getMessage()));
                        return;
                    }
                }
                context.unregisterReceiver(this);
                if (result == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                    listener.invoke(new InstallState.Success());
                } else {
                    // The detailed code reads as 0 when the extra is absent.
                    int detail = intent.getIntExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, 0);
                    listener.invoke(new InstallState.Failure("eSim download failed, code " + detail));
                }
            }
        };
        // Registered before the download starts, so the result broadcast has a listener when it
        // arrives.
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ACTION_DOWNLOAD_RESULT), ContextCompat.RECEIVER_NOT_EXPORTED);
        euiccManager.downloadSubscription(DownloadableSubscription.forActivationCode(code), true, callback);
    }
}
