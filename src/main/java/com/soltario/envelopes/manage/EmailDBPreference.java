/*
 * A preference whose three constructors each attach an explicit intent for EmailDBActivity.
 * Tapping the entry opens the database upload screen however the preference is created or
 * inflated.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class EmailDBPreference extends Preference {

	public EmailDBPreference(Context context) {
		super(context);
		Intent i = new Intent(context, EmailDBActivity.class);
		setIntent(i);
	}

	public EmailDBPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Intent i = new Intent(context, EmailDBActivity.class);
		setIntent(i);
	}

	public EmailDBPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Intent i = new Intent(context, EmailDBActivity.class);
		setIntent(i);
	}

}
