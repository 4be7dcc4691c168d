/*
 * Robolectric tests of quick transactions across four screens: the main screen's prompt after
 * accounts are enabled, the transaction screen's option to keep one, the management list with its
 * edit and delete actions, and the widget's record dialog. ManagedDialogShadow is installed so
 * managed dialogs go through onCreateDialog(int, Bundle). setUp gives each test two envelopes,
 * Groceries (100) and Fuel (50), with one quick transaction each: Bakery and Cafe. Small helpers
 * read single values through raw SQL and list the broadcast actions sent, so tests can check the
 * stored rows and the signals sent.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.manage.ManageFrequentActivity;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.envelopes.widgets.FrequentItemView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Listing, editing and deleting quick transactions, and recording one from the widget. */
@RunWith(AppTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class QuickTransactionsTest {
    private Application app;
    private EnvelopesDbAdapter db;
    /**
     * Row ids of the seeded envelopes, narrowed to int to match the int envelope ids that
     * frequents, spinners and extras use.
     */
    private int groceries, fuel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the shared adapter, so getAdapter below returns one for this test's application.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(app);
        groceries = envelope("g", "Groceries", 100);
        fuel = envelope("f", "Fuel", 50);
        // Both are recorded with -1 as the account. The widget tests pass the same value when no
        // account is chosen.
        db.frequentTransactions.recordFrequent("Bakery", groceries, -1, 4.5, null);
        db.frequentTransactions.recordFrequent("Cafe", fuel, -1, 3, null);
    }

    private int envelope(String uuid, String name, double amount) {
        // insertEnvelope returns the new row id as a long. The amount is passed in two positions,
        // so the current and target values start equal.
        return (int) db.envelopes.insertEnvelope(uuid, name, amount, 1, amount, 0, "ENV_REG", "MON", "1",
                true, 1, null, 0, 1, null, 1);
    }

    private long frequentId(String receiver) {
        return longValue("select _id from frequents where receiver = ?", receiver);
    }

    /**
     * Returns the first column of the first row. If the query finds no row, moveToFirst fails and
     * getLong throws, which fails the test.
     */
    private long longValue(String sql, String arg) {
        Cursor c = db.database.rawQuery(sql, new String[]{arg});
        c.moveToFirst();
        long value = c.getLong(0);
        c.close();
        return value;
    }

    /**
     * Collects the action of every broadcast the application has sent during this test, in order.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private double currentAmount(int envelopeId) throws Exception {
        return db.envelopes.getCurrentAmount(envelopeId);
    }

    @Test
    public void accountsTurnedOnOffersToEditTheQuickTransactions() {
        ((EEBAApplication) app).appPreferences.edit().putString("household_uuid", "house-1").putInt("get_started_step", 3)
                .putBoolean("did_show_register_prompt", true).commit();
        MainScreenActivity main = Robolectric.setupActivity(MainScreenActivity.class);
        // The accounts-enabled broadcast makes the main screen show a prompt, and its positive
        // button leads to the management screen.
        app.sendBroadcast(new Intent("INTENT_ACCOUNTS_ENABLED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next;
        // Skips started intents until one targets ManageFrequentActivity. When the queue runs out,
        // getNextStartedActivity returns null and the loop throws, so the test passes only if that
        // screen was started.
        while ((next = shadowOf(main).getNextStartedActivity()).getComponent() == null
                || !next.getComponent().getClassName().equals(ManageFrequentActivity.class.getName())) ;
    }

    @Test
    public void addedOnTheTransactionScreenThenListedEditedAndDeleted() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_COARSE_LOCATION");
        TransactionAdd add = Robolectric.buildActivity(TransactionAdd.class).setup().get();
        add.receiverField.setText("Deli");
        add.amountField.setText("8");
        // Selects the spinner position whose item id is the Fuel envelope's row id.
        for (int i = 0; i < add.envelopeSpinner.getCount(); i++) {
            if (add.envelopeSpinner.getItemIdAtPosition(i) == fuel) add.envelopeSpinner.setSelection(i);
        }
        ((CheckBox) add.findViewById(R.id.add_frequent)).setChecked(true);
        // Saving with add_frequent checked records Deli as a third quick transaction; idling runs
        // the save's posted work.
        shadowOf(add).clickMenuItem(R.id.menu_item_save);
        shadowOf(app.getMainLooper()).idle();

        ManageFrequentActivity screen = Robolectric.buildActivity(ManageFrequentActivity.class).setup().get();
        // Three rows in insertion order: Bakery, Cafe, Deli. Each title is the receiver, and each
        // subtitle is the envelope name.
        assertEquals(3, screen.adapter.getCount());
        FrequentItemView deli = (FrequentItemView) screen.adapter.getView(2, null, screen.getListView());
        assertEquals("Deli", deli.titleView.getText().toString());
        assertEquals("Fuel", deli.subtitleView.getText().toString());
        FrequentItemView bakery = (FrequentItemView) screen.adapter.getView(0, null, screen.getListView());
        assertEquals("Bakery", bakery.titleView.getText().toString());
        assertEquals("Groceries", bakery.subtitleView.getText().toString());

        // Tapping the row opens the editor with the row's database id as FREQUENT_TRANSACTION_ID.
        bakery.itemContainer.performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditFrequentTransactionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(frequentId("Bakery"), edit.getLongExtra("FREQUENT_TRANSACTION_ID", 0));

        // A confirmed delete keeps the row but sets visible to 0 and need_to_sync to 1, so the
        // list drops to two. It also tells the widget to reset.
        bakery.deleteButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(2, screen.adapter.getCount());
        assertEquals(0, longValue("select visible from frequents where receiver = ?", "Bakery"));
        assertEquals(1, longValue("select need_to_sync from frequents where receiver = ?", "Bakery"));
        assertTrue(broadcasts().contains("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET"));
    }

    @Test
    public void withAccountsTheListNamesTheAccount() {
        long checking = db.accounts.insertAccount("c", "Checking", "ASSET", 500, 1, true, 1, null, 1);
        // Bakery is recorded again, now with the Checking account. After the deleted-free setup,
        // only that row shows once accounts are used.
        db.frequentTransactions.recordFrequent("Bakery", groceries, (int) checking, 4.5, null);
        ((EEBAApplication) app).useAccounts = true;
        ManageFrequentActivity screen = Robolectric.buildActivity(ManageFrequentActivity.class).setup().get();
        // rows without a visible account drop out of the list
        assertEquals(1, screen.adapter.getCount());
        FrequentItemView row = (FrequentItemView) screen.adapter.getView(0, null, screen.getListView());
        assertEquals("Groceries | Checking", row.subtitleView.getText().toString());
    }

    private ActivityController<EditFrequentTransactionActivity> editor(String receiver) {
        // The editor finds its row through the id extra, so it is looked up by receiver first.
        Intent intent = new Intent(app, EditFrequentTransactionActivity.class)
                .putExtra("FREQUENT_TRANSACTION_ID", frequentId(receiver));
        return Robolectric.buildActivity(EditFrequentTransactionActivity.class, intent).setup();
    }

    @Test
    public void editSavesOnLeavingAfterConfirm() {
        ActivityController<EditFrequentTransactionActivity> controller = editor("Bakery");
        EditFrequentTransactionActivity screen = controller.get();
        // The stored 4.5 is shown with two decimals.
        assertEquals("4.50", screen.amountInput.getText().toString());
        assertEquals("Bakery", screen.receiverInput.getText().toString());
        Spinner envelopes = screen.findViewById(R.id.envelope);
        assertEquals(groceries, envelopes.getSelectedItemId());

        screen.amountInput.setText("7.25");
        screen.receiverInput.setText("Corner bakery");
        // envelopeNames is searched for the Fuel id as a string, and the position found selects
        // Fuel in the spinner.
        envelopes.setSelection(screen.envelopeNames.indexOf(Integer.toString(fuel)));
        screen.findViewById(R.id.confirm).performClick();
        assertTrue(screen.isFinishing());
        // Pause is driven before the row is read, since the save is expected when the screen is
        // left.
        controller.pause();

        // The receiver was renamed, so the row is found under its new name. It should hold 7.25,
        // the Fuel id and a sync flag.
        long id = frequentId("Corner bakery");
        Cursor row = db.database.rawQuery("select last_amount, envelope, need_to_sync from frequents where _id = " + id, null);
        row.moveToFirst();
        assertEquals(7.25, row.getDouble(0), 0.001);
        assertEquals(fuel, row.getInt(1));
        assertEquals(1, row.getInt(2));
        row.close();
    }

    @Test
    public void editRefusesBlankAmountAndAGoneEnvelope() {
        ActivityController<EditFrequentTransactionActivity> controller = editor("Bakery");
        EditFrequentTransactionActivity screen = controller.get();
        // A blank amount keeps the screen open with an error toast. After pausing, the stored row
        // still has 4.5.
        screen.amountInput.setText("");
        screen.findViewById(R.id.confirm).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.error_saving_transaction), ShadowToast.getTextOfLatestToast());
        controller.pause();
        assertEquals(1, longValue("select count(*) from frequents where last_amount = 4.5 and receiver = ?", "Bakery"));

        // Hiding Groceries makes the editor flag the envelope as missing and select the item with
        // id -99. Confirm is then refused until an envelope is chosen.
        db.database.execSQL("update envelopes set visible = 0 where _id = " + groceries);
        screen = editor("Bakery").get();
        assertTrue(screen.envelopeMissing);
        assertEquals(-99, ((Spinner) screen.findViewById(R.id.envelope)).getSelectedItemId());
        screen.findViewById(R.id.confirm).performClick();
        assertFalse(screen.isFinishing());
        assertEquals(app.getString(R.string.choose_envelope), ShadowToast.getTextOfLatestToast());
    }

    private Dialog widgetDialog(String receiver, int envelopeId, int accountId) {
        // The extras carry everything the dialog shows and records. The envelope name with its
        // bracketed amount is only display text.
        Intent intent = new Intent(app, WidgetActivity.class).setAction("ACTION_RECORD_FREQUENT")
                .putExtra("EXTRA_FREQUENT_ID", (int) frequentId(receiver)).putExtra("EXTRA_RECEIVER", receiver)
                .putExtra("EXTRA_ENVELOPE_NAME", "Groceries [100.00]").putExtra("EXTRA_ENVELOPE_ID", envelopeId)
                .putExtra("EXTRA_ACCOUNT_ID", accountId).putExtra("EXTRA_AMOUNT", 4.5);
        Robolectric.buildActivity(WidgetActivity.class, intent).setup();
        // WidgetActivity shows its dialog during setup, so the latest dialog is the record dialog.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void widgetRecordsTheQuickTransaction() throws Exception {
        long checking = db.accounts.insertAccount("c", "Checking", "ASSET", 500, 1, true, 1, null, 1);
        Dialog dialog = widgetDialog("Bakery", groceries, (int) checking);
        EditText amount = dialog.findViewById(R.id.frequent_dialog_amount);
        assertEquals("4.50", amount.getText().toString());
        amount.setText("6.25");
        dialog.findViewById(R.id.frequent_dialog_save).performClick();

        // Recording 6.25 takes Groceries from 100 to 93.75. Checking is the only account, so the
        // total balance goes from 500 to 493.75.
        assertEquals(93.75, currentAmount(groceries), 0.001);
        assertEquals(493.75, db.accounts.getTotalBalance(), 0.001);
        assertEquals(1, longValue("select count(*) from transactions where amount = 6.25 and receiver = ?", "Bakery"));
        // The quick transaction keeps the new amount as last_amount and is flagged for sync.
        assertEquals(1, longValue("select need_to_sync from frequents where last_amount = 6.25 and receiver = ?", "Bakery"));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        // A save-only sync is started, and the widget is told to reset.
        assertTrue(sync.getBooleanExtra("com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_ONLY", false));
        assertTrue(broadcasts().contains("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET"));
    }

    @Test
    public void widgetCancelAndBadAmountWriteNothing() throws Exception {
        Dialog dialog = widgetDialog("Bakery", groceries, -1);
        ((EditText) dialog.findViewById(R.id.frequent_dialog_amount)).setText("abc");
        dialog.findViewById(R.id.frequent_dialog_save).performClick();
        assertEquals(app.getString(R.string.transaction_toast_error), ShadowToast.getTextOfLatestToast());
        dialog.findViewById(R.id.frequent_dialog_cancel).performClick();

        // Nothing was written: Groceries is still 100 and no Bakery transaction exists. The widget
        // only got a page reload, and no service was started.
        assertEquals(100, currentAmount(groceries), 0.001);
        assertEquals(0, longValue("select count(*) from transactions where receiver = ?", "Bakery"));
        assertTrue(broadcasts().contains("com.soltario.envelopes.appwidget.ACTION_RELOAD_PAGE"));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
