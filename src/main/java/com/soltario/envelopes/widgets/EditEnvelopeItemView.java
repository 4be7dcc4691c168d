/*
 * Draws one row of the envelope editing list: a bold name above a formatted amount, with hidden
 * envelopes in italics. setEnvelope fills the row, and setItemClick attaches the tap handler to
 * the text block.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;

public class EditEnvelopeItemView extends LinearLayout {
	TextView name;
	TextView amount;
	long id;
	/**
	 * Currency format from LocaleUtil for this view's context, set up once per row.
	 */
	DecimalFormat currencyFormat = LocaleUtil.getCurrencyFormat(getContext());
	LinearLayout itemInfo;

	public EditEnvelopeItemView(Context context) {
		super(context);
		
		setOrientation(LinearLayout.HORIZONTAL);
        // AbsListView params, because the row is placed directly in a list.
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 
            AbsListView.LayoutParams.FILL_PARENT));
        setPadding(3, 3, 3, 3);
		
		itemInfo = new LinearLayout(context);
		itemInfo.setOrientation(LinearLayout.VERTICAL);
		
		name = new TextView(context);
		name.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		name.setEllipsize(TextUtils.TruncateAt.END);
        itemInfo.addView(name);
		amount = new TextView(context);
		amount.setEllipsize(TextUtils.TruncateAt.END);
        itemInfo.addView(amount);
        // Weight 1.0 lets the text block take the row's remaining width.
        addView(itemInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
	}

	public void setEnvelope(long id, String name, String type, double startAmount, double annualAmount,
			boolean visible) {
		this.id = id;
		this.name.setText(name);
		// Regular envelopes show their start amount and irregular ones their annual amount; for
		// any other type the amount text keeps whatever it held before.
		if ("ENV_REG".equals(type)) {
			amount.setText(currencyFormat.format(startAmount));
		} else if ("ENV_IRR".equals(type)) {
			amount.setText(currencyFormat.format(annualAmount));
		}
		// hidden envelopes are shown in italics
		if (!visible) {
			this.name.setTypeface(Typeface.DEFAULT_BOLD, Typeface.ITALIC);
			this.name.setTextSize(14);
			amount.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
		} else {
			// Both branches set the typeface and size again, so a row that last showed a hidden
			// envelope loses its italics.
			this.name.setTypeface(Typeface.DEFAULT_BOLD, 0);
			this.name.setTextSize(14);
			amount.setTypeface(Typeface.DEFAULT, 0);
		}
	}

	/**
	 * Only the text block gets the listener, so taps on the row padding are not handled.
	 */
	public void setItemClick(View.OnClickListener itemClickListener) {
        itemInfo.setOnClickListener(itemClickListener);
	}
}
