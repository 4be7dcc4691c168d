/*
 * Wraps the coarse location permission checks for an activity and records, through DelayUtil, that
 * the permission prompt was put off. The deferral date lives in the preferences under the
 * requested-permission key. shouldShowRationale looks only at whether that key holds a value.
 */
package com.soltario.util;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.R;

public class LocationPermissionUtil {
    public final DelayUtil delayUtil;
    public final SharedPreferences prefs;
    public final Activity activity;
    /**
     * Days added when deferring; debuggable builds use zero, so the stored date is the current
     * time.
     */
    public int delayDays = 3;

    public LocationPermissionUtil(Activity activity, SharedPreferences prefs) {
        this.activity = activity;
        this.prefs = prefs;
        delayUtil = new DelayUtil(prefs);
        if (EEBAApplication.debuggable) {
            delayDays = 0;
        }
    }

    public final boolean shouldShowRationale() {
        String prefRequested = activity.getString(R.string.pk_location_permission_requested);
        String locationPermissionPopupDelayedString = prefs.getString(prefRequested, null);

        // True until deferPrompt has stored a date under this key. After that, the answer comes
        // from shouldShowRequestPermissionRationale alone.
        return (locationPermissionPopupDelayedString == null) || ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public final boolean hasCoarseLocation() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Each call overwrites the stored date with now plus delayDays.
     */
    public final void deferPrompt() {
        String key = activity.getString(R.string.pk_location_permission_requested);
        delayUtil.storeDelayDate(key, delayDays);
    }
}
