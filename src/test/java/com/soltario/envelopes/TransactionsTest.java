/*
 * Exercises the transaction screens against a database rebuilt for every test with two envelopes,
 * Groceries at 100 and Fun at 50, and checks balances, stored rows, toasts and started intents.
 * setUp also grants coarse location and makes AsyncTasks run inline, so background loads finish
 * within the test once the main looper is idled. Helpers fill the add form, save through its menu
 * item, write debits straight into the database, and read history lists. Each test builds its
 * screens and drives them as a user would, then inspects the database through the shared db field
 * and the groceries and fun row ids.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.fragments.TransactionExpandedHistoryFragment;
import com.soltario.envelopes.widgets.CalculatorDialog;
import com.soltario.envelopes.widgets.TransactionItem;
import com.soltario.envelopes.widgets.TransactionItemView;
import com.soltario.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;

/** The transaction screens: add, split, edit, delete, history, search, calculator, transfer. */
@RunWith(AppTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class TransactionsTest {
    private EnvelopesDbAdapter db;
    /**
     * Row ids of the two envelopes made in setUp, set afresh for each test.
     */
    private int groceries;
    private int fun;

    @Before
    public void setUp() {
        // Clearing the static instance first keeps getAdapter from handing back the adapter an
        // earlier test left there.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        groceries = envelope("groceries", "Groceries", 100, 1);
        fun = envelope("fun", "Fun", 50, 2);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With Runnable::run as the executor, each AsyncTask runs on the calling thread as soon as
        // it is started.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private int envelope(String uuid, String name, double amount, int weight) {
        // The amount fills two argument slots and the weight two more; the tests read the amount
        // back as the starting balance, and the long row id is narrowed to int.
        return (int) db.envelopes.insertEnvelope(uuid, name, amount, weight, amount, 0, "ENV_REG", "MON", "1",
                true, weight, null, 0, 1, null, 1);
    }

    private double balance(int envelopeId) throws Exception {
        return db.envelopes.getCurrentAmount(envelopeId);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void select(Spinner spinner, int position) {
        // Idling after setSelection lets any posted selection callback run before the next step
        // reads the form.
        spinner.setSelection(position);
        idle();
    }

    private static void touch(View v) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_DOWN at (1, 1) is sent, with no matching up event; the calculator test
        // relies on that alone opening the dialog.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static void save(Activity activity) {
        // Saving goes through the menu item id, then idles so the save's posted work, toasts and
        // finishing are done before assertions.
        shadowOf(activity).clickMenuItem(R.id.menu_item_save);
        idle();
    }

    /** Fills the add screen: a debit to the Groceries envelope (spinner entries 0/1 are headers). */
    private TransactionAdd add(String receiver, String amount) {
        TransactionAdd add = Robolectric.buildActivity(TransactionAdd.class).setup().get();
        add.receiverField.setText(receiver);
        add.amountField.setText(amount);
        // Position 2 is the entry the tests treat as Groceries; other tests pick 1 to open the
        // split section and 0 for no envelope.
        select(add.envelopeSpinner, 2);
        return add;
    }

    private Cursor rows(String where) {
        // Columns come back as uuid, type, amount, envelope_id, status at indexes 0 to 4, ordered
        // by _id; a null where returns every row, and the caller closes the cursor.
        return db.database.query("transactions", new String[]{"uuid", "type", "amount", "envelope_id", "status"},
                where, null, null, null, "_id");
    }

    private String insertDebit(String receiver, double amount, int envelopeId, String status, Date date) {
        // The edit test lowers the envelope's balance itself after calling this helper.
        db.transactions.insertTransaction(amount, receiver, envelopeId, -1, null, "", "", status,
                Util.dateTimeFormat.format(date), null, null);
        // The new uuid is found by receiver; if several rows share that receiver, the last by _id
        // is the one just inserted.
        Cursor c = rows("receiver = '" + receiver + "'");
        c.moveToLast();
        String uuid = c.getString(0);
        c.close();
        return uuid;
    }

    /** The transaction items a history screen lists, once its background load has finished. */
    private static ArrayList<TransactionItem> listed(ListView list) {
        // Idling first lets the history's load finish; only TransactionItem entries are kept, so
        // headers and other rows are skipped.
        idle();
        ArrayList<TransactionItem> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TransactionItem) {
                items.add((TransactionItem) item);
            }
        }
        return items;
    }

    /** The subtitles of the rows a history screen shows. */
    static String subtitles(Intent intent) {
        // Row views are built through the adapter for every position, and each TransactionItemView
        // adds its subtitle and a semicolon, so two transfer rows give From Groceries;To Fun;.
        ListView list = Robolectric.buildActivity(TransactionExpandedHistory.class, intent).setup().get().getListView();
        listed(list);
        String out = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out += row instanceof TransactionItemView ? ((TransactionItemView) row).subtitleView.getText() + ";" : "";
        }
        return out;
    }

    @Test
    public void addedDebitLowersTheEnvelopeAndOpensFromHistory() throws Exception {
        TransactionAdd add = add("Quokka Deli", "12.50");
        save(add);

        assertTrue(add.isFinishing());
        // 12.50 taken from the Groceries balance of 100 leaves 87.5, and saving starts the sync
        // service.
        assertEquals(87.5, balance(groceries), 0.001);
        assertEquals(add.getString(R.string.saved_toast), ShadowToast.getTextOfLatestToast());
        assertEquals("com.soltario.envelopes.sync.SyncService",
                shadowOf(add).getNextStartedService().getComponent().getClassName());
        // A second add screen's suggestion query for the lower-case prefix quo finds Quokka Deli,
        // so the prefix match does not depend on case.
        Cursor payees = Robolectric.buildActivity(TransactionAdd.class).setup().get().spareAdapter.runQueryOnBackgroundThread("quo");
        assertTrue(payees.moveToFirst());
        assertEquals("Quokka Deli", payees.getString(payees.getColumnIndex("receiver")));

        TransactionExpandedHistory history = Robolectric.buildActivity(TransactionExpandedHistory.class).setup().get();
        ListView list = history.getListView();
        ArrayList<TransactionItem> items = listed(list);
        assertEquals(1, items.size());
        assertEquals("Quokka Deli", items.get(0).receiver);
        assertEquals("DEB", items.get(0).type);

        // The last position is clicked; the edit intent must carry the listed item's uuid.
        int position = list.getAdapter().getCount() - 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        Intent edit = shadowOf(history).getNextStartedActivity();
        assertEquals(TransactionEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals(items.get(0).uuid, edit.getStringExtra("uuid"));
    }

    @Test
    public void envelopeHistoryListsItsRowsWithRunningBalance() {
        // Bakery is dated a day earlier than Butcher; the Cinema row belongs to Fun and must not
        // appear.
        insertDebit("Bakery", 5, groceries, "", new Date(System.currentTimeMillis() - 86400000L));
        insertDebit("Cinema", 9, fun, "", new Date());
        insertDebit("Butcher", 20, groceries, "", new Date());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionExpandedHistory.class)
                .putExtra("mode", TransactionExpandedHistory.ViewMode.ENVELOPE.ordinal()).putExtra("envelope_id", groceries);

        TransactionExpandedHistory history = Robolectric.buildActivity(TransactionExpandedHistory.class, intent).setup().get();
        ArrayList<TransactionItem> items = listed(history.getListView());
        assertEquals("History: Groceries", history.getTitle().toString());
        assertEquals(2, items.size());
        // Rows come newest first with a running total of the debits: Bakery alone gives 5, and
        // Butcher's 20 on top gives 25.
        assertEquals("Butcher", items.get(0).receiver);
        assertEquals(25.0, items.get(0).balance, 0.001);
        assertEquals(5.0, items.get(1).balance, 0.001);
    }

    @Test
    public void transactionsTabListsEveryRowAndOpensItsEditor() {
        insertDebit("Bakery", 5, groceries, "", new Date());
        insertDebit("Cinema", 9, fun, "", new Date());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        TransactionExpandedHistoryFragment tab = new TransactionExpandedHistoryFragment();
        // commitNow attaches the fragment at once, so its list exists when read.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        ListView list = tab.getListView();
        assertEquals(2, listed(list).size());
        int first = 0;
        while (!(list.getAdapter().getItem(first) instanceof TransactionItem)) {
            first++; // past the upsell row
        }
        // A null view is passed; the click still starts the editor for the first transaction row.
        list.performItemClick(null, first, 0);
        Intent edit = shadowOf(host).getNextStartedActivity();
        assertEquals(TransactionEdit.class.getName(), edit.getComponent().getClassName());
    }

    @Test
    public void splitChargesEachEnvelope() throws Exception {
        TransactionAdd add = add("Market", "30");
        // Choosing entry 1 shows the split section; the two split rows are then pointed at
        // positions 0 and 1 of their own spinners.
        select(add.envelopeSpinner, 1);
        assertEquals(View.VISIBLE, add.findViewById(R.id.splits).getVisibility());
        select(add.splitSpinners.get(0), 0);
        select(add.splitSpinners.get(1), 1);
        add.splitAmountFields.get(0).setText("20");
        add.splitAmountFields.get(1).setText("10");
        save(add);

        // The 30 splits as 20 to Groceries and 10 to Fun: 100 - 20 = 80 and 50 - 10 = 40; three
        // rows are stored, the first of type SPL with the full 30.
        assertEquals(80.0, balance(groceries), 0.001);
        assertEquals(40.0, balance(fun), 0.001);
        Cursor c = rows(null);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("SPL", c.getString(1));
        assertEquals(30.0, c.getDouble(2), 0.001);
        c.close();
    }

    @Test
    public void theFormRefusesBlankAmountUnevenSplitAndNoEnvelope() throws Exception {
        // A blank amount gives the empty-amount toast and leaves the screen open.
        TransactionAdd blank = add("Store", "");
        save(blank);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emtpy_amount), ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());

        TransactionAdd uneven = add("Market", "30");
        select(uneven.envelopeSpinner, 1);
        select(uneven.splitSpinners.get(1), 1);
        uneven.splitAmountFields.get(0).setText("20");
        // 20 + 5 = 25 falls short of the 30 total, so the split is refused.
        uneven.splitAmountFields.get(1).setText("5");
        save(uneven);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.split_total_error), ShadowToast.getTextOfLatestToast());

        TransactionAdd noEnvelope = add("Store", "5");
        select(noEnvelope.envelopeSpinner, 0);
        save(noEnvelope);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emtpy_envelope), ShadowToast.getTextOfLatestToast());

        // None of the three attempts stores a row or moves the Groceries balance.
        Cursor c = rows(null);
        assertEquals(0, c.getCount());
        c.close();
        assertEquals(100.0, balance(groceries), 0.001);
    }

    @Test
    public void withAccountsTheDebitAlsoLowersTheAccount() throws Exception {
        // use_accounts is switched on after the account exists and before any add screen is built.
        int checking = (int) db.accounts.insertAccount("checking", "Checking", "ASSET", 500, 1, true, 1, null, 1);
        ((EEBAApplication) RuntimeEnvironment.getApplication()).appPreferences.edit().putBoolean("use_accounts", true).commit();

        TransactionAdd none = add("Store", "20");
        // Account entry 0 counts as no account and is refused with its own toast.
        select(none.accountSpinner, 0);
        save(none);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.emtpy_account), ShadowToast.getTextOfLatestToast());

        TransactionAdd add = add("Store", "20");
        // A fresh screen preselects entry 1, the only account, and the debit takes 20 from both:
        // 100 to 80 and 500 to 480.
        assertEquals(1, add.accountSpinner.getSelectedItemPosition());
        save(add);
        assertEquals(80.0, balance(groceries), 0.001);
        Cursor account = db.accounts.getAccountById(false, checking);
        assertEquals(480.0, account.getDouble(account.getColumnIndex("balance")), 0.001);
        account.close();
    }

    @Test
    public void editChangesTheAmountAndDeleteGivesItBack() throws Exception {
        String uuid = insertDebit("Cafe", 25, groceries, "", new Date());
        // The 25 is taken from Groceries here, leaving 75, as if the debit had been saved through
        // the screen.
        db.envelopes.addToCurrentAmount(groceries, -25);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransactionEdit.class).putExtra("uuid", uuid);

        TransactionEdit edit = Robolectric.buildActivity(TransactionEdit.class, intent).setup().get();
        assertEquals("Cafe", edit.receiverField.getText().toString());
        assertEquals("25.00", edit.amountField.getText().toString());
        // Raising the amount to 40 moves the balance by the 15 difference: 75 - 15 = 60.
        edit.amountField.setText("40");
        save(edit);
        assertTrue(edit.isFinishing());
        assertEquals(60.0, balance(groceries), 0.001);

        TransactionEdit delete = Robolectric.buildActivity(TransactionEdit.class, intent).setup().get();
        // Deleting through the menu and confirming restores the full 40, back to 100, and keeps
        // the row with status DEL.
        shadowOf(delete).clickMenuItem(R.id.menu_item_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(100.0, balance(groceries), 0.001);
        Cursor c = rows(null);
        c.moveToFirst();
        assertEquals("DEL", c.getString(4));
        c.close();
    }

    @Test
    public void searchByPayeeListsOnlyMatchingRows() {
        insertDebit("Corner Cafe", 4, groceries, "", new Date());
        insertDebit("Hardware", 30, fun, "", new Date());

        TransactionExpandedHistory all = Robolectric.buildActivity(TransactionExpandedHistory.class).setup().get();
        // The search text is lower case yet matches Corner Cafe; the intent the dialog starts is
        // fed straight into a new results screen.
        all.onSearchRequested();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_dialog_text)).setText("cafe");
        dialog.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(all).getNextStartedActivity();

        TransactionExpandedHistory results = Robolectric.buildActivity(TransactionExpandedHistory.class, search).setup().get();
        ArrayList<TransactionItem> items = listed(results.getListView());
        assertEquals(1, items.size());
        assertEquals("Corner Cafe", items.get(0).receiver);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.title_search_results), results.getTitle().toString());
    }

    @Test
    public void calculatorResultLandsInTheAmount() {
        TransactionAdd add = Robolectric.buildActivity(TransactionAdd.class).setup().get();
        // Touching the amount field opens the calculator dialog.
        touch(add.amountField);
        idle();
        CalculatorDialog calculator = (CalculatorDialog) ShadowDialog.getLatestDialog();
        // Digits go through onText and the other keys through onKey codes; the sequence must leave
        // 30.00, with two decimals, in the amount field.
        calculator.keyListener.onText("1");
        calculator.keyListener.onText("2");
        calculator.keyListener.onKey(10006, null);
        calculator.keyListener.onText("3");
        calculator.keyListener.onKey(10004, null);
        calculator.keyListener.onText("2");
        calculator.keyListener.onKey(10007, null);
        assertEquals("30.00", add.amountField.getText().toString());
    }

    @Test
    public void envelopeTransferMovesBothBalances() throws Exception {
        // The controller is kept so the screen can be paused after saving.
        ActivityController<EnvelopeTransfer> controller = Robolectric.buildActivity(EnvelopeTransfer.class).setup();
        EnvelopeTransfer transfer = controller.get();
        transfer.descriptionField.setText("Treat");
        transfer.amountField.setText("15");
        // Entry 1 of the from spinner and entry 2 of the to spinner move 15 from Groceries to Fun:
        // 100 - 15 = 85 and 50 + 15 = 65.
        select(transfer.fromSpinner, 1);
        select(transfer.toSpinner, 2);
        save(transfer);
        controller.pause();

        assertTrue(transfer.isFinishing());
        assertEquals(85.0, balance(groceries), 0.001);
        assertEquals(65.0, balance(fun), 0.001);
        // Groceries, the source, reads "To Fun"; in the transactions list each side reads its own
        assertEquals("To Fun;", subtitles(new Intent(RuntimeEnvironment.getApplication(), TransactionExpandedHistory.class)
                .putExtra("mode", TransactionExpandedHistory.ViewMode.ENVELOPE.ordinal()).putExtra("envelope_id", groceries)));
        assertEquals("From Groceries;To Fun;", subtitles(new Intent()));
        // The transfer leaves three rows, the first of type TFR; its uuid opens the transfer
        // screen again for editing.
        Cursor c = rows(null);
        assertEquals(3, c.getCount());
        c.moveToFirst();
        assertEquals("TFR", c.getString(1));
        String uuid = c.getString(0);
        c.close();

        // opened again, an edit outlasts leaving the screen and coming back
        ActivityController<EnvelopeTransfer> edit = Robolectric.buildActivity(EnvelopeTransfer.class, new Intent().putExtra("uuid", uuid)).setup();
        edit.get().amountField.setText("20");
        // Pausing and resuming the edit screen must keep the typed 20 rather than reloading the
        // stored 15.
        edit.pause().resume();
        assertEquals("20", edit.get().amountField.getText().toString());
    }

    @Test
    public void aScheduledDebitOpensInItsEditorWithItsNextDates() {
        ((EEBAApplication) RuntimeEnvironment.getApplication()).appPreferences.edit().putBoolean("is_registered", true).commit();
        // The debit is dated five days ahead and pending, and the update gives every row, here
        // only this one, a monthly schedule.
        String uuid = insertDebit("Rent", 70, groceries, "PENDING", new Date(System.currentTimeMillis() + 5 * 86400000L));
        db.database.execSQL("UPDATE transactions SET schedule = 'monthly'");
        TransactionEdit edit = Robolectric.buildActivity(TransactionEdit.class, new Intent().putExtra("uuid", uuid)).setup().get();
        idle();
        // With the household registered, the editor shows the schedule ticked and some next dates.
        assertTrue(edit.scheduleCheckBox.isChecked() && edit.nextDatesView.getText().length() > 0);
    }

    @Test
    public void aScheduleWithItsReminderDaysLeftEmptyRemindsOnTheDefaultDays() {
        TransactionAdd add = add("Rent", "70");
        shadowOf(add.scheduleCheckBox).checkedPerformClick();
        add.reminderCheckBox.setChecked(true);
        // An empty reminder-days field is saved as 3; the query reads the only row's reminder.
        add.reminderDaysField.setText("");
        save(add);
        assertEquals(3, DatabaseUtils.longForQuery(db.database, "SELECT reminder FROM transactions", null));
    }

    @Test
    public void scheduledDebitWaitsAndIsRecordedNowFromHistory() throws Exception {
        TransactionAdd add = add("Rent", "70");
        shadowOf(add.scheduleCheckBox).checkedPerformClick(); // a new item can be scheduled unregistered
        // The date is five days ahead, written with Util.usDateFormat.
        add.dateField.setText(Util.usDateFormat.format(new Date(System.currentTimeMillis() + 5 * 86400000L)));
        save(add);
        // This consumes the sync intent the save started, so the later read sees only the one the
        // history screen starts.
        shadowOf(add).getNextStartedService();
        // A future scheduled debit is stored PENDING and leaves Groceries at 100.
        assertEquals(100.0, balance(groceries), 0.001);
        Cursor c = rows(null);
        c.moveToFirst();
        assertEquals("PENDING", c.getString(4));
        String uuid = c.getString(0);
        c.close();

        TransactionExpandedHistory history = Robolectric.buildActivity(TransactionExpandedHistory.class).setup().get();
        ListView list = history.getListView();
        listed(list);
        TransactionItemView row = (TransactionItemView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        // Clicking the last row's icon opens a dialog fragment, which is committed before its
        // positive button is pressed; afterwards the row's status is empty and a transaction sync
        // is requested.
        row.iconView.performClick();
        history.getFragmentManager().executePendingTransactions();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        c = rows("uuid = '" + uuid + "'");
        c.moveToFirst();
        assertEquals("", c.getString(4));
        c.close();
        Intent sync = shadowOf(history).getNextStartedService();
        assertTrue(sync.getBooleanExtra("com.soltario.envelopes.sync.SyncService.EXTRA_TRANSACTION_SYNC", false));
    }
}
