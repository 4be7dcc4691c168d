package com.soltario.envelopes;

import android.os.AsyncTask;

import com.soltario.util.RESTClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the new password and token to the server off the UI thread and reports whether the server
 * accepted them.
 */
class ResetPasswordActivity$1$1 extends AsyncTask<String, Void, Boolean> {

	public final ResetPasswordActivity$1 clickListener;
	public final EEBAApplication application;

	public ResetPasswordActivity$1$1(ResetPasswordActivity$1 paramResetPasswordActivity$1, EEBAApplication paramEEBAApplication) {
		this.clickListener = paramResetPasswordActivity$1;
		this.application = paramEEBAApplication;
	}

	@Override
	public final Boolean doInBackground(String... params) {
		String password;
		password = params[0];
		boolean success = false;
		HashMap<String, String> postValues = new HashMap<String, String>();
		postValues.put("password", password);
		// The token comes from the activity field, not from params; only params[0] is read.
		postValues.put("token", clickListener.activity.resetToken);
		String url = clickListener.activity.getString(R.string.protocol) + clickListener.activity.getString(R.string.host)
			+ clickListener.activity.getString(R.string.reset_callback_url);
		try {
			String response = RESTClient.post(url, postValues);

			JSONObject jsonReponse = new JSONObject(response);
			try {
				// A response without a boolean "success" leaves success false.
				success = jsonReponse.getBoolean("success");
			} catch (JSONException e) {
			}
		} catch (Exception e) {
			// Any network or JSON parse failure shows a toast and returns false.
			application.showToast(R.string.failed_to_reset_password);
		}
		return Boolean.valueOf(success);
	}

	@Override
	public final void onPostExecute(Boolean success) {
		// Closes the progress dialog shown by the click listener before this task started.
		clickListener.activity.dismissDialog(418);
		if (success.booleanValue())
			clickListener.activity.showDialog(1);
		else
			clickListener.activity.showDialog(0);
	}
}
