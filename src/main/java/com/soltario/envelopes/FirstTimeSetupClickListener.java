/*
 * Click handler for the register button that passes the click to
 * FirstTime.startSetupBudgetActivity, which records the pending setup and opens
 * EditEnvelopesActivity.
 */
package com.soltario.envelopes;

import android.view.View;

/**
 * Handles starting the first time budget setup activity.
 */
class FirstTimeSetupClickListener implements View.OnClickListener {
    
    private final FirstTime activity;
    
    public FirstTimeSetupClickListener(FirstTime activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startSetupBudgetActivity(v);
    }

}
