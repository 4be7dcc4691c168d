/*
 * Shows the settings from R.xml.preferences in the app's chosen theme, which is set before
 * super.onCreate so the window is built with it.
 */
package com.soltario.envelopes;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen: the preferences in R.xml.preferences. */
public class EEBAPreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(((EEBAApplication) getApplication()).themeId);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
