/*
 * Click handler for the login button that calls FirstTime.showLoginDialog, which marks the user as
 * returning and opens dialog 100.
 */
package com.soltario.envelopes;

import android.view.View;

/**
 * Shows the login dialog.
 */
class ShowLoginClickListener implements View.OnClickListener {
    
    private final FirstTime activity;
    
    public ShowLoginClickListener(FirstTime activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showLoginDialog(v);
    }

}
