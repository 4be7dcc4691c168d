/*
 * Maps a period code such as E2W or ANN to text for display. This covers three families of string
 * resources (edit label, label and description), a yearly count and a short offset phrase. Each
 * string method checks the codes in the same order and gives one resource per code. MON, any
 * unknown code and null all share the final resource of each family.
 */
package com.soltario.envelopes.db.Period;

import android.app.Activity;
import android.content.Context;

import com.soltario.envelopes.manage.EditEnvelopesActivity;

public abstract class PeriodUtil {
    /**
     * The parameter type means this needs the envelope editing activity, while getLabel takes any
     * Context and getDescription takes any Activity.
     */
    public static String getEditLabel(EditEnvelopesActivity activity, String key) {
        if ("E2W".equals(key)) {
            return activity.getString(2131821108);
        } else if ("SeM".equals(key)) {
            return activity.getString(2131821107);
        } else if ("WEK".equals(key)) {
            return activity.getString(2131821109);
        } else if ("E2M".equals(key)) {
            return activity.getString(2131821104);
        } else if ("E3M".equals(key)) {
            return activity.getString(2131821103);
        } else if ("E6M".equals(key)) {
            return activity.getString(2131821102);
        } else if ("ANN".equals(key)) {
            return activity.getString(2131821101);
        } else if ("OTG".equals(key)) {
            return activity.getString(2131821106);
        } else {
            return activity.getString(2131821105);
        }
    }

    /**
     * Checks the same codes as getEditLabel, and each code gets its own resource from a separate
     * set.
     */
    public static String getLabel(Context context, String key) {
        if ("E2W".equals(key)) {
            return context.getString(2131821118);
        } else if ("SeM".equals(key)) {
            return context.getString(2131821117);
        } else if ("WEK".equals(key)) {
            return context.getString(2131821119);
        } else if ("E2M".equals(key)) {
            return context.getString(2131821114);
        } else if ("E3M".equals(key)) {
            return context.getString(2131821113);
        } else if ("E6M".equals(key)) {
            return context.getString(2131821112);
        } else if ("ANN".equals(key)) {
            return context.getString(2131821111);
        } else if ("OTG".equals(key)) {
            return context.getString(2131821116);
        } else {
            return context.getString(2131821115);
        }
    }

    /**
     * How many times the period comes round in a year: E2W 26, SeM 24, WEK 52, E2M 6, E3M 4,
     * E6M 2 and ANN 1. MON, OTG and unknown codes return 12.0.
     */
    public static double getPeriodsPerYear(String key) {
        if ("E2W".equals(key)) {
            return 26.0;
        } else if ("SeM".equals(key)) {
            return 24.0;
        } else if ("WEK".equals(key)) {
            return 52.0;
        } else if ("E2M".equals(key)) {
            return 6.0;
        } else if ("E3M".equals(key)) {
            return 4.0;
        } else if ("E6M".equals(key)) {
            return 2.0;
        } else if ("ANN".equals(key)) {
            return 1.0;
        } else {
            return 12.0;
        }
    }

    /**
     * Descriptions follow the same order of codes, and every code not listed falls through to the
     * last resource.
     */
    public static String getDescription(Activity activity, String key) {
        if ("E2W".equals(key)) {
            return activity.getString(2131821132);
        } else if ("SeM".equals(key)) {
            return activity.getString(2131821131);
        } else if ("WEK".equals(key)) {
            return activity.getString(2131821133);
        } else if ("E2M".equals(key)) {
            return activity.getString(2131821128);
        } else if ("E3M".equals(key)) {
            return activity.getString(2131821127);
        } else if ("E6M".equals(key)) {
            return activity.getString(2131821126);
        } else if ("ANN".equals(key)) {
            return activity.getString(2131821124);
        } else if ("OTG".equals(key)) {
            return activity.getString(2131821130);
        } else {
            return activity.getString(2131821129);
        }
    }

    /**
     * Only E2W, WEK and MON have offset text, so every other code, SeM included, gives null and
     * callers must allow for that.
     */
    public static String getOffsetText(String key) {
        if ("E2W".equals(key)) {
            return "+2 weeks";
        } else if ("WEK".equals(key)) {
            return "+1 week";
        } else if ("MON".equals(key)) {
            return "monthly";
        } else {
            return null;
        }
    }

}
