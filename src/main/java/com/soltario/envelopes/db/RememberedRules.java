/*
 * Stores the rules of a remembered set, keyed by refill_set_id, with envelope and account kept as
 * local ids. Rules are added one at a time, read back per set in _id order, and removed per set.
 */
package com.soltario.envelopes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class RememberedRules extends AbstractObject {
	public RememberedRules(EnvelopesDbAdapter envelopesDbAdapter) {
		super(envelopesDbAdapter);
	}

	public static final String[] columns = new String[] {
		"_id",
		"refill_set_id",
		"envelope_id",
		"account_id",
		"type",
		"trans_type",
		"amt_specified"
	};

	@Override
	public final boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "remembered_rules") > 0;
	}

	@Override
	public final int deleteAll() {
		return db.delete("remembered_rules", null, null);
	}

	/**
	 * The literal string "null" stores SQL NULL for the envelope or account. Any other value is
	 * resolved as a uuid, and an unknown uuid throws before the insert runs.
	 */
	public final void insertRule(final int refillSetId, String envelopeName, String accountName,
			String type, final String transType, final Double amtSpecified)
			throws AccountNotFoundException, EnvelopeNotFoundException {

		final ContentValues values = new ContentValues();
		values.put("refill_set_id", refillSetId);
		values.put("envelope_id", "null".equals(envelopeName) ? null :
			adapter.envelopes.getIdByUuid(envelopeName));
		values.put("account_id", "null".equals(accountName) ? null :
			adapter.accounts.getAccountIdByUuid(accountName));
		values.put("type", type);
		values.put("trans_type", transType);
		values.put("amt_specified", amtSpecified);

		db.insert("remembered_rules", null, values);
	}

	public final void deleteBySet(int refillSetId) {
		db.delete("remembered_rules",
				"refill_set_id = ?",
				new String[]{Integer.toString(refillSetId)});
	}

	public final Cursor getRulesForSet(int refillSetId) {
		return db.query("remembered_rules", columns,
				"refill_set_id = ? ",
				new String[]{Integer.toString(refillSetId)},
				null, null, "_id");
	}
}
