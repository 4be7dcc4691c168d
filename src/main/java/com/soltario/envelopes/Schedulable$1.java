package com.soltario.envelopes;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows or hides the schedule details when the schedule checkbox changes.
 */
class Schedulable$1 implements android.widget.CompoundButton.OnCheckedChangeListener {

	public final Schedulable schedulable;
	public final boolean registered;

	public Schedulable$1(Schedulable paramSchedulable, boolean isRegistered) {
		this.schedulable = paramSchedulable;
		this.registered = isRegistered;
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(isChecked)
        {
			// 8 is View.GONE and 0 is View.VISIBLE. The next dates stay hidden until a period
			// selection calls updateNextDates.
			schedulable.nextDatesView.setVisibility(8);
            schedulable.schedulePeriodSpinner.setVisibility(0);
            schedulable.scheduleDetailsWrapper.setVisibility(0);
            // Reminder options are offered only to registered users.
            if(registered)
                schedulable.reminderWrapper.setVisibility(View.VISIBLE);
            else
            	schedulable.reminderWrapper.setVisibility(View.GONE);
        } else
        {
        	schedulable.schedulePeriodSpinner.setVisibility(8);
            schedulable.scheduleDetailsWrapper.setVisibility(8);
        }
	}
}
