package com.soltario.envelopes.helper;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.R;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class EnvelopesCursorAdapter extends ResourceCursorAdapter {
	/**
	 * Static and overwritten by every constructor, so all instances share the last context's
	 * currency format.
	 */
	public static DecimalFormat amountFormat;
	public final boolean showAmounts;

	public EnvelopesCursorAdapter(EEBAActivity context, int layout, Cursor c) {
		super(context, layout, c);
		showAmounts = true;
		amountFormat = LocaleUtil.getCurrencyFormat(context);
	}

	@Override
	public final void bindView(final View view, final Context context, final Cursor cursor) {
		TextView textView = (TextView) view.findViewById(android.R.id.text1);
		String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
		final Double amount = cursor.getDouble(cursor.getColumnIndexOrThrow("current_amount"));

		// The "all" row is bold and shows no amount. The "unassigned" row is normal weight and
		// also shows no amount. The typeface is set in both branches because rows are recycled;
		// otherwise a reused bold view would stay bold.
		if (name.equals(context.getString(R.string.reservedAll))) {
			textView.setTypeface(null, Typeface.BOLD);
		} else {
			if (showAmounts) {
				if (!name.equals(context.getString(R.string.reservedUnassigned))) {
					name += "  " + String.format(context.getString(R.string.envelopeAmountFormat), amountFormat.format(amount));
				}
			}
			textView.setTypeface(null, Typeface.NORMAL);
		}
		textView.setText(name);
	}

	/**
	 * Get a list of not downgraded names from a cursor
	 * 
	 * @param items
	 *            Cursor on the envelopes table
	 * @return A list of envelope names. The caller should close the cursor.
	 */
	public static ArrayList collectActiveNames(final Cursor items) {
		ArrayList out = new ArrayList();
		if (items.moveToFirst()) {
			do {
				String name = items.getString(items.getColumnIndexOrThrow("name"));
				int downgraded = items.getInt(items.getColumnIndexOrThrow("downgraded"));
				if (downgraded == 0) {
					out.add(name);
				}
			} while (items.moveToNext());
			// Rewinds to before the first row so callers can iterate again with moveToNext. This
			// happens only when the cursor had rows.
			items.moveToPosition(-1);
		}
		return out;
	}

	/**
	 * Get a list of Ids from a cursor
	 * 
	 * @param items
	 *            Cursor on the envelopes table
	 * @param skipDowngraded
	 *            Whether to leave out downgraded envelopes
	 * @return A list of envelope ids. The caller should close the cursor.
	 */
	public static ArrayList collectIds(final Cursor items, final boolean skipDowngraded) {
		ArrayList out = new ArrayList();
		if (items.moveToFirst()) {
			do {
				String id = items.getString(items.getColumnIndexOrThrow("_id"));
				int downgraded = items.getInt(items.getColumnIndexOrThrow("downgraded"));
				// With skipDowngraded false every id is included. A row counts as downgraded when
				// its value is nonzero.
				if (!skipDowngraded || downgraded == 0) {
					out.add(id);
				}
			} while (items.moveToNext());
			items.moveToPosition(-1);
		}
		return out;
	}
}
