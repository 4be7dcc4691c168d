/*
 * Wraps the senders table with only the shared row-count check and a delete-all that returns how
 * many rows it removed.
 */
package com.soltario.envelopes.db;

import android.database.DatabaseUtils;

public class Senders extends AbstractObject {

	public Senders(EnvelopesDbAdapter envelopesDbAdapter) {
		super(envelopesDbAdapter);
	}

	@Override
	public final boolean hasRows() {
		return DatabaseUtils.queryNumEntries(db, "senders") > 0;
	}

	@Override
	public final int deleteAll() {
		return db.delete("senders", null, null);
	}
}
