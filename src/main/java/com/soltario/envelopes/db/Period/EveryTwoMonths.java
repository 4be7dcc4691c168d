/*
 * Models a period that falls due every other month on a set day, where phase 1 picks the odd
 * months and phase 0 the even ones. getEndDate gives a future label date when there is one, or
 * else the next due date at 23:59:59. getNextStartDate gives the midnight after the latest past
 * due date, and containsDate matches those start days. getPeriodInfo counts the days left and the
 * period from the due date that getEndDate gives.
 */
package com.soltario.envelopes.db.Period;

import helpers.ContentValuesHelper;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

public class EveryTwoMonths extends SavingPeriod {
    public int phase;
    public int dayOfMonth;

    @Override
    public final int getTypeId() {
        return 6;
    }

    @Override
    public final PeriodInfo getPeriodInfo(DateTime now) {
        DateTime endDate = getEndDate();

        int period = 0;
        int days = 0;

        // getEndDate reads the clock itself, so this branch is the usual one when now is the
        // current time. The period passes the date two months before the due date and the length
        // of the month before it to addMonthLength.
        if (now.isBefore(endDate)) {
            // mid period
            DateTime endDate1 = endDate.minusMonths(1);
            period = ContentValuesHelper.addMonthLength(endDate.minusMonths(2), endDate1.dayOfMonth().getMaximumValue());
            // days left
            Days d = Days.daysBetween(now.toLocalDate(), endDate.toLocalDate());
            days = d.getDays();
        } else {
            // current day
            int currentDay = now.getDayOfMonth();
            int currentMonth = now.getMonthOfYear();
            if (currentMonth % 2 == phase) {
                if (currentDay < dayOfMonth) {
                    // before due date
                    DateTime endDate1 = endDate.minusMonths(1);
                    period = ContentValuesHelper.addMonthLength(endDate.minusMonths(2), endDate1.dayOfMonth().getMaximumValue());
                    // Before the due day in a due month, the days left are just the difference, so
                    // day 10 on the 4th gives 6.
                    days = dayOfMonth - currentDay;
                } else {
                    // after due date
                    period = ContentValuesHelper.addMonthLength(now.plusMonths(1), now.dayOfMonth().getMaximumValue());
                    days = period - currentDay + dayOfMonth;
                }
            } else {
                period = ContentValuesHelper.addMonthLength(now, endDate.minusMonths(1).dayOfMonth().getMaximumValue());
                // In an off-phase month the due date is next month: February 20 with phase 1 and
                // day 10 gives 28 - 20 + 10 = 18 days to March 10 in a non-leap year.
                days = now.dayOfMonth().getMaximumValue() - currentDay + dayOfMonth;
            }
        }

        return new PeriodInfo(days, period);

    }

    @Override
    public final boolean containsDate(DateTime date) {
        // Matches every date that getNextStartDate() gives in some window: the day after
        // dayOfMonth (limited to the month's length) in a month whose number % 2 is phase.
        DateTime due = date.minusDays(1);
        return due.getMonthOfYear() % 2 == phase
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
        // A future label date is returned as it stands, at midnight. A label that does not parse
        // becomes the start of today, so it is never returned here.
        if (aDate.isBefore(labelDate)) {
            return labelDate;
        }

        int currentDay = aDate.getDayOfMonth();
        int currentMonth = aDate.getMonthOfYear();
        // Built on the first of the month; the due day is limited to the month length below.
        labelDate = new DateTime(aDate.getYear(), aDate.getMonthOfYear(), 1, 23, 59, 59);
        // In a due month before its due day, the due date stays in this month. On or after that
        // day the next due month is two months on, and from an off-phase month it is one month on.
        if (currentMonth % 2 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date -- that's what we want
            } else {
                // after due date
                labelDate = labelDate.plusMonths(2);
            }
        } else {
            labelDate = labelDate.plusMonths(1);
        }
        labelDate = labelDate.withDayOfMonth(Math.min(dayOfMonth, labelDate.dayOfMonth().getMaximumValue()));

        return labelDate;
    }

    @Override
    public final DateTime getNextStartDate() {
        DateTime aDate = new DateTime();
        int currentDay = aDate.getDayOfMonth();
        int currentMonth = aDate.getMonthOfYear();
        aDate = new DateTime(aDate.getYear(), aDate.getMonthOfYear(), 1, 0, 0, 0);

        // The latest past due date is this month once its day is reached, two months back before
        // that day, and one month back from an off-phase month; the day after it is returned.
        if (currentMonth % 2 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date
                aDate = aDate.minusMonths(2);
            } else {
                // after due date
            }
        } else {
            aDate = aDate.minusMonths(1);
        }
        aDate = aDate.withDayOfMonth(Math.min(dayOfMonth, aDate.dayOfMonth().getMaximumValue()));
        aDate = aDate.plusDays(1);

        return aDate;
    }
}
