package com.soltario.envelopes.db;

import helpers.ContentValuesHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.util.Log;

import com.soltario.envelopes.db.Period.BudgetPeriodFactory;
import com.soltario.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Envelopes extends AbstractObject {
	/**
	 * Query results follow this order. makeDefaultValues follows columnsReordered, which swaps the
	 * last four columns, so the two arrays must hold the same names.
	 */
	public static final String[] columns = {
		"_id",
		"uuid",
		"name",
		"current_amount",
		"weight",
		"start_amount",
		"annual_amount",
		"type",
		"period",
		"period_extra",
		"reset_date",
		"downgraded",
		"nonce",
		"local_weight",
		"local_visible",
		"visible",
		"need_to_sync",
	};
	// Same columns in the order used by makeDefaultValues
	public static final String[] columnsReordered = {
		"_id",
		"uuid",
		"name",
		"current_amount",
		"weight",
		"start_amount",
		"annual_amount",
		"type",
		"period",
		"period_extra",
		"reset_date",
		"downgraded",
		"nonce",
		"visible",
		"need_to_sync",
		"local_visible",
		"local_weight",
	};

	/**
	 * Takes a name and a rowId to return an array of Object that can be inserted into the
	 * envelopes db with default values.
	 */
	public static Object[] makeDefaultValues(String name, int rowId) {
		// Values must stay in columnsReordered order. Such rows start with visible 0 and
		// local_visible 1, so the visible = 1 queries here skip them.
		return new Object[] {
				rowId,     // _id
				"uuid",    // uuid
				name,      // name
				(double) 0,// current_amount
				null,      // weight
				null,      // start_amount
				null,      // annual_amount
				null,      // type
				null,      // period
				null,      // period_extra
				null,      // reset_date
				null,      // downgraded
				null,      // nonce
				0,         // visible
				0,         // need_to_sync
				1,         // local_visible
				0          // local_weight
		};
	}

    public Envelopes(EnvelopesDbAdapter dba) {
    	super(dba);
    }

    /**
     * Add specified amount to current amount (not balance) of envelope.
     * @param amount (positive or negative)
     */
    public void addToCurrentAmount(int id, double amount) {
    	// The amount is pasted in as text. A negative value gives "+ -5.0", which SQLite accepts.
    	// NaN or infinite amounts produce text SQLite can't read as a number, and execSQL throws.
    	String updateString = "UPDATE envelopes set "
    			+ "current_amount = current_amount"
    			+ " + " + Double.toString(amount)
    			+ " WHERE _id = " + id;
    	db.execSQL(updateString);
    }

	@Override
	public boolean hasRows() {
		long numRows = DatabaseUtils.queryNumEntries(db, "envelopes");
		return (numRows > 0);
	}

	@Override
	public int deleteAll() {
		return db.delete("envelopes", null, null);
	}

	/*
	 *  Inserting into Envelopes table
	 */
	public long insertEnvelope(String uuid, String name,
			double current_amount, int weight, double start_amount,
			double annual_amount, String type, String period,
			String period_extra, boolean local_visible, int local_weight,
			String reset_date, int downgraded, int visible,
			String nonce, int need_to_sync) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("uuid", uuid);
		initialValues.put("name", name);
		initialValues.put("current_amount", current_amount);
		initialValues.put("weight", weight);
		initialValues.put("start_amount", start_amount);
		// annual_amount is written only for ENV_IRR and ENV_DT_PMT. For other types the column is
		// left unset on insert.
		if ("ENV_IRR".equals(type) || "ENV_DT_PMT".equals(type)) {
			initialValues.put("annual_amount", annual_amount);
		}
		initialValues.put("type", type);
		initialValues.put("period", period);
		ContentValuesHelper.putStringAndInt(initialValues, "period_extra", period_extra, local_weight, "local_weight");
		initialValues.put("local_visible", local_visible);
		initialValues.put("visible", visible);
		ContentValuesHelper.putStringAndInt(initialValues, "reset_date", reset_date, downgraded, "downgraded");
		ContentValuesHelper.putStringAndInt(initialValues, "nonce", nonce, need_to_sync, "need_to_sync");

		return db.insert("envelopes", null, initialValues);
	}

	/**
	 * Either update or insert a row, depending on whether the corresponding UUID
	 * exists.
	 */
	public void upsertEnvelope(String uuid, String name,
			double current_amount, int weight, double start_amount,
			double annual_amount, String type, String period,
			String period_extra, boolean local_visible, int local_weight,
			String reset_date, int downgraded, int visible,
			String nonce, int need_to_sync) {

		// alltypes is true so hidden envelopes also match and are updated rather than inserted a
		// second time.
		Cursor c = getEnvelopeByUuid(uuid, true); // Will be at pos 0 if exists
		if(c == null || c.getCount() == 0) { // Insert
			insertEnvelope(uuid, name, current_amount, weight, start_amount,
					annual_amount, type, period, period_extra, local_visible, local_weight,
					reset_date, downgraded, visible, nonce, need_to_sync);
		} else { // Update
			ContentValues args = new ContentValues();
			args.put("name", name);
			args.put("current_amount", current_amount);
			args.put("weight", weight);
			args.put("start_amount", start_amount);
			// For other types an update leaves the stored annual_amount as it was.
			if ("ENV_IRR".equals(type) || "ENV_DT_PMT".equals(type)) {
				args.put("annual_amount", annual_amount);
			}
			args.put("type", type);
			args.put("period", period);
			ContentValuesHelper.putStringAndInt(args, "period_extra", period_extra, local_weight, "local_weight");
			args.put("local_visible", local_visible);
			args.put("visible", visible);
			ContentValuesHelper.putStringAndInt(args, "reset_date", reset_date, downgraded, "downgraded");
			ContentValuesHelper.putStringAndInt(args, "nonce", nonce, need_to_sync, "need_to_sync");

			// Rows are matched by uuid, and the uuid itself is never rewritten. The cursor from
			// the lookup is closed below on both paths.
			db.update("envelopes", args, "uuid = ?", new String[] {uuid});
		}
		
		if(c != null && !c.isClosed()) {
			c.close();
		}		
	}
	
	public void hideExcept(ArrayList<String> uuids) {
		ContentValues args = new ContentValues();
		args.put("visible", 0);
		StringBuilder idList = new StringBuilder();
		for(String id : uuids) {
			if(idList.length() > 0) {
				idList.append(", ");
			}
			// quotes are doubled so the value stays a SQL string literal
			idList.append("'");	idList.append(String.valueOf(id).replace("'", "''"));	idList.append("'");
		}

		// Every envelope whose uuid is not in the list gets visible = 0, and need_to_sync is left
		// unchanged. An empty list gives "not in ()", which SQLite treats as true for every row,
		// so all envelopes are hidden. A null element becomes the text 'null'.
		db.update("envelopes", args, ContentValuesHelper.concat("uuid not in (", idList.toString(), ")"), null);		
	}

	/**
	 * Return a Cursor of visible envelopes, excluding the special envelopes.
     * The returned Cursor contains all envelopes columns, sorted
     * by period, then by local_visible DESC, then by local_weight ASC
	 * @param alltypes true also includes envelopes that are not locally visible
	 * @return Cursor
	 */
	public Cursor getVisibleEnvelopes(boolean alltypes) {
		if(alltypes) {
		// Periods not listed in the CASE sort as NULL, which SQLite puts before 'WEK' in ascending
		// order. Income, uncategorized and ENV_DT_BAL envelopes are always excluded.
		return db.query("envelopes", columns,
				"type NOT IN ('ENV_INC', 'ENV_NO_ENV', 'ENV_DT_BAL') AND downgraded = 0 AND visible = 1",
				null, null, null,
				"CASE WHEN period = 'WEK' THEN 1 " +
				"WHEN period = 'E2W' THEN 2 " +
				"WHEN period = 'SeM' THEN 3 " +
				"WHEN period = 'MON' THEN 4 " +
				"WHEN period = 'E2M' THEN 5 " +
				"WHEN period = 'E3M' THEN 6 " +
				"WHEN period = 'E6M' THEN 7 " +
				"WHEN period = 'ANN' THEN 8 " +
				"WHEN period = 'OTG' THEN 9 END, "
				+ "local_visible DESC, local_weight");
		} else {
			return db.query("envelopes", columns,
					"type NOT IN ('ENV_INC', 'ENV_NO_ENV', 'ENV_DT_BAL') AND downgraded = 0 AND visible = 1"
							+ " AND local_visible = 1",
					null, null, null,
					"CASE WHEN period = 'WEK' THEN 1 " +
					"WHEN period = 'E2W' THEN 2 " +
					"WHEN period = 'SeM' THEN 3 " +
					"WHEN period = 'MON' THEN 4 " +
					"WHEN period = 'E2M' THEN 5 " +
					"WHEN period = 'E3M' THEN 6 " +
					"WHEN period = 'E6M' THEN 7 " +
					"WHEN period = 'ANN' THEN 8 " +
					"WHEN period = 'OTG' THEN 9 END, "
					+ "local_visible DESC, local_weight");
		}
	}

	/**
	 * Return a Cursor of visible irregular envelopes
     * The returned Cursor contains all envelopes columns, sorted
     * by local_visible DESC (only when alltypes), then by local_weight ASC
	 * @param alltypes true also includes envelopes that are not locally visible
	 * @return Cursor
	 */
	public Cursor getIrregularEnvelopes(boolean alltypes) {
		if(alltypes) {
		return db.query("envelopes", columns,
				"type = 'ENV_IRR'"
				+" AND downgraded = 0 AND visible = 1",
				null, null, null,
				"local_visible DESC, local_weight");
		} else {
			// local_visible DESC is left out here because every returned row has local_visible =
			// 1.
			return db.query("envelopes", columns,
					"type = 'ENV_IRR'"
					+" AND downgraded = 0 AND visible = 1"
							+ " AND local_visible = 1",
					null, null, null,
					"local_weight");
		}
	}

	/**
	 * Return a Cursor of visible regular envelopes
     * The returned Cursor contains all envelopes columns, sorted
     * by local_visible DESC (only when alltypes), then by local_weight ASC
	 * @param alltypes true also includes envelopes that are not locally visible
	 * @return Cursor
	 */
	public Cursor getRegularEnvelopes(boolean alltypes) {
		if(alltypes) {
		return db.query("envelopes", columns,
				"type = 'ENV_REG'"
				+" AND downgraded = 0 AND visible = 1",
				null, null, null,
				"local_visible DESC, local_weight");
		} else {
			return db.query("envelopes", columns,
					"type = 'ENV_REG'"
					+" AND downgraded = 0 AND visible = 1"
							+ " AND local_visible = 1",
					null, null, null,
					"local_weight");
		}
	}

	/**
	* Return a Cursor positioned at the envelope that matches the
	* given rowId
	*
	* @param rowId id of envelope to retrieve
	* @return Cursor positioned to matching envelope, if found
	*/
	public Cursor getEnvelopeById(int rowId, boolean alltypes) {
	    Cursor mCursor;
		if(alltypes) {
			// On a match, the cursor is moved to the first row so callers can read it directly.
			// With no match, getCount() is 0 and the cursor is not on a row, so callers check the
			// count before reading. The caller closes the cursor.
			mCursor = db.query(true, "envelopes", columns,
				    ContentValuesHelper.concatInt("_id=", rowId), null,
				    null, null, null, null);
		} else {
			mCursor = db.query(true, "envelopes", columns,
				    ContentValuesHelper.concatInt("visible = 1 and _id=", rowId), null,
				    null, null, null, null);
		}
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;
	}

	/**
	* Return a Cursor positioned at the envelope that matches the
	* given UUID
	*
	* @param uuid UUID of envelope to retrieve
	* @return Cursor positioned to matching envelope, if found
	*/
	public Cursor getEnvelopeByUuid(String uuid, boolean alltypes) {
	    Cursor mCursor;
		if(alltypes) {
			// The uuid is bound as an argument, so quotes in it need no escaping.
			mCursor = db.query(true, "envelopes", columns,
						"uuid = ?", new String[] {uuid},
					    null, null, null, null);
		} else {
			mCursor = db.query(true, "envelopes", columns,
					"visible = 1 and uuid = ?", new String[] {uuid},
				    null, null, null, null);
		}
	    if (mCursor != null) {
	        mCursor.moveToFirst();
	    }
	    return mCursor;

	}

	/**
	 * Return a HashMap of all envelope names.
	 *
	 * @return HashMap with rowids as keys and names as values
	 */
	public HashMap getEnvelopeNames() {
		String[] cols = new String[] {"_id", "name"};
		Cursor c = db.query("envelopes", cols, null, null, null, null, null);
		HashMap<Long, String> hm = new HashMap<Long, String>();
		if(c != null) {
			int rowId = c.getColumnIndex("_id");
			int name = c.getColumnIndex("name");
			while(c.moveToNext()) {
				// Keys are Long, so a lookup with an Integer id finds nothing.
				hm.put(c.getLong(rowId), c.getString(name));
			}
			c.close();
		}
		return hm;
	}

	/**
	 * Return a HashMap of all envelope ids and visibilities.
	 *
	 * @return HashMap with rowids as keys and visibilities as values
	 */
	public HashMap getVisibilityMap() {
		String[] cols = new String[] {"_id", "visible"};
		Cursor c = db.query("envelopes", cols, null, null, null, null, null);
		HashMap<Long, Integer> hm = new HashMap<Long, Integer>();
		if(c != null) {
			int rowId = c.getColumnIndex("_id");
			int visible = c.getColumnIndex("visible");
			while(c.moveToNext()) {
				// Keys are Long, as in getEnvelopeNames.
				hm.put(c.getLong(rowId), c.getInt(visible));
			}
			c.close();
		}
		return hm;
	}

	/**
	 * Return the special Unallocated envelope that tracks the uncommitted
	 * paycheck income events.
	 *
	 * @return Cursor positioned to matching envelope, if found
	 */
	public Cursor getIncomeEnvelope() {
		Cursor mCursor = db.query(true, "envelopes", columns,
				"type IN ('ENV_INC')", null,
			    null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
	    return mCursor;
	}

	/**
	 * Return the Id for the special Unallocated envelope that tracks the uncommitted
	 * paycheck income events.  Returns -1 if there is a problem locating the
	 * Unallocated envelope.
	 *
	 * @return id of the special Unallocated envelope
	 */
	public int getIncomeEnvelopeId() {
		Cursor c = null;
		int ret_id = -1;
		c = getIncomeEnvelope();
		// -1 is returned when no ENV_INC row exists or its _id column can't be found. If several
		// exist, the first row wins.
		if(c != null && c.moveToFirst()) {
			try {
				ret_id = (int) c.getDouble(c.getColumnIndexOrThrow("_id"));
			} catch (IllegalArgumentException e) {
				Log.e("EEBAApplication", "get RowId from Envelope record (Unallocated)", e);
			}
		}
		if(c != null) {
			c.close();
		}
		return ret_id;
	}

	/**
	 * Get the sum of the current_amount in the unallocated and uncategorized envelopes for summary purposes.
	 *
	 * @return total current amount in those envelopes
	 */
	public double getUnallocatedTotal() {
		Cursor c = null;
		double total = 0;
		try {
			c = db.query(true, "envelopes", columns,
					"type IN ('ENV_INC', 'ENV_NO_ENV')", null,
				    null, null, null, null);
			if (c != null) {
				c.moveToFirst();
			}
			// Every ENV_INC and ENV_NO_ENV row is added. A SQLException is logged and the sum so
			// far is returned, which is 0 if the query itself failed.
			if(c != null && c.moveToFirst()) {
				total = 0;
				do {
					try {
						total += c.getDouble(c.getColumnIndexOrThrow("current_amount"));
					} catch (IllegalArgumentException e) {
						// column might be missing
						total += 0;
					}
				} while (c.moveToNext());
			}
		} catch (SQLException e) {
			Log.e("EEBAApplication", "fetch Unallocated Envelopes", e);
		} finally {
			if(c != null) { c.close(); }
		}		
		return total;
	}

	/**
	 * Return the id of the special Uncategorized envelope that tracks the uncategorized
	 * expenses.  Returns -1 if there is a problem locating the Uncategorized envelope.
	 *
	 * @return id of the special Uncategorized envelope
	 */
	public int getUncategorizedId() {
		Cursor c = null;
		int ret_id = -1;
		c = db.query(true, "envelopes", columns,
				"type IN ('ENV_NO_ENV')", null,
			    null, null, null, null);
		if (c != null) {
			c.moveToFirst();
		}
		// Same rules as getIncomeEnvelopeId, applied to the ENV_NO_ENV row.
		if(c != null && c.moveToFirst()) {
			try {
				ret_id = (int) c.getDouble(c.getColumnIndexOrThrow("_id"));
			} catch (IllegalArgumentException e) {
				Log.e("EEBAApplication", "get RowId from Envelope record (Uncategorized)", e);
			}
		}
		if(c != null) {
			c.close();
		}
		return ret_id;
	}

	/**
	*
	* Returns the current balance of an envelope, calculated based on the transactions since
	* the specified date.
	*
	* @return balance since specified date
	*/
	public double getBalanceSince(int envelope_id, Date date) {
    	// The status and date filters sit in the ON clause, so an envelope with no qualifying
    	// transactions still yields one row. ifnull makes the sum 0, and the result is
    	// current_amount. An unknown envelope_id yields no row and 0.
    	String strQuery = "select e.current_amount"
    			+ " + sum(ifnull(t.amount, 0))"
    			+ " from envelopes e"
    			+ " left join transactions t"
    			+ " on t.envelope_id = e._id"
    			+ " and t.status != 'DEL'"
    			+ " and t.status != 'PENDING'"
    			+ " and t.status NOT LIKE 'MAT%'"
    			+ "and t.created >= ?"
    			+ " where e._id = ?"
    			+ " group by e._id";
    	// Dates are bound as text in the Util.dateTimeFormat layout, and t.created is compared
    	// against that text.
    	Cursor c = db.rawQuery(strQuery, new String[]{Util.dateTimeFormat.format(date), String.valueOf(envelope_id)});
    	double dollars = 0;
    	if(c != null) {
    		if(c.moveToFirst()) {
    			dollars = c.getDouble(0);
    		}
    		c.close();
    	}
		return dollars;
	}

	/**
	 *
	 * Returns the current amount of an envelope
	 *
	 * @return current amount
	 * @throws EnvelopeNotFoundException
	 */
	public double getCurrentAmount(int envelope_id) throws EnvelopeNotFoundException {
		double current_amount = 0;
    	Cursor cEnv = getEnvelopeById(envelope_id, true);
    	// The count check is needed because a miss leaves the cursor before any row. alltypes is
    	// true, so hidden envelopes are found as well.
    	if(cEnv != null && cEnv.getCount() != 0) {
    		current_amount = cEnv.getDouble(cEnv.getColumnIndex("current_amount"));
    		cEnv.close();
    	} else {
    		if(cEnv != null) {
    			cEnv.close();
    		}
    		throw new EnvelopeNotFoundException(ContentValuesHelper.concatInt("Could not find envelope with id: ", envelope_id), 0);
    	}
		return current_amount;
    }

	/**
	 *
	 * Returns the id of an envelope based on the UUID
	 *
	 * @return envelope id
	 * @throws EnvelopeNotFoundException
	 */
	public int getIdByUuid(String uuid) throws EnvelopeNotFoundException {
		int id = 0;
    	Cursor cEnv = getEnvelopeByUuid(uuid, true);
    	// alltypes is true, so a hidden envelope's id is also returned.
    	if(cEnv != null && cEnv.getCount() != 0) {
    		id = cEnv.getInt(cEnv.getColumnIndex("_id"));
    		cEnv.close();
    	} else {
    		if(cEnv != null) {
    			cEnv.close();
    		}
    		throw new EnvelopeNotFoundException(uuid);
    	}
		return id;
    }

	/**
	 * Get the next weight value for the given pay period in the envelopes table.
	 *
	 * @return weight value
	 */
	public int getNextWeight(String period) {
		int weight = 0;

		// quotes are doubled so the value stays a SQL string literal
		Cursor c = db.query("envelopes", new String[] {"weight"},
				ContentValuesHelper.concat("visible = 1 and period = '", String.valueOf(period).replace("'", "''"), "'"),
				null, null, null, "weight DESC", "1");
		if(c != null && c.getCount() > 0 && c.moveToFirst()) {
			int col_index = c.getColumnIndex("weight");
			weight = c.getInt(col_index);
		} else {
			// With no visible envelope of this period yet, the weight starts from a per-period
			// base, so each period gets its own block of 100 weights. If getSortOrder() returns 4,
			// the base is 10000 - 400 = 9600 and 9601 is returned.
			weight = (10000 - (BudgetPeriodFactory.create(period,"","").getTypeId() * 100));
		}
		if(c != null) {
			c.close();
		}
		// Returns one more than the highest weight among visible envelopes of this period, so a
		// new envelope sorts after the existing ones.
		return ++weight;
	}

	/**
	 * Get the next weight value for the regular budget.
	 * getNextWeight() depends on the period, which isn't defined for regular envelopes.
	 *
	 * @return weight value
	 */
	public int getNextRegularWeight() {
		int weight = 0;

		Cursor c = db.query("envelopes", new String[] {"weight"},
				"visible = 1 and type = 'ENV_REG'",
				null, null, null, "weight DESC", "1");
		// Regular envelopes have no period, so the count starts at 0 and the first one gets weight
		// 1.
		if(c != null && c.getCount() > 0 && c.moveToFirst()) {
			int col_index = c.getColumnIndex("weight");
			weight = c.getInt(col_index);
		} else {
			weight = 0;
		}
		if(c != null) {
			c.close();
		}
		return ++weight;
	}

	/**
	 * Counts the envelopes getVisibleEnvelopes(true) lists.
	 */
	public int countEnvelopes() {
		return (int) DatabaseUtils.queryNumEntries(db, "envelopes",
				"type NOT IN ('ENV_INC', 'ENV_NO_ENV', 'ENV_DT_BAL') AND downgraded = 0 AND visible = 1");
	}

	/**
	 * Returns the total amount of all visible ENV_REG and ENV_DT_PMT starting allotment amounts
	 * @return total
	 */
	public double getTotalStartAmount() {
		double dollars = 0;
		Cursor c = db.query("envelopes",
				new String[] {"SUM(start_amount) as total"},
				"type IN ('ENV_REG', 'ENV_DT_PMT')"
				+ " AND visible = 1",
				null, "'x'", null, null);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			dollars = c.getDouble(c.getColumnIndex("total"));
		}
		if(c != null) {
			c.close();
		}
		return dollars;
	}

	/**
	*
	* Returns the negated sum of the envelope's transactions between dateStart and dateEnd
	* whose parent transaction is an income, allocation or transfer.
	*
	* @return Amount
	*/
	public double getSpentBetween(int envelope_id, Date dateStart, Date dateEnd) {
    	// The p.type filter is in WHERE, so transactions without a matching parent row drop out,
    	// just as those with another parent type do.
    	String strQuery = "select sum(ifnull(t.amount, 0))"
				+ " from transactions t"
    			+ " left join transactions p ON t.parent_id"
    			+ " = p.uuid"
    			+ " where t.status != 'DEL'"
    			+ " and t.status != 'PENDING'"
    			+ " and t.status NOT LIKE 'MAT%'"
    			+ "and t.created >= ?"
    			+ " and t.created <= ?"
    			+ " and p.type in ('INC', 'ALC', 'TFR')"
    			+ " and t.envelope_id = ? ";
		String dStart = Util.dateTimeFormat.format(dateStart);
		String dEnd = Util.dateTimeFormat.format(dateEnd);

		Cursor c = db.rawQuery(strQuery, new String[]{dStart, dEnd, String.valueOf(envelope_id)});
    	double dollars = 0;
    	if(c != null) {
    		if(c.moveToFirst()) {
    			dollars = c.getDouble(0);
    		}
    		c.close();
    	}
		// The sign is flipped. A sum of -50 returns 50, and no matching rows (a NULL sum read as
		// 0) returns 0.
		return -1 * dollars;
	}

	/**
	* Hide the Envelope with the given ID and mark it for syncing.
	*
	* @param id rowId for the envelope to hide
	*/
	public void hideEnvelope(long id) {
	  ContentValues args = new ContentValues();
	  // false is stored as 0, so the visible = 1 queries drop this envelope.
	  args.put("visible", false);
	  // This flags the hidden state to go out on the next sync. markSynced clears the flag.
	  args.put("need_to_sync", 1);
	  db.update("envelopes", args, "_id = ? ", new String[] {Long.toString(id)});
    }

	public void markSynced(String uuid) {
		  ContentValues args = new ContentValues();
		  // The update is matched by uuid, and only the sync flag changes.
		  args.put("need_to_sync", 0);
		  db.update("envelopes", args, "uuid = ? ", new String[] {uuid});
	}

}
