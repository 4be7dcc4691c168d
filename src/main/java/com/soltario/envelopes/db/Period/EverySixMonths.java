/*
 * Models a period that falls due every six months on a set day of the month, with phase picking
 * the due months by month number % 6. For example, phase 1 means January and July, and phase 0
 * means June and December. getEndDate gives a label date that is still in the future, or else the
 * next due date at 23:59:59. getNextStartDate gives the midnight after the latest past due date,
 * and containsDate matches those start days. getPeriodInfo works from getEndDate, so it reads the
 * clock as well as its now argument.
 */
package com.soltario.envelopes.db.Period;

import helpers.ContentValuesHelper;

import android.text.TextUtils;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;

public class EverySixMonths extends SavingPeriod {
    /**
     * A month is a due month when its number % 6 equals this value; the factory sets it from 0 to
     * 5.
     */
    public int phase;
    /**
     * getEndDate, getNextStartDate and containsDate use the month's last day when this is past the
     * end of a shorter month.
     */
    public int dayOfMonth;

    @Override
    public final int getTypeId() {
        return 2;
    }

    @Override
    public final PeriodInfo getPeriodInfo(DateTime now) {
        DateTime endDate = getEndDate();
        DateTime endDate1 = endDate.minusMonths(1);
        DateTime endDate2 = endDate.minusMonths(2);
        DateTime endDate3 = endDate.minusMonths(3);
        DateTime endDate4 = endDate.minusMonths(4);
        DateTime endDate5 = endDate.minusMonths(5);
        DateTime endDate6 = endDate.minusMonths(6);
        DateTime nd1 = now.plusMonths(1);
        DateTime nd2 = now.plusMonths(2);
        DateTime nd3 = now.plusMonths(3);
        DateTime nd4 = now.plusMonths(4);
        DateTime nd5 = now.plusMonths(5);

        int period = 0;
        int days = 0;

        // getEndDate reads the clock itself and returns a time ahead of it, so this mid-period
        // branch is the usual one when now is the current time. The period folds addMonthLength
        // over the dates two to six months before the due date, seeded with the length of the
        // month just before it.
        if (now.isBefore(endDate)) {
            // mid period
            period = ContentValuesHelper.addMonthLength(endDate6, 
                    ContentValuesHelper.addMonthLength(endDate5, 
                        ContentValuesHelper.addMonthLength(endDate4,
                            ContentValuesHelper.addMonthLength(endDate3, 
                                ContentValuesHelper.addMonthLength(endDate2, 
                                    endDate1.dayOfMonth().getMaximumValue())))));

            // days left
            Days d = Days.daysBetween(now.toLocalDate(), endDate.toLocalDate());
            // Counts whole calendar days and ignores the time of day, so April 10 to a July 31 due
            // date gives 20 + 31 + 30 + 31 = 112.
            days = d.getDays();
        } else {
            // current day
            int currentDay = now.getDayOfMonth();
            // For a now on or after the due date, the cycle is rebuilt from now's own month and
            // day.
            int currentMonth = now.getMonthOfYear();
            if (currentMonth % 6 == phase) {
                if (currentDay < dayOfMonth) {
                    // before due date
                    period = ContentValuesHelper.addMonthLength(endDate6, 
                            ContentValuesHelper.addMonthLength(endDate5, 
                                ContentValuesHelper.addMonthLength(endDate4,
                                    ContentValuesHelper.addMonthLength(endDate3, 
                                        ContentValuesHelper.addMonthLength(endDate2, 
                                            endDate1.dayOfMonth().getMaximumValue())))));

                    // Before the due day in a due month: dayOfMonth 20 on the 5th gives 15 days.
                    days = dayOfMonth - currentDay;
                } else {
                    // after due date
                    period = ContentValuesHelper.addMonthLength(nd5, 
                            ContentValuesHelper.addMonthLength(nd4, 
                                ContentValuesHelper.addMonthLength(nd3,
                                    ContentValuesHelper.addMonthLength(nd2, 
                                        ContentValuesHelper.addMonthLength(nd1, 
                                            now.dayOfMonth().getMaximumValue())))));
                    // After the due day, the next due date is six months on. The days left are
                    // period (the addMonthLength fold over now's month and the five after it),
                    // minus the days already passed, plus dayOfMonth.
                    days = period - currentDay + dayOfMonth;
                }
            } else {
                // phaseK is the phase of the month K months ahead, so a match means the due month
                // is that many months away.
                int phase1 = (currentMonth + 1) % 6;
                int phase2 = (currentMonth + 2) % 6;
                int phase3 = (currentMonth + 3) % 6;
                int phase4 = (currentMonth + 4) % 6;

                if (phase1 == phase) {
                    period = ContentValuesHelper.addMonthLength(endDate5, 
                            ContentValuesHelper.addMonthLength(endDate4, 
                                ContentValuesHelper.addMonthLength(endDate3,
                                    ContentValuesHelper.addMonthLength(endDate2, 
                                        ContentValuesHelper.addMonthLength(endDate1, 
                                            now.dayOfMonth().getMaximumValue())))));
                    // Due next month, so the days are the rest of this month plus dayOfMonth:
                    // March 20 with due day 10 gives 31 - 20 + 10 = 21.
                    days = now.dayOfMonth().getMaximumValue() - currentDay + dayOfMonth;
                } else if (phase2 == phase) {
                    period = ContentValuesHelper.addMonthLength(nd1, 
                            ContentValuesHelper.addMonthLength(endDate4, 
                                ContentValuesHelper.addMonthLength(endDate3,
                                    ContentValuesHelper.addMonthLength(endDate2, 
                                        ContentValuesHelper.addMonthLength(endDate1, 
                                            now.dayOfMonth().getMaximumValue())))));
                    // Due in two months, so the days are this month's and next month's lengths,
                    // minus currentDay, plus dayOfMonth.
                    days = now.dayOfMonth().getMaximumValue() + nd1.dayOfMonth().getMaximumValue() - currentDay + dayOfMonth;
                } else if (phase3 == phase) {
                    period = ContentValuesHelper.addMonthLength(nd1, 
                            ContentValuesHelper.addMonthLength(nd2, 
                                ContentValuesHelper.addMonthLength(endDate3,
                                    ContentValuesHelper.addMonthLength(endDate2, 
                                        ContentValuesHelper.addMonthLength(endDate1, 
                                            now.dayOfMonth().getMaximumValue())))));
                    // Each later branch brings one more of the dates nd1 to nd4 into the count
                    // through addMonthLength, then subtracts currentDay and adds dayOfMonth.
                    days = ContentValuesHelper.addMonthLength(nd1, now.dayOfMonth().getMaximumValue())
                        + nd2.dayOfMonth().getMaximumValue() - currentDay + dayOfMonth;
                } else if (phase4 == phase) {
                    period = ContentValuesHelper.addMonthLength(nd1, 
                            ContentValuesHelper.addMonthLength(nd2, 
                                ContentValuesHelper.addMonthLength(nd3,
                                    ContentValuesHelper.addMonthLength(endDate2, 
                                        ContentValuesHelper.addMonthLength(endDate1, 
                                            now.dayOfMonth().getMaximumValue())))));
                    days = ContentValuesHelper.addMonthLength(nd2, 
                            ContentValuesHelper.addMonthLength(nd1, now.dayOfMonth().getMaximumValue())) + nd3.dayOfMonth().getMaximumValue() 
                        - currentDay + dayOfMonth;
                } else {
                    // The last case is a due month five months ahead, and a phase outside 0 to 5
                    // also lands here.
                    period = ContentValuesHelper.addMonthLength(nd1, 
                            ContentValuesHelper.addMonthLength(nd2, 
                                ContentValuesHelper.addMonthLength(nd3,
                                    ContentValuesHelper.addMonthLength(nd4, 
                                        ContentValuesHelper.addMonthLength(endDate1, 
                                            now.dayOfMonth().getMaximumValue())))));

                    days = ContentValuesHelper.addMonthLength(nd3, 
                            ContentValuesHelper.addMonthLength(nd2, 
                                ContentValuesHelper.addMonthLength(nd1, now.dayOfMonth().getMaximumValue())))
                        + nd4.dayOfMonth().getMaximumValue() - currentDay + dayOfMonth;
                }
            }
        }

        return new PeriodInfo(days, period);

    }

    @Override
    public final boolean containsDate(DateTime date) {
        // Matches every date that getNextStartDate() gives in some window: the day after
        // dayOfMonth (limited to the month's length) in a month whose number % 6 is phase.
        DateTime due = date.minusDays(1);
        return due.getMonthOfYear() % 6 == phase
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
        // A label date still in the future is returned as it stands, at midnight. A label that
        // fails to parse becomes the start of today, which is never after now, so the computed
        // date is used.
        try {
            labelDate = DateTimeFormat.forPattern("YYYY-M-d").parseDateTime(label);
        } catch (IllegalArgumentException e) {
            labelDate = aDate.withTimeAtStartOfDay();
        }
        if (aDate.isBefore(labelDate)) {
            return labelDate;
        }

        int currentDay = aDate.getDayOfMonth();
        int currentMonth = aDate.getMonthOfYear();
        // Due time is 23:59:59 on dayOfMonth, clamped to the last day of a shorter month (for
        // example, 31 becomes 30 in April).
        labelDate = new DateTime(aDate.getYear(), aDate.getMonthOfYear(), Math.min(dayOfMonth, aDate.dayOfMonth().getMaximumValue()), 23, 59, 59);
        // Example with phase 1 and dayOfMonth 31 on April 10: 4 % 6 is 4, then (4 + 3) % 6 is 1,
        // so three months are added and the date reaches July.
        if (currentMonth % 6 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date -- that's what we want
            } else {
                // after due date
                labelDate = labelDate.plusMonths(6);
            }
        } else if ((currentMonth + 5) % 6 == phase) {
            // (currentMonth + 5) % 6 == phase means the due month was last month, so the next one
            // is five months on; each branch below is one month nearer.
            labelDate = labelDate.plusMonths(5);
        } else if ((currentMonth + 4) % 6 == phase) {
            labelDate = labelDate.plusMonths(4);
        } else if ((currentMonth + 3) % 6 == phase) {
            labelDate = labelDate.plusMonths(3);
        } else if ((currentMonth + 2) % 6 == phase) {
            labelDate = labelDate.plusMonths(2);
        } else {
            labelDate = labelDate.plusMonths(1);
        }

        // plusMonths keeps a day that was already clamped to a short month, such as 30 from April,
        // so the day is set again and July gets 31.
        labelDate = labelDate.withDayOfMonth(Math.min(dayOfMonth, labelDate.dayOfMonth().getMaximumValue()));
        return labelDate;
    }

    @Override
    public final DateTime getNextStartDate() {
        DateTime aDate = new DateTime();
        int currentDay = aDate.getDayOfMonth();
        int currentMonth = aDate.getMonthOfYear();
        // Built at midnight on day 1; dayOfMonth is applied below, limited to the month's length.
        aDate = new DateTime(aDate.getYear(), aDate.getMonthOfYear(), 1, 0, 0, 0);

        // Example with phase 1 and dayOfMonth 15 on April 10: (4 + 3) % 6 is 1, so the date goes
        // back three months to January and becomes January 16 at midnight.
        if (currentMonth % 6 == phase) {
            if (currentDay < dayOfMonth) {
                // before due date
                aDate = aDate.minusMonths(6);
            } else {
                // after due date
            }
        } else if ((currentMonth + 1) % 6 == phase) {
            aDate = aDate.minusMonths(5);
        } else if ((currentMonth + 2) % 6 == phase) {
            aDate = aDate.minusMonths(4);
        } else if ((currentMonth + 3) % 6 == phase) {
            aDate = aDate.minusMonths(3);
        } else if ((currentMonth + 4) % 6 == phase) {
            aDate = aDate.minusMonths(2);
        } else {
            aDate = aDate.minusMonths(1);
        }

        aDate = aDate.withDayOfMonth(Math.min(dayOfMonth, aDate.dayOfMonth().getMaximumValue()));
        aDate = aDate.plusDays(1);
        return aDate;
    }
}
