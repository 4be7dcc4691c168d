/*
 * Robolectric tests of the envelope list editor, the single-envelope editor and the setup wizard
 * started from the welcome screen, run on a fresh database with a monthly budget period. Helpers
 * open screens and run the main looper, type and confirm, accept the latest dialog and send touch
 * events that drag rows. Assertions read the envelopes, accounts, incomes and transactions tables
 * through single-value SQL. The tests cover adding, editing and soft-deleting an envelope,
 * refusing blank or duplicate names, drag reordering, the envelope limit and the budget that the
 * wizard leaves behind.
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
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.FirstTime;
import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** The budget editor, one envelope, the setup wizard from the welcome screen, the envelope limit. */
@RunWith(AppTestRunner.class)
public class EditEnvelopesActivityTest {
    private EnvelopesDbAdapter db;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("EnvelopesPreferences", 0);
        // Step 3 and a MON period are stored first; the envelopes saved in these tests take this
        // MON period.
        prefs.edit().putInt("get_started_step", 3).putString("budget_period", "MON").commit();
    }

    /**
     * Returns the first column of the first row as text. The tests join columns with || so that
     * one string compares several fields.
     */
    private String query(String sql) {
        return DatabaseUtils.stringForQuery(db.database, sql, null);
    }

    /**
     * Inserts a visible envelope. The name fills both name arguments and the weight fills both
     * weight positions, so list order follows the weight.
     */
    private long envelope(String name, String type, String period, int weight) {
        return db.envelopes.insertEnvelope(name, name, 0, weight, 10, 120, type, period, "", true, weight, null, 0, 1, "", 0);
    }

    /**
     * Idles the main looper after setup, so posted work has run before the screen is read.
     */
    private static EditEnvelopeActivity open(Intent intent) {
        EditEnvelopeActivity screen = Robolectric.buildActivity(EditEnvelopeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static void save(EditEnvelopeActivity screen, String name, String amount) {
        ((EditText) screen.findViewById(R.id.name)).setText(name);
        ((EditText) screen.findViewById(R.id.amount)).setText(amount);
        screen.findViewById(R.id.confirm).performClick();
    }

    /**
     * Accepts the most recent dialog and runs the work its click posted.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so the list's adapter and rows are in place.
     */
    private static ListView list(EditEnvelopesActivity editor) {
        shadowOf(Looper.getMainLooper()).idle();
        return editor.getListView();
    }

    /**
     * Maps an adapter position to an on-screen child by subtracting the first visible position. It
     * then touches two pixels inside the right edge, at the row's vertical middle.
     */
    private static void touch(ListView list, int action, int row) {
        View child = list.getChildAt(row - list.getFirstVisiblePosition());
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                list.getWidth() - 2, (child.getTop() + child.getBottom()) / 2f, 0));
    }

    @Test
    public void envelopesAreAddedEditedAndDeletedThroughTheEditor() {
        EditEnvelopesActivity editor = Robolectric.setupActivity(EditEnvelopesActivity.class);
        editor.findViewById(R.id.add_bucket_button).performClick();
        Intent add = shadowOf(editor).getNextStartedActivity();
        // A new envelope is opened with BUCKET_ID -1.
        assertEquals(-1, add.getIntExtra("BUCKET_ID", 0));
        EditEnvelopeActivity screen = open(add);
        save(screen, "Groceries", "250");
        assertTrue(screen.isFinishing());
        // The saved envelope is a regular monthly one with start_amount 250 and local_visible 1.
        assertEquals("Groceries ENV_REG MON 250 1", query("select name||' '||type||' '||period||' '||start_amount||' '||local_visible from envelopes"));

        editor = Robolectric.setupActivity(EditEnvelopesActivity.class);
        ListView list = list(editor);
        // The first envelope sits at adapter position 1, after a non-envelope row at 0.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent edit = shadowOf(editor).getNextStartedActivity();
        screen = open(edit);
        assertEquals("Groceries", ((EditText) screen.findViewById(R.id.name)).getText().toString());
        ((Spinner) screen.findViewById(R.id.group)).setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        save(screen, "Holidays", "600");
        assertEquals("Holidays ENV_IRR ANN 50 600", query("select name||' '||type||' '||period||' '||start_amount||' '||annual_amount from envelopes"));

        // Reopens the same envelope with the earlier edit intent.
        screen = open(edit);
        screen.findViewById(R.id.delete).performClick();
        confirm();
        assertTrue(screen.isFinishing());
        // Delete keeps the row, with visible 0, and marks it for sync.
        assertEquals("0 1", query("select visible||' '||need_to_sync from envelopes"));
    }

    @Test
    public void aBlankOrTakenNameIsRefused() {
        envelope("Rent", "ENV_REG", "MON", 1);
        EditEnvelopeActivity screen = open(new Intent().putExtra("BUCKET_ID", -1));
        // An empty name gives the required-field toast.
        save(screen, "", "5");
        assertEquals(screen.getString(R.string.required_field_error), ShadowToast.getTextOfLatestToast());
        // rent matches the stored Rent, so the name check ignores case.
        save(screen, "rent", "5");
        assertEquals(screen.getString(R.string.envelope_name_exists), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Neither refused save wrote a row.
        assertEquals("1", query("select count(*) from envelopes"));
    }

    @Test
    public void draggingARowReordersItsSection() {
        long a = envelope("A", "ENV_REG", "MON", 1);
        long b = envelope("B", "ENV_REG", "MON", 2);
        long c = envelope("C", "ENV_REG", "MON", 3);
        ListView list = list(Robolectric.setupActivity(EditEnvelopesActivity.class));
        // Press on A at position 1, move over position 2, release over position 3: A goes to the
        // end, giving B, C, A.
        touch(list, MotionEvent.ACTION_DOWN, 1);
        touch(list, MotionEvent.ACTION_MOVE, 2);
        touch(list, MotionEvent.ACTION_UP, 3);
        assertEquals("B,C,A", query("select group_concat(name) from (select name from envelopes order by local_weight)"));
        // All three rows get new weights, so all three need sync.
        assertEquals("3", query("select count(*) from envelopes where need_to_sync = 1"));
        assertEquals(Arrays.asList("B", "C", "A"), Arrays.asList(((BucketBean) list.getAdapter().getItem(1)).title,
                ((BucketBean) list.getAdapter().getItem(2)).title, ((BucketBean) list.getAdapter().getItem(3)).title));
    }

    @Test
    public void atTheEnvelopeLimitAddingShowsTheLimitDialog() {
        // A limit of 1, with two envelopes already stored.
        prefs.edit().putInt("envelope_limit", 1).commit();
        envelope("Rent", "ENV_REG", "MON", 1);
        envelope("Trip", "ENV_IRR", "ANN", 2);
        EditEnvelopesActivity editor = Robolectric.setupActivity(EditEnvelopesActivity.class);
        // The active section header shows 0 remaining of 1.
        assertEquals(editor.getString(R.string.edit_buckets_remaining, 0, 1),
                ((TextView) editor.activeHeader.findViewById(R.id.edit_buckets_header_subtext)).getText().toString());
        editor.findViewById(R.id.add_bucket_button).performClick();
        // At the limit, add starts no editor.
        assertNull(shadowOf(editor).getNextStartedActivity());
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.limit_envelopes_meter_message, 1, 1), shadowOf(limit).getMessage().toString());
    }

    @Test
    public void theSetupWizardLeavesADefaultBudgetAndItsRefill() {
        FirstTime welcome = Robolectric.setupActivity(FirstTime.class);
        // Register starts EditEnvelopesActivity, which serves as the wizard.
        welcome.findViewById(R.id.register).performClick();
        EditEnvelopesActivity wizard = Robolectric.buildActivity(EditEnvelopesActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        // Before saving, the wizard has made 3 envelopes, 1 asset account and an income of 500.
        assertEquals(Arrays.asList("3", "1", "500"), Arrays.asList(query("select count(*) from envelopes"),
                query("select count(*) from accounts where type = 'ASSET'"), query("select amount from incomes")));
        wizard.findViewById(R.id.setup_budget_save_button).performClick();
        confirm();

        // After the save and its confirmation, the envelopes hold 348.33 in total.
        assertEquals("348.33", query("select round(sum(current_amount), 2) from envelopes"));
        // The income transactions' statuses, sorted, join to this string, with PENDING last.
        assertEquals(",PENDING", query("select group_concat(status) from (select status from transactions where type = 'INC' order by status)"));
        // Six adjustment rows whose amounts sum to -696.66; half of that is -348.33, the negative
        // of the envelope total.
        assertEquals("6 -348.33", query("select count(*)||' '||(round(sum(amount), 2) / 2) from transactions where type = 'ADJ'"));
        // Leaving the wizard keeps get_started_step at 3, opens the main screen and finishes the
        // wizard.
        assertEquals(3, prefs.getInt("get_started_step", 0));
        assertEquals(MainScreenActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wizard.isFinishing());
    }
}
