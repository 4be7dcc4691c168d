package com.soltario.envelopes.helper;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.R;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class AccountsCursorAdapter extends ResourceCursorAdapter {
	/**
	 * Static and shared by every instance; each constructor replaces it, so all adapters format
	 * with the currency format of the most recently constructed one.
	 */
	public static DecimalFormat amountFormat;

	public AccountsCursorAdapter(EEBAActivity context, int layout, Cursor c) {
		super(context, layout, c);
		amountFormat = LocaleUtil.getCurrencyFormat(context);
	}

	@Override
	public final void bindView(final View view, final Context context,final Cursor cursor) {
		TextView textView = (TextView)view.findViewById(android.R.id.text1);
		String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		final Double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("balance"));
		
		String type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
		if ("LIAB".equals(type)) {
			// Liability balances are negated so that an amount owed reads as positive, e.g. a
			// balance of -120.5 shows as 120.5 followed by the balance-due label. Types other than
			// LIAB and ASSET get no bracket at all.
			name = name+"  [" + amountFormat.format(0.0  - amount) + " " + context.getString(R.string.balanceDue)+ "]";
		} else if ("ASSET".equals(type)) {
			name = name+ "  [" + amountFormat.format(amount) +"]";
		}
	
		textView.setText(name);
	}

	/**
	 * Get a list of Ids from a cursor
	 * 
	 * @param items
	 *            Cursor with an _id column
	 * @return A list of ids. Caller must close.
	 */
	public static ArrayList collectIds(final Cursor items) {
		ArrayList out = new ArrayList();
		// An empty cursor yields an empty list. The cursor is left past its last row and is not
		// rewound.
		if (items.moveToFirst()) {
			do {
				out.add(items.getString(items.getColumnIndexOrThrow("_id")));
			} while (items.moveToNext());
		}
		return out;
	}

	/**
	 * Get a list of account names from a cursor
	 * 
	 * @param items
	 *            Cursor on the accounts list
	 * @return A list of account names. Caller must close.
	 */
	public static ArrayList collectNames(final Cursor items) {
		ArrayList out = new ArrayList();
		if (items.moveToFirst()) {
			do {
				out.add(items.getString(items.getColumnIndexOrThrow("name")));
			} while (items.moveToNext());
		}
		return out;
	}
}
