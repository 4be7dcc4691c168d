/*
 * Stores four envelopes in a new database and opens the main screen under Robolectric. It checks
 * the amount-remaining total, the section headers and their sums, one envelope row's name, balance
 * and budget, and the progress bars. It then checks that clicking an envelope starts the
 * transaction history in envelope mode. The list is read through its adapter by position rather
 * than from laid-out rows.
 */
package com.soltario.envelopes.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionExpandedHistory;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.widgets.EnvelopeItemView;
import com.soltario.envelopes.widgets.headers.EnvelopeListHeader;
import com.soltario.util.LocaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;
import java.util.Arrays;

/** The envelopes tab shows each section, envelope balance and bar, and opens a history. */
@RunWith(AppTestRunner.class)
public class EnvelopesFragmentTest {
    @Test
    public void theTabListsStoredEnvelopesWithTheirBalances() {
        // Clearing the singleton gives this test its own adapter.
        DatabaseSingleton.instance = null;
        EnvelopesDbAdapter db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        // Amounts are 150 of a 200 budget; Rent is overdrawn at −20 of 900; Trip is a yearly
        // envelope holding 60.
        long groceries = db.envelopes.insertEnvelope("g", "Groceries", 150, 1, 200, 0, "ENV_REG", "MON", "", true, 1, null, 0, 1, "", 0);
        db.envelopes.insertEnvelope("r", "Rent", -20, 2, 900, 0, "ENV_REG", "MON", "", true, 2, null, 0, 1, "", 0);
        db.envelopes.insertEnvelope("t", "Trip", 60, 3, 10, 120, "ENV_IRR", "ANN", "", true, 3, null, 0, 1, "", 0);
        db.envelopes.insertEnvelope("i", "Unallocated", 30, 0, 0, 0, "ENV_INC", "MON", "", true, 0, null, 0, 1, "", 0);
        // The preferences are committed before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("EnvelopesPreferences", 0).edit()
                .putString("household_uuid", "h").putInt("get_started_step", 3).commit();
        MainScreenActivity a = Robolectric.setupActivity(MainScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        DecimalFormat money = LocaleUtil.getCurrencyFormat(a);

        ListView list = (ListView) ((View) a.findViewById(R.id.amt_remaining_layout).getParent()).findViewById(android.R.id.list);
        // 220 is the sum of all four balances: 150 − 20 + 60 + 30.
        assertEquals(money.format(220), ((TextView) a.findViewById(R.id.amt_remaining)).getText().toString());
        // month header, 2 envelopes, year header, 1 envelope, unallocated header, 1 envelope
        assertEquals(7, list.getAdapter().getCount());
        // Position 0 is the monthly header, so the rows for Groceries and Rent sit at 1 and 2.
        EnvelopeItemView first = (EnvelopeItemView) list.getAdapter().getView(1, null, list);
        EnvelopeItemView rent = (EnvelopeItemView) list.getAdapter().getView(2, null, list);
        // The monthly header sums Groceries and Rent, 150 − 20 = 130, and the unallocated header
        // at position 5 shows its single envelope's 30.
        assertEquals(Arrays.asList(money.format(130), money.format(30), "Groceries", money.format(150), money.format(200)),
                Arrays.asList(((EnvelopeListHeader) list.getAdapter().getItem(0)).amountView.getText().toString(),
                        ((EnvelopeListHeader) list.getAdapter().getItem(5)).amountView.getText().toString(),
                        first.nameView.getText().toString(), first.amountView.getText().toString(),
                        first.budgetView.getText().toString()));
        // Progress is the balance as a whole percent of the budget: 150 / 200 = 75, and −20 / 900
        // = −2.2, which becomes −2.
        assertEquals(Arrays.asList(75, -2), Arrays.asList(first.progressBar.progress, rent.progressBar.progress));

        // Removes the intents the main screen started by itself, so the next read returns the
        // history intent.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the main screen's own start-up screens
        }
        list.performItemClick(first, 1, list.getAdapter().getItemId(1));
        Intent history = shadowOf(a).getNextStartedActivity();
        assertEquals(TransactionExpandedHistory.class.getName(), history.getComponent().getClassName());
        // Mode 1 together with envelope_id marks an envelope history, where an account history
        // uses mode 2 with account_id.
        assertEquals(Arrays.asList((int) groceries, 1), Arrays.asList(history.getIntExtra("envelope_id", 0), history.getIntExtra("mode", 0)));
    }
}
