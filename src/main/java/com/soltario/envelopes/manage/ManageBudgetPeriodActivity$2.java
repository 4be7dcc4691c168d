package com.soltario.envelopes.manage;

import android.view.View;

/**
 * Opens dialog 500, the date picker for the two-week reference date.
 */
class ManageBudgetPeriodActivity$2 implements View.OnClickListener {
    public final ManageBudgetPeriodActivity activity;

    public ManageBudgetPeriodActivity$2(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
        this.activity = manageBudgetPeriodActivity;
    }

    @Override
    public void onClick(View view) {
        this.activity.showDialog(500);
    }
}
