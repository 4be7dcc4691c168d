/*
 * List preference for the date order. It keeps its value in the EnvelopesPreferences file rather
 * than the default preferences, and marks the household for sync on every change.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class DateOrderPreference extends ListPreference {	
	@Override
	public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Ignores the default argument, reloads the stored value ("m/d" if none) and writes it
		// back through setValue, which also sets the sync flag.
		setValue(getValue());
	}
	
	@Override
	public final void setValue(String value) {
		super.setValue(value);
		SharedPreferences settings = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getKey(), value);
		editor.putBoolean("household_need_to_sync", true);
		// commit writes synchronously before it returns.
		editor.commit();
	}
	public DateOrderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DateOrderPreference(Context context) {
		super(context);		
	}
	@Override
	public final String getValue() {
		String value = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE).getString(getKey(), "m/d");
		return value;
	}
}
