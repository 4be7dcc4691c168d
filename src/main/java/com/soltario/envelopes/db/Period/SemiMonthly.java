package com.soltario.envelopes.db.Period;

import org.joda.time.DateTime;
import org.joda.time.base.AbstractDateTime;

public class SemiMonthly extends BudgetPeriod {

	public int firstDay;
	public int secondDay;
	
	@Override
	public int getTypeId() {
		return 24;
	}
	
	@Override
	public boolean isRecurring() {
		return true;
	}

	@Override
	public PeriodInfo getPeriodInfo(DateTime fromDate) {
		int start = firstDay;
		int end = secondDay;
		
		int currentDay = fromDate.getDayOfMonth();
		
		int daysRemaining;
		int periodLength;		
		
		int monthLastDay = fromDate.dayOfMonth().withMaximumValue().getDayOfMonth();
		// A second day past the month's end is clamped, so secondDay 31 in a 30-day month gives a
		// split of 30.
		int split = Math.min(end, monthLastDay);
		
		// First period start -> end
		// Second period end -> start of next month
		if ( currentDay < start ) {
			int nextMonthLastDay = fromDate.minusMonths(1).dayOfMonth().withMaximumValue().getDayOfMonth();
			int nextMonthSplit = Math.min(end, nextMonthLastDay);
			daysRemaining = start - currentDay - 1;
			periodLength = (nextMonthLastDay - nextMonthSplit) + start;
		}
		// We are in first period
		else if ( currentDay < split ) {
			// Example with firstDay 1, split 15 and currentDay 10: 4 days remain of a 14-day
			// period.
			daysRemaining = split - currentDay - 1;
			periodLength = split - start;
		}
		// In second period
		else { 
			// Same settings, currentDay 20, 30-day month: 10 days remain of a 16-day period that
			// runs into next month.
			daysRemaining = (monthLastDay - currentDay) + start - 1;
			periodLength = monthLastDay - split + start;
		}
		
		return new PeriodInfo(daysRemaining, periodLength);
	}

	@Override
	public boolean containsDate(DateTime date) {
		AbstractDateTime monthLastDate = date.dayOfMonth().withMaximumValue();
		// A split day of 28 or later also matches the last day of a shorter month
		boolean lastDayMatches = (firstDay > monthLastDate.getDayOfMonth() || secondDay > monthLastDate.getDayOfMonth()) && monthLastDate.getDayOfMonth() == date.getDayOfMonth();

		return date.getDayOfMonth() == firstDay ||
			date.getDayOfMonth() == secondDay ||
			lastDayMatches;
	}

}
