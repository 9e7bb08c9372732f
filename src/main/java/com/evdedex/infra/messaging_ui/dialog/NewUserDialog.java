package com.evdedex.infra.messaging_ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evdedex.infra.messaging_ui.Strings;

/**
 * One-button notice dialog. Its OK listener does nothing, so tapping OK only closes the dialog, as
 * AlertDialog buttons dismiss it by default.
 */
public class NewUserDialog extends DialogFragment {

	public static NewUserDialog newInstance() {
		return new NewUserDialog();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(Strings.NEW_USER_TITLE)
				.setMessage(Strings.NEW_USER_MESSAGE)
				.setPositiveButton(Strings.OK_BUTTON, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// do nothing
					}
				})
				.create();
	}
}
