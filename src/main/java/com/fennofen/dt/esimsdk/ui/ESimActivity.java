/*
 * Runs the activation screen. When the install button is pressed, the typed code is trimmed and
 * ESimInstaller parses it into a server address and a matching id. Those go to startInstallation,
 * whose callback writes each progress, success or error message into the status view.
 */
package com.fennofen.dt.esimsdk.ui;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import com.fennofen.dt.esimsdk.R;
import com.fennofen.dt.esimsdk.callback.ESimInstallCallback;
import com.fennofen.dt.esimsdk.callback.ESimInstaller;
import com.fennofen.dt.esimsdk.model.ActivationCode;
import com.fennofen.dt.esimsdk.model.ESimSdkError;

/**
 * The activation screen: takes an activation code ("LPA:1$address$matchingId"), installs it and
 * shows how the installation went.
 */
public class ESimActivity extends ComponentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_esim);
        ESimInstaller installer = new ESimInstaller(this);
        EditText codeField = findViewById(R.id.activation_code);
        TextView status = findViewById(R.id.status);
        // The listener captures the installer, field and status view made once in onCreate, so
        // every press reuses the same installer.
        findViewById(R.id.install).setOnClickListener(v -> {
            ActivationCode code = installer.parseBarcode(codeField.getText().toString().trim());
            // A code that parseBarcode cannot read comes back null, so no install starts and the
            // status shows the invalid-code text.
            if (code == null) {
                status.setText(R.string.esim_invalid_code);
                return;
            }
            installer.startInstallation(code.getSmdpAddress(), code.getMatchingId(), true, new ESimInstallCallback() {
                @Override
                public void onProgress(String msg) {
                    // Progress and success messages both replace the status text, so only the
                    // latest one is visible.
                    status.setText(msg);
                }

                @Override
                public void onSuccess(String msg) {
                    status.setText(msg);
                }

                @Override
                public void onError(ESimSdkError error) {
                    status.setText(error.getMessage());
                }
            });
        });
    }
}
