/*
 * Gives the list screens the same setup as the non-list base: onCreate sets the application, its
 * theme, the shared database adapter, the menu handler and the dialog factory, and dialogs, menu
 * items and search requests are then passed to them. The date pattern comes from the other base's
 * static helper, so both bases read one preference. Subclasses can use these fields once
 * super.onCreate has returned.
 */
package com.soltario.envelopes;

import android.app.Dialog;
import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.helper.ContentHelper;
import com.soltario.util.DialogBuilder;
import com.soltario.util.TitleBarThemer;

/** Base of the app's list screens; the same members as EEBAActivity. */
public abstract class EEBAListActivity extends ListActivity {
    public EEBAApplication app;
    public EnvelopesDbAdapter dbAdapter;
    public MenuItemHandler menuItemHandler;
    public DialogBuilder dialogBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to run before super.onCreate so that the window is built with the theme the
        // app chose.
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

    /** The search key and the search menu item open the shared search dialog (114). */
    @Override
    public boolean onSearchRequested() {
        showDialog(114);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the shared handler does not claim fall through to the platform's own handling.
        return menuItemHandler.handleMenuItem(item) || super.onOptionsItemSelected(item);
    }

    public void removeDialogSafely(int id) {
        removeDialog(id);
    }

    public String getDatePattern() {
        return EEBAActivity.datePattern(app);
    }

    public void populateHelpText(LinearLayout layout, int arrayRes) {
        new ContentHelper(this).addContent(layout, arrayRes);
    }

    public void manageCursor(Cursor cursor) {
        // The platform closes a managed cursor when the activity is destroyed and requeries it
        // when the activity restarts.
        startManagingCursor(cursor);
    }
}
