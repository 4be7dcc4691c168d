package com.soltario.envelopes.manage;

import android.view.View;
import android.widget.AdapterView;

/**
 * Shows only the detail panel for the chosen period. Positions 0–3 follow periodNames and the
 * switch in onPause.
 */
class ManageBudgetPeriodActivity$1 implements AdapterView.OnItemSelectedListener {
    public final ManageBudgetPeriodActivity activity;

    public ManageBudgetPeriodActivity$1(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
        this.activity = manageBudgetPeriodActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int n, long n1) {
        ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
        // All four panels are set to 8 (GONE) first, so exactly one ends up 0 (VISIBLE).
        // Out-of-range positions leave all hidden.
        manageBudgetPeriodActivity.monthlyDetail.setVisibility(8);
        manageBudgetPeriodActivity.weeklyDetail.setVisibility(8);
        manageBudgetPeriodActivity.semiMonthlyDetail.setVisibility(8);
        manageBudgetPeriodActivity.everyTwoWeeksDetail.setVisibility(8);
        switch (n) {
            case 0:
                manageBudgetPeriodActivity.monthlyDetail.setVisibility(0);
                return;
            case 1:
                manageBudgetPeriodActivity.weeklyDetail.setVisibility(0);
                return;
            case 2:
                manageBudgetPeriodActivity.semiMonthlyDetail.setVisibility(0);
                return;
            case 3:
                manageBudgetPeriodActivity.everyTwoWeeksDetail.setVisibility(0);
                return;
            default:
                return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
        manageBudgetPeriodActivity.monthlyDetail.setVisibility(8);
        manageBudgetPeriodActivity.weeklyDetail.setVisibility(8);
        manageBudgetPeriodActivity.semiMonthlyDetail.setVisibility(8);
        manageBudgetPeriodActivity.everyTwoWeeksDetail.setVisibility(8);
    }
}
