/*
 * Turns a preset report period into a start Date and an end Date, computed once in the constructor
 * from the current moment with a Calendar, and formats the range for a heading or as yyyy-MM-dd
 * strings. Calendar fields are set or shifted one step at a time, and each end is read as soon as
 * it is reached. The time of day stays at the current clock time, not midnight.
 */
package com.soltario.envelopes;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportsDateRange {
    public Date startDate;
    public Date endDate;

    /**
     * Every listed option sets both fields, and the default branch reuses the 90-day window; a
     * null option throws at the switch.
     */
    public ReportsDateRange(ReportDateRangeOptions option) {
        switch (option) {
            case LAST_MONTH: {
                //get the last month's first day and last day.
                Calendar thisMonth = Calendar.getInstance();
                // One day before day 1 of this month is the last day of the previous month,
                // whatever its length; the following set then gives day 1 of that month. On day 15
                // of month M this yields the last day of M-1, then day 1 of M-1, and in January
                // the year rolls back too.
                thisMonth.set(Calendar.DAY_OF_MONTH, thisMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
                thisMonth.add(Calendar.DATE, (-1));
                endDate = thisMonth.getTime();
                thisMonth.set(Calendar.DAY_OF_MONTH, thisMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = thisMonth.getTime();
                break;
            }
            case THIS_MONTH: {
                Calendar thisMonth = Calendar.getInstance();
                // Day 1 and the month's actual last day (28 to 31), both in the current month.
                thisMonth.set(Calendar.DAY_OF_MONTH, thisMonth.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = thisMonth.getTime();
                thisMonth.set(Calendar.DAY_OF_MONTH, thisMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = thisMonth.getTime();
                break;
            }
            case LAST3MONTHS: {
                Calendar lastThreeMonths = Calendar.getInstance();
                // Covers the current month and the two before it: the end is this month's last
                // day, then the Calendar goes back two months and is set to day 1. Going back from
                // day 31 may clamp to a shorter month's end, which the set to day 1 discards.
                lastThreeMonths.set(Calendar.DAY_OF_MONTH, lastThreeMonths.getActualMaximum(Calendar.DAY_OF_MONTH));
                endDate = lastThreeMonths.getTime();
                lastThreeMonths.add(Calendar.MONTH, (-2));
                lastThreeMonths.set(Calendar.DAY_OF_MONTH, lastThreeMonths.getActualMinimum(Calendar.DAY_OF_MONTH));
                startDate = lastThreeMonths.getTime();
                break;
            }
            case THIS_YEAR: {
                //get the January and December months of this year.
                Calendar thisYear = Calendar.getInstance();
                // The month is set before the day, so the day range comes from that month: the
                // minimum gives 1 January, and the maximum later gives 31 December.
                thisYear.set(Calendar.MONTH, thisYear.getActualMinimum( Calendar.MONTH ));
                thisYear.set(Calendar.DAY_OF_MONTH, thisYear.getActualMinimum( Calendar.DAY_OF_MONTH ));
                startDate = thisYear.getTime();

                thisYear.set(Calendar.MONTH, thisYear.getActualMaximum( Calendar.MONTH ));
                thisYear.set(Calendar.DAY_OF_MONTH, thisYear.getActualMaximum( Calendar.DAY_OF_MONTH ));
                endDate = thisYear.getTime();
                break;
            }
            case LAST_YEAR: {
                //get the first and last day of last year.
                Calendar lastYear = Calendar.getInstance();
                lastYear.set(Calendar.MONTH, lastYear.getActualMinimum( Calendar.MONTH ));
                lastYear.set(Calendar.DAY_OF_MONTH, lastYear.getActualMinimum( Calendar.DAY_OF_MONTH ));
                // One day before 1 January of this year is 31 December of last year; the Calendar
                // now sits in last year, so the next two sets give its 1 January.
                lastYear.add(Calendar.DATE, (-1));
                endDate = lastYear.getTime();

                lastYear.set(Calendar.MONTH, lastYear.getActualMinimum( Calendar.MONTH ));
                lastYear.set(Calendar.DAY_OF_MONTH, lastYear.getActualMinimum( Calendar.DAY_OF_MONTH ));
                startDate = lastYear.getTime();
                break;
            }
            case LAST30DAYS: {
                setLastDays(30);
                break;
            }
            case LAST90DAYS: {
                setLastDays(90);
                break;
            }
            case CUSTOM: {
                startDate = new Date();
                endDate = new Date();
                break;
            }
            default: {
                setLastDays(90);
                break;
            }
        }
    }

    public final void setLastDays(int numDays) {
        Calendar lastDays = Calendar.getInstance();
        endDate = lastDays.getTime();
        // Today counts as one of the days: for 30, the start is 29 days back, so the window spans
        // 30 calendar days including today.
        lastDays.add(Calendar.DATE, (-(numDays - 1)));
        startDate = lastDays.getTime();
    }

    public final String formatRange(Context context) {
        DateFormat formatter = android.text.format.DateFormat.getMediumDateFormat(context);
        // Both dates use the device's medium date format and fill the heading pattern as its first
        // and second arguments.
        return String.format(context.getString(R.string.FORMAT_REPORT_HEADING_DATES), formatter.format(startDate), formatter.format(endDate));
    }

    public final String formatStartDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Falls back to the current date when startDate is null.
        return sdf.format(startDate == null ? new Date() : startDate);
    }

    public final String formatEndDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Same fallback for endDate.
        return sdf.format(endDate == null ? new Date() : endDate);
    }

    /**
     * Presets handled by the constructor; CUSTOM sets both ends to the current moment.
     */
    public enum ReportDateRangeOptions {
        THIS_MONTH,
        LAST_MONTH,
        LAST3MONTHS,
        LAST30DAYS,
        LAST90DAYS,
        THIS_YEAR,
        LAST_YEAR,
        CUSTOM
    }//end enum
}//end class
