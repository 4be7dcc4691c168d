package com.soltario.envelopes;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import com.soltario.util.Validate;

/**
 * Checks the password field and starts the reset request.
 */
class ResetPasswordActivity$1 implements android.view.View.OnClickListener {

	public final ResetPasswordActivity activity;
	public final EditText passwordField;

	public ResetPasswordActivity$1(ResetPasswordActivity paramResetPasswordActivity, EditText paramEditText) {
		this.activity = paramResetPasswordActivity;
		this.passwordField = paramEditText;
	}

	@Override
	public final void onClick(View v) {
		EEBAApplication app = (EEBAApplication) activity.getApplication();
		// An empty password only shows a toast and sends nothing.
		if (!Validate.checkNotEmpty(passwordField)) {
			app.showToast(R.string.missing_password);
		} else {
			// Shown before the task starts; onPostExecute dismisses it.
			activity.showDialog(418);
			AsyncTask<String, Void, Boolean> resetter = new ResetPasswordActivity$1$1(this, app);
			resetter.execute(new String[] { passwordField.getText().toString(), activity.resetToken });
		}
	}

}
