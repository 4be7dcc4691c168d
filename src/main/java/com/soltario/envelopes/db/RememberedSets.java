/*
 * Upserts remembered sets into remembered_sets by uuid. Only the sweep envelope is resolved from a
 * uuid to a local id; account_id and the other fields are stored as given.
 */
package com.soltario.envelopes.db;

import helpers.ContentValuesHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class RememberedSets extends AbstractObject {
	public RememberedSets(EnvelopesDbAdapter envelopesDbAdapter) {
		super(envelopesDbAdapter);
	}

	public static final String[] columns = new String[] {
		"_id",
		"refill_set_id",
		"uuid",
		"set_type",
		"description",
		"visible",
		"account_id",
		"schedule",
		"reminder",
		"start_date",
		"receiver",
		"notes",
		"sweep_envelope_id",
		"action",
	};

	@Override
	public final boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "remembered_sets") > 0;
	}

	@Override
	public final int deleteAll() {
		return db.delete("remembered_sets", null, null);
	}

	/**
	 * The sweep envelope lookup runs before any query, so an unknown uuid throws
	 * EnvelopeNotFoundException and nothing is written. The literal string "null" stores SQL NULL
	 * instead of being looked up.
	 */
	public final void saveSet(int refillSetId, String uuid, String setType,
			String description, int visible, String accountId, String schedule,
			Integer reminder, String startDate, String receiver,
			String notes, String sweepEnvelopeId, String action)
			throws EnvelopeNotFoundException {

		final ContentValues values = new ContentValues();
		values.put("refill_set_id", refillSetId);
		values.put("uuid", uuid);
		values.put("set_type", setType);
		ContentValuesHelper.putStringAndInt(values, "description", description, visible, "visible");
		values.put("account_id", accountId);
		values.put("schedule", schedule);
		values.put("reminder", reminder);
		values.put("start_date", startDate);
		values.put("receiver", receiver);
		values.put("notes", notes);
		values.put("sweep_envelope_id", "null".equals(sweepEnvelopeId) ? null :
			adapter.envelopes.getIdByUuid(sweepEnvelopeId));
		values.put("action", action);

		// Only the row count is used. With no row for this uuid a new row is inserted; otherwise
		// every column in values overwrites the existing row.
		Cursor x = db.query(true, "remembered_sets",
				columns, "uuid = ?", new String[]{uuid},
				null, null, null, null);
		if (x != null) {
			x.moveToFirst();
		}

		if (x == null || x.getCount() == 0) {
			db.insert("remembered_sets", null, values);
		} else {
			db.update("remembered_sets", values,
					"uuid= ?", new String[]{uuid});
		}

		if (x != null && !x.isClosed()) {
			x.close();
		}
	}
}
