/*
 * Exercises the screen shown when non-debt accounts exceed the account limit, using Checking,
 * Savings, Visa and a Loan of type DEBT in a fresh database. One test deletes rows one at a time
 * through the confirmation dialog until a single non-debt account is left and expects the main
 * screen to open exactly once. The other presses continue and expects a forced sync, the main
 * screen, a finishing screen and no deletions.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** Started by its intent, the screen lists the accounts over the limit and deletes down to it. */
@RunWith(AppTestRunner.class)
public class DowngradedAccountListActivityTest {
    private EnvelopesDbAdapter db;

    /**
     * Resets the shared adapter and seeds the four accounts before launching, so each test starts
     * from the same rows.
     */
    private DowngradedAccountListActivity open() {
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        db.accounts.insertAccount("c", "Checking", "ASSET", 100, 1, true, 0, "", 0);
        db.accounts.insertAccount("s", "Savings", "ASSET", 50, 1, true, 0, "", 0);
        db.accounts.insertAccount("v", "Visa", "LIAB", -20, 1, true, 0, "", 0);
        db.accounts.insertAccount("l", "Loan", "DEBT", -900, 1, true, 0, "", 0);
        return Robolectric.buildActivity(DowngradedAccountListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DowngradedAccountListActivity.class)).setup().get();
    }

    @Test
    public void deletingDownToTheLimitReturnsToTheMainScreen() {
        DowngradedAccountListActivity a = open();
        ListView list = a.getListView();
        // debts do not count against the limit of one
        assertEquals(3, list.getAdapter().getCount());
        // Row 2 is Visa; its -20 balance is shown without the sign and with two decimals.
        TextView visa = (TextView) list.getAdapter().getView(2, null, list).findViewById(android.R.id.text2);
        assertEquals(Arrays.asList("Visa", "20.00"), Arrays.asList(
                ((TextView) list.getAdapter().getView(2, null, list).findViewById(android.R.id.text1)).getText().toString(),
                visa.getText().toString()));

        // Each pass deletes the top row: three rows become two, then two become one, and the loop
        // stops at the limit.
        for (int left = 3; left > 1; left--) {
            list.performItemClick(null, 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(left - 1, list.getAdapter().getCount());
        }
        Intent main = shadowOf(a).getNextStartedActivity();
        assertEquals(MainScreenActivity.class.getName(), main.getComponent().getClassName());
        // The empty queue proves the main screen was started once, at the limit, and not after
        // every delete.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(1, db.accounts.getNonDebtAccounts(true).getCount());
    }

    @Test
    public void continuingOverTheLimitSyncsAndLeaves() {
        DowngradedAccountListActivity a = open();
        a.findViewById(R.id.downgraded_continue_button).performClick();
        Intent sync = shadowOf(a).getNextStartedService();
        // The sync service is started with its force flag set to true.
        assertEquals(Arrays.asList(SyncService.class.getName(), true), Arrays.asList(sync.getComponent().getClassName(),
                sync.getBooleanExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", false)));
        assertEquals(MainScreenActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // Continuing deletes nothing; all three non-debt accounts remain.
        assertEquals(3, db.accounts.getNonDebtAccounts(true).getCount());
    }
}
