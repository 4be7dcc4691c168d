/*
 * Checks how BudgetPeriodFactory turns a period code and its label into a period object, and how
 * each recurring period answers getPeriodInfo, containsDate and countMatches. Every date is passed
 * in explicitly, so no clock is involved. Malformed labels fall back to per-type defaults, and
 * codes the factory does not know yield a Monthly period due on day 1. PeriodInfo is read as days
 * left in start and period length in end.
 */
package com.soltario.envelopes.db.Period;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltario.envelopes.EEBAConstants;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

/** The factory's codes and the recurring periods, which read no clock and no Android class. */
public class BudgetPeriodTest {
    /**
     * Noon UTC gives a fixed instant that does not depend on the machine's default zone.
     */
    static DateTime d(int y, int m, int day) {
        return new DateTime(y, m, day, 12, 0, DateTimeZone.UTC);
    }

    /**
     * PeriodInfo's start field carries the days left and its end field the period length, as the
     * assertion messages name them.
     */
    static void assertInfo(int daysLeft, int length, PeriodInfo info) {
        assertEquals("days left", daysLeft, info.start);
        assertEquals("period length", length, info.end);
    }

    /**
     * Semi-monthly periods take their two due days as two separate labels, passed here as strings.
     */
    static SemiMonthly sem(int first, int second) {
        return (SemiMonthly) BudgetPeriodFactory.create("SeM", "" + first, "" + second);
    }

    @Test
    public void factoryMapsCodesAndFallsBackToMonthlyOnDayOne() {
        String e2w = EEBAConstants.EVERY_TWO_WEEKS;
        // An every-two-weeks label is "offset_date"; without the underscore the offset falls back
        // to 0.
        assertEquals(5, ((EveryTwoWeeks) BudgetPeriodFactory.createParsed(e2w, "5_2024-01-01")).offset);
        assertEquals(0, ((EveryTwoWeeks) BudgetPeriodFactory.createParsed(e2w, "5")).offset); // malformed
        SemiMonthly p = (SemiMonthly) BudgetPeriodFactory.createParsed(EEBAConstants.SEMI_MONTHLY, "10_25");
        assertEquals(10, p.firstDay);
        assertEquals(25, p.secondDay);
        p = (SemiMonthly) BudgetPeriodFactory.createParsed("SeM", "10_x"); // one bad day resets both
        assertEquals(1, p.firstDay);
        assertEquals(15, p.secondDay);
        // The factory knows none of EEBAConstants' other period codes: they get Monthly on day 1.
        for (String code : new String[] {EEBAConstants.MONTHLY, EEBAConstants.PERIOD_MONTHLY_FIRST,
                EEBAConstants.WEEKLY_MONDAY, EEBAConstants.WEEKLY_TUESDAY, EEBAConstants.WEEKLY_WEDNESDAY,
                EEBAConstants.WEEKLY_THURSDAY, EEBAConstants.WEEKLY_FRIDAY, EEBAConstants.WEEKLY_SATURDAY,
                EEBAConstants.WEEKLY_SUNDAY, null}) {
            assertEquals(code, 1, ((Monthly) BudgetPeriodFactory.createParsed(code, "20")).dayOfMonth);
        }
        // The three-letter code "MON" selects a Monthly period that keeps its day; an unparseable
        // day falls back to 1 here and, for "WEK", to 0.
        assertEquals(20, ((Monthly) BudgetPeriodFactory.createParsed("MON", "20")).dayOfMonth);
        assertEquals(1, ((Monthly) BudgetPeriodFactory.createParsed("MON", "x")).dayOfMonth);
        assertEquals(3, ((Weekly) BudgetPeriodFactory.createParsed("WEK", "3")).dayOfWeek);
        assertEquals(0, ((Weekly) BudgetPeriodFactory.createParsed("WEK", "x")).dayOfWeek);
        // Saving periods take day and phase (month modulo cycle) from a YYYY-M-d label, else day 1, phase 1.
        EveryTwoMonths e2m = (EveryTwoMonths) BudgetPeriodFactory.createParsed("E2M", "2024-7-9");
        assertEquals(9, e2m.dayOfMonth);
        // July is month 7, and 7 mod 2 = 1.
        assertEquals(1, e2m.phase);
        EveryThreeMonths e3m = (EveryThreeMonths) BudgetPeriodFactory.createParsed("E3M", "2024-12-30");
        assertEquals(30, e3m.dayOfMonth);
        // 12 mod 3 = 0.
        assertEquals(0, e3m.phase);
        EverySixMonths e6m = (EverySixMonths) BudgetPeriodFactory.createParsed("E6M", "2024-11-2");
        assertEquals(2, e6m.dayOfMonth);
        // 11 mod 6 = 5.
        assertEquals(5, e6m.phase);
        e6m = (EverySixMonths) BudgetPeriodFactory.createParsed("E6M", "junk");
        assertEquals(1, e6m.dayOfMonth);
        assertEquals(1, e6m.phase);
        // The label is kept exactly as given even when it cannot be parsed.
        assertEquals("junk", e6m.label);
        assertTrue(BudgetPeriodFactory.createParsed("ANN", "3-1") instanceof Annually);
        assertTrue(BudgetPeriodFactory.createParsed("OTG", "2024-03-01") instanceof OneTime);
    }

    @Test
    public void monthlyCountsDaysLeftToTheDueDayAcrossMonthEnds() {
        Monthly due15 = new Monthly("15");
        // The period runs from December 15 to January 15, which is 31 days; the days left are
        // those after today and before the due day, January 11 to 14, so 4.
        assertInfo(4, 31, due15.getPeriodInfo(d(2024, 1, 10))); // period began on December 15
        assertInfo(4, 29, due15.getPeriodInfo(d(2024, 3, 10))); // ... on February 15 of a leap year
        assertInfo(4, 28, due15.getPeriodInfo(d(2023, 3, 10)));
        // From April 15 to May 15 is 30 days, and April 16 to May 14 leaves 29.
        assertInfo(29, 30, due15.getPeriodInfo(d(2024, 4, 15))); // on the due day a whole period lies ahead
        Monthly due1 = new Monthly("1");
        assertInfo(0, 31, due1.getPeriodInfo(d(2024, 1, 31)));
        // In 2024 February has 29 days, so February 29 is the one day left before March 1.
        assertInfo(1, 29, due1.getPeriodInfo(d(2024, 2, 28)));
        assertInfo(0, 28, due1.getPeriodInfo(d(2023, 2, 28)));
    }

    @Test
    public void monthlyDueDaysFrom28AlsoMatchTheLastDayOfShorterMonths() {
        Monthly due31 = new Monthly("31");
        assertTrue(due31.containsDate(d(2024, 2, 29)));
        assertTrue(due31.containsDate(d(2023, 4, 30)));
        assertFalse(due31.containsDate(d(2024, 1, 30)));
        assertFalse(new Monthly("27").containsDate(d(2023, 2, 28)));
        // A due day of 31 matches once in every month of 2024, February 29 included, giving 12;
        // countMatches excludes the end date.
        assertEquals(12, due31.countMatches(d(2024, 1, 1), d(2025, 1, 1)));
        assertEquals(12, new Monthly("28").countMatches(d(2024, 1, 1), d(2025, 1, 1)));
        // The end date itself is not counted.
        assertEquals(1, due31.countMatches(d(2024, 1, 1), d(2024, 1, 31).plusDays(1)));
        assertEquals(0, due31.countMatches(d(2024, 1, 1), d(2024, 1, 31)));
    }

    @Test
    public void weeklyCountsDaysLeftWithSundayAsZero() {
        Weekly friday = (Weekly) BudgetPeriodFactory.create("WEK", "5", "");
        // Sunday is 0, so Friday is 5. From Wednesday, January 31, only Thursday lies before
        // Friday; on the Friday itself, Saturday through Thursday gives 6.
        assertInfo(1, 7, friday.getPeriodInfo(d(2024, 1, 31))); // Wednesday
        assertInfo(6, 7, friday.getPeriodInfo(d(2024, 2, 2))); // the Friday itself
        assertInfo(5, 7, friday.getPeriodInfo(d(2024, 2, 3)));
        Weekly sunday = (Weekly) BudgetPeriodFactory.create("WEK", "0", "");
        assertInfo(0, 7, sunday.getPeriodInfo(d(2024, 2, 3)));
        assertInfo(6, 7, sunday.getPeriodInfo(d(2024, 2, 4)));
        assertTrue(sunday.containsDate(d(2024, 2, 4)));
        assertFalse(sunday.containsDate(d(2024, 2, 5)));
    }

    @Test
    public void semiMonthlySplitsAtTheSecondDayClampedToTheMonthEnd() {
        SemiMonthly p = sem(1, 15);
        // The first half runs January 1 to 15, which is 14 days, with January 11 to 14 left.
        assertInfo(4, 14, p.getPeriodInfo(d(2024, 1, 10)));
        // The second half runs April 15 to May 1, which is 16 days, with April 21 to 30 left.
        assertInfo(10, 16, p.getPeriodInfo(d(2024, 4, 20))); // second half runs into May
        // January's second half runs January 15 to February 1, which is 17 days.
        assertInfo(0, 17, p.getPeriodInfo(d(2024, 1, 31)));
        assertInfo(9, 15, p.getPeriodInfo(d(2024, 2, 20)));
        assertInfo(8, 14, p.getPeriodInfo(d(2023, 2, 20)));
        SemiMonthly late = sem(15, 31); // split at April 30
        // The 31 is clamped to April 30, so the first half runs April 15 to 30, which is 15 days,
        // with April 21 to 29 left.
        assertInfo(9, 15, late.getPeriodInfo(d(2024, 4, 20)));
        // April 30 starts the second half, April 30 to May 15, with May 1 to 14 left.
        assertInfo(14, 15, late.getPeriodInfo(d(2024, 4, 30)));
        SemiMonthly mid = sem(10, 25); // before the first day: the period began on February 25
        // From February 25 to March 10 is 14 days in 2024, and 13 in 2023, with March 6 to 9 left.
        assertInfo(4, 14, mid.getPeriodInfo(d(2024, 3, 5)));
        assertInfo(4, 13, mid.getPeriodInfo(d(2023, 3, 5)));
        assertTrue(p.containsDate(d(2024, 3, 1)) && p.containsDate(d(2024, 3, 15)));
        assertFalse(p.containsDate(d(2024, 2, 29)));
        // A second day of 30 is clamped to February's last day, so it matches February 29 in 2024
        // and February 28 in 2023, but not February 28 in 2024.
        assertTrue(sem(1, 30).containsDate(d(2024, 2, 29)));
        assertTrue(sem(1, 30).containsDate(d(2023, 2, 28)));
        assertFalse(sem(1, 30).containsDate(d(2024, 2, 28)));
    }

    @Test
    public void everyTwoWeeksFollowsFourteenDayCyclesCountedFromTheEpoch() {
        // 2024-01-01 is day 19723 since 1970-01-01, and 19723 % 14 = 11.
        EveryTwoWeeks p = (EveryTwoWeeks) BudgetPeriodFactory.createParsed("E2W", "11_2024-01-01");
        assertTrue(p.containsDate(d(2024, 1, 1)));
        // Late in the day still counts as the same date: January 29 is two cycles after January 1.
        assertTrue(p.containsDate(new DateTime(2024, 1, 29, 23, 59, DateTimeZone.UTC)));
        assertFalse(p.containsDate(d(2024, 1, 8)));
        // On a cycle's first day, January 2 to 14 leaves 13; January 14 is the last day of that
        // cycle.
        assertInfo(13, 14, p.getPeriodInfo(d(2024, 1, 1)));
        assertInfo(0, 14, p.getPeriodInfo(d(2024, 1, 14)));
        // February 5 lies in the cycle that began January 29, and February 6 to 11 leaves 6.
        assertInfo(6, 14, p.getPeriodInfo(d(2024, 2, 5))); // next on February 12
    }
}
