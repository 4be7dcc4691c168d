/*
 * Describes a period that falls due on a fixed day each month, and containsDate handles month ends
 * for due days of 28 and later.
 */
package com.soltario.envelopes.db.Period;

import org.joda.time.DateTime;

public class Monthly extends BudgetPeriod {
    public final int dayOfMonth;

    public Monthly(String arg) {
        int day;
        try {
            day = Integer.parseInt(arg);
        } catch (NumberFormatException e) {
            day = 1;
        }
        dayOfMonth = day;
    }

    @Override
    public final int getTypeId() {
        return 12;
    }

    @Override
    public final PeriodInfo getPeriodInfo(DateTime now) {
        int period, days;
        int currentDay = now.getDayOfMonth();
        // Before the due day: dayOfMonth 15 on March 10 gives February's length as the period and
        // 15 - 10 - 1 = 4 days left.
        if (currentDay < dayOfMonth) {
            // this month
            DateTime nextMonth = now.minusMonths(1);
            period = nextMonth.dayOfMonth().withMaximumValue().getDayOfMonth();
            days = dayOfMonth - currentDay - 1;
        } else {
            // next month
            DateTime nextMonth = now.dayOfMonth().withMaximumValue();
            period = nextMonth.getDayOfMonth();
            // On or after the due day: March 20 with dayOfMonth 15 gives 31 - 20 + 15 - 1 = 25.
            days = period - currentDay + dayOfMonth - 1;
        }
        return new PeriodInfo(days, period);
    }

    @Override
    public final boolean containsDate(DateTime dateTime) {
        DateTime nextMonth = dateTime.dayOfMonth().withMaximumValue();
        // A due day past the end of a short month matches that month's last day, so 31 matches
        // April 30 and February 28, or 29 in a leap year.
        boolean isShortMonth = (dayOfMonth >= 28 && nextMonth.getDayOfMonth() < dayOfMonth
                && nextMonth.getDayOfMonth() == dateTime.getDayOfMonth());
        return dateTime.getDayOfMonth() == dayOfMonth || isShortMonth;
    }

    @Override
    public final boolean isRecurring() {
        return true;
    }
}
