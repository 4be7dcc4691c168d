/*
 * Keeps income entries in the incomes table, each with a uuid, an ordering index idx, an amount, a
 * period, a status and a nonce. A row with an empty status counts as pending. upsertPending
 * creates or edits the pending row at an idx and flags it for sync. saveIncome upserts a row by
 * uuid with need_to_sync 0, and moves it to a fresh idx when another pending row already holds
 * that idx. markDeleted marks every row outside a given uuid list as DEL, and getIncomes lists
 * rows ordered by idx.
 */
package com.soltario.envelopes.db;

import helpers.ContentValuesHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public class Incomes extends AbstractObject
{
	public Incomes(EnvelopesDbAdapter envelopesDbAdapter)
	{
		super(envelopesDbAdapter);
	}

	public static final String[] columns = new String[]{ "_id", "uuid",
	        "idx", "amount", "period",
	        "status", "nonce" };

	public static final String[] columnsWithSync = new String[]{ "_id", "uuid",
	        "idx", "amount", "period",
	        "status", "nonce", "need_to_sync" };

	@Override
	public final boolean hasRows()
	{
		return DatabaseUtils.queryNumEntries(db, "incomes") > 0;
	}

	@Override
	public final int deleteAll()
	{
		return db.delete("incomes", null, null);
	}

	/**
	 * Returns the new row id, or -1 if the insert fails.
	 */
	public final long insertIncome(String uuid, int idx, double amount, int period, String status, String nonce,
	        int needToSync)
	{
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("idx", idx);
		values.put("amount", amount);
		values.put("period", period);
		values.put("status", status);
		ContentValuesHelper.putStringAndInt(values, "nonce", nonce, needToSync,
		        "need_to_sync");

		return db.insert("incomes", null, values);
	}

	public final void saveIncome(String uuid, int idx, double amount, int period, String status, String nonce)
	{
		Cursor mCursor = db.query(true, "incomes", columns,
		        "uuid = ?", new String[]{ uuid }, null, null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}

		// Excludes the row being saved by its uuid, so a row keeping its own idx does not count as
		// a clash.
		Cursor pendingCursor = db.query(true, "incomes", columns,
		        "status = '' and idx = ? and uuid != ?",
		        new String[]{ String.valueOf(idx), uuid }, null, null, null, null);
		if (pendingCursor != null)
		{
			pendingCursor.moveToFirst();
		}

		if (pendingCursor != null && pendingCursor.getCount() > 0)
		{
			// a pending record already holds this idx, so take one past the highest idx instead
			Cursor priorCursor = db.rawQuery("select max(idx) from incomes", null);
			if (priorCursor != null)
			{
				priorCursor.moveToFirst();
				// The table holds at least the pending row here, so max(idx) is not null. Example:
				// with idx values 0 to 5 and a pending row at 3, an incoming idx 3 becomes 6.
				idx = priorCursor.getInt(0) + 1;

				priorCursor.close();
			}
			else
			{
				// When the max query gives no cursor, idx falls back to 0.
				idx = 0;
			}
		}

		// Upserts by uuid with need_to_sync 0. Both cursors are closed only after this step, so
		// mCursor's count can still be read here.
		if (mCursor == null || mCursor.getCount() == 0)
		{
			insertIncome(uuid, idx, amount, period, status, nonce, 0);
		}
		else
		{
			updateByUuid(uuid, idx, amount, period, status, nonce, 0);
		}

		if (mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();
		}
		if (pendingCursor != null && !pendingCursor.isClosed())
		{
			pendingCursor.close();
		}
	}

	public final boolean upsertPending(double amount, int idx, int period)
	{
		boolean result;

		Cursor mCursor = db.query(true, "incomes", columns,
		        "status = '' and idx = ?",
		        new String[]{ String.valueOf(idx) }, null, null, null, null);
		if (mCursor != null)
		{
			mCursor.moveToFirst();
		}

		if (mCursor == null || mCursor.getCount() == 0)
		{
			// With no pending row at this idx, a new row gets a random uuid, an empty status and
			// nonce, and need_to_sync 1. The result is true when insert returns a positive id.
			result = insertIncome(UUID.randomUUID().toString(), idx, amount, period, "", "", 1) > 0;
		}
		else
		{
			// Reusing the existing pending row's uuid and nonce means repeated calls for one idx
			// keep editing a single row.
			String uuid = mCursor.getString(mCursor.getColumnIndex("uuid"));
			String nonce = mCursor.getString(mCursor.getColumnIndex("nonce"));
			result = updateByUuid(uuid, idx, amount, period, "", nonce, 1);
		}

		if (mCursor != null && !mCursor.isClosed())
		{
			mCursor.close();
		}

		return result;
	}

	/**
	 * Writes all columns on the row that matches uuid. Returns true when at least one row changed.
	 */
	public final boolean updateByUuid(String uuid, int idx, double amount, int period, String status, String nonce,
	        int needToSync)
	{
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("idx", idx);
		values.put("amount", amount);
		values.put("period", period);
		values.put("status", status);
		ContentValuesHelper.putStringAndInt(values, "nonce", nonce, needToSync,
		        "need_to_sync");

		return db.update("incomes", values, "uuid= ?",
		        new String[]{ uuid }) > 0;
	}

	public final void markSynced(String uuid)
	{
		ContentValues values = new ContentValues();
		values.put("need_to_sync", 0);

		db.update("incomes", values, "uuid = ? ",
		        new String[]{ uuid });
	}

	/**
	 * Every row whose uuid is not in the list gets status DEL and need_to_sync 1, so the list
	 * names the rows to keep. Elements must be Strings. With two uuids the clause becomes uuid not
	 * in (?, ?).
	 */
	public final void markDeleted(ArrayList uuids)
	{
		ContentValues values = new ContentValues();
		values.put("status", "DEL");
		values.put("need_to_sync", 1);

		// one placeholder per uuid; the uuids are bound as arguments
		StringBuffer buff = new StringBuffer();
		String[] args = new String[uuids.size()];
		int argIndex = 0;
		for (Iterator iter = uuids.iterator(); iter.hasNext();)
		{
			String uuid = (String) iter.next();

			if (buff.length() > 0)
			{
				buff.append(", ");
			}
			buff.append("?");
			args[argIndex++] = uuid.toString();
		}

		String string = buff.toString();

		db.update("incomes", values, ContentValuesHelper.concat("uuid not in (", string, ")"), args);
	}

	/**
	 * With false, only rows whose status is empty are returned, which leaves out DEL rows. Both
	 * branches sort by idx.
	 */
	public final Cursor getIncomes(boolean includeDeleted)
	{
		if (includeDeleted)
		{
			return db.query("incomes", columns, null, null, null, null,
			        "idx");
		}
		else
		{
			return db.query("incomes", columns, "status = ''",
			        null, null, null, "idx");
		}
	}
}
