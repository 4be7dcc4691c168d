/*
 * Exercises the quick-transaction widget provider through Robolectric's AppWidgetManager shadow.
 * setUp builds a fresh database with a Groceries envelope and two frequent transactions, Bakery at
 * 4.5 and Cafe at 3, then creates one widget from the widget layout. Tests either click views in
 * the widget's rendered layout or hand action intents to a new provider, then read visibility and
 * text back from the latest rendered view. The last test drives the configure screen, including
 * the answer to the location permission request.
 */
package com.soltario.envelopes.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.R;
import com.soltario.envelopes.WidgetActivity;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The quick-transaction widget: pages through the stored quick transactions, resets, and is configured. */
@RunWith(AppTestRunner.class)
public class EEBAAppWidgetProviderTest {
    private Application app;
    private EnvelopesDbAdapter db;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance keeps getAdapter from returning an adapter left by an
        // earlier test.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(app);
        int groceries = (int) db.envelopes.insertEnvelope("g", "Groceries", 100, 1, 100, 0, "ENV_REG", "MON", "1",
                true, 1, null, 0, 1, null, 1);
        // Frequents are recorded in this order and the widget pages through them in it, followed
        // by an add-transaction entry.
        db.frequentTransactions.recordFrequent("Bakery", groceries, -1, 4.5, null);
        db.frequentTransactions.recordFrequent("Cafe", groceries, -1, 3, null);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        widgetId = widgets.createWidget(EEBAAppWidgetProvider.class, R.layout.eeba_appwidget);
    }

    private void send(String action) {
        // Each call hands onReceive a new provider and an intent whose action is the package
        // prefix plus the given name, with the widget id as an extra.
        new EEBAAppWidgetProvider().onReceive(app, new Intent(app, EEBAAppWidgetProvider.class)
                .setAction("com.soltario.envelopes.appwidget." + action).putExtra("appWidgetId", widgetId));
    }

    private View view(int id) {
        // The view is fetched anew each time, so it reflects the widget's latest update.
        return widgets.getViewFor(widgetId).findViewById(id);
    }

    private String receiver() {
        return ((TextView) view(R.id.widget_receiver)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Idling lets the work the click posted run before the widget is read.
        shadowOf(app.getMainLooper()).idle();
    }

    @Test
    public void widgetPagesThroughQuickTransactionsAndRecordsOne() {
        assertEquals(View.VISIBLE, view(R.id.widget_location).getVisibility());
        // The location prompt shows first; clicking it brings up the first frequent, Bakery, with
        // its envelope name.
        click(R.id.widget_location);
        assertEquals(View.VISIBLE, view(R.id.widget_record).getVisibility());
        assertEquals("Bakery", receiver());
        assertTrue(((TextView) view(R.id.widget_envelope_account)).getText().toString().startsWith("Groceries ["));

        click(R.id.widget_scroll_next);
        assertEquals("Cafe", receiver());
        // The list has three entries, Bakery, Cafe and add transaction, and wraps both ways: next
        // from the last returns to Bakery, previous from Bakery goes to the last.
        click(R.id.widget_scroll_next);
        assertEquals(app.getString(R.string.widget_add_transaction), receiver());
        click(R.id.widget_scroll_next);
        assertEquals("Bakery", receiver());
        click(R.id.widget_scroll_previous);
        assertEquals(app.getString(R.string.widget_add_transaction), receiver());
        // This second step back lands on Cafe, so recording sends Cafe and its 3.0 to
        // WidgetActivity.
        click(R.id.widget_scroll_previous);

        click(R.id.widget_record);
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(WidgetActivity.class.getName(), record.getComponent().getClassName());
        assertEquals("Cafe", record.getStringExtra("EXTRA_RECEIVER"));
        assertEquals(3.0, record.getDoubleExtra("EXTRA_AMOUNT", 0), 0.001);
    }

    @Test
    public void resetReloadAndAnEmptyList() {
        send("ACTION_UPDATE_LOCATION");
        // Reset returns the widget to the location prompt with the record button hidden.
        send("ACTION_RESET_WIDGET");
        assertEquals(View.VISIBLE, view(R.id.widget_location).getVisibility());
        assertEquals(View.GONE, view(R.id.widget_record).getVisibility());

        // With every frequent deleted, an update shows the empty message and hides the buttons,
        // and a page reload shows them again.
        db.database.delete("frequents", null, null);
        send("ACTION_UPDATE_LOCATION");
        assertEquals(View.VISIBLE, view(R.id.widget_no_transactions).getVisibility());
        assertEquals(View.GONE, view(R.id.widget_buttons_wrapper).getVisibility());
        send("ACTION_RELOAD_PAGE");
        assertEquals(View.VISIBLE, view(R.id.widget_buttons_wrapper).getVisibility());
    }

    @Test
    public void configuringTheWidgetResetsItAndDefersTheLocationPrompt() {
        Intent intent = new Intent(app, ConfigureWidgetActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ActivityController<ConfigureWidgetActivity> c = Robolectric.buildActivity(ConfigureWidgetActivity.class, intent).setup();
        ConfigureWidgetActivity screen = c.get();
        // OK returns RESULT_OK carrying the same widget id.
        screen.findViewById(R.id.ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // no location permission yet: the rationale dialog stays up for the answer
        screen.getSupportFragmentManager().executePendingTransactions();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("WidgetLocationPermissionRationaleDialogFragment") != null);

        screen = c.recreate().get(); // the screen turns while the dialog is up
        // The denial goes to the recreated screen, which finishes with RESULT_OK and stores that
        // the permission was asked for.
        screen.onRequestPermissionsResult(0, new String[]{"android.permission.ACCESS_COARSE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(((EEBAApplication) app).appPreferences.contains(app.getString(R.string.pk_location_permission_requested)));

        // Without a widget id extra, the screen finishes at once with RESULT_CANCELED.
        ConfigureWidgetActivity noWidget = Robolectric.buildActivity(ConfigureWidgetActivity.class).setup().get();
        assertTrue(noWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
    }
}
