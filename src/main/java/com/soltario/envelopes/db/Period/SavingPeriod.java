/*
 * Abstract base for labelled budget periods that report their start date, their end date and the
 * start date of the following period.
 */
package com.soltario.envelopes.db.Period;

import org.joda.time.DateTime;

public abstract class SavingPeriod extends BudgetPeriod {
	
	public String label;

	public abstract DateTime getStartDate();
	
	public abstract DateTime getEndDate();

	public abstract DateTime getNextStartDate();
}
