/*
 * Turns a stored period code and one or two string parameters into the matching BudgetPeriod. Each
 * parameter is parsed, and a fixed default is used when it does not parse. create handles the
 * codes directly. createParsed first splits an underscore-joined value for E2W and SeM into two
 * parameters, then calls create. Any code that is not recognised, null included, gives a Monthly
 * period on day 1.
 */
package com.soltario.envelopes.db.Period;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public abstract class BudgetPeriodFactory {
    public static BudgetPeriod create(String budgetPeriod, String param1, String param2) {
        if ("MON".equals(budgetPeriod)) {
            return new Monthly(param1);
        } else if ("WEK".equals(budgetPeriod)) {
            Weekly p = new Weekly();
            try {
                p.dayOfWeek = Integer.parseInt(param1);
            } catch (NumberFormatException e) {
                p.dayOfWeek = 0;
            }
            return p;
        } else if ("SeM".equals(budgetPeriod)) {
            SemiMonthly p = new SemiMonthly();
            // If either day fails to parse, both are reset, so "5" with "x" ends as 1 and 15, not
            // 5 and 15.
            try {
                p.firstDay = Integer.parseInt(param1);
                p.secondDay = Integer.parseInt(param2);
            } catch (NumberFormatException e) {
                p.firstDay = 1;
                p.secondDay = 15;
            }
            return p;
        } else if ("E2W".equals(budgetPeriod)) {
            EveryTwoWeeks p = new EveryTwoWeeks();
            try {
                p.offset = Integer.parseInt(param1);
            } catch (NumberFormatException e) {
                p.offset = 0;
                DateTimeFormat.forPattern("yyyy-MM-dd").print(new DateTime());
            }
            return p;
        } else if ("E2M".equals(budgetPeriod)) {
            EveryTwoMonths p = new EveryTwoMonths();
            p.label = param1;
            try {
                // The label must be year-month-day, and the parsed month sets the phase. For
                // example, "2024-3-15" gives dayOfMonth 15 and phase 1. A label that fails to
                // parse gives day 1 and phase 1.
                DateTime date = DateTimeFormat.forPattern("YYYY-M-d").parseDateTime(p.label);
                p.dayOfMonth = date.getDayOfMonth();
                p.phase = date.getMonthOfYear() % 2;
            } catch (IllegalArgumentException e) {
                p.dayOfMonth = 1;
                p.phase = 1;
            }
            return p;
        } else if ("E3M".equals(budgetPeriod)) {
            EveryThreeMonths p = new EveryThreeMonths();
            p.label = param1;
            try {
                // Here "2024-3-15" gives phase 0, which March, June, September and December share.
                DateTime date = DateTimeFormat.forPattern("YYYY-M-d").parseDateTime(p.label);
                p.dayOfMonth = date.getDayOfMonth();
                p.phase = date.getMonthOfYear() % 3;
            } catch (IllegalArgumentException e) {
                p.dayOfMonth = 1;
                p.phase = 1;
            }
            return p;
        } else if ("E6M".equals(budgetPeriod)) {
            EverySixMonths p = new EverySixMonths();
            p.label = param1;
            try {
                DateTime date = DateTimeFormat.forPattern("YYYY-M-d").parseDateTime(p.label);
                p.dayOfMonth = date.getDayOfMonth();
                // The phase is month % 6, so March gives 3 and June or December give 0.
                p.phase = date.getMonthOfYear() % 6;
            } catch (IllegalArgumentException e) {
                p.dayOfMonth = 1;
                p.phase = 1;
            }
            return p;
        } else if ("ANN".equals(budgetPeriod)) {
            Annually p = new Annually();
            // Annual and one-time periods keep param1 only as the label, which they parse again on
            // each call.
            p.label = param1;
            return p;
        } else if ("OTG".equals(budgetPeriod)) {
            OneTime p = new OneTime();
            p.label = param1;
            return p;
        } else {
            return new Monthly("1");
        }
    }

    /**
     * For any other code, the value passes through whole as param1 with an empty param2.
     */
    public static BudgetPeriod createParsed(String budgetPeriod, String dates) {
        String date1 = dates;
        String date2 = "";

        if ("E2W".equals(budgetPeriod)) {
            String dateStr = dates;
            String[] sDates = dateStr.split("_");
            // A value without exactly one underscore falls back to offset "0" and today's date.
            if (sDates.length == 2) {
                date1 = sDates[0];
                date2 = sDates[1];
            } else {
                date1 = "0";
                date2 = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
            }
        } else if ("SeM".equals(budgetPeriod)) {
            String[] sDates = dates.split("_");
            // The fallback of 1 and 15 is the same one create uses when the days do not parse.
            if (sDates.length == 2) {
                date1 = sDates[0];
                date2 = sDates[1];
            } else {
                date1 = "1";
                date2 = "15";
            }
        }
        return BudgetPeriodFactory.create(budgetPeriod, date1, date2);
    }

}
