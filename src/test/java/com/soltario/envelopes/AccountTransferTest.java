/*
 * Drives the account transfer screen under Robolectric against a fresh database holding two asset
 * accounts, Checking with 100 and Savings with 0, with the app registered and an account limit of
 * two. The transfer helper fills the form, saves from the menu and tears the screen down only when
 * it finished, so each test can then read balances and the transactions table directly. The rows
 * helper renders the table as one compact string, so a single assertion checks the head row, both
 * legs and their status together.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.sync.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;

/** Account transfer, now or scheduled, and what it refuses; the account limit on opening it. */
@RunWith(AppTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class AccountTransferTest {
    private EnvelopesDbAdapter db;
    private SharedPreferences prefs;
    /**
     * Row ids of the two accounts, used to read balances and to match the account_id shown in the
     * rows string.
     */
    private long checking, savings;

    @Before
    public void setUp() {
        // Clearing the shared instance before getAdapter keeps an adapter from an earlier test
        // from being carried into this one.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EnvelopesPreferences", 0);
        // With a limit of two, the two accounts inserted below sit exactly at the limit; the last
        // test lowers it to one to bring up the limit dialog.
        prefs.edit().putInt("account_limit", 2).putBoolean("is_registered", true).commit();
        checking = db.accounts.insertAccount("c", "Checking", "ASSET", 100, 1, true, 1, "", 0);
        savings = db.accounts.insertAccount("s", "Savings", "ASSET", 0, 1, true, 2, "", 0);
    }

    /** Fills the form (spinner 1 = Checking, 2 = Savings), saves, and leaves the screen. */
    private ActivityController<AccountTransfer> transfer(String amount, int from, int to, boolean later) {
        ActivityController<AccountTransfer> c = Robolectric.buildActivity(AccountTransfer.class).setup();
        AccountTransfer a = c.get();
        ((EditText) a.findViewById(R.id.transfer_desc_text)).setText("To savings");
        ((EditText) a.findViewById(R.id.amount)).setText(amount);
        ((Spinner) a.findViewById(R.id.account_from)).setSelection(from);
        ((Spinner) a.findViewById(R.id.account_to)).setSelection(to);
        if (later) {
            Calendar next = Calendar.getInstance();
            // The month argument is zero-based, so this picks January 15 of next year, which is
            // later than today whatever today is.
            a.dateSetListener.onDateSet(null, next.get(Calendar.YEAR) + 1, 0, 15);
            ((CheckBox) a.findViewById(R.id.schedule_this)).setChecked(true);
        }
        // Runs queued main-thread work, such as the spinners' selection callbacks, before save is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).clickMenuItem(R.id.menu_item_save);
        // Only an accepted save finishes the screen; a refused one leaves it running so the caller
        // can check isFinishing and the toast.
        if (a.isFinishing()) {
            c.pause().stop().destroy();
        }
        return c;
    }

    private double balance(long id) {
        Cursor c = db.accounts.getAccountById(true, id);
        double balance = c.getDouble(c.getColumnIndex("balance"));
        c.close();
        return balance;
    }

    /** type, amount, account_id, status of each row, head first */
    private String rows() {
        // Sorting on parent_id IS NOT NULL puts the head row first, since its null parent gives
        // false, which sorts before true; amount DESC then orders the legs, so 40 comes before
        // -40.
        Cursor c = db.transactions.db.rawQuery("SELECT type, amount, account_id, status FROM transactions ORDER BY parent_id IS NOT NULL, amount DESC", null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            out.append(c.getString(0)).append(' ').append(c.getDouble(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append(';');
        }
        c.close();
        return out.toString();
    }

    @Test
    public void aTransferNowMovesTheMoneyBetweenTheAccounts() {
        assertTrue(transfer("40", 1, 2, false).get().isFinishing());
        assertEquals(Arrays.asList(60.0, 40.0), Arrays.asList(balance(checking), balance(savings)));
        // The head TFR row has amount 0 and no account, and each leg is an ADJ row on one account;
        // the empty status prints as nothing before the semicolon.
        assertEquals("TFR 0.0 null ;ADJ 40.0 " + checking + " ;ADJ -40.0 " + savings + " ;", rows());
        // The savings account's history, opened in account mode, shows one entry subtitled with
        // the source account.
        assertEquals("From Checking;", TransactionsTest.subtitles(new Intent().putExtra("account_id", (int) savings)
                .putExtra("mode", TransactionExpandedHistory.ViewMode.ACCOUNT.ordinal())));
        // Saving also starts the sync service.
        assertEquals(SyncService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // opened again from its uuid, the transfer shows its amount and deleting it gives the money back
        Cursor head = db.transactions.db.rawQuery("SELECT uuid FROM transactions WHERE type = 'TFR'", null);
        head.moveToFirst();
        AccountTransfer a = Robolectric.buildActivity(AccountTransfer.class,
                new Intent().putExtra("uuid", head.getString(0))).setup().get();
        head.close();
        // Reopened by uuid, the amount comes back formatted with two decimals and both spinners
        // return to their saved positions.
        assertEquals(Arrays.asList("40.00", 1, 2), Arrays.asList(((EditText) a.findViewById(R.id.amount)).getText().toString(),
                ((Spinner) a.findViewById(R.id.account_from)).getSelectedItemPosition(), ((Spinner) a.findViewById(R.id.account_to)).getSelectedItemPosition()));
        shadowOf(a).clickMenuItem(R.id.menu_item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(100.0, 0.0), Arrays.asList(balance(checking), balance(savings)));
        // Deleting restores both balances and marks all three rows DEL instead of removing them.
        assertEquals("TFR 0.0 null DEL;ADJ 40.0 " + checking + " DEL;ADJ -40.0 " + savings + " DEL;", rows());
    }

    @Test
    public void editsToAnOpenTransferOutlastLeavingAndComingBack() {
        transfer("40", 1, 2, false);
        Cursor head = db.transactions.db.rawQuery("SELECT uuid FROM transactions WHERE type = 'TFR'", null);
        head.moveToFirst();
        ActivityController<AccountTransfer> c = Robolectric.buildActivity(AccountTransfer.class,
                new Intent().putExtra("uuid", head.getString(0))).setup();
        head.close();
        EditText amount = c.get().findViewById(R.id.amount);
        amount.setText("25");
        // A pause and resume must not reload the stored 40 over the value typed into the field.
        c.pause().resume();
        assertEquals("25", amount.getText().toString());
    }

    @Test
    public void aScheduledTransferWaitsAsPendingWithoutTouchingTheBalances() {
        transfer("40", 1, 2, true);
        // A scheduled transfer writes all three rows as PENDING and leaves both balances at 100
        // and 0.
        assertEquals(Arrays.asList(100.0, 0.0), Arrays.asList(balance(checking), balance(savings)));
        assertEquals("TFR 0.0 null PENDING;ADJ 40.0 " + checking + " PENDING;ADJ -40.0 " + savings + " PENDING;", rows());
    }

    @Test
    public void theSameAccountTwiceOrABlankAmountIsRefusedAndTheLimitIsShown() {
        // Choosing the same account on both sides keeps the screen open and shows the same-account
        // toast.
        assertFalse(transfer("40", 1, 1, false).get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_xfer_same), ShadowToast.getTextOfLatestToast());
        assertFalse(transfer("", 1, 2, false).get().isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.null_amount), ShadowToast.getTextOfLatestToast());
        // Neither refused save wrote any row.
        assertEquals("", rows());

        // two accounts over a limit of one: opening the transfer shows the limit
        prefs.edit().putInt("account_limit", 1).commit();
        // With the limit lowered to one, the two existing accounts put this screen over it as soon
        // as it opens.
        AccountTransfer a = Robolectric.setupActivity(AccountTransfer.class);
        assertEquals(String.format(a.getString(R.string.limit_accounts_message), 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
