/*
 * Carries an income versus spending report: an overall total plus one entry per month with income,
 * spending, balance, month and year.
 */
package com.soltario.envelopes.db;

import java.util.ArrayList;

/**
 * Plain holder with public fields.
 */
public class IncomeVsSpendingData
{
	public double total;

	public ArrayList<MonthlyStatement> items;

	public static class MonthlyStatement
	{
		public String monthName;

		public double income;

		public double spending;

		public double balance;

		public int month;

		public int year;
	}
}
