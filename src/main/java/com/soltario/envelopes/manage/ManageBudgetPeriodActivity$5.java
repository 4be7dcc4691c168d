package com.soltario.envelopes.manage;

import android.content.DialogInterface;

/**
 * Declines the short gap, so the user stays to pick other days.
 */
class ManageBudgetPeriodActivity$5 implements DialogInterface.OnClickListener {
    public ManageBudgetPeriodActivity$5() {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.cancel();
    }
}
