/*
 * Places a two-week period on a 14-day cycle of whole days counted since the epoch, with offset
 * picking which day of the cycle matches.
 */
package com.soltario.envelopes.db.Period;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class EveryTwoWeeks extends BudgetPeriod {
    /**
     * Position in the 14-day cycle, counted in days since the epoch.
     */
    public int offset;

    @Override
    public final int getTypeId() {
        return 26;
    }

    @Override
    public final PeriodInfo getPeriodInfo(DateTime now) {
        long days = (now.getMillis() / 86400000L) % 14L;
        // Adding 13 keeps the sum non-negative while offset and days are in 0 to 13: offset 5 with
        // days 3 gives 15 % 14 = 1.
        long daysLeft = (offset - days + 13L) % 14L;

        return new PeriodInfo((int) daysLeft, 14);
    }

    @Override
    public final boolean containsDate(DateTime dateTime) {
        LocalDate date1 = dateTime.toLocalDate();

        DateTime date2 = date1.toDateTimeAtStartOfDay(dateTime.getZone());

        long days = (date2.getMillis() / 86400000L);

        return (days % 14L == offset);
    }

    @Override
    public final boolean isRecurring() {
        return true;
    }
}
