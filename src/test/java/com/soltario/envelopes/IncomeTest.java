/*
 * Tests the income screens AddFunds, Distribute, EditIncome and EditDistribute, which share
 * Income's inputs, method picker and per-envelope dialogs. Each test starts from Groceries at 20
 * of a 100 budget, Rent at 0 of 300 and Unallocated at 200. It opens a screen with open, fills it
 * through the helpers, saves from the menu and pauses the controller, then checks envelope amounts
 * and transaction rows with raw SQL. Editors are reached by tapping the row in the transaction
 * history, so the uuid that the history passes on is checked as well.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.widgets.TransactionItem;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Adding income and filling envelopes, distributing, editing and deleting them. */
@RunWith(AppTestRunner.class)
public class IncomeTest {
    private EEBAApplication app;
    private EnvelopesDbAdapter db;
    private int groceries, rent, unallocated;
    /**
     * Controller of the most recently opened screen; save and some tests pause or recreate it, so
     * open must be the last screen-building call before them.
     */
    private ActivityController<? extends Income> current;

    @Before
    public void setUp() {
        app = (EEBAApplication) RuntimeEnvironment.getApplication();
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(app);
        // Groceries lacks 80 of its budget and Rent lacks 300, the figures the fill methods below
        // work from.
        groceries = envelope("g", "Groceries", "ENV_REG", 100, 20);
        rent = envelope("r", "Rent", "ENV_REG", 300, 0);
        unallocated = envelope("u", "Unallocated", "ENV_INC", 0, 200);
    }

    /**
     * The third argument is the starting amount and the fifth the budget; the other arguments are
     * the same for every envelope.
     */
    private int envelope(String uuid, String name, String type, double budget, double current) {
        return (int) db.envelopes.insertEnvelope(uuid, name, current, 1, budget, 0, type, "MON", "1",
                true, 1, null, 0, 1, null, 1);
    }

    private double balance(int id) throws Exception {
        return db.envelopes.getCurrentAmount(id);
    }

    /**
     * Returns the first column of the first row as text, so counts come back as strings such as
     * "3".
     */
    private String value(String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        c.moveToFirst();
        String v = c.getString(0);
        c.close();
        return v;
    }

    private <T extends Income> T open(Class<T> screen, Intent intent) {
        // With no intent given, the screen is launched with a plain explicit intent for its class.
        current = Robolectric.buildActivity(screen, intent == null ? new Intent(app, screen) : intent).setup();
        return screen.cast(current.get());
    }

    /** Taps the history row of the given type and returns the editor it starts. */
    private static Intent fromHistory(String type) {
        TransactionExpandedHistory history = Robolectric.buildActivity(TransactionExpandedHistory.class).setup().get();
        ListView list = history.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Every matching row is clicked, so a test relies on there being only one row of that
            // type.
            if (item instanceof TransactionItem && type.equals(((TransactionItem) item).type)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        return shadowOf(history).getNextStartedActivity();
    }

    private static void chooseMethod(Income screen, int method) {
        screen.methodRow.performClick();
        // The method is a string resource; the position of its text in methodNames is the dialog
        // item clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog())
                .clickOnItem(screen.methodNames.indexOf(screen.getString(method)));
    }

    /** Opens an envelope's dialog, picks a radio button and, for the specific ones, an amount. */
    private static void setEnvelope(Income screen, int envelope, int option, String amount) {
        // Envelope rows use the envelope id as their view id, so the row is found by its database
        // id.
        screen.envelopesList.findViewById(envelope).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(option).performClick();
        ((EditText) dialog.findViewById(R.id.specific_amount)).setText(amount);
        confirm(dialog);
    }

    /** Dialog buttons answer through the main looper. */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves from the menu; the screen writes when it pauses on finishing. */
    private void save(Income screen) {
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);
        // A refused save leaves the screen open and fails here.
        assertTrue(screen.isFinishing());
        current.pause();
    }

    @Test
    public void incomeFillsEnvelopesToBudget() throws Exception {
        AddFunds screen = open(AddFunds.class, null);
        screen.receiverInput.setText("Employer");
        chooseMethod(screen, R.string.fund_reset);
        // Reset fills each envelope up to its budget: 80 + 300.
        assertEquals("380.00", screen.amountInput.getText().toString());
        save(screen);

        // Groceries reaches 100 and Rent 300 while Unallocated keeps its 200; the income row
        // stores the total as -380, and three ADJ rows are written.
        assertEquals(100, balance(groceries), 0.001);
        assertEquals(300, balance(rent), 0.001);
        assertEquals(200, balance(unallocated), 0.001);
        assertEquals(-380, Double.parseDouble(value("select amount from transactions where type = 'INC'")), 0.001);
        assertEquals("3", value("select count(*) from transactions where type = 'ADJ'"));
        // Saving also starts the sync service.
        assertEquals("com.soltario.envelopes.sync.SyncService",
                shadowOf(screen).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void incomeAddsBudgetsOrGoesToUnallocated() throws Exception {
        AddFunds screen = open(AddFunds.class, null);
        screen.receiverInput.setText("Employer");
        chooseMethod(screen, R.string.fund_refill);
        save(screen);
        // Refill adds each envelope's budget: Groceries 20 + 100 = 120 and Rent 0 + 300 = 300.
        assertEquals(120, balance(groceries), 0.001);
        assertEquals(300, balance(rent), 0.001);

        screen = open(AddFunds.class, null);
        screen.receiverInput.setText("Gift");
        // A transfer puts the whole amount on Unallocated: 200 + 50 = 250, with Groceries
        // unchanged.
        chooseMethod(screen, R.string.fund_transfer);
        screen.amountInput.setText("50");
        save(screen);
        assertEquals(250, balance(unallocated), 0.001);
        assertEquals(120, balance(groceries), 0.001);
    }

    @Test
    public void customAmountsSweepTheRestToUnallocated() throws Exception {
        AddFunds screen = open(AddFunds.class, null);
        screen.receiverInput.setText("Employer");
        chooseMethod(screen, R.string.fund_unallocated);
        screen.amountInput.setText("500");
        setEnvelope(screen, groceries, R.id.add_specific, "50");
        setEnvelope(screen, rent, R.id.set_specific, "100");
        // 500 less 50 added and 100 set on an empty envelope leaves 350.
        assertTrue(screen.sweepHeader.getText().toString().contains("350"));
        save(screen);

        // Groceries is 20 + 50 = 70, Rent is set to 100, Unallocated is 200 + 350 = 550, and the
        // payer is stored in senders.
        assertEquals(70, balance(groceries), 0.001);
        assertEquals(100, balance(rent), 0.001);
        assertEquals(550, balance(unallocated), 0.001);
        assertEquals("Employer", value("select sender from senders"));
    }

    @Test
    public void withAccountsTheIncomeNeedsAndRecordsItsAccount() throws Exception {
        app.useAccounts = true;
        // With accounts in use and none to pick, opening the screen shows the no-accounts dialog.
        open(AddFunds.class, null);
        assertEquals(app.getString(R.string.dialog_use_accounts_no_accounts_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        long checking = db.accounts.insertAccount("c", "Checking", "ASSET", 0, 1, true, 1, null, 1);
        AddFunds screen = open(AddFunds.class, null);
        screen.receiverInput.setText("Employer");
        chooseMethod(screen, R.string.fund_transfer);
        screen.amountInput.setText("40.50");
        save(screen);
        // The income row records the id of the checking account.
        assertEquals(String.valueOf(checking), value("select account_id from transactions where type = 'INC'"));

        // Saving it unchanged takes the 40.50 off the account and puts it back.
        String balance = value("select balance from accounts");
        save(open(EditIncome.class, fromHistory("INC")));
        assertEquals(balance, value("select balance from accounts"));

        // Its account removed, the income keeps it through a turn of the screen.
        db.accounts.insertAccount("s", "Savings", "ASSET", 0, 1, true, 1, null, 1);
        db.accounts.hideAccount(checking);
        open(EditIncome.class, fromHistory("INC"));
        // recreate rebuilds the activity before saving; the row must still point at the hidden
        // Checking.
        save(current.recreate().get());
        assertEquals(String.valueOf(checking), value("select account_id from transactions where type = 'INC'"));
    }

    @Test
    public void firstTimeSetupFundsTheBudgetAndOpensTheMainScreen() throws Exception {
        // Step 2 opens AddFunds as part of first-time setup, where only two methods are offered
        // and saving goes through the confirm button.
        app.appPreferences.edit().putInt("get_started_step", 2).commit();
        AddFunds screen = open(AddFunds.class, null);
        assertEquals(2, screen.methodNames.size());
        chooseMethod(screen, R.string.income_method_fill);
        screen.findViewById(R.id.confirm).performClick();
        current.pause();

        // The fill method raised Groceries to 120, setup moved on to step 3, the income is stored
        // as a monthly schedule, and the main screen opens next.
        assertEquals(120, balance(groceries), 0.001);
        assertEquals(3, app.appPreferences.getInt("get_started_step", 0));
        assertEquals("monthly", value("select schedule from transactions where type = 'INC'"));
        assertEquals(MainScreenActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFutureScheduledIncomeIsPendingAndLeavesBalances() throws Exception {
        AddFunds screen = open(AddFunds.class, null);
        screen.receiverInput.setText("Employer");
        chooseMethod(screen, R.string.fund_transfer);
        screen.amountInput.setText("75");
        screen.scheduleCheckBox.setChecked(true);
        screen.schedulePeriodSpinner.setSelection(4); // monthly
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // Day 1 of next month is always in the future.
        screen.dateSetListener.onDateSet(null, next.get(Calendar.YEAR), next.get(Calendar.MONTH), 1);
        // Called directly to refresh the upcoming dates, since the date was set through the
        // listener rather than the picker.
        screen.updateNextDates();
        assertTrue(screen.nextDatesView.getText().length() > 0);
        save(screen);

        // A future-dated income is saved as PENDING, monthly, and Unallocated keeps its 200.
        assertEquals("PENDING", value("select status from transactions where type = 'INC'"));
        assertEquals("monthly", value("select schedule from transactions where type = 'INC'"));
        assertEquals(200, balance(unallocated), 0.001);
    }

    @Test
    public void aBlankAmountOrPayerIsRefused() {
        AddFunds screen = open(AddFunds.class, null);
        chooseMethod(screen, R.string.fund_transfer);
        screen.receiverInput.setText("Employer");
        screen.amountInput.setText("");
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);
        // A blank amount alone gives the amount-required toast.
        assertEquals(app.getString(R.string.toast_amount_required), ShadowToast.getTextOfLatestToast());

        screen.receiverInput.setText("");
        shadowOf(screen).clickMenuItem(R.id.menu_item_save);
        // With the payer also blank, the two errors are reported as the multiple-errors toast and
        // the screen stays open.
        assertEquals(app.getString(R.string.toast_multiple_errors), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Pausing the unfinished screen writes nothing.
        current.pause();
        assertEquals("0", value("select count(*) from transactions"));
    }

    @Test
    public void distributeMovesUnallocatedMoneyAndCanBeEditedAndDeleted() throws Exception {
        AddFunds add = open(AddFunds.class, null);
        // The unallocated button starts Distribute, which is then launched from the intent
        // AddFunds started.
        add.findViewById(R.id.unallocated_button).performClick();
        Distribute distribute = open(Distribute.class, shadowOf(add).getNextStartedActivity());
        distribute.receiverInput.setText("Unallocated");
        setEnvelope(distribute, rent, R.id.add_specific, "60");
        // Adding 60 to Rent leaves 200 - 60 = 140 unallocated.
        assertTrue(distribute.unallocatedRemaining.getText().toString().contains("140"));
        save(distribute);
        assertEquals(60, balance(rent), 0.001);
        assertEquals(140, balance(unallocated), 0.001);

        Intent editor = fromHistory("ALC");
        assertEquals(value("select uuid from transactions where type = 'ALC'"), editor.getStringExtra("uuid"));
        EditDistribute edit = open(EditDistribute.class, editor);
        assertEquals("Unallocated", edit.receiverInput.getText().toString());
        // Changing the add to 90 replaces the 60 rather than adding to it: Rent is 90 and
        // Unallocated 200 - 90 = 110.
        setEnvelope(edit, rent, R.id.add_specific, "90");
        save(edit);
        assertEquals(90, balance(rent), 0.001);
        assertEquals(110, balance(unallocated), 0.001);

        // Reopened from the same history intent; deleting returns Rent to 0 and Unallocated to 200
        // and marks the ALC row DEL instead of removing it.
        edit = open(EditDistribute.class, editor);
        shadowOf(edit).clickMenuItem(R.id.menu_item_delete);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, balance(rent), 0.001);
        assertEquals(200, balance(unallocated), 0.001);
        assertEquals("DEL", value("select status from transactions where type = 'ALC'"));
    }

    @Test
    public void anIncomeCanBeEditedAndDeleted() throws Exception {
        AddFunds add = open(AddFunds.class, null);
        add.receiverInput.setText("Employer");
        chooseMethod(add, R.string.fund_unallocated);
        add.amountInput.setText("500");
        setEnvelope(add, groceries, R.id.add_specific, "50");
        save(add);
        Intent editor = fromHistory("INC");
        assertEquals(value("select uuid from transactions where type = 'INC'"), editor.getStringExtra("uuid"));
        EditIncome edit = open(EditIncome.class, editor);
        // The stored income shows its full 500.
        assertEquals("500.00", edit.amountInput.getText().toString());
        // the 450 swept is loaded back on Unallocated, so nothing is left over
        assertEquals(View.GONE, edit.sweepHeader.getVisibility());
        // Raising the Groceries add from 50 to 80 cuts the sweep from 450 to 420: Groceries is 20
        // + 80 = 100 and Unallocated 200 + 420 = 620.
        setEnvelope(edit, groceries, R.id.add_specific, "80");
        save(edit);
        assertEquals(100, balance(groceries), 0.001);
        assertEquals(620, balance(unallocated), 0.001);

        edit = open(EditIncome.class, editor);
        // Deleting undoes the whole income: Groceries goes back to 20 and Unallocated to 200, with
        // the INC row kept as DEL.
        shadowOf(edit).clickMenuItem(R.id.menu_item_delete);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(20, balance(groceries), 0.001);
        assertEquals(200, balance(unallocated), 0.001);
        assertEquals("DEL", value("select status from transactions where type = 'INC'"));
    }
}
