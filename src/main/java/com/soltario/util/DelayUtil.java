/*
 * Writes a future timestamp into SharedPreferences so callers can record when something may happen
 * again.
 */
package com.soltario.util;

import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

public class DelayUtil {
    public final SharedPreferences prefs;

    public DelayUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Adds delayDays calendar days to now, formats the result with Util.dateTimeFormat, saves it
     * under key with apply and returns the same text; zero days stores the current time.
     */
    public final String storeDelayDate(final String key, final int delayDays) {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, delayDays);
        final Date futureDate = calendar.getTime();
        final String retval = Util.dateTimeFormat.format(futureDate);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, retval);
        editor.apply();
        return retval;
    }
}
