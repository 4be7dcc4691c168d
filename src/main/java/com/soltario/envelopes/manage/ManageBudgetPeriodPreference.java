/*
 * A preference whose three constructors each attach an explicit intent for
 * ManageBudgetPeriodActivity. Tapping the entry opens that screen whichever constructor built the
 * preference, whether from code or from XML.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

public class ManageBudgetPeriodPreference extends Preference {

	public ManageBudgetPeriodPreference(Context context) {
		super(context);
		Intent i = new Intent(context, ManageBudgetPeriodActivity.class);
		setIntent(i);
	}

	public ManageBudgetPeriodPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		Intent i = new Intent(context, ManageBudgetPeriodActivity.class);
		setIntent(i);
	}

	public ManageBudgetPeriodPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Intent i = new Intent(context, ManageBudgetPeriodActivity.class);
		setIntent(i);
	}

}
