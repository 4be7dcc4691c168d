package com.soltario.envelopes.widgets.headers;

import android.content.Context;

import com.soltario.envelopes.R;

/**
 * Header of the envelopes tab's last section: the unallocated (income) and uncategorized
 * envelopes, with the sum of their current amounts.
 */
public class UnallocatedListHeader extends EnvelopeListHeader {
	public UnallocatedListHeader(Context context) {
		super(context);
	}

	@Override
	public String getTitle() {
		return getContext().getString(R.string.unallocated);
	}

	@Override
	public Double getTotal() {
		return dbAdapter.envelopes.getUnallocatedTotal();
	}
}
