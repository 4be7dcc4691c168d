/*
 * Lets a user set a new password from a link that carries a reset token. onResume reads the token
 * from the launch URI, builds the form and records itself in the static shown field. A submit
 * click checks that the field is not empty, shows progress dialog 418 and starts
 * PasswordResetTask. That task posts the password and token to a URL built from three string
 * resources, then reports through the screen that shown points to when it finishes. That screen
 * shows failure dialog 0 or success dialog 1. The Try again and Login buttons both open
 * MainScreenActivity and close this screen, while the no button only closes it.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.soltario.util.RESTClient;
import com.soltario.util.Validate;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPasswordActivity extends EEBAActivity {

    /**
     * Read from the launch URI's "token" query parameter on each resume. It keeps its earlier
     * value, null on a fresh instance, when the intent has no data URI.
     */
    public String resetToken;

    /** The reset screen now shown; a rotation while a request runs replaces the one that sent it. */
    static ResetPasswordActivity shown;

    @Override
    public final Dialog onCreateDialog(int id, Bundle args) {
        // Only ids 0 and 1 are built here. Any other id, including the 418 progress dialog, goes
        // to dialogBuilder.
        switch (id) {
        case 0:
            AlertDialog.Builder msg = new AlertDialog.Builder(this);
            // Try again does not reopen the form; its listener leaves for the main screen.
            msg.setMessage(getString(R.string.reset_password_failure))
                .setPositiveButton(R.string.Tryagain, new FailureTryAgainClickListener(this));
            return msg.create();

        case 1:
            AlertDialog.Builder successMsg = new AlertDialog.Builder(this);
            // Not cancelable, so back cannot dismiss it; the user must choose Login or no.
            successMsg.setMessage(getString(R.string.reset_password_success))
                .setCancelable(false)
                .setPositiveButton(R.string.Login, new SuccessLoginClickListener(this))
                .setNegativeButton(R.string.no, new SuccessNoClickListener(this));
            return successMsg.create();
        }
        return dialogBuilder.createDialog(id, args);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Extract the token from the URL that was used to launch this activity
        Uri launchUri = getIntent().getData();
        if (launchUri != null) {
            resetToken = launchUri.getQueryParameter("token");
        }
        setTitle(R.string.resetting_password);
        // Each resume inflates a fresh view tree, so the field and button are looked up again and
        // given new listeners.
        setContentView(R.layout.reset_password);

        // Get various ui elements used in resetting
        final EditText password = (EditText) findViewById(R.id.reset_password);
        Button resetButton = (Button) findViewById(R.id.reset_password_submit);

        // Handle when submit has been clicked
        resetButton.setOnClickListener(new ResetClickListener(this, password));
        // Set last, so a running task delivers its result to the most recently resumed screen.
        shown = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A screen destroyed after another has registered must not clear that newer registration.
        if (shown == this) {
            shown = null;
        }
    }

    static class ResetClickListener implements android.view.View.OnClickListener {

        public final ResetPasswordActivity activity;
        public final EditText passwordField;

        public ResetClickListener(ResetPasswordActivity paramResetPasswordActivity, EditText paramEditText) {
            this.activity = paramResetPasswordActivity;
            this.passwordField = paramEditText;
        }

        @Override
        public final void onClick(View v) {
            EEBAApplication app = (EEBAApplication) activity.getApplication();
            // An empty field gets only a toast, with no progress dialog and no request.
            if (!Validate.checkNotEmpty(passwordField)) {
                app.showToast(R.string.missing_password);
            } else {
                // Dialog 418 is built by dialogBuilder and removed in onPostExecute.
                activity.showDialog(418);
                AsyncTask<String, Void, Boolean> resetter = new PasswordResetTask(this, app);
                // doInBackground reads only params[0]; the posted token comes from the activity's
                // resetToken field.
                resetter.execute(new String[] { passwordField.getText().toString(), activity.resetToken });
            }
        }

    }

    static class PasswordResetTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Holds the screen that started the task; onPostExecute uses shown instead.
         */
        public final ResetClickListener clickListener;
        public final EEBAApplication application;

        public PasswordResetTask(ResetClickListener paramResetClickListener, EEBAApplication paramEEBAApplication) {
            this.clickListener = paramResetClickListener;
            this.application = paramEEBAApplication;
        }

        @Override
        public final Boolean doInBackground(String... params) {
            String password;
            password = params[0];
            boolean success = false;
            HashMap<String, String> postValues = new HashMap<String, String>();
            postValues.put("password", password);
            postValues.put("token", clickListener.activity.resetToken);
            // The three resource strings are joined as they are, so each must carry its own
            // separators.
            String url = clickListener.activity.getString(R.string.protocol) + clickListener.activity.getString(R.string.host)
                + clickListener.activity.getString(R.string.reset_callback_url);
            try {
                String response = RESTClient.post(url, postValues);

                JSONObject jsonReponse = new JSONObject(response);
                // If the reply parses but has no boolean "success", success stays false and no
                // toast appears; only the failure dialog follows.
                try {
                    success = jsonReponse.getBoolean("success");
                } catch (JSONException e) {
                }
            } catch (Exception e) {
                // Any network or JSON parse failure shows a toast and returns false. A toast needs
                // the main thread.
                clickListener.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        application.showToast(R.string.failed_to_reset_password);
                    }
                });
            }
            // False covers a refused reset, a missing flag and any exception.
            return Boolean.valueOf(success);
        }

        @Override
        public final void onPostExecute(Boolean success) {
            // The result goes to the reset screen now shown, which after a rotation is not the
            // one that started this task; with none left open, there is nothing to show.
            ResetPasswordActivity activity = shown;
            if (activity == null)
                return;
            // Closes the progress dialog shown by the click listener before this task started (a
            // rotated screen restores it); removeDialog does not throw where it was never shown.
            activity.removeDialog(418);
            if (success.booleanValue())
                activity.showDialog(1);
            else
                activity.showDialog(0);
        }
    }

    static class FailureTryAgainClickListener implements android.content.DialogInterface.OnClickListener {

        public final ResetPasswordActivity activity;

        public FailureTryAgainClickListener(ResetPasswordActivity paramResetPasswordActivity) {
            this.activity = paramResetPasswordActivity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int whichButton) {
            // Starts the main screen before finishing, so the user lands there rather than on the
            // previous screen.
            Intent intent = new Intent(activity, MainScreenActivity.class);
            activity.startActivity(intent);
            dialog.cancel();
            activity.finish();
        }
    }

    static class SuccessNoClickListener implements android.content.DialogInterface.OnClickListener {

        public final ResetPasswordActivity activity;

        public SuccessNoClickListener(ResetPasswordActivity resetpasswordactivity) {
            activity = resetpasswordactivity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            // Finishes without opening another screen.
            dialog.cancel();
            activity.finish();
        }

    }

    static class SuccessLoginClickListener implements android.content.DialogInterface.OnClickListener {

        public final ResetPasswordActivity activity;

        public SuccessLoginClickListener(ResetPasswordActivity paramResetPasswordActivity) {
            this.activity = paramResetPasswordActivity;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            // Same route as Try again: the main screen opens and this screen closes.
            Intent intent = new Intent(activity, MainScreenActivity.class);
            activity.startActivity(intent);
            dialog.cancel();
            activity.finish();
        }
    }
}
