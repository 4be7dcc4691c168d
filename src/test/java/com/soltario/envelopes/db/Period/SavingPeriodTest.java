package com.soltario.envelopes.db.Period;

import static com.soltario.envelopes.db.Period.BudgetPeriodTest.assertInfo;
import static com.soltario.envelopes.db.Period.BudgetPeriodTest.d;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltario.envelopes.AppTestRunner;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Saving periods: they call TextUtils, and the multi-month ones read Joda's clock, pinned here. */
@RunWith(AppTestRunner.class)
public class SavingPeriodTest {
    static final int MAX = Integer.MAX_VALUE;

    static DateTime at(int y, int m, int day) {
        DateTime now = new DateTime(y, m, day, 12, 0);
        DateTimeUtils.setCurrentMillisFixed(now.getMillis());
        return now;
    }

    static DateTime due(int y, int m, int day) {
        return new DateTime(y, m, day, 23, 59, 59);
    }

    @After
    public void unpinClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void everyTwoMonthsRunsBetweenDueDaysOfItsPhase() {
        // Odd months (March label), due on the 20th.
        EveryTwoMonths p = (EveryTwoMonths) BudgetPeriodFactory.create("E2M", "2023-3-20", "");
        DateTime now = at(2024, 1, 10); // due month, before the due day
        assertEquals(due(2024, 1, 20), p.getEndDate());
        assertEquals(new DateTime(2023, 11, 21, 0, 0), p.getNextStartDate());
        assertInfo(10, 61, p.getPeriodInfo(now)); // November + December
        now = at(2024, 1, 25); // past the due day: two months on
        assertEquals(due(2024, 3, 20), p.getEndDate());
        assertTrue(p.containsDate(new DateTime(2024, 1, 21, 8, 0)));
        assertInfo(55, 60, p.getPeriodInfo(now)); // January + leap February
        assertInfo(54, 59, p.getPeriodInfo(at(2023, 1, 25)));
        at(2024, 2, 10); // off-phase month
        assertEquals(due(2024, 3, 20), p.getEndDate());
        assertEquals(new DateTime(2024, 1, 21, 0, 0), p.getNextStartDate());
        assertEquals(6, p.countMatches(d(2024, 1, 1), d(2025, 1, 1))); // the 21st of each odd month
    }

    @Test
    public void everyThreeMonthsFindsTheNextDueMonthOfItsPhase() {
        // Phase 0 (March label): March, June, September, December, on the 20th.
        EveryThreeMonths p = (EveryThreeMonths) BudgetPeriodFactory.create("E3M", "2023-3-20", "");
        DateTime now = at(2024, 1, 10);
        assertEquals(due(2024, 3, 20), p.getEndDate());
        assertEquals(new DateTime(2023, 12, 21, 0, 0), p.getNextStartDate());
        assertInfo(70, 91, p.getPeriodInfo(now)); // December to a leap February
        assertInfo(69, 90, p.getPeriodInfo(at(2023, 1, 10)));
        at(2024, 2, 10);
        assertEquals(due(2024, 3, 20), p.getEndDate());
        assertEquals(new DateTime(2023, 12, 21, 0, 0), p.getNextStartDate());
        at(2024, 3, 25);
        assertEquals(due(2024, 6, 20), p.getEndDate());
        assertEquals(new DateTime(2024, 3, 21, 0, 0), p.getNextStartDate());
        // due on the 31st: months without one fall due on their last day
        p = (EveryThreeMonths) BudgetPeriodFactory.create("E3M", "2023-3-31", "");
        at(2024, 4, 10);
        assertEquals(due(2024, 6, 30), p.getEndDate());
        assertEquals(new DateTime(2024, 4, 1, 0, 0), p.getNextStartDate());
        assertEquals(4, p.countMatches(d(2024, 1, 1), d(2025, 1, 1))); // 1 January, April, July, October
    }

    @Test
    public void everySixMonthsFindsTheNextDueMonthAcrossTheYearEnd() {
        // Phase 1 (July label): January and July, on the 20th.
        EverySixMonths p = (EverySixMonths) BudgetPeriodFactory.create("E6M", "2023-7-20", "");
        DateTime now = at(2024, 3, 10);
        assertEquals(due(2024, 7, 20), p.getEndDate());
        assertEquals(new DateTime(2024, 1, 21, 0, 0), p.getNextStartDate());
        assertInfo(132, 182, p.getPeriodInfo(now)); // January to June 2024
        now = at(2024, 12, 25);
        assertEquals(due(2025, 1, 20), p.getEndDate());
        assertEquals(new DateTime(2024, 7, 21, 0, 0), p.getNextStartDate());
        assertInfo(26, 184, p.getPeriodInfo(now)); // July to December
        // due on the 30th, seen from February
        p = (EverySixMonths) BudgetPeriodFactory.create("E6M", "2023-8-30", "");
        at(2024, 2, 10);
        assertEquals(due(2024, 2, 29), p.getEndDate());
        assertEquals(new DateTime(2023, 8, 31, 0, 0), p.getNextStartDate());
        assertEquals(2, p.countMatches(d(2024, 1, 1), d(2025, 1, 1))); // 1 March and 31 August
    }

    @Test
    public void oneTimeGoalCountsDaysToItsDateThenZero() {
        OneTime goal = (OneTime) BudgetPeriodFactory.create("OTG", "2024-03-01", "");
        assertInfo(10, MAX, goal.getPeriodInfo(d(2024, 2, 20)));
        assertInfo(0, MAX, goal.getPeriodInfo(d(2024, 3, 1)));
        assertTrue(goal.containsDate(new DateTime(2024, 3, 1, 18, 0)));
        assertFalse(goal.containsDate(new DateTime(2025, 3, 1, 18, 0)));
        goal.label = "2023-03-01";
        assertInfo(9, MAX, goal.getPeriodInfo(d(2023, 2, 20)));
        goal.label = ""; // no goal date
        assertInfo(MAX, MAX, goal.getPeriodInfo(d(2024, 2, 20)));
    }

    @Test
    public void annualGoalCountsToItsNextOccurrenceOverA365DayPeriod() {
        // Annually compares with System.currentTimeMillis(), so this runs on today's date.
        DateTime now = new DateTime();
        DateTime inTenDays = now.plusDays(10);
        Annually p = (Annually) BudgetPeriodFactory.create("ANN", inTenDays.toString("M-d"), "");
        assertInfo(10, 365, p.getPeriodInfo(now));
        assertEquals(inTenDays.minusYears(1).toLocalDate(), p.getNextStartDate().toLocalDate()); // the last one
        p.label = now.minusDays(1).toString("M-d"); // passed this year: next year's counts
        int daysLeft = p.getPeriodInfo(now).start;
        assertTrue("" + daysLeft, daysLeft == 364 || daysLeft == 365);
        p.label = "3-1"; // month and day match in any year
        assertTrue(p.containsDate(d(2031, 3, 1)));
        assertFalse(p.containsDate(d(2031, 3, 2)));
        p.label = ""; // December 31, not recurring
        assertTrue(p.containsDate(d(2030, 12, 31)));
        assertFalse(p.isRecurring());
    }
}
