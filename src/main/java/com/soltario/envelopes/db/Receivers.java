/*
 * Stores payee names in receivers and each recorded position of a payee as its own row in
 * locations. recordReceiver finds or creates the receiver by exact name and, when a location is
 * given, adds one more location row. searchReceivers suggests up to eight receivers by name
 * prefix, by distance, or by both. PreloadReceiversThread seeds the receivers table from a fixed
 * list of names.
 */
package com.soltario.envelopes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.soltario.util.LocationUtil;

import java.util.ArrayList;

public class Receivers extends AbstractObject {

	public Receivers(EnvelopesDbAdapter envelopesDbAdapter) {
		super(envelopesDbAdapter);
	}

	@Override
	public final boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "receivers") > 0;
	}

	@Override
	public final int deleteAll() {
		return db.delete("receivers", null, null);
	}

	public final Cursor searchReceivers(String nameFilterOriginal, Location location) {

        // An empty filter is handled the same as no filter.
        String nameFilter = nameFilterOriginal;
		if ("".equals(nameFilter)) {
            nameFilter = null;
        }

		StringBuilder query = new StringBuilder();
		ArrayList<String> myReplacements = new ArrayList<String>();

		// The distinct keyword collapses the repeated rows that appear when the locations join
		// matches several positions of one receiver.
		query.append("select distinct ")
		.append("r.")
		.append("_id")
		.append(" as ")
		.append("_id")
		.append(", ")
		.append("r.")
		.append("receiver")
		.append(" as ")
		.append("receiver")
		.append(" from ")
		.append("receivers")
		.append(" r");

                if (location != null || nameFilter != null) {
			if (location == null) {
				if (nameFilter != null) {
					// GLOB is case-sensitive, so both sides are upper-cased. A filter of "ab"
					// becomes "AB*" and matches names starting with ab in any case. GLOB wildcards
					// typed into the filter keep their meaning.
					query.append(" where UPPER(")
					.append("receiver")
					.append(") GLOB ?");
					myReplacements.add(nameFilter.toUpperCase() + "*");
				}
			} else {
				// With a location but no filter, the inner join keeps only receivers that have at
				// least one location row.
				if (nameFilter == null) {
					query.append(" inner join ")
					.append("locations")
					.append(" l on (l.")
					.append("receiver_id")
					.append(" = r.")
					.append("_id")
					.append(")");
				} else {
					/* With a filter, a left join keeps the receivers that match the
					 * name but have no recorded location.
					 */
					query.append(" left outer join ")
					.append("locations")
					.append(" l on (l.")
					.append("receiver_id")
					.append(" = r.")
					.append("_id")
					.append(")");

					query.append(" where UPPER(")
					.append("receiver")
					.append(") GLOB ?");
					myReplacements.add(nameFilter.toUpperCase() + "*");
				}
			}
		} else {
			// With neither a filter nor a location, the condition matches only a row whose _id is
			// 0.
			query.append(" where ")
			.append("r.")
			.append("_id")
			.append(" = 0 ");
		}

		query.append(" order by ");

		Locations.appendDistanceClause(location, query, myReplacements);

		query.append("receiver")
		.append(" limit 8");

		Cursor cursor = db.rawQuery(query.toString(), myReplacements.toArray(new String[myReplacements.size()]));

		return cursor;
	}

	/**
	 * insertOrThrow raises SQLException on failure instead of returning -1.
	 */
	public final long insertLocation(Double latitude, Double longitude, long receiverId, String maidenhead) {
		ContentValues locationValues = new ContentValues();
		locationValues.put("receiver_id", receiverId);
		locationValues.put("latitude", latitude);
		locationValues.put("longitude", longitude);
		locationValues.put("maidenhead", maidenhead);

		return db.insertOrThrow("locations", null, locationValues);
	}

	/**
	 * Matches the exact name and returns the first match's _id. Otherwise it inserts a new
	 * receiver and returns its id, and a failed insert throws SQLException.
	 */
	public final long getOrCreateReceiver(String payee) {
		long receiverId;
		Cursor receiverCursor = db.query("receivers",
				new String[]{"_id", "receiver"},
				"receiver = ?", new String[]{payee},
				null, null, null);
		if (receiverCursor != null && receiverCursor.moveToFirst()) {
			receiverId = receiverCursor.getLong(receiverCursor.getColumnIndex("_id"));
		} else {
			ContentValues receiverValues = new ContentValues();
			receiverValues.put("receiver", payee);

			receiverId = db.insertOrThrow("receivers", null, receiverValues);
		}
		if (receiverCursor != null) {
			receiverCursor.close();
		}
		return receiverId;
	}

	public final void recordReceiver(String payee, Location location) {
		// Any SQLException from the lookup, the receiver insert or the location insert is
		// swallowed, so a failure simply records nothing further.
		try {
			long receiverId = getOrCreateReceiver(payee);

			if (location != null) {
				insertLocation(location.getLatitude(), location.getLongitude(), receiverId,
						LocationUtil.encodeLocation(location.getLatitude(), location.getLongitude()));
			}
		} catch (SQLException ex) {
		}
	}

	public static class PreloadReceiversThread extends Thread {
		public final SQLiteDatabase db;

		public PreloadReceiversThread(SQLiteDatabase databaseForThread) {
			this.db = databaseForThread;
		}

		@Override
		public final void run() {
			// Reads storeNames by index, so that array must hold at least 425 entries. insert
			// signals a failure by returning -1 instead of throwing, so a name that fails is
			// skipped.
			for (int i = 0; i < 425; ++i) {
				String payee = DatabaseSingleton.storeNames[i];

				ContentValues receiverValues = new ContentValues();
				receiverValues.put("receiver", payee);

				db.insert("receivers", null, receiverValues);
			}
		}
	}
}
