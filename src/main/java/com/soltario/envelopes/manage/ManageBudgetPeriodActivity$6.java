package com.soltario.envelopes.manage;

import android.content.DialogInterface;

/**
 * Accepts a short semi-monthly gap. It has the same outcome as a passing confirm, so onPause saves
 * the choice.
 */
class ManageBudgetPeriodActivity$6 implements DialogInterface.OnClickListener {
    public final ManageBudgetPeriodActivity activity;

    public ManageBudgetPeriodActivity$6(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
        this.activity = manageBudgetPeriodActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.cancel();
        ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
        manageBudgetPeriodActivity.confirmed = true;
        manageBudgetPeriodActivity.setResult(-1);
        manageBudgetPeriodActivity.finish();
    }
}
