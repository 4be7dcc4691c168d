package helpers;

import android.content.ContentValues;
import android.database.Cursor;

import org.joda.time.DateTime;

import java.util.HashMap;

/**
 * Small shared helpers for building ContentValues, SQL fragments and log text, and for adding up
 * month lengths in the period calculations.
 */
public final class ContentValuesHelper {
    private ContentValuesHelper() {
    }

    /** Puts a string under one key and an int under another. */
    public static void putStringAndInt(ContentValues values, String stringKey, String stringValue, int intValue, String intKey) {
        values.put(stringKey, stringValue);
        values.put(intKey, intValue);
    }

    public static String concat(String before, String value, String after) {
        return before + value + after;
    }

    public static String concatInt(String before, int value) {
        return before + value;
    }

    public static StringBuilder concatSeparated(String value, String separator) {
        return new StringBuilder().append(value).append(separator);
    }

    public static StringBuilder concatLog(String before, String value, String after) {
        return new StringBuilder().append(before).append(value).append(after);
    }

    /** Stores value under key, then returns the index of column in cursor (for the next key). */
    public static int putAndGetIndex(HashMap<String, Integer> map, String key, int value, Cursor cursor, String column) {
        map.put(key, value);
        return cursor.getColumnIndex(column);
    }

    /** Adds the number of days in dateTime's month to days. */
    public static int addMonthLength(DateTime dateTime, int days) {
        return days + dateTime.dayOfMonth().getMaximumValue();
    }
}
