/*
 * Preference that opens the frequent-transaction management screen when tapped; each of its three
 * constructors attaches the same intent, so it works whether inflated from XML or built in code.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class ManageFrequentPreference extends Preference {

	public ManageFrequentPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIntent(new Intent(context, ManageFrequentActivity.class));
	}

	public ManageFrequentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setIntent(new Intent(context, ManageFrequentActivity.class));
	}

	public ManageFrequentPreference(Context context) {
		super(context);
		setIntent(new Intent(context, ManageFrequentActivity.class));
	}

}
