/*
 * List preference for the number of decimal digits, stored as an int in EnvelopesPreferences. Each
 * change sets the sync flag and clears LocaleUtil's cached formats.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.soltario.util.LocaleUtil;

public class DecimalDigitsPreference extends ListPreference {
	@Override
	public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Reloads the stored count (2 if unset) and writes it back, so initialising the preference
		// also sets the sync flag.
		setValue(getValue());
	}
	
	@Override
	public final void setValue(String value) {
		super.setValue(value);
		SharedPreferences settings = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The list value must be an integer string; otherwise parseInt throws after super.setValue
		// has already run.
		editor.putInt(getKey(), Integer.parseInt(value));
		editor.putBoolean("household_need_to_sync", true);
		editor.commit();
		// Nulls the cached formats so they are rebuilt with the new digit count.
		LocaleUtil.currencyFormat = null;
		LocaleUtil.signedFormat = null;
	}
	public DecimalDigitsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DecimalDigitsPreference(Context context) {
		super(context);		
	}
	@Override
	public final String getValue() {
		int value = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE).getInt(getKey(), 2);
		// Converted to a string to match the list's entry values; for example, 2 becomes "2".
		return Integer.toString(value);
	}
}
