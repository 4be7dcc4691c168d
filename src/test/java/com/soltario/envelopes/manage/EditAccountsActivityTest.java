/*
 * Robolectric tests of the account list and the single-account editor, run against a database
 * opened through DatabaseSingleton. Each test resets the singleton and seeds an Unallocated
 * envelope holding 500; some tests also set preferences. The tests drive the screens by clicks and
 * read the accounts and envelopes tables directly. They check how assets and liabilities are
 * stored and shown, and that a confirmed balance change and a delete move Unallocated by the
 * difference. They also check what the list does for debts, at the account limit and on back.
 */
package com.soltario.envelopes.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.ManagedDialogShadow;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The account list, one account (add, balance change, hide, delete), and its limit. */
@RunWith(AppTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class EditAccountsActivityTest {
    /**
     * Adapter for this test's database; the helpers query its tables through it.
     */
    private EnvelopesDbAdapter db;
    private SharedPreferences prefs;
    /**
     * Row id of the Unallocated envelope, whose current_amount shows where balance changes are
     * booked.
     */
    private long unallocated;

    @Before
    public void setUp() {
        // Cleared before getAdapter, so the adapter is not the one stored by an earlier test.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EnvelopesPreferences", 0);
        // Starts Unallocated at 500, the base for later checks: new accounts leave it at 500, and
        // a change from 500 to 650 moves it to 650.
        unallocated = db.envelopes.insertEnvelope("i", "Unallocated", 500, 0, 0, 0, "ENV_INC", "MON", "", true, 0, null, 0, 1, "", 0);
    }

    /**
     * Opens the editor for an existing account; the id is sent as an int extra under the same key
     * that the add button fills with -1.
     */
    private EditAccountActivity editor(long id) {
        return Robolectric.buildActivity(EditAccountActivity.class,
                new Intent().putExtra("BUCKET_ID", (int) id)).setup().get();
    }

    /**
     * Types a name and an amount and presses confirm. Returns the same activity so callers can
     * check isFinishing or a dialog.
     */
    private EditAccountActivity save(EditAccountActivity a, String name, String amount) {
        ((EditText) a.findViewById(R.id.name)).setText(name);
        ((EditText) a.findViewById(R.id.amount)).setText(amount);
        a.findViewById(R.id.confirm).performClick();
        return a;
    }

    /** name, type, balance, visible, local_visible of one account */
    private List<Object> account(String name) {
        // Uses a bound parameter, so the name is matched exactly. The row must exist, or the reads
        // after moveToFirst fail. Returning a List lets one assertEquals compare a whole row.
        Cursor c = db.accounts.db.rawQuery("SELECT name, type, balance, visible, local_visible FROM accounts WHERE name = ?", new String[] {name});
        c.moveToFirst();
        List<Object> row = Arrays.asList(c.getString(0), c.getString(1), c.getDouble(2), c.getInt(3), c.getInt(4));
        c.close();
        return row;
    }

    /**
     * Builds the row through the adapter's getView with no recycled view, so its text can be read
     * without the list being laid out.
     */
    private static String amount(ListView lv, int position) {
        return ((TextView) lv.getAdapter().getView(position, null, lv).findViewById(R.id.edit_bucket_amount)).getText().toString();
    }

    /**
     * Reads Unallocated's current_amount anew on each call, so the value reflects saves made since
     * the last call.
     */
    private double unallocated() {
        Cursor c = db.envelopes.db.rawQuery("SELECT current_amount FROM envelopes WHERE _id = " + unallocated, null);
        c.moveToFirst();
        double amount = c.getDouble(0);
        c.close();
        return amount;
    }

    @Test
    public void addAnAssetAndALiabilityFromTheList() {
        // Accounts are on and the limit is 2, so both adds reach the editor.
        prefs.edit().putBoolean("use_accounts", true).putInt("account_limit", 2).commit();
        EditAccountsActivity list = Robolectric.setupActivity(EditAccountsActivity.class);
        list.findViewById(R.id.add_bucket_button).performClick();
        Intent add = shadowOf(list).getNextStartedActivity();
        // A new account is opened with BUCKET_ID -1.
        assertEquals(Arrays.asList(EditAccountActivity.class.getName(), -1),
                Arrays.asList(add.getComponent().getClassName(), add.getIntExtra("BUCKET_ID", 0)));

        // A valid first save finishes the editor at once, with no confirmation dialog.
        EditAccountActivity a = save(Robolectric.buildActivity(EditAccountActivity.class, add).setup().get(), "Checking", "500");
        assertTrue(a.isFinishing());
        // Reuses the add intent for a second new account.
        a = Robolectric.buildActivity(EditAccountActivity.class, add).setup().get();
        ((Spinner) a.findViewById(R.id.group)).setSelection(1);
        // Lets the spinner selection reach its listener before the save; position 1 gives a
        // liability, per the assertion below.
        shadowOf(Looper.getMainLooper()).idle();
        save(a, "Visa", "120");
        // a liability is stored with the opposite sign; new accounts leave unallocated alone
        assertEquals(Arrays.asList("Checking", "ASSET", 500.0, 1, 1), account("Checking"));
        assertEquals(Arrays.asList("Visa", "LIAB", -120.0, 1, 1), account("Visa"));
        assertEquals(500, unallocated(), 0.001);
        // A save also starts the sync service.
        assertEquals("com.soltario.envelopes.sync.SyncService", shadowOf(a).getNextStartedService().getComponent().getClassName());

        // Rebuilt so the list loads both new accounts.
        list = Robolectric.setupActivity(EditAccountsActivity.class);
        // assets header, Checking, liabilities header, Visa, debts header
        assertEquals(5, list.getListView().getAdapter().getCount());
        // Positions 1 and 3 are the two accounts between headers; the liability's stored -120 is
        // shown as 120.
        ListView lv = list.getListView();
        // a liability shows what is owed, without its stored minus
        assertEquals(Arrays.asList("Checking", "500", "Visa", "120"), Arrays.asList(
                ((BucketBean) lv.getAdapter().getItem(1)).title, amount(lv, 1), ((BucketBean) lv.getAdapter().getItem(3)).title, amount(lv, 3)));
    }

    @Test
    public void aBalanceChangeIsConfirmedAndBookedOnUnallocatedThenHideAndDelete() {
        // Checking starts at 500, so the later change to 650 is a rise of 150.
        long id = db.accounts.insertAccount("c", "Checking", "ASSET", 500, 1, true, 0, "", 0);
        db.accounts.insertAccount("s", "Savings", "ASSET", 40, 1, true, 0, "", 0);
        prefs.edit().putInt("account_limit", 2).commit();

        EditAccountActivity a = editor(id);
        // The editor fills in the amount with two decimals.
        assertEquals("500.00", ((EditText) a.findViewById(R.id.amount)).getText().toString());
        save(a, "Checking", "650");
        // Changing an existing balance opens a confirmation instead of saving, so the editor stays
        // open until the positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(a.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's click before the tables are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Checking", "ASSET", 650.0, 1, 1), account("Checking"));
        // Unallocated moves by the difference: 500 + (650 - 500) = 650.
        assertEquals(650, unallocated(), 0.001);
        assertTrue(a.isFinishing());

        a = editor(id);
        ((CheckBox) a.findViewById(R.id.local_hidden)).setChecked(true);
        save(a, "Checking", "650");
        assertEquals(Arrays.asList("Checking", "ASSET", 650.0, 1, 0), account("Checking"));

        a = editor(id);
        // Delete asks for confirmation. On yes the row is kept with visible 0, and its 650 is
        // taken back from Unallocated: 650 - 650 = 0.
        a.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Checking", "ASSET", 650.0, 0, 0), account("Checking"));
        assertEquals(0, unallocated(), 0.001);
        assertTrue(a.isFinishing());
    }

    @Test
    public void theListKeepsDebtsAndTheLimitAndWantsAnAccountBeforeLeaving() {
        // Only a debt exists, so the list holds no asset or liability.
        db.accounts.insertAccount("l", "Loan", "DEBT", -900, 1, true, 0, "", 0);
        EditAccountsActivity list = Robolectric.setupActivity(EditAccountsActivity.class);
        ListView lv = list.getListView();
        // assets header, liabilities header, debts header, Loan: a debt is changed on the website only
        lv.performItemClick(lv.getAdapter().getView(3, null, lv), 3, 0);
        assertEquals(list.getString(R.string.toast_debt_account_website), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
        // With only a debt stored, back shows the pick-an-account dialog and the list stays open.
        list.onBackPressed();
        assertEquals(list.getString(R.string.dialog_use_accounts_pick_account_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(list.isFinishing());

        // at the free limit of one account, add shows the limit instead of the editor
        db.accounts.insertAccount("c", "Checking", "ASSET", 0, 1, true, 0, "", 0);
        // Built again after the insert, so the new list loads Checking.
        list = Robolectric.setupActivity(EditAccountsActivity.class);
        list.findViewById(R.id.add_bucket_button).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(String.format(list.getString(R.string.limit_accounts_meter_message), 1),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // leaving with an account turns accounts on
        list.onBackPressed();
        // Both parts must hold: with an account stored, back sets use_accounts and finishes the
        // list.
        assertTrue(prefs.getBoolean("use_accounts", false) && list.isFinishing());
    }
}
