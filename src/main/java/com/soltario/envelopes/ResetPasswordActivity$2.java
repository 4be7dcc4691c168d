package com.soltario.envelopes;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Button handler that opens the main screen and closes this activity.
 */
class ResetPasswordActivity$2 implements android.content.DialogInterface.OnClickListener {

	public final ResetPasswordActivity activity;

	public ResetPasswordActivity$2(ResetPasswordActivity paramResetPasswordActivity) {
		this.activity = paramResetPasswordActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		Intent intent = new Intent(activity, MainScreenActivity.class);
		activity.startActivity(intent);
		// The activity is finished after startActivity, so Back does not return to the reset
		// screen.
		dialog.cancel();
		activity.finish();
	}
}
