/*
 * Represents one goal date stored in label as yyyy-MM-dd, where an empty label means there is no
 * goal date. getDate parses the label on each call, and the other goal methods build on it.
 * getEndDate and getNextStartDate return the current date and time moved to year 9999 and year 0.
 */
package com.soltario.envelopes.db.Period;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

public class OneTime extends SavingPeriod {
    @Override
    public final int getTypeId() {
        return 0;
    }

    @Override
    public final PeriodInfo getPeriodInfo(DateTime now) {
        int day;

        if (TextUtils.isEmpty(label)) {
            // no goal date
            return new PeriodInfo(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            DateTime endDate = getDate();
            // Only calendar dates are compared, so on the goal day itself and after it no days are
            // left.
            int compare = now.toLocalDate().compareTo(endDate.toLocalDate());
            // now before endDate
            if (compare < 0) {
                Days d = Days.daysBetween(now.toLocalDate(), endDate.toLocalDate());
                day = d.getDays();
            } else {
                day = 0;
            }

            return new PeriodInfo(day, Integer.MAX_VALUE);
        }
    }

    @Override
    public final boolean containsDate(DateTime dateTime) {
        DateTime one = getDate();
        // With an empty label the goal is in year 9999, so only a date in that year can match.
        return one.getYear() == dateTime.getYear() &&
                one.getMonthOfYear() == dateTime.getMonthOfYear() &&
                one.getDayOfMonth() == dateTime.getDayOfMonth();
    }

    @Override
    public final boolean isRecurring() {
        return false;
    }

    @Override
    public final DateTime getStartDate() {
        return getDate();
    }

    @Override
    public final DateTime getEndDate() {
        DateTime aDate = new DateTime();
        return aDate.withYear(9999);
    }

    @Override
    public final DateTime getNextStartDate() {
        DateTime aDate = new DateTime();
        return aDate.withYear(0);
    }

    public final DateTime getDate() {
        if (TextUtils.isEmpty(label)) {
            DateTime aDate = new DateTime();
            return aDate.withYear(9999);
        } else {
            // A label in any other form makes parseDateTime throw IllegalArgumentException, and
            // that exception reaches every caller.
            return DateTimeFormat.forPattern("yyyy-MM-dd").parseDateTime(label);
        }
    }
}
