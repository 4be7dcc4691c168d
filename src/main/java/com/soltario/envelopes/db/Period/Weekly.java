/*
 * A weekly period that restarts on one weekday. The field stores Sunday as 0 through Saturday as
 * 6, matching Joda's Monday=1 to Sunday=7 taken mod 7.
 */
package com.soltario.envelopes.db.Period;

import org.joda.time.DateTime;

public class Weekly extends BudgetPeriod {

	public int dayOfWeek;
	
	@Override
	public int getTypeId() {
		return 52;
	}
	
	@Override
	public boolean isRecurring() {
		return true;
	}

	@Override
	public PeriodInfo getPeriodInfo(DateTime fromDate) {
		int currentDayOfWeek = fromDate.getDayOfWeek();
		
		// Example: dayOfWeek 3 on a Monday (1) gives 3-1=2, then the decrement leaves 1 day. On
		// the period's own weekday, 0 becomes 7 and then 6.
		int daysRemaining = (dayOfWeek - (currentDayOfWeek % 7));
		if ( daysRemaining <= 0 ) {
			daysRemaining += 7;
		}
		daysRemaining--;
		
		return new PeriodInfo(daysRemaining, 7);
	}

	@Override
	public boolean containsDate(DateTime date) {
		int dateDayOfWeek = date.getDayOfWeek();
		return (dateDayOfWeek % 7) == dayOfWeek;
	}

}
