/*
 * Enables only rows whose item is a BucketBean, so headers and other merged rows cannot be
 * clicked.
 */
package com.soltario.envelopes.manage;

import com.commonsware.cwac.merge.MergeAdapter;

public class BucketsMergeAdapter extends MergeAdapter {
	@Override
	public final boolean isEnabled(int position) {
		return getItem(position) instanceof BucketBean;
	}
}
