package com.soltario.envelopes.db;

import java.util.ArrayList;

/**
 * Plain holder with public fields. items is a raw list, so its element type is unchecked.
 */
public class IncomeVsSpendingData
{
	public double total;

	public ArrayList items;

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
