/*
 * Shows a list header with a period label and the summed current amount of that period's
 * envelopes. The caller sets the public period field and then calls populate. populate looks up
 * the shared database adapter and the cached currency format, inflates the header layout into this
 * view and fills both text views. getTitle and getTotal both read period, so it must be set first.
 * getTotal also needs dbAdapter, which only populate assigns.
 */
package com.soltario.envelopes.widgets.headers;

import helpers.ContentValuesHelper;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.soltario.envelopes.R;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;

public class EnvelopeListHeader extends RelativeLayout {
	public TextView titleView;
	public TextView amountView;
	public DecimalFormat amountFormat;
	public String period;
	public EnvelopesDbAdapter dbAdapter;

    public EnvelopeListHeader(Context context) {
        super(context);
    }

	/**
	 * The steps run in this order because getTotal uses dbAdapter, and the text views exist only
	 * after the layout has been inflated.
	 */
	public final void populate(FragmentActivity activity) {
		this.dbAdapter = DatabaseSingleton.getAdapter(activity);
		amountFormat = LocaleUtil.getCurrencyFormat(activity);
		LayoutInflater li = (LayoutInflater) activity	.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.list_header_amount, this, true);
        titleView = (TextView) findViewById(R.id.header_text);
        amountView = (TextView) findViewById(R.id.header_amount);
        titleView.setText(getTitle());
        amountView.setText(amountFormat.format(getTotal()));
	}

	public String getTitle() {
		return PeriodUtil.getLabel(getContext(), period);
	}

	public Double getTotal() {
		AbstractObject envelopes = dbAdapter.envelopes;
		// grouping by a constant yields a single summary row
		Cursor cursor = envelopes.db.query("envelopes", new String[]{"SUM(current_amount) as total"},
				ContentValuesHelper.concat("period = '", period, "' AND visible = 1 AND type NOT IN ('ENV_INC', 'ENV_NO_ENV', 'ENV_DT_BAL')"),
				null, "'x'", null, null);
		double total;
		// A null or empty cursor gives a total of zero, and the cursor is closed on both paths.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			total = cursor.getDouble(cursor.getColumnIndex("total"));
		} else {
			total = 0.0;
		}
		if (cursor != null) {
			cursor.close();
		}
		return total;
	}
}
