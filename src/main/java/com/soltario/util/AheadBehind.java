/*
 * Holds one envelope's current amount, the start and end of the budget period that contains the
 * moment of construction, and whether that period recurs, all derived from the parsed type and
 * period strings.
 */
package com.soltario.util;

import com.soltario.envelopes.db.Period.BudgetPeriod;
import com.soltario.envelopes.db.Period.BudgetPeriodFactory;
import com.soltario.envelopes.db.Period.PeriodInfo;

import org.joda.time.DateTime;

public class AheadBehind {
    public int periodStart = 0;
    public int periodEnd = 0;
    public double amount = 0;
    public boolean isRecurring = true;

    public AheadBehind(String type, String period, double current_amount) {
        BudgetPeriod bp = BudgetPeriodFactory.createParsed(type, period);
        isRecurring = bp.isRecurring();
        PeriodInfo pi = bp.getPeriodInfo(new DateTime());
        periodEnd = pi.end;
        periodStart = pi.start;
        amount = current_amount;
    }

}
