package com.soltario.envelopes.db.Period;

/**
 * What BudgetPeriod.getPeriodInfo reports for a moment: start holds the days left in the period and
 * end the period's length in days (Integer.MAX_VALUE where there is none).
 */
public class PeriodInfo {
    public int start;
    public int end;

    public PeriodInfo(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
