/*
 * Confirms a home-screen widget the user has just placed. onCreate reads the widget id from the
 * launching intent and starts with a cancelled result. The OK button logs the addition to both
 * analytics services, broadcasts a reset for that widget to EEBAAppWidgetProvider and sets an OK
 * result carrying the id. When coarse location is missing and a rationale is due, a dialog is
 * shown instead of finishing. Once a permission request returns, onRequestPermissionsResult defers
 * later prompts on denial and finishes with OK.
 */
package com.soltario.envelopes.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.R;
import com.soltario.util.LocationPermissionUtil;
import com.soltario.util.dialogs.WidgetLocationPermissionRationaleDialogFragment;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ConfigureWidgetActivity extends EEBAActivity implements WidgetLocationPermissionRationaleDialogFragment.WidgetLocationPermissionRationaleDialogListener {
    /**
     * Stays INVALID_APPWIDGET_ID when the launching intent has no extras or no widget id, and
     * onCreate then finishes.
     */
    public int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    public LocationPermissionUtil locationPermissionUtil;

    public FirebaseAnalytics firebaseAnalytics;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        locationPermissionUtil = new LocationPermissionUtil(this, app.appPreferences);

        // Set before anything else so that leaving without pressing OK, including by Back, reports
        // cancelled and the host does not keep the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // finish() does not return early, so the layout and OK listener below are still set up for
        // an invalid id.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        LinearLayout widgetConfigureContentLinearLayout = findViewById(R.id.widget_configure_content);
        populateHelpText(widgetConfigureContentLinearLayout, R.array.widget_configure_content);

        Button okButton = findViewById(R.id.ok);
        okButton.setOnClickListener(okClickListener);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any outcome but a single granted result, including the empty array of a cancelled
        // request, defers later prompts; the widget is added either way.
        if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            locationPermissionUtil.deferPrompt();
        }
        // Only OK asks for the permission. A screen rebuilt in between (a rotation) started
        // cancelled, so the OK result is set again.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }

    public final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Google Analytics
            EEBAApplication application = (EEBAApplication) getApplication();
            Tracker tracker = application.getTracker();
            tracker.setScreenName("widgetAdded");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());

            // add widget_added Firebase Analytics event
            firebaseAnalytics.logEvent("widget_added", null);

            // reset widget
            Intent resetIntent = new Intent(ConfigureWidgetActivity.this, EEBAAppWidgetProvider.class);
            // The intent names the provider class, so only EEBAAppWidgetProvider receives this
            // reset, and only for this widget id.
            resetIntent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
            resetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            sendBroadcast(resetIntent);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Set before the branch below so the OK result already stands when the rationale
            // dialog is shown instead of finishing here.
            setResult(RESULT_OK, resultValue);

            // If coarse location is missing but no rationale is due, the screen finishes without
            // any prompt.
            if (!locationPermissionUtil.hasCoarseLocation() && locationPermissionUtil.shouldShowRationale()) {
                WidgetLocationPermissionRationaleDialogFragment fragment = new WidgetLocationPermissionRationaleDialogFragment();
                fragment.show(getSupportFragmentManager(), "WidgetLocationPermissionRationaleDialogFragment");
            } else {
                finish();
            }
        }
    };

    @Override
    public final void onResume() {
        super.onResume();
        setTitle(2131821552);
    }
}
