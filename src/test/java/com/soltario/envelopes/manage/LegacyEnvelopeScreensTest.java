/*
 * Robolectric tests of two envelope screens, run on a fresh database holding Rent and Food, both
 * regular monthly envelopes with weights 1 and 2. The first test drives ManageEnvelopesActivity's
 * adapter views directly. An envelope row opens EditEnvelopeActivity with its id, the add buttons
 * open it with -1 and a type, and the irregular add path saves an irregular annual envelope. The
 * second test drags a row on ReorderEnvelopesActivity and checks the stored weights, the adapter
 * order and the save-only sync started when the screen pauses.
 */
package com.soltario.envelopes.manage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.sync.SyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** The older envelope list opens the envelope editor, and the reorder screen drags rows. */
@RunWith(AppTestRunner.class)
public class LegacyEnvelopeScreensTest {
    private EnvelopesDbAdapter db;
    private long rent;

    @Before
    public void setUp() {
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        // Rent's id is kept to check the edit intent's BUCKET_ID.
        rent = db.envelopes.insertEnvelope("r", "Rent", 0, 1, 900, 0, "ENV_REG", "MON", "", true, 1, null, 0, 1, "", 0);
        db.envelopes.insertEnvelope("g", "Food", 0, 2, 300, 0, "ENV_REG", "MON", "", true, 2, null, 0, 1, "", 0);
    }

    @Test
    public void theEnvelopeListOpensTheEditor() {
        ManageEnvelopesActivity screen = Robolectric.setupActivity(ManageEnvelopesActivity.class);
        ListView list = screen.getListView();
        // the section header, the two envelopes, then the add button
        ((ViewGroup) screen.adapter.getView(1, null, list)).getChildAt(0).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(EditEnvelopeActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(rent, edit.getIntExtra("BUCKET_ID", 0));
        // The add button at position 3 asks for a new regular envelope.
        screen.adapter.getView(3, null, list).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(Arrays.asList(-1, "ENV_REG"), Arrays.asList(add.getIntExtra("BUCKET_ID", 0), add.getStringExtra("ENVELOPE_TYPE")));

        // the irregular add button's editor saves an irregular envelope
        for (int i = 0; i < screen.adapter.getCount(); i++) {
            View v = screen.adapter.getView(i, null, list);
            if (v instanceof Button && screen.getString(R.string.manage_envelopes_add_irregular_envelope).equals(((Button) v).getText().toString())) v.performClick();
        }
        // Builds the editor from the intent that the irregular button started.
        EditEnvelopeActivity irregular = Robolectric.buildActivity(EditEnvelopeActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((EditText) irregular.findViewById(R.id.name)).setText("Trip");
        ((EditText) irregular.findViewById(R.id.amount)).setText("600");
        irregular.findViewById(R.id.confirm).performClick();
        // The envelope is saved as irregular with an annual period.
        assertEquals("ENV_IRR ANN", DatabaseUtils.stringForQuery(db.envelopes.db, "SELECT type || ' ' || period FROM envelopes WHERE name = 'Trip'", null));
    }

    @Test
    public void draggingOnTheReorderScreenStoresTheNewOrder() {
        ActivityController<ReorderEnvelopesActivity> c = Robolectric.buildActivity(ReorderEnvelopesActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = c.get().getListView();
        // Press on row 0 (Rent), move to row 1 and release on row 1, at x 10 and each row's
        // vertical middle.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            View row = list.getChildAt(step[1]);
            list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), step[0], 10, (row.getTop() + row.getBottom()) / 2f, 0));
        }
        // Rent moves below Food, and the weights are rewritten from 0: Food 0, Rent 1.
        assertEquals("Food 0,Rent 1", DatabaseUtils.stringForQuery(db.database,
                "select group_concat(name||' '||local_weight) from (select * from envelopes order by local_weight)", null));
        assertEquals(Arrays.asList("Food", "Rent"), Arrays.asList(list.getAdapter().getItem(0), list.getAdapter().getItem(1)));
        // Pausing starts SyncService with EXTRA_SAVE_ONLY true; the intent is read from the
        // application's shadow.
        c.pause();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_ONLY", false));
    }
}
