package com.soltario.envelopes;

import android.view.View;
import android.widget.AdapterView;

/**
 * Recomputes the next dates whenever a period is selected, including by setSelection.
 */
class Schedulable$3 implements android.widget.AdapterView.OnItemSelectedListener {
	
	public final Schedulable schedulable;

	public Schedulable$3(Schedulable paramSchedulable) {
		schedulable = paramSchedulable;
	}

	@Override
	public final void onItemSelected(AdapterView<?> adapterview, View view,
			int position, long id) {
		schedulable.updateNextDates();
	}

	@Override
	public final void onNothingSelected(AdapterView<?> adapterview) {
	}
}
