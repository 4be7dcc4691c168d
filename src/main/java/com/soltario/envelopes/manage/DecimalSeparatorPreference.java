/*
 * List preference for the decimal separator, kept as a string in EnvelopesPreferences with "." as
 * its default. Each change flags a household sync and drops LocaleUtil's cached formats.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.soltario.util.LocaleUtil;

public class DecimalSeparatorPreference extends ListPreference {
	@Override
	public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Restores the stored separator whatever the default argument is, rewriting it along with
		// the sync flag.
		setValue(getValue());
	}
	
	@Override
	public final void setValue(String value) {
		super.setValue(value);
		SharedPreferences settings = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(getKey(), value);
		editor.putBoolean("household_need_to_sync", true);
		editor.commit();
		// The cached formats are nulled so the next use rebuilds them with the new separator.
		LocaleUtil.currencyFormat = null;
		LocaleUtil.signedFormat = null;
	}
	public DecimalSeparatorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DecimalSeparatorPreference(Context context) {
		super(context);		
	}
	@Override
	public final String getValue() {
		return getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE).getString(getKey(), ".");
	}
}
