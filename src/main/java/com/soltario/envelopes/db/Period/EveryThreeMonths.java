/*
 * Models a period that falls due every three months on a set day, with phase being the month
 * number % 3, so phase 0 picks March, June, September and December. getEndDate gives a label date
 * that is still in the future, or else the next due date at 23:59:59. getNextStartDate gives the
 * midnight after the latest past due date, containsDate matches those start days, and
 * getPeriodInfo gives the days left and the period length.
 */
package com.soltario.envelopes.db.Period;

import helpers.ContentValuesHelper;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

public class EveryThreeMonths extends SavingPeriod {
    /**
     * A month is a due month when its number % 3 equals this value.
     */
    public int phase;
    public int dayOfMonth;

    @Override
    public final int getTypeId() {
        return 4;
    }

    @Override
    public final PeriodInfo getPeriodInfo(DateTime now) {
        DateTime endDate = getEndDate();
        DateTime endDate1 = endDate.minusMonths(1);
        DateTime endDate2 = endDate.minusMonths(2);
        DateTime endDate3 = endDate.minusMonths(3);
        DateTime nd1 = now.plusMonths(1);
        DateTime nd2 = now.plusMonths(2);

        int period = 0;
        int days = 0;

        // getEndDate reads the clock itself, so this branch is the usual one when now is the
        // current time. The period folds addMonthLength over the dates two and three months before
        // the due date, seeded with the length of the month just before it.
        if (now.isBefore(endDate)) {
            // mid period
            period = ContentValuesHelper.addMonthLength(endDate3, 
                    ContentValuesHelper.addMonthLength(endDate2, endDate1.dayOfMonth().getMaximumValue()));
            // days left
            Days d = Days.daysBetween(now.toLocalDate(), endDate.toLocalDate());
            days = d.getDays();
        } else {
            // current day
            int currentDay = now.getDayOfMonth();
            int currentMonth = now.getMonthOfYear();
            if (currentMonth % 3 == phase) {
                if (currentDay < dayOfMonth) {
                    // before due date
                    period = ContentValuesHelper.addMonthLength(endDate3, 
                            ContentValuesHelper.addMonthLength(endDate2, endDate1.dayOfMonth().getMaximumValue()));
                    days = dayOfMonth - currentDay;
                } else {
                    // after due date
                    period = ContentValuesHelper.addMonthLength(nd2, 
                            ContentValuesHelper.addMonthLength(nd1, now.dayOfMonth().getMaximumValue()));
                    // After the due day, the next due date is three months on, so the days are
                    // period, minus the days already passed, plus dayOfMonth.
                    days = period - currentDay + dayOfMonth;
                }
            } else {
                int phase1 = (currentMonth + 1) % 3;
                if (phase1 == phase) {
                    period = ContentValuesHelper.addMonthLength(endDate2, 
                            ContentValuesHelper.addMonthLength(endDate1, now.dayOfMonth().getMaximumValue()));
                    // Due next month, so the days are the rest of this month plus dayOfMonth.
                    days = now.dayOfMonth().getMaximumValue() - currentDay + dayOfMonth;
                } else {
                    period = ContentValuesHelper.addMonthLength(nd1, 
                            ContentValuesHelper.addMonthLength(now, endDate1.dayOfMonth().getMaximumValue()));
                    // Due month two ahead: January 20 with phase 0 and day 15 gives 31 + 28 - 20 +
                    // 15 = 54 days to March 15 in a non-leap year.
                    days = now.dayOfMonth().getMaximumValue() + nd1.dayOfMonth().getMaximumValue() - currentDay + dayOfMonth;
                }
            }
        }

        return new PeriodInfo(days, period);

    }

    @Override
    public final boolean containsDate(DateTime date) {
        // Matches every date that getNextStartDate() gives in some window: the day after
        // dayOfMonth (limited to the month's length) in a month whose number % 3 is phase.
        DateTime due = date.minusDays(1);
        return due.getMonthOfYear() % 3 == phase
                && due.getDayOfMonth() == Math.min(dayOfMonth, due.dayOfMonth().getMaximumValue());
    }

    @Override
    public final boolean isRecurring() {
        return !TextUtils.isEmpty(label);
    }

    @Override
    public final DateTime getStartDate() {
        return getEndDate();
    }

    @Override
    public final DateTime getEndDate() {
        DateTime aDate = new DateTime();
        DateTime labelDate;
        try {
            labelDate = DateTimeFormat.forPattern("YYYY-M-d").parseDateTime(label);
        } catch (IllegalArgumentException e) {
            labelDate = aDate.withTimeAtStartOfDay();
        }
        // A future label date is returned at midnight. A label that does not parse becomes the
        // start of today, so it is never returned here.
        if (aDate.isBefore(labelDate)) {
            return labelDate;
        }

        int currentDay = aDate.getDayOfMonth();
        int currentMonth = aDate.getMonthOfYear();
        // Built on day 1 of the month; dayOfMonth is applied below, limited to the due month's
        // length.
        labelDate = new DateTime(aDate.getYear(), aDate.getMonthOfYear(), 1, 23, 59, 59);
        if (currentMonth % 3 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date -- that's what we want
            } else {
                // after due date
                labelDate = labelDate.plusMonths(3);
            }
        } else if ((currentMonth + 2) % 3 == phase) {
            // (currentMonth + 2) % 3 == phase means the due month was last month, so the next one
            // is two months ahead.
            labelDate = labelDate.plusMonths(2);
        } else {
            labelDate = labelDate.plusMonths(1);
        }

        // Clamps the due day to the target month, so dayOfMonth 31 falls on June 30.
        labelDate = labelDate.withDayOfMonth(Math.min(dayOfMonth, labelDate.dayOfMonth().getMaximumValue()));
        return labelDate;
    }

    @Override
    public final DateTime getNextStartDate() {
        DateTime aDate = new DateTime();
        int currentDay = aDate.getDayOfMonth();
        int currentMonth = aDate.getMonthOfYear();
        aDate = new DateTime(aDate.getYear(), aDate.getMonthOfYear(), 1, 0, 0, 0);

        // Example with phase 0 and dayOfMonth 15 on May 20: 5 % 3 is 2 and (5 + 1) % 3 is 0, so
        // the date goes back two months and becomes March 16 at midnight.
        if (currentMonth % 3 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date
                aDate = aDate.minusMonths(3);
            } else {
                // after due date
            }
        } else if ((currentMonth + 1) % 3 == phase) {
            aDate = aDate.minusMonths(2);
        } else {
            aDate = aDate.minusMonths(1);
        }

        aDate = aDate.withDayOfMonth(Math.min(dayOfMonth, aDate.dayOfMonth().getMaximumValue()));
        aDate = aDate.plusDays(1);
        return aDate;
    }
}
