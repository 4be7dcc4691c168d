package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

/**
 * Handles the password-reset screen opened from a link whose "token" query parameter identifies
 * the reset request.
 */
public class ResetPasswordActivity extends EEBAActivity {

    public String resetToken;

    @Override
    public final Dialog onCreateDialog(int id, Bundle args) {
        // Only ids 0 and 1 are built here. Any other id, including the 418 progress dialog, goes
        // to dialogBuilder.
        switch (id) {
        case 0:
            AlertDialog.Builder msg = new AlertDialog.Builder(this);
            msg.setMessage(getString(R.string.reset_password_failure))
                .setPositiveButton(R.string.Tryagain, new ResetPasswordActivity$2(this));
            return msg.create();

        case 1:
            AlertDialog.Builder successMsg = new AlertDialog.Builder(this);
            // Not cancelable, so the user has to pick one of the two buttons to leave it.
            successMsg.setMessage(getString(R.string.reset_password_success))
                .setCancelable(false)
                .setPositiveButton(R.string.Login, new ResetPasswordActivity$4(this))
                .setNegativeButton(R.string.no, new ResetPasswordActivity$3(this));
            return successMsg.create();
        }
        return dialogBuilder.createDialog(id, args);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Extract the token from the URL that was used to launch this activity
        Uri launchUri = getIntent().getData();
        // Without launch data, resetToken keeps whatever value it already had, possibly null.
        if (launchUri != null) {
            resetToken = launchUri.getQueryParameter("token");
        }
        setTitle(R.string.resetting_password);
        // The layout is rebuilt on every resume, so any password already typed is cleared.
        setContentView(R.layout.reset_password);

        // Get various ui elements used in resetting
        final EditText password = (EditText) findViewById(R.id.reset_password);
        Button resetButton = (Button) findViewById(R.id.reset_password_submit);

        // Handle when submit has been clicked
        resetButton.setOnClickListener(new ResetPasswordActivity$1(this, password));
    }
}
