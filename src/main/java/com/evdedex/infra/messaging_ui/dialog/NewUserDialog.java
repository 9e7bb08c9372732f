/*
 * Shows a one-button informational alert built from string resources; tapping the button only
 * dismisses it, because its listener does nothing.
 */
package com.evdedex.infra.messaging_ui.dialog;

import com.evdedex.infra.messaging_ui.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;


public class NewUserDialog extends DialogFragment {

	/**
	 * Takes no arguments, so the fragment carries no state of its own to restore.
	 */
	public static NewUserDialog newInstance() {
		return new NewUserDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.new_user_title)
				.setMessage(R.string.new_user_message)
				.setPositiveButton(R.string.new_user_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.create();
	}
}
