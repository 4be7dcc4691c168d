/*
 * Holds spending and budget totals plus a raw list of EnvelopesItem entries read by position,
 * which sortByOrder reorders by each item's order field.
 */
package com.soltario.envelopes.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SpendingByEnvelopesData
{
	public double totalSpent;

	public double totalBudget;

	/**
	 * Must hold only EnvelopesItem objects, because each getter casts the element at pos.
	 */
	public ArrayList items;

	public final String getEnvelopeName(int pos)
	{
		return ((EnvelopesItem) items.get(pos)).name;
	}

	public final int getOrder(int pos)
	{
		return ((EnvelopesItem) items.get(pos)).order;
	}

	public final double getAmount(int pos)
	{
		return ((EnvelopesItem) items.get(pos)).amount;
	}

	public final void sortByOrder()
	{
		Collections.sort(items, new MyComparator());
	}

	/**
	 * Sorts by order, descending: a larger order returns -1 and comes first, so orders 1, 3, 2
	 * become 3, 2, 1. Equal orders compare as 0.
	 */
	public class MyComparator implements Comparator
	{
		@Override
		public final int compare(Object obj0, Object obj1)
		{
			int result = 0;

			EnvelopesItem item0 = (EnvelopesItem) obj0;
			EnvelopesItem item1 = (EnvelopesItem) obj1;

			int diff = item0.order - item1.order;
			if (diff > 0)
			{
				result = -1;
			}
			else if (diff < 0)
			{
				result = 1;
			}
			else
			{
				result = 0;
			}

			return result;
		}
	}

	public static class EnvelopesItem
	{
		public String name;

		public int order;

		public double amount;
	}
}
