/*
 * Click handler for the login dialog's forgot link; it asks FirstTime to show dialog 412, which
 * onCreateDialog passes to dialogBuilder.
 */
package com.soltario.envelopes;

import android.view.View;

/**
 * Shows the forgot password dialog.
 */
class ForgotPasswordClickListener implements View.OnClickListener {
    
    private final FirstTime activity;
    
    public ForgotPasswordClickListener(FirstTime activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDialog(412);
    }

}
