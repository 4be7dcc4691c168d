package com.soltario.envelopes;

import android.content.DialogInterface;

/**
 * Closes the dialog and the activity without opening another screen.
 */
class ResetPasswordActivity$3 implements android.content.DialogInterface.OnClickListener {
	
	public final ResetPasswordActivity activity;
	
	public ResetPasswordActivity$3(ResetPasswordActivity resetpasswordactivity) {
		activity = resetpasswordactivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
		activity.finish();
	}

}
