/*
 * Confirmation dialog that, on the positive button, deletes every payee whose name appears in no
 * transaction. It then broadcasts the INTENT_DEFAULT_PAYEES_DELETED action.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.DatabaseSingleton;

public class DeletePayeesPreference extends DialogPreference {
	public DeletePayeesPreference(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs, defStyle);
	}

	public DeletePayeesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			AbstractObject receivers = DatabaseSingleton.getAdapter(getContext()).receivers;
			// Payees not referenced by any transaction
			if (EEBAApplication.debuggable) {
				Cursor cursor = receivers.db.query("receivers", new String[]{"_id", "receiver"},
						"receiver NOT IN (SELECT receiver FROM transactions)", null, null, null, null);
				if (cursor != null) {
					while (cursor.moveToNext()) {
						Log.d("RECEIVERS", cursor.getString(1));
					}
					cursor.close();
				}
			}
			// Rows are matched by payee name text, not by id, so a name used by any transaction
			// keeps every receivers row with that name.
			receivers.db.delete("receivers", "receiver NOT IN (SELECT receiver FROM transactions)", null);
			Intent intent = new Intent();
			intent.setAction("INTENT_DEFAULT_PAYEES_DELETED");
			getContext().sendBroadcast(intent);
		}
	}
}
