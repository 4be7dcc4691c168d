/*
 * A settings entry that, when tapped, opens ReorderEnvelopesActivity; each constructor attaches
 * the same explicit intent, so the entry works whether built in code or inflated from XML.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class ReorderEnvelopesPreference extends Preference {

	/**
	 * Code-only constructor; the XML constructors below repeat the same intent setup.
	 */
	public ReorderEnvelopesPreference(Context context) {
		super(context);
		Intent i = new Intent(context, ReorderEnvelopesActivity.class);
		setIntent(i);
	}

	public ReorderEnvelopesPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		Intent i = new Intent(context, ReorderEnvelopesActivity.class);
		setIntent(i);
	}

	public ReorderEnvelopesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Intent i = new Intent(context, ReorderEnvelopesActivity.class);
		setIntent(i);
	}

}
