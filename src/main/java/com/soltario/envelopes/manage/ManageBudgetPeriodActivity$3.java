package com.soltario.envelopes.manage;

import android.view.View;

/**
 * Validates the choice. Only a full pass sets confirmed and finishes, which makes onPause save.
 */
class ManageBudgetPeriodActivity$3 implements View.OnClickListener {
    public final ManageBudgetPeriodActivity activity;

    public ManageBudgetPeriodActivity$3(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
        this.activity = manageBudgetPeriodActivity;
    }

    @Override
    public void onClick(View view) {
        ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
        int i = 0;
        int n = manageBudgetPeriodActivity.groupSpinner.getSelectedItemPosition();
        // An out-of-range group shows a message; the switch still runs, but confirmation is
        // blocked below.
        int n2 = n >= 0 && n < manageBudgetPeriodActivity.periodNames.length ? 0 : 1;
        if (n2 != 0) {
            manageBudgetPeriodActivity.app.showToast(2131821442);
        }
        switch (n) {
            case 0:
                int n3 = manageBudgetPeriodActivity.monthlyDaySpinner.getSelectedItemPosition();
                if (n3 < 0 || n3 >= manageBudgetPeriodActivity.dayOfMonthNames.length) {
                    manageBudgetPeriodActivity.app.showToast(2131821442);
                    i = 1;
                }
                break;
            case 1:
                int n4 = manageBudgetPeriodActivity.weeklyDaySpinner.getSelectedItemPosition();
                if (n4 < 0 || n4 >= manageBudgetPeriodActivity.dayOfWeekNames.length) {
                    manageBudgetPeriodActivity.app.showToast(2131821442);
                    i = 1;
                    break;
                }
                break;
            // A gap of zero or less opens dialog 502, which offers no way to continue. A gap of 1
            // to 11 days opens dialog 501, whose accept button confirms anyway.
            case 2:
                int n5 = manageBudgetPeriodActivity.countSemiMonthlyDays();
                if (n5 <= 0) {
                    manageBudgetPeriodActivity.showDialog(502);
                    i = 1;
                    break;
                } else if (n5 < 12) {
                    manageBudgetPeriodActivity.showDialog(501);
                    i = 1;
                    break;
                }
                break;
        }
        if (n2 != 0 || i != 0) {
            manageBudgetPeriodActivity.confirmed = false;
            return;
        }
        manageBudgetPeriodActivity.confirmed = true;
        // -1 is RESULT_OK.
        manageBudgetPeriodActivity.setResult(-1);
        manageBudgetPeriodActivity.finish();
    }
}
