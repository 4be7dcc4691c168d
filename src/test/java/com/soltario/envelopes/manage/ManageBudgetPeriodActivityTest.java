/*
 * Robolectric tests of ManageBudgetPeriodActivity on a database with a monthly period and three
 * envelopes: a regular monthly Rent, an irregular annual Trip and a monthly debt-payment Loan.
 * choose() picks a period and a day-spinner position, confirms and pauses. envelopes() reads each
 * envelope's period, start_amount and need_to_sync in id order. One test checks that a weekly
 * period is saved and rescales the amounts; the other checks that a semi-monthly choice the screen
 * questions changes nothing.
 */
package com.soltario.envelopes.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Looper;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** A new budget period is stored, given to regular envelopes and rescales the others. */
@RunWith(AppTestRunner.class)
public class ManageBudgetPeriodActivityTest {
    private EnvelopesDbAdapter db;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EnvelopesPreferences", 0);
        prefs.edit().putString("budget_period", "MON").putString("budget_period_extra", "1").commit();
        // Rent is the only regular envelope, so it alone takes the new period.
        db.envelopes.insertEnvelope("r", "Rent", 0, 1, 900, 0, "ENV_REG", "MON", "1", true, 1, null, 0, 1, "", 0);
        db.envelopes.insertEnvelope("t", "Trip", 0, 2, 10, 120, "ENV_IRR", "ANN", "", true, 2, null, 0, 1, "", 0);
        db.envelopes.insertEnvelope("d", "Loan", 0, 3, 50, 50, "ENV_DT_PMT", "MON", "", true, 3, null, 0, 1, "", 0);
    }

    /**
     * Sets the group spinner first, then the day spinner, then idles so both selections reach
     * their listeners before confirm; the returned controller has been paused.
     */
    private ActivityController<ManageBudgetPeriodActivity> choose(int period, int spinner, int position) {
        ActivityController<ManageBudgetPeriodActivity> c = Robolectric.buildActivity(ManageBudgetPeriodActivity.class).setup();
        ManageBudgetPeriodActivity screen = c.get();
        screen.groupSpinner.setSelection(period);
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.confirm).performClick();
        return c.pause();
    }

    private String envelopes() {
        return DatabaseUtils.stringForQuery(db.database, "select group_concat(period||' '||start_amount||' '||need_to_sync) from (select * from envelopes order by _id)", null);
    }

    @Test
    public void aWeeklyPeriodRescalesTheEnvelopes() {
        // Group 1 with day position 2 stores WEK, an extra of 2 and household_need_to_sync.
        assertTrue(choose(1, R.id.weekly_day, 2).get().isFinishing());
        assertEquals(Arrays.asList("WEK", "2", true), Arrays.asList(prefs.getString("budget_period", ""),
                prefs.getString("budget_period_extra", ""), prefs.getBoolean("household_need_to_sync", false)));
        // 120 a year is 2.31 a week; a monthly payment of 50 is 11.54 a week.
        assertEquals("WEK 900 1,ANN 2.31 1,MON 11.54 1", envelopes());
    }

    @Test
    public void aShortSemiMonthlyGapIsQueriedAndNothingSaved() {
        ManageBudgetPeriodActivity screen = choose(2, R.id.semi_monthly_day_2, 4).get();
        assertFalse(screen.isFinishing());
        // The message comes from a resource id formatted with 4, and the dialog keeps the screen
        // open.
        assertEquals(screen.getString(2131821317, 4), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("MON", prefs.getString("budget_period", ""));
        // Every amount and sync flag stays as set up.
        assertEquals("MON 900 0,ANN 10 0,MON 50 0", envelopes());
    }
}
