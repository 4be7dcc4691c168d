/*
 * Holds process-wide state shared by the app's activities: theme choice, both preference stores,
 * location, the analytics tracker and version text. onCreate must run first; it loads the stores,
 * applies the dark-theme setting, fills in missing onboarding flags and registers two listeners
 * that keep useAccounts and themeId in step with later edits. Location is driven by
 * updateLocationSettings, which counts its calls and starts or stops network updates through
 * requestLocation, while MyLocationListener stores each fix in currentLocation. FirstTime uses
 * appPreferences, clearPreferences and showToast directly.
 */
package com.soltario.envelopes;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.lang.reflect.Field;

public class EEBAApplication extends Application {
    public static boolean debuggable = false;
    public int themeId = R.style.goodbudget;
    
    public Tracker tracker;
    
    private static final String TAG = "EEBAApplication";
    
    public boolean useAccounts;
    public SharedPreferences defaultPreferences;
    public SharedPreferences appPreferences;
    /**
     * Kept in a final field because SharedPreferences holds registered listeners only weakly, so
     * an inline anonymous instance could be collected and stop firing.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener accountsPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Log.d(TAG, key + ": sharedPreferences != null : " + (sharedPreferences != null));
			if ("use_accounts".equals(key)) {
		    	// Any other key is ignored, and a null store counts as accounts off.
		    	useAccounts = sharedPreferences != null && sharedPreferences.getBoolean("use_accounts", false);
		    }
		}
	};
	public final SharedPreferences.OnSharedPreferenceChangeListener themePrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			Log.d(TAG, key + ": sharedPreferences != null : " + (sharedPreferences != null));
			// Dark theme preference key
			if (getString(2131821180).equals(key)) {
		    	if (sharedPreferences != null && sharedPreferences.getBoolean(key, false)) {
		    		themeId = R.style.goodbudgetdark;
		    	} else {
		    		themeId = R.style.goodbudget;
		    	}
		    }
		}
	};
	
	public String versionInfo;

    public LocationManager locationManager;
    public MyLocationListener locationListener;
    public boolean locationEnabled = false;
    public int resumeCount = 0;
    
    public Location currentLocation;

    /**
     * Only the app store is wiped, not the default store. useAccounts is reset by hand because
     * accountsPrefsListener reacts only to the use_accounts key, and a clear does not report that
     * key.
     */
    public void clearPreferences() {
    	SharedPreferences.Editor editor = appPreferences.edit();
    	editor.clear();
    	editor.commit();
    	this.useAccounts = false;
    }
    
    public Location getCurrentLocation() {
    	if (debuggable) {
	    	if (currentLocation != null) {
	    		Log.d(TAG, "currentLocation: " + currentLocation.getLatitude() + ", " + currentLocation.getLongitude());
	    	} else {
	    		Log.d(TAG, "currentLocation: null");
	    	}
    	} 
    	return currentLocation;
    }
    
    /**
     * Gets the default {@link Tracker} for this {@link android.app.Application}.
     * @return tracker instance.
     */
    public synchronized Tracker getTracker() {
        // Created lazily once per process; synchronized so two threads cannot each build a
        // tracker.
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(getPackageName());
        }
        return tracker;
    }

    public void showToast(final int msgId) {
    	final String msg = getString(msgId);
    	final Toast failToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
        failToast.setGravity(Gravity.CENTER, 0, 0);
        failToast.show();
    }

    public void requestLocation() {
        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
        Location lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (lastLocation != null) {
        	// The last network fix is used only if it is under 5 * 60 * 1000 = 300000 ms old; an
        	// older fix leaves the previous value in place.
        	if (System.currentTimeMillis() - lastLocation.getTime() < 5 * 60 * 1000) {
        		currentLocation = lastLocation;
        	}
        }
        locationListener = new MyLocationListener();

        // Updates are requested only while the network provider is enabled, at most one per 100000
        // ms (100 s) and per 100 m of movement.
        if (locationManager.getProviders(true).contains("network")) {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 100000, 100, locationListener);
        }
    }

    /**
     * Only a change in the stored setting (default true) acts. On the first call resumeCount is
     * still 0, so a newly enabled setting skips the inner request, and the resumeCount == 1 check
     * below makes one request instead of two.
     */
    public void updateLocationSettings() {
    	boolean tempLocationEnabled = defaultPreferences.getBoolean(getString(2131821214), true);
    	if (locationEnabled != tempLocationEnabled) {
    		locationEnabled = tempLocationEnabled;
    		if (locationEnabled && resumeCount > 0) {
    			requestLocation();
    		} else if (!locationEnabled) {
        		// locationManager is set only once requestLocation has run, so there may be no
        		// updates to remove; the cached fix is dropped either way.
        		if (locationManager != null) {
        			locationManager.removeUpdates(locationListener);
        		}
	        	currentLocation = null;
    		}
    	}
    	resumeCount++;
    	if (resumeCount == 1 && locationEnabled) {
    		requestLocation();
    	}
    }
    
    public class MyLocationListener implements LocationListener {
    	@Override
        public void onLocationChanged(Location loc) {
            if (loc != null) {
	        	currentLocation = loc;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

	@Override
	public void onCreate() {
		super.onCreate();

		// With readAgain false, the XML defaults are written only if they were never applied, so
		// the user's choices survive.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Log.d(TAG, "prefs != null : " + (defaultPreferences != null));
		if (this.defaultPreferences.getBoolean(getString(2131821180), false)) {
			themeId = R.style.goodbudgetdark;
		} else {
			themeId = R.style.goodbudget;
		}
		setTheme(themeId);

        // Clear the permanent menu key flag via reflection.
        try {
            // Makes ViewConfiguration report no permanent menu key; if the field is absent or
            // inaccessible, the exception is swallowed and startup goes on.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            // Ignore
        }

		appPreferences = getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE);
		// A stored household id marks an install that finished setup. Each default below is
		// written only when its key is missing, so existing values are kept.
		boolean hasHouseholdUuid = !"".equals(appPreferences.getString("household_uuid", ""));
		SharedPreferences.Editor prefsEditor = appPreferences.edit();
		if (!appPreferences.contains("agree_tos")) {
			prefsEditor.putBoolean("agree_tos", hasHouseholdUuid);
		}
		if (!appPreferences.contains("did_show_register_prompt")) {
			prefsEditor.putBoolean("did_show_register_prompt", hasHouseholdUuid);
		}
		if (!appPreferences.contains("get_started_step")) {
			if (hasHouseholdUuid) {
				prefsEditor.putInt("get_started_step", 3);
			} else {
				// Envelopes exist without a household - flag the first time setup steps
				Cursor cursor = DatabaseSingleton.getAdapter(this).envelopes.getVisibleEnvelopes(true);
				int envCount = 0;
				if (cursor != null) {
					envCount = cursor.getCount();
					cursor.close();
				}
				if (envCount > 0) {
					// Envelopes without a household get step 1 and the PENDING uuid;
					// FirstTime.onResume launches setup for steps 1 and 2.
					prefsEditor.putInt("get_started_step", 1);
					prefsEditor.putString("household_uuid", "PENDING");
				} else {
					prefsEditor.putInt("get_started_step", 0);
				}
		    }
		}
		prefsEditor.commit();
		useAccounts = appPreferences.getBoolean("use_accounts", false);
		// Registered after the commit, so the defaults written above do not trigger it.
		appPreferences.registerOnSharedPreferenceChangeListener(accountsPrefsListener);
		
		// Uses the same key and default as updateLocationSettings, so that method's first call
		// sees no change unless the setting moved.
		locationEnabled = defaultPreferences.getBoolean(getString(2131821214), true);
		defaultPreferences.registerOnSharedPreferenceChangeListener(themePrefsListener);
		
		PackageInfo pi;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			debuggable = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
			// The format gets versionName, build number 180, a second string resource and an empty
			// string.
			versionInfo = String.format(getString(2131821537), pi.versionName, 180, 
					getString(2131821536), "");
		} catch (PackageManager.NameNotFoundException e) {
			versionInfo = getString(2131821535);
		}
	}

}
