/*
 * A list preference for the currency code that keeps its value in the EnvelopesPreferences file
 * instead of the preference's default store, defaulting to USD. Each set also stores a display
 * name and marks the household as needing sync. The name is looked up by reflection as the string
 * resource currency_<code>, falling back to the code itself.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.soltario.envelopes.R;
import com.soltario.util.LocaleUtil;

import java.lang.reflect.Field;

public class CurrencyPreference extends ListPreference
{
	private static final String LOG_TAG = "CurrencyPreference";
	
	public CurrencyPreference (Context context)
	{
		super(context);
	}
	
	public CurrencyPreference (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		// Both arguments are ignored: the stored code, or USD when none is stored, is written back
		// so that its display name is saved as well.
		setValue (getValue());
	}
	
	@Override
	public void setValue (String value)
	{
		super.setValue(value);
		
		String currencyDisplay = value;
		// For "EUR" the field currency_EUR is looked up. Any exception, such as a missing field,
		// leaves currencyDisplay as "EUR".
		try {
			// We (ab)use the language strings to get the localized currency name.
			Field field = R.string.class.getField("currency_" + currencyDisplay);
			int resource = field.getInt(R.string.class);
			currencyDisplay = getContext().getString(resource);
			Log.d(LOG_TAG, "got currencyDisplay: " + currencyDisplay);
		} catch (Exception e) {
			// If we're here, a localized language string doesn't exist for this currency name.
			// We'll just use the 3 letter code...
		}
		SharedPreferences settings = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit();
		edit.putString(getKey(), value);
		edit.putString("KEY_CURRENCY_DISPLAY", currencyDisplay);
		edit.putBoolean("household_need_to_sync", true);
		edit.commit();
		LocaleUtil.currencyFormat = null;
		LocaleUtil.signedFormat = null;
	}
	
	@Override
	public String getValue()
	{
		SharedPreferences settings = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
		return settings.getString(getKey(), "USD");
	}
}
