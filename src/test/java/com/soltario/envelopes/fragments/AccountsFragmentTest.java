/*
 * Drives the main screen under Robolectric with account rows inserted through the database
 * adapter, switching to the accounts tab at page 2. Each test first clears the adapter singleton
 * and writes the preferences the activity reads. One test checks the tab's net worth, group
 * headers, rows, subtotals and hidden-totals footer, and that a row click starts the transaction
 * history in account mode. The other walks the set-up button through the two account editors and
 * checks that accounts get turned on while envelope amounts stay as they were. Every started
 * screen is read back from the activity's shadow, which is why the start-up intents are drained
 * first.
 */
package com.soltario.envelopes.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionExpandedHistory;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.manage.EditAccountActivity;
import com.soltario.envelopes.manage.EditAccountsActivity;
import com.soltario.envelopes.widgets.AccountItemView;
import com.soltario.util.LocaleUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The accounts tab, and turning accounts on from it. */
@RunWith(AppTestRunner.class)
public class AccountsFragmentTest {
    private EnvelopesDbAdapter db;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // A new adapter per test, so rows from another test's adapter are not reused.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EnvelopesPreferences", 0);
        // commit writes synchronously, so the values are stored before any activity is built
        // below.
        prefs.edit().putString("household_uuid", "h").putInt("get_started_step", 3).commit();
    }

    /** The main screen turned to the accounts tab, with its own start-up screens drained. */
    private MainScreenActivity accountsTab() {
        MainScreenActivity a = Robolectric.setupActivity(MainScreenActivity.class);
        // Idling the main looper runs the work queued by the page switch, so the tab's views are
        // filled before they are read.
        a.viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes one recorded intent per call, so this loop empties the
        // queue; afterwards it returns only screens started by the test's own clicks.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the main screen's own start-up screens
        }
        return a;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void theTabShowsGroupsSubtotalsHiddenTotalsAndOpensAHistory() {
        // Savings is inserted with false where the others have true, which is what hides it on the
        // tab.
        long checking = db.accounts.insertAccount("c", "Checking", "ASSET", 500, 1, true, 1, "", 0);
        db.accounts.insertAccount("s", "Savings", "ASSET", 250, 1, false, 2, "", 0);
        db.accounts.insertAccount("v", "Visa", "LIAB", -120, 1, true, 1, "", 0);
        db.accounts.insertAccount("l", "Loan", "DEBT", -1000, 1, true, 1, "", 0);
        prefs.edit().putBoolean("use_accounts", true).commit();
        MainScreenActivity a = accountsTab();

        // The net worth of −370 is 500 + 250 − 120 − 1000, so the hidden Savings still counts
        // toward it.
        View tab = (View) a.findViewById(R.id.acct_balance_layout).getParent();
        ListView list = tab.findViewById(android.R.id.list);
        // With use_accounts on and accounts present, the set-up teaser is gone.
        assertEquals(View.GONE, tab.findViewById(R.id.accounts_teaser_wrapper).getVisibility());
        // Savings is hidden here, so the labels speak of shown accounts and the footer explains
        assertEquals(Arrays.asList(a.getString(R.string.accounts_net_worth_shown), LocaleUtil.getCurrencyFormat(a).format(-370)),
                Arrays.asList(text(tab, R.id.acct_balance_label), text(tab, R.id.acct_balance)));
        // Positions 0 to 8 hold the three groups, so everything from 9 onward is footer text,
        // concatenated for one search.
        String footers = "";
        for (int i = 9; i < list.getAdapter().getCount(); i++) {
            footers += ((TextView) list.getAdapter().getView(i, null, list)).getText();
        }
        assertTrue(footers.contains(a.getString(R.string.accounts_hidden_totals)));
        // Assets header, Checking, subtotal (hidden Savings counts), then liabilities and debts alike
        AccountItemView row = (AccountItemView) list.getAdapter().getView(1, null, list);
        // Positions 2, 5 and 8 are the group subtotals. The assets subtotal is 750 because hidden
        // Savings is counted, and liability and debt balances are shown without their minus sign.
        View assets = list.getAdapter().getView(2, null, list);
        View liabilities = list.getAdapter().getView(5, null, list);
        View debts = list.getAdapter().getView(8, null, list);
        assertEquals(Arrays.asList(a.getString(R.string.accounts_assets_header), "Checking", "500.00",
                a.getString(R.string.accounts_subtotal_shown), "750.00", a.getString(R.string.accounts_liabilities_header),
                "Visa", "120.00", "120.00", "Loan", "1,000.00"),
                Arrays.asList(((TextView) list.getAdapter().getView(0, null, list)).getText().toString(),
                        row.nameView.getText().toString(), row.valueView.getText().toString(),
                        text(assets, R.id.account_group_subtotal_label), text(assets, R.id.balance),
                        ((TextView) list.getAdapter().getView(3, null, list)).getText().toString(),
                        ((AccountItemView) list.getAdapter().getView(4, null, list)).nameView.getText().toString(),
                        ((AccountItemView) list.getAdapter().getView(4, null, list)).valueView.getText().toString(),
                        text(liabilities, R.id.balance),
                        ((AccountItemView) list.getAdapter().getView(7, null, list)).nameView.getText().toString(),
                        text(debts, R.id.balance)));

        // Clicking the Checking row at position 1 starts the history with that account's id and
        // mode 2.
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        Intent history = shadowOf(a).getNextStartedActivity();
        assertEquals(TransactionExpandedHistory.class.getName(), history.getComponent().getClassName());
        assertEquals(Arrays.asList((int) checking, 2), Arrays.asList(history.getIntExtra("account_id", 0), history.getIntExtra("mode", 0)));
    }

    @Test
    public void theSetUpButtonOpensTheEditorAndTheAccountsAddedThereKeepTheEnvelopes() {
        // Two envelopes with 200 between them, and no accounts and no use_accounts preference.
        db.envelopes.insertEnvelope("i", "Unallocated", 0, 0, 0, 0, "ENV_INC", "MON", "", true, 0, null, 0, 1, "", 0);
        db.envelopes.insertEnvelope("g", "Groceries", 200, 1, 200, 0, "ENV_REG", "MON", "", true, 1, null, 0, 1, "", 0);
        MainScreenActivity a = accountsTab();
        View tab = (View) a.findViewById(R.id.acct_balance_layout).getParent();
        // Without accounts the teaser with the set-up button shows.
        assertEquals(View.VISIBLE, tab.findViewById(R.id.accounts_teaser_wrapper).getVisibility());

        tab.findViewById(R.id.setup_accounts_button).performClick();
        // Each editor is built from the intent its predecessor started: the set-up button opens
        // the accounts list, and its add button opens the single-account editor.
        EditAccountsActivity list = Robolectric.buildActivity(EditAccountsActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        list.findViewById(R.id.add_bucket_button).performClick();
        EditAccountActivity add = Robolectric.buildActivity(EditAccountActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) add.findViewById(R.id.name)).setText("Checking");
        ((EditText) add.findViewById(R.id.amount)).setText("200");
        add.findViewById(R.id.confirm).performClick();
        // Leaving the list finishes it, and by then use_accounts is on.
        list.onBackPressed();

        assertTrue(prefs.getBoolean("use_accounts", false) && list.isFinishing());
        // The envelopes still sum to 200, so adding an account of 200 did not change them.
        Cursor c = db.envelopes.db.rawQuery("SELECT SUM(current_amount) FROM envelopes", null);
        c.moveToFirst();
        assertEquals(200, c.getDouble(0), 0.001);
        c.close();
        // A freshly built main screen shows the new account's 200 as net worth.
        tab = (View) accountsTab().findViewById(R.id.acct_balance_layout).getParent();
        assertEquals(LocaleUtil.getCurrencyFormat(a).format(200), text(tab, R.id.acct_balance));
    }
}
