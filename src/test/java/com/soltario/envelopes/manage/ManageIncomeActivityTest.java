/*
 * Robolectric tests of ManageIncomeActivity on a fresh database. row() returns one income row from
 * incomeContainer; in each row, child 1 is the amount field, child 2 the period spinner and child
 * 3 the remove control. A saved income is read back with db.incomes.getIncomes(false). An amount
 * that cannot be read must show a toast and keep the screen open.
 */
package com.soltario.envelopes.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Income sources are added, kept and removed. */
@RunWith(AppTestRunner.class)
public class ManageIncomeActivityTest {
    private EnvelopesDbAdapter db;

    @Before
    public void setUp() {
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
    }

    private static ViewGroup row(ManageIncomeActivity screen, int i) {
        return (ViewGroup) screen.incomeContainer.getChildAt(i);
    }

    @Test
    public void incomeSourcesAreAddedAndRemoved() {
        // The new screen already has a row at index 0 to fill in.
        ActivityController<ManageIncomeActivity> c = Robolectric.buildActivity(ManageIncomeActivity.class).setup();
        ManageIncomeActivity screen = c.get();
        ((EditText) row(screen, 0).getChildAt(1)).setText("1200");
        ((Spinner) row(screen, 0).getChildAt(2)).setSelection(3);
        screen.findViewById(R.id.confirm).performClick();
        // Pauses after confirm, and only then reads the table.
        c.pause();
        Cursor incomes = db.incomes.getIncomes(false);
        assertTrue(incomes.moveToFirst());
        assertEquals(1200, incomes.getDouble(incomes.getColumnIndex("amount")), 0.001);
        assertEquals(3, incomes.getInt(incomes.getColumnIndex("period")));
        incomes.close();

        c = Robolectric.buildActivity(ManageIncomeActivity.class).setup();
        screen = c.get();
        // The saved income comes back as a row, with one more row beside it.
        assertEquals(2, screen.incomeContainer.getChildCount());
        // Removing the saved row and confirming deletes it from the table.
        row(screen, 0).getChildAt(3).performClick();
        screen.findViewById(R.id.confirm).performClick();
        c.pause();
        incomes = db.incomes.getIncomes(false);
        assertEquals(0, incomes.getCount());
        incomes.close();
    }

    @Test
    public void anUnreadableAmountIsRefused() {
        ActivityController<ManageIncomeActivity> c = Robolectric.buildActivity(ManageIncomeActivity.class).setup();
        ManageIncomeActivity screen = c.get();
        ((EditText) row(screen, 0).getChildAt(1)).setText("-");
        screen.findViewById(R.id.confirm).performClick();
        assertEquals(screen.getString(R.string.toast_income_amount_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
