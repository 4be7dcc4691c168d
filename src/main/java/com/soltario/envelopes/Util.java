/*
 * Static helpers convert between date strings typed in fields, the database format yyyy-MM-dd
 * HH:mm:ss, and UTC. Other helpers read a stream into text and estimate how much of a budget
 * period is left. All the date methods share the static formatters declared below. When parsing
 * fails they fall back to the current time, the old date, or an empty string instead of throwing.
 */
package com.soltario.envelopes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Util {
	public static final String LOG_TAG = "Util";
	
	/**
	 * Shared static formatters that use the default time zone; dfMYSQL is the format every
	 * database string is read and written in.
	 */
	public static DateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd");
	public static DateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
	public static DateFormat dfMYSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static DateFormat dfPretty = new SimpleDateFormat("MM/dd/yyyy");
	public static DateFormat dfPrettyDay = new SimpleDateFormat("dd/MM/yyyy");
	public static DateFormat dfShort = new SimpleDateFormat("MM/dd");
	public static DateFormat dfShortDay = new SimpleDateFormat("dd/MM");
	public static DateFormat dfDebug = new SimpleDateFormat("HH:mm:ss.S");
	
	public static String convertStreamToString(InputStream is) {
	    /*
	     * Reads the stream line by line until readLine() returns null,
	     * appending a newline after each line, then closes the stream.
	     * On a read error the text read so far is returned.
	     */
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();

	    String line = null;
	    try {
		    while ((line = reader.readLine()) != null) {
		      sb.append(line + "\n");
		    }
	    } catch (IOException e) {
	    } finally {
		    try {
		      is.close();
		    } catch (IOException e) {
		    }
	    }
	    return sb.toString();
	}
	
	/**
	 * dateOrder "m/d" selects month/day/year and any other value selects day/month/year. A null
	 * oldDate is replaced by the current time.
	 */
	public static String convertFieldDateToDBDate(String fieldDate, Date oldDate, String dateOrder) {
		DateFormat df;
		Date d = null;
		
		if (null == oldDate) oldDate = new Date(); //fix null pointer
		
		if ("m/d".equals(dateOrder)) {
			df = dfPretty;
		} else {
			df = dfPrettyDay;
		}
		
		//logic to decide if we needd to convert user entered field
		//or use the supplied date
		String defaultDate = df.format(oldDate);
		
		// If the field still shows oldDate's day, oldDate is kept with its time of day. Parsed
		// text gives midnight of that day, and text that cannot be parsed falls back to oldDate.
		if (!defaultDate.equals(fieldDate)) {
			try {
				d = df.parse(fieldDate);
			} catch (ParseException e) {
				d = oldDate;
			}
		} else {
			d = oldDate;
		}
	
		//convert the java.util.Date to MySQL format
		
		return dfMYSQL.format(d);
	}
	
	public static String getUTCModifiedDate() {
		Date date = new Date();
		TimeZone local = TimeZone.getDefault();
		Calendar c = Calendar.getInstance();
		// Subtracts the local offset so the local formatter prints the UTC wall clock; in UTC+2,
		// 14:00:00 local gives 12:00:00.
		c.setTimeInMillis(date.getTime() - local.getOffset(date.getTime()));
		
		return dfMYSQL.format(c.getTime());
	}
	
	/**
	 * Returns an empty string when dbDate cannot be parsed.
	 */
	public static String convertDBDateToLocalShort(String dbDate, String dateOrder) {
		String ret = "";
		try {
			Date date = dfMYSQL.parse(dbDate);
			if ("m/d".equals(dateOrder)) {
				ret = dfShort.format(date);
			} else {
				ret = dfShortDay.format(date);
			}
		} catch (ParseException e) {
			
		}
		return ret;
	}
	
	/**
	 * Falls back to the current time when dbDate cannot be parsed.
	 */
	public static Date convertDBDateToLocalDate(String dbDate) {
		Date theDate;
		try {
			theDate = dfMYSQL.parse(dbDate);
		} catch (ParseException e) {
			theDate = new Date();
		}
		return theDate;
	}
	
	/**
	 * Reverses getUTCModifiedDate by reading the string as a local clock time and adding the
	 * offset; in UTC+2, "12:00:00" gives 14:00 local.
	 */
	public static Date convertUTCToLocalDate(String utcDate) {
		Date d;
		Calendar c = Calendar.getInstance();
		TimeZone local = TimeZone.getDefault();
		try {
			Date utc = dfMYSQL.parse(utcDate);
			c.setTimeInMillis(utc.getTime() + local.getOffset(utc.getTime()));
			d = c.getTime();
		} catch (ParseException e) {
			d = new Date();
		}
		return d;
	}
	
	public static String getCurrentDebugTime() {
		return dfDebug.format(new Date());
	}
	
	/**
	 * period must be non-empty. An "M" prefix must be followed by an integer start day, or
	 * parseInt throws. Results are truncated by integer division.
	 */
	public static int getPercentOfBudgetPeriodRemaining(String period) {
		int percentRemaining;
		Calendar cal = Calendar.getInstance();
		int dayOfMonth, dayOfWeek, theDay, maxDays;
		if ("M".equals(period.substring(0,1))) {
			//month periods
			String day = period.substring(1);
			theDay = Integer.parseInt(day);
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			// Month length comes from the month the period started in. For "M1" on day 10 of a
			// 30-day month: (30 - 10 + 1) * 100 / 30 = 70.
			if (dayOfMonth < theDay) cal.add(Calendar.MONTH, -1);
			maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			// Before the start day, the days left run up to it; "M15" on day 10 after a 31-day
			// month gives 5 * 100 / 31 = 16.
			if (dayOfMonth < theDay) {
				percentRemaining = ((theDay - dayOfMonth) * 100) / maxDays;
			} else {
				percentRemaining = ((maxDays - dayOfMonth + theDay) * 100) / maxDays;
			}
		} else if ("WeS".equals(period)) {
			 dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			 // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7. On a Wednesday (4), 1 - 4 = -3, and
			 // adding 7 gives 4 days, or 57. The same pattern follows for each weekday below. On
			 // the period's own start day the result is 7 days, or 100.
			 int remainingDays = Calendar.SUNDAY - dayOfWeek;
			 if (remainingDays <= 0) {
				 remainingDays += 7;
			 }
			 percentRemaining = (remainingDays * 100) / 7;
		} else if ("WeM".equals(period)) {
			 dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			 int remainingDays = Calendar.MONDAY - dayOfWeek;
			 if (remainingDays <= 0) {
				 remainingDays += 7;
			 }
			 percentRemaining = (remainingDays * 100) / 7;
		} else if ("WeT".equals(period)) {
			 dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			 int remainingDays = Calendar.TUESDAY - dayOfWeek;
			 if (remainingDays <= 0) {
				 remainingDays += 7;
			 }
			 percentRemaining = (remainingDays * 100) / 7;
		} else if ("WeW".equals(period)) {
			 dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			 int remainingDays = Calendar.WEDNESDAY - dayOfWeek;
			 if (remainingDays <= 0) {
				 remainingDays += 7;
			 }
			 percentRemaining = (remainingDays * 100) / 7;
		} else if ("WeR".equals(period)) {
			 dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			 int remainingDays = Calendar.THURSDAY - dayOfWeek;
			 if (remainingDays <= 0) {
				 remainingDays += 7;
			 }
			 percentRemaining = (remainingDays * 100) / 7;
		} else if ("WeF".equals(period)) {
			 dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			 int remainingDays = Calendar.FRIDAY - dayOfWeek;
			 if (remainingDays <= 0) {
				 remainingDays += 7;
			 }
			 percentRemaining = (remainingDays * 100) / 7;
		} else if ("WeA".equals(period)) {
			 dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
			 int remainingDays = Calendar.SATURDAY - dayOfWeek;
			 if (remainingDays <= 0) {
				 remainingDays += 7;
			 }
			 percentRemaining = (remainingDays * 100) / 7;
		} else if ("SeM".equals(period)) {
			//semi-monthly periods: 1st-14th and 15th-end of month
			dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
			maxDays = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (dayOfMonth < 15) {
				// Day 1 gives 14 * 100 / 14 = 100; day 15 of a 31-day month gives 17 * 100 / 17 =
				// 100.
				percentRemaining = (100 * (15 - dayOfMonth)) / 14;
			} else {
				// The second half runs from the 15th to the end of the month; day 20 of a 30-day
				// month gives 11 * 100 / 16 = 68.
				percentRemaining = (100 * (maxDays - dayOfMonth + 1 )) / (maxDays - 15 + 1); 
			}
		} else if ("E2W".equals(period)) { 
			// E2W uses a fixed value with no date calculation.
			percentRemaining = 33;
		} else { 
			// Any other period string gets 50.
			percentRemaining = 50;
		}
		return percentRemaining;
	}
}
