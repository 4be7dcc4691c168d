package com.soltario.envelopes.db.Period;

import util.ContentValuesHelper;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

/**
 * Saving period due every other month. Phase 0 means even months and phase 1 means odd months.
 */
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

        // period comes from one addMonthLength call over the two months of the cycle.
        if (now.a(endDate)) {
            // mid period
            DateTime endDate1 = endDate.i(1);
            period = ContentValuesHelper.addMonthLength(endDate.i(2), endDate1.g().c());
            // days left
            Days d = Days.a(now.m(), endDate.m());
            days = d.i;
        } else {
            // current day
            int currentDay = now.d();
            int currentMonth = now.e();
            // For example, March with phase 1 gives 3 % 2 = 1, a due month.
            if (currentMonth % 2 == phase) {
                if (currentDay < dayOfMonth) {
                    // before due date
                    DateTime endDate1 = endDate.i(1);
                    period = ContentValuesHelper.addMonthLength(endDate.i(2), endDate1.g().c());
                    // Day 3 with dayOfMonth 18 gives 15.
                    days = dayOfMonth - currentDay;
                } else {
                    // after due date
                    period = ContentValuesHelper.addMonthLength(now.k(1), now.g().c());
                    // With period 61, current day 18 and dayOfMonth 3, days = 61 - 18 + 3 = 46.
                    days = period - currentDay + dayOfMonth;
                }
            } else {
                period = ContentValuesHelper.addMonthLength(now, endDate.i(1).g().c());
                days = now.d() - currentDay + dayOfMonth;
            }
        }

        return new PeriodInfo(days, period);

    }

    @Override
    public final boolean containsDate(DateTime date) {
        // Matches only the single date from getNextStartDate(), which reads the clock.
        return (getNextStartDate().m().equals(date.m()));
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
            labelDate = DateTimeFormat.a("YYYY-M-d").a(label);
        } catch (IllegalArgumentException e) {
            labelDate = aDate.h();
        }
        if (aDate.a(labelDate)) {
            return labelDate;
        }

        int currentDay = aDate.d();
        int currentMonth = aDate.e();
        // Joda's constructor throws when dayOfMonth does not exist in the current month, and it is
        // not caught here.
        labelDate = new DateTime(aDate.f(), aDate.e(), dayOfMonth, 23, 59, 59);
        // With a two-month cycle, any month off phase has its due month exactly one month later.
        if (currentMonth % 2 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date -- that's what we want
            } else {
                // after due date
                labelDate = labelDate.k(2);
            }
        } else {
            labelDate = labelDate.k(1);
        }

        return labelDate;
    }

    @Override
    public final DateTime getNextStartDate() {
        DateTime aDate = new DateTime();
        int currentDay = aDate.d();
        int currentMonth = aDate.e();
        aDate = new DateTime(aDate.f(), aDate.e(), dayOfMonth, 0, 0, 0);
        aDate = aDate.j(1);

        if (currentMonth % 2 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date
                aDate = aDate.i(2);
            } else {
                // after due date
            }
        } else {
            aDate = aDate.i(1);
        }

        return aDate;
    }
}
