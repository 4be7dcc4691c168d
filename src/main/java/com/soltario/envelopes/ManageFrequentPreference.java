/*
 * Preference item whose click opens ManageFrequentActivity. Each of the three constructors,
 * whether called from code or from XML inflation, runs the superclass constructor and then
 * attaches an explicit intent for that activity. The preference framework then launches the
 * activity on click without any click handler.
 */
package com.soltario.envelopes;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Preference that opens the screen for managing frequent items.
 *
 */
public class ManageFrequentPreference extends Preference{
	public ManageFrequentPreference(Context context){
		super(context);
		Intent intent = new Intent(context, ManageFrequentActivity.class);
		this.setIntent(intent);
		
	}
	
	public ManageFrequentPreference(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    Intent intent = new Intent(context, ManageFrequentActivity.class);
	    this.setIntent(intent);
	}

	public ManageFrequentPreference(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    Intent intent = new Intent(context, ManageFrequentActivity.class);
	    this.setIntent(intent);
	}
	
	

}
