/*
 * Base for list screens. On each resume it sends a screen view named after the concrete subclass
 * to the application's analytics tracker. In onActivityCreated it fills the app and dbAdapter
 * fields that subclasses read afterwards.
 */
package com.soltario.envelopes.fragments;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.ListFragment;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base list fragment that reports screen views to Google Analytics and
 * provides the application and database adapter.
 */
public abstract class EEBAListFragment extends ListFragment {

	/**
	 * Both fields are null until onActivityCreated runs, so subclasses must call
	 * super.onActivityCreated before using them.
	 */
	public EnvelopesDbAdapter dbAdapter;
	public EEBAApplication app;
	
	@Override
	public void onResume() {
		super.onResume();
		
        Tracker tracker = ((EEBAApplication) getActivity().getApplication()).getTracker();
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	
        Activity context = getActivity();
        FirebaseAnalytics.getInstance(context);
        
    	app = (EEBAApplication)context.getApplication();
    	dbAdapter = DatabaseSingleton.getAdapter(context);
    }
}
