/*
 * Text preference for the device nickname. It is stored in EnvelopesPreferences rather than the
 * default preferences and falls back to the DEFAULT_DEVICE_NICKNAME string; each save marks the
 * household for sync.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.soltario.envelopes.R;

public class DeviceNicknamePreference extends EditTextPreference {
	@Override
	public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Both branches reload the stored nickname and write it back, so the default argument is
		// never used and the sync flag is set on every initialisation.
		if (restorePersistedValue) {
			setText(getText());
		}
		else {
			setText(getText());
		}
	}
	
	@Override
	public final void onBindDialogView(View view) {
		super.onBindDialogView(view);
		EditText editText = getEditText();
		// The visible-password variation shows plain text while the keyboard stops offering
		// suggestions.
		editText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
	}
	
	@Override
	public final void setText(String text) {
		// getText reads only the EnvelopesPreferences copy written below, so that copy is what the
		// dialog and summary show.
		super.setText(text);
		String key = getKey();
		SharedPreferences settings = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, text);
		editor.putBoolean("household_need_to_sync", true);
		editor.commit();
	}
	public DeviceNicknamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public DeviceNicknamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public DeviceNicknamePreference(Context context) {
		super(context);		
	}
	@Override
	public final String getText() {
		String text = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE).getString(getKey(), getContext().getString(R.string.DEFAULT_DEVICE_NICKNAME));
		return text;
	}
}
