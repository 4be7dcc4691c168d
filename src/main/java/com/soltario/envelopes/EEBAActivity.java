package com.soltario.envelopes;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.helper.ContentHelper;
import com.soltario.util.DialogBuilder;
import com.soltario.util.TitleBarThemer;

/**
 * Base of the app's screens: the application and database, the menu handler, the shared dialog
 * factory, and small helpers the screens share.
 */
public abstract class EEBAActivity extends FragmentActivity {
    public enum ToastType { POSITIVE, NEGATIVE }

    public EEBAApplication app;
    public EnvelopesDbAdapter dbAdapter;
    public MenuItemHandler menuItemHandler;
    public DialogBuilder dialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (EEBAApplication) getApplication();
        setTheme(app.themeId);
        super.onCreate(savedInstanceState);
        dbAdapter = DatabaseSingleton.getAdapter(this);
        menuItemHandler = new MenuItemHandler(this);
        dialogBuilder = new DialogBuilder(this);
    }

    /** Runs after the screen's onResume, so the title it sets there is themed too. */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        TitleBarThemer.themeActionBar(this);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return dialogBuilder.createDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        dialogBuilder.prepareDialog(id, dialog);
    }

    /** The search key and the search menu item open the shared search dialog (108). */
    @Override
    public boolean onSearchRequested() {
        showDialog(108);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuItemHandler.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    /** Confirms a save; NEGATIVE says an envelope or account ended below zero. */
    public void showToast(ToastType type) {
        app.showToast(type == ToastType.POSITIVE ? R.string.saved_toast : R.string.saved_below_zero_toast);
    }

    public void removeDialogSafely(int id) {
        removeDialog(id);
    }

    /** The date order setting: "m/d" or "d/m". */
    public String getDatePattern() {
        return datePattern(app);
    }

    /** Adds the string array to the layout as headers, bullets and paragraphs (ContentHelper). */
    public void populateHelpText(LinearLayout layout, int arrayRes) {
        new ContentHelper(this).addContent(layout, arrayRes);
    }

    public void manageCursor(Cursor cursor) {
        startManagingCursor(cursor);
    }

    static String datePattern(EEBAApplication app) {
        return app.defaultPreferences.getString(app.getString(R.string.preference_date_order_key), "m/d");
    }
}
