package com.soltario.envelopes;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Login button handler: opens the main screen and removes the reset screen from the back stack.
 */
class ResetPasswordActivity$4 implements android.content.DialogInterface.OnClickListener {

	public final ResetPasswordActivity activity;

	public ResetPasswordActivity$4(ResetPasswordActivity paramResetPasswordActivity) {
		this.activity = paramResetPasswordActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		Intent intent = new Intent(activity, MainScreenActivity.class);
		activity.startActivity(intent);
		dialog.cancel();
		activity.finish();
	}
}
