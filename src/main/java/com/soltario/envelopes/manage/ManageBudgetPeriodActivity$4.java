package com.soltario.envelopes.manage;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog. confirmed stays false and the screen stays open.
 */
class ManageBudgetPeriodActivity$4 implements DialogInterface.OnClickListener {
    public ManageBudgetPeriodActivity$4() {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.cancel();
    }
}
