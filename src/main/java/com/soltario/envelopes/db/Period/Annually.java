/*
 * Works out an annual due date from a "month-day" label, with December 31 as the default.
 * getAnnualDate puts that month and day in the current year, at the current time of day.
 * getStartDate and getEndDate move it one year ahead once it has passed, and getNextStartDate
 * moves it one year back while it is still ahead. getPeriodInfo counts the days to the coming date
 * against a fixed 365-day period.
 */
package com.soltario.envelopes.db.Period;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class Annually extends SavingPeriod {
    @Override
    public final int getTypeId() {
        return 1;
    }

    @Override
    public final PeriodInfo getPeriodInfo(DateTime now) {
        DateTime endDate = getStartDate();

        // recurring annual budget
        int period = 365;
        Days d = Days.daysBetween(now.toLocalDate(), endDate.toLocalDate());
        int days = d.getDays();

        return new PeriodInfo(days, period);

    }

    @Override
    public final boolean containsDate(DateTime date) {
        DateTime annualDate = getAnnualDate();
        return (annualDate.getMonthOfYear() == date.getMonthOfYear() && annualDate.getDayOfMonth() == date.getDayOfMonth());
    }

    @Override
    public final boolean isRecurring() {
        return !TextUtils.isEmpty(label);
    }

    @Override
    public final DateTime getStartDate() {
        DateTime annualDate = getAnnualDate();
        long curTime = System.currentTimeMillis();
        // On the annual day, the date holds the clock time read just before curTime, so it
        // normally counts as passed and next year's date is returned.
        if (annualDate.getMillis() < curTime) {
            annualDate = annualDate.plusYears(1);
        }

        return annualDate;
    }

    @Override
    public final DateTime getEndDate() {
        return getStartDate();
    }

    @Override
    public final DateTime getNextStartDate() {
        DateTime annualDate = getAnnualDate();
        long curTime = System.currentTimeMillis();
        if (annualDate.getMillis() > curTime) {
            annualDate = annualDate.minusYears(1);
        }

        return annualDate;
    }

    public final DateTime getAnnualDate() {
        DateTime now = new DateTime();
        String lab = !TextUtils.isEmpty(label) ? label : "12-31";
        String[] fields = lab.split("-");
        // A label without exactly one dash falls back to December 31, but a non-numeric field
        // still throws NumberFormatException.
        if (fields.length != 2) {
            fields = new String[]{"12", "31"};
        }

        // label is "month-day"
        DateTime fy = now;
        int month = Integer.parseInt(fields[0]);
        fy = fy.withMonthOfYear(month);
        int day = Integer.parseInt(fields[1]);
        // A day past the end of the month is clamped, so "2-30" gives February 28, or February 29
        // in a leap year.
        fy = fy.withDayOfMonth(Math.min(day, fy.dayOfMonth().getMaximumValue()));

        return fy;
    }
}
