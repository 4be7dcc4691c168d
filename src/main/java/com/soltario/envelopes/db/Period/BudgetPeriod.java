package com.soltario.envelopes.db.Period;

import org.joda.time.DateTime;

/**
 * Base for every period kind. Subclasses decide which dates match and what PeriodInfo reports for
 * a given moment.
 */
public abstract class BudgetPeriod {
    /**
     * Counts the dates, stepping from start towards end, for which containsDate holds.
     *
     * @param start first date checked
     * @param end   date the stepping stops at
     * @return the number of matches
     */
    public final int countMatches(DateTime start, DateTime end) {
        int matches = 0;
        DateTime dt = start;
        // containsDate runs once per step. Several subclasses read the clock inside containsDate,
        // so each step pays that cost.
        while (dt.isBefore(end)) {
            if (containsDate(dt)) {
                matches++;
            }
            dt = dt.plusDays(1);
        }

        return matches;
    }

    public abstract int getTypeId();

    public abstract PeriodInfo getPeriodInfo(DateTime now);

    public abstract boolean containsDate(DateTime date);

    public abstract boolean isRecurring();
}
