/*
 * Tells callers when envelope funding lags the budget and when the next budget period starts.
 * getNextActionTime() reads the period code and its extra value from app.prefs, then moves a
 * calendar that starts at today's date with hour 4 to the next period start; an unknown code
 * returns that starting time unchanged. isReady() combines a settings flag with funding totals and
 * sync state from the database adapter. isPending() always returns false.
 */
package com.soltario.envelopes.checkers;

import android.content.Context;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.util.Util;

import java.util.Calendar;
import java.util.Date;

public class AddFundsChecker implements ActionNeededChecker {
    private EnvelopesDbAdapter db;
    private EEBAApplication app;
    private Context context;

    public AddFundsChecker(EEBAApplication app, Context context, EnvelopesDbAdapter db) {
        this.db = db;
        this.app = app;
        this.context = context;
    }

    @Override
    public Long getNextActionTime() {
        Calendar cal = Calendar.getInstance();
        // Only the hour changes; the minutes and seconds keep the current time's values.
        cal.set(Calendar.HOUR_OF_DAY, 4);

        Calendar today = Calendar.getInstance();
        String frequency = app.prefs.getString("budget_period", "MON");
        String extra = app.prefs.getString("budget_period_extra", "1");
        if ("MON".equals(frequency)) {
            int dayOfMonth = 1;
            try {
                dayOfMonth = Integer.parseInt(extra);
            } catch (NumberFormatException nfe) { }

            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Once today reaches the period day, the next start falls in the next month: day 1 on
            // the 15th gives the 1st of next month.
            if (today.get(Calendar.DAY_OF_MONTH) >= dayOfMonth) {
                cal.add(Calendar.MONTH, 1);
            }
        }
        else if ("WEK".equals(frequency)) {
            int dow = 0;
            try {
                dow = 8 + Integer.parseInt(extra);  // extra counts the days of the week from 0
            } catch (NumberFormatException nfe) { }

            // Extra "1" gives a dow of 9. On a Wednesday (4), diff is 5, which is the next Monday;
            // on a Monday, diff is 7, a week ahead.
            int diff = dow - today.get(Calendar.DAY_OF_WEEK);
            if (diff > 7) diff -= 7;

            cal.add(Calendar.DAY_OF_MONTH, diff);
        }
        else if ("E2W".equals(frequency)) {
            try {
                String startDate = extra.substring(extra.indexOf('_') + 1);
                String[] parts = startDate.split("-");
                int month = Integer.parseInt(parts[0]);
                int day = Integer.parseInt(parts[1]);
                int year = Integer.parseInt(parts[2]);

                startDate = month + "-" + day + "-" + year;
                Date dt = Util.dateFormat.parse(startDate);

                cal.setTime(dt);
                // Adds 14 days at least once and stops at or after now; a parse failure leaves cal
                // at today with hour 4.
                do {
                    cal.add(Calendar.DAY_OF_MONTH, 14);
                } while (cal.before(today));
            } catch (Exception e) {

            }
        }
        else if ("SeM".equals(frequency)) {
            int day = 1;
            int night = 15;
            if (extra.contains("_")) {
                String[] parts = extra.split("_");
                if (parts.length > 1) {
                    // the second day is only read once the first one parsed
                    try {
                        day = Integer.parseInt(parts[0]);
                        night = Integer.parseInt(parts[1]);
                    } catch (NumberFormatException nfe) { }
                }
            }

            // Moves at least one day, so with days 1 and 15 on the 15th the result is the 1st of
            // next month.
            do {
                cal.add(Calendar.DAY_OF_MONTH, 1);
            } while (cal.get(Calendar.DAY_OF_MONTH) != day && cal.get(Calendar.DAY_OF_MONTH) != night);
        }

        return cal.getTimeInMillis();
    }

    @Override
    public boolean isPending() {
        return false;
    }

    @Override
    public boolean isReady() {
        // Reads a boolean setting keyed by a string resource, with true when the setting is unset.
        boolean pending = app.settings.getBoolean(context.getString(2131821210), true);
        boolean funded = db.envelopes.getFundedTotal() < db.envelopes.getBudgetedTotal();
        boolean syncing = db.syncStatus.isSyncing();

        return pending && !syncing && funded;
    }
}
