/*
 * Holds shared date formats and small static helpers for reading text streams, parsing and
 * normalizing dates, and getting the current UTC time. dateTimeFormat is the storage form used by
 * the parse, normalize and UTC helpers, and DelayUtil and RateThisApp rely on it too.
 */
package com.soltario.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class Util {
	
    public static final SimpleDateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat usDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    public static final SimpleDateFormat dayFirstDateFormat = new SimpleDateFormat("dd/M/yyyy");
    public static final SimpleDateFormat monthFirstDateFormat = new SimpleDateFormat("M/d/yyyy");
	public static final SimpleDateFormat ukDateFormat = new SimpleDateFormat("d/M/yyyy");
    public static final SimpleDateFormat monthDayFormat = new SimpleDateFormat("MM/dd");
    public static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd/MM");
	private static final SimpleDateFormat timeWithMilliFormat = new SimpleDateFormat("HH:mm:ss.S");
	private static final SimpleDateFormat longMonthDateFormat = new SimpleDateFormat("MMMM dd, yyyy");
	public static final SimpleDateFormat longDateFormat = new SimpleDateFormat("EEE, MMM dd, yyyy");
	
	/**
	 * Every line, the last one included, gets a newline appended, and the bytes are decoded with
	 * the platform default charset. The stream is closed even when reading throws.
	 */
	public static String readStream(BufferedInputStream inStream) throws IOException {
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(inStream));
		StringBuilder result = new StringBuilder();
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line).append("\n");
			}
		} finally {
			inStream.close();
		}
		return result.toString();
    }
	
	public static Date parseDateTime(String dateTime) {
		try {
			// Text that does not parse yields the current time instead of an error.
			return dateTimeFormat.parse (dateTime);
		} catch (ParseException e) {
			return new Date();
		}
	}
	
	/**
	 * Convert user-input date into yyyy-MM-dd HH:mm:ss (round trip through Date
	 * for validation)
	 */
	public static String normalizeDate (String dateString, Date defaultDate, String locale) {
		if (defaultDate == null) defaultDate = new Date();
        // The locale m/d picks month-first MM/dd/yyyy, and any other value picks day-first
        // dd/M/yyyy.
        DateFormat df = "m/d".equals(locale) ? usDateFormat : dayFirstDateFormat;
		String test = df.format (defaultDate);
			
		Date date;
		// Input that matches the default date's own text returns defaultDate with its time of day,
		// while a parsed date has midnight.
		if (test.equals(dateString)) {
			date = defaultDate;
		} else {
			try {
				date = df.parse(dateString);
			} catch (ParseException e) {
				date = defaultDate;
			}
		}
		
		return dateTimeFormat.format (date);
	}

	/**
	 * get current time in UTC as yyyy-MM-dd HH:mm:ss string
	 */
	public static String nowUtc() {
		Date now = new Date();
		TimeZone tz = TimeZone.getDefault();
		Calendar cal = Calendar.getInstance();
		// Subtracting the default zone's current offset and then formatting in that zone yields
		// the UTC wall-clock time as text.
		cal.setTimeInMillis(now.getTime() - tz.getOffset(now.getTime()));
		return dateTimeFormat.format(cal.getTime());
	}

}
