package com.soltario.envelopes;

import android.widget.CompoundButton;

/**
 * Enables the days field with the reminder checkbox.
 */
class Schedulable$2 implements android.widget.CompoundButton.OnCheckedChangeListener {
	
	public final Schedulable schedulable;
	
	public Schedulable$2(Schedulable paramSchedulable) {
		schedulable = paramSchedulable;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		schedulable.reminderDaysField.setEnabled(isChecked);
		// Runs on both check and uncheck, replacing any typed value with the default.
		schedulable.reminderDaysField.setText(schedulable.getString(R.string.default_reminder_days));
	}
}
