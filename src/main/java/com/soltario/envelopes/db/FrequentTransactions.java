/*
 * Stores remembered payee, envelope and account combinations in the frequents table, with the last
 * amount and an optional position. Rows arrive in two ways. saveFrequent upserts a record by uuid,
 * resolves envelope and account uuids to local ids, and stores need_to_sync 0. recordFrequent and
 * updateById write local changes with need_to_sync 1, which stays set until markSynced clears it.
 * getNearby reads visible rows whose envelope is visible, sorted by squared distance to a location
 * and then by receiver.
 */
package com.soltario.envelopes.db;

import helpers.ContentValuesHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;

import com.soltario.util.LocationUtil;

import java.util.ArrayList;
import java.util.UUID;

public class FrequentTransactions extends AbstractObject {
	public FrequentTransactions(EnvelopesDbAdapter envelopesDbAdapter) {
		super(envelopesDbAdapter);
	}

	/**
	 * Projection for the uuid lookup in saveFrequent, where only the row count of the result is
	 * used.
	 */
	public static final String[] columns = new String[] {
		"_id", "uuid",
		"receiver", "envelope",
		"account", "last_amount",
		"latitude", "longitude",
		"maidenhead", "visible",
		"nonce", "modified_id",
		"need_to_sync"};

	@Override
	public final boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "frequents") > 0;
	}

	@Override
	public final int deleteAll() {
		return db.delete("frequents", null, null);
	}

	public final boolean insertFrequent(String uuid, String receiver, int envelopeId, int accountId,
			double amount, double latitude, double longitude, String maidenhead,
			int visible, String nonce, long modifiedId) {

		// Writes a complete row. The result is true only when insert returns a positive row id;
		// insert returns -1 on failure.
		ContentValues values = new ContentValues();
		values.put("uuid", uuid);
		values.put("receiver", receiver);
		values.put("envelope", envelopeId);
		values.put("account", accountId);
		values.put("last_amount", amount);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		ContentValuesHelper.putStringAndInt(values, "maidenhead", maidenhead, visible, "visible");
		values.put("nonce", nonce);
		values.put("modified_id", modifiedId);
		values.put("need_to_sync", 0);

		return db.insert("frequents", null, values) > 0;
	}

	public final boolean saveFrequent(String uuid, String receiver, String envelopeName,
			String accountName, double amount, double latitude, double longitude,
			String maidenhead, int visible, String nonce, long modifiedId) {

		boolean result = false;
		int envelopeId;
		int accountId;

		// Both lookups run before any query. If either uuid is unknown, the exception is caught
		// below, nothing is written and false is returned.
		try {
			envelopeId = adapter.envelopes.getIdByUuid(envelopeName);
			accountId = adapter.accounts.getAccountIdByUuid(accountName);

			Cursor mCursor = db.query(true, "frequents",
					columns, "uuid = ?", new String[]{uuid},
					null, null, null, null);
			if (mCursor != null) {
				mCursor.moveToFirst();
			}

			try {
				// With no row for this uuid a new row is inserted; otherwise the row is
				// overwritten through updateByUuid. Either way the result reports whether a row
				// was written.
				if (mCursor == null || mCursor.getCount() == 0) {
					result = insertFrequent(uuid, receiver, envelopeId, accountId,
							amount, latitude, longitude, maidenhead, visible, nonce, modifiedId);
				} else {
					result = updateByUuid(uuid, receiver, envelopeId, accountId, amount,
							latitude, longitude, maidenhead, visible, nonce, modifiedId);
				}
			} finally {
				if (mCursor != null) {
					mCursor.close();
				}
			}
		} catch (EnvelopeNotFoundException ex) {
			// no matching envelope, skip this record
		} catch (AccountNotFoundException ex) {
			// no matching account, skip this record
		}

		return result;
	}

	/**
	 * Edits a row by local _id and flags it for sync, leaving position, visibility and nonce
	 * untouched. The update count is discarded.
	 */
	public final void updateById(long id, String receiver, int envelopeId, int accountId, double amount) {
		ContentValues values = new ContentValues();
		values.put("receiver", receiver);
		values.put("envelope", envelopeId);
		values.put("account", accountId);
		values.put("last_amount", amount);
		values.put("need_to_sync", 1);

		db.update("frequents", values,
				"_id = ? ",
				new String[]{Long.toString(id)} );
	}

	public final Cursor getNearby(Location location, boolean sqliteHasInstr) {
		StringBuilder query = new StringBuilder();
		ArrayList<String> myReplacements = new ArrayList<String>();

		query.append("select f.* from ")
		.append("frequents")
		.append(" f inner join ")
		.append("envelopes")
		.append(" e on (e._id = f.")
		.append("envelope")
		.append(" and e.")
		.append("visible")
		.append(" = 1)");

		// When the flag is true, the accounts join also drops rows whose account is missing or not
		// visible. When it is false, the account is not checked.
		if (sqliteHasInstr) {
			query.append(" inner join ")
			.append("accounts")
			.append(" a on (a._id = f.")
			.append("account")
			.append(" and a.")
			.append("visible")
			.append(" = 1)");
		}
		query.append(" where f.")
		.append("visible")
		.append(" = 1");

		query.append(" order by ");

		// The distance expression and its four bind values are added only for a non-null location,
		// so without one the rows are ordered by receiver alone.
		Locations.appendDistanceClause(location, query, myReplacements);

		query.append("receiver");

		return db.rawQuery(query.toString(),
				myReplacements.toArray(new String[myReplacements.size()]));
	}

	public final void markSynced(String uuid) {
		ContentValues values = new ContentValues();
		values.put("need_to_sync", 0);

		db.update("frequents", values,
				"uuid = ? ",
				new String[]{uuid} );
	}

	public final void recordFrequent(String payee, int candidateEnvelope,
			int candidateAccount, double amount, Location location) {

		// Deleting any row with the same receiver, envelope and account first keeps at most one
		// such row per call, each time under a fresh uuid.
		db.delete("frequents",
				"receiver = ? and envelope = ? and account = ?",
				new String[]{payee, Integer.toString(candidateEnvelope),
				Integer.toString(candidateAccount)});

		ContentValues values = new ContentValues();
		values.put("uuid", UUID.randomUUID().toString());
		values.put("receiver", payee);
		values.put("envelope", candidateEnvelope);
		values.put("account", candidateAccount);
		values.put("last_amount", amount);
		values.put("need_to_sync", 1);
		// Without a location the coordinate and maidenhead columns are left out of the insert.
		if (location != null) {
			values.put("latitude", location.getLatitude());
			values.put("longitude", location.getLongitude());
			values.put("maidenhead", LocationUtil.encodeLocation(location.getLatitude(), 
					location.getLongitude()));
		}

		db.insert("frequents", null, values);
	}

	/**
	 * Overwrites every column except _id and uuid on the row with this uuid. Returns true when at
	 * least one row changed.
	 */
	public final boolean updateByUuid(String uuid, String receiver, int envelopeId,
			int accountId, double amount, double latitude, double longitude,
			String maidenhead, int visible, String nonce, long modifiedId) {

		ContentValues values = new ContentValues();
		values.put("receiver", receiver);
		values.put("envelope", envelopeId);
		values.put("account", accountId);
		values.put("last_amount", amount);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		ContentValuesHelper.putStringAndInt(values, "maidenhead", maidenhead, visible, "visible");
		values.put("nonce", nonce);
		values.put("modified_id", modifiedId);
		values.put("need_to_sync", 0);

		return db.update("frequents", values, 
				"uuid = ?", new String[]{uuid}) > 0;
	}
}
