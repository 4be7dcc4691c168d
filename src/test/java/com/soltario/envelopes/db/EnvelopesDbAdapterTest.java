/*
 * Exercises the envelopes database adapter through its envelopes, accounts and transactions
 * tables. Before each test the shared singleton is cleared, so getAdapter builds a new adapter for
 * the test's application. The tests insert rows and then read back lookups by uuid, balances since
 * a date, totals and in-place adjustments. They also check that a deleted transaction is kept as a
 * row with a status, and that a database marked as an older schema version is upgraded on reopen
 * without losing envelope rows.
 */
package com.soltario.envelopes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.soltario.envelopes.AppTestRunner;
import com.soltario.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

@RunWith(AppTestRunner.class)
public class EnvelopesDbAdapterTest {
    private EnvelopesDbAdapter db;

    @Before
    public void open() {
        // Without this reset, getAdapter would hand back the adapter built for an earlier test
        // instead of one opened on this test's application.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
    }

    /**
     * The uuid doubles as the envelope's name, and the amount is passed in two places, so one
     * number sets both; the returned long row id is narrowed to int because the lookups below
     * compare ints.
     */
    private int envelope(String uuid, String type, double amount) {
        return (int) db.envelopes.insertEnvelope(uuid, uuid, amount, 1, amount, 0, type, "MON", "1",
                true, 1, null, 0, 1, null, 1);
    }

    @Test
    public void rowsAreWrittenAndBalancesComputed() throws Exception {
        int groceries = envelope("groceries", "ENV_REG", 100);
        int unallocated = envelope("unallocated", "ENV_INC", 40);
        long account = db.accounts.insertAccount("checking", "Checking", "ASSET", 500, 1, true, 1, null, 1);
        db.accounts.insertAccount("old", "Old", "ASSET", 70, 0, true, 2, null, 1);

        // One minute in the past, so that both transactions stamped with the current time fall
        // after it.
        Date before = new Date(System.currentTimeMillis() - 60000);
        String now = Util.dateTimeFormat.format(new Date());
        db.transactions.insertTransaction(-25, "Store", groceries, (int) account, null, "", "", "", now, null, null);
        // Pending, with no account, so it shows which rows the balance leaves out.
        db.transactions.insertTransaction(-5, "Cafe", groceries, null, null, "", "", "PENDING", now, null, null);

        assertEquals(groceries, db.envelopes.getIdByUuid("groceries"));
        assertEquals(unallocated, db.envelopes.getIncomeEnvelopeId());
        // 100 minus the posted 25 gives 75; the pending 5 is not subtracted, or the result would
        // be 70.
        assertEquals(75.0, db.envelopes.getBalanceSince(groceries, before), 0.001);
        assertEquals(40.0, db.envelopes.getUnallocatedTotal(), 0.001);
        // Only checking's 500 counts; the second account, inserted with 0 where checking has 1,
        // would make 570 if it were included.
        assertEquals(500f, db.accounts.getTotalBalance(), 0.001);
        assertEquals((int) account, db.accounts.getAccountIdByUuid("checking"));

        // Both calls change the stored amount in place: 100 − 10.5 = 89.5 and 500 + 25 = 525.
        db.envelopes.addToCurrentAmount(groceries, -10.5);
        db.accounts.adjustBalance((int) account, 25);
        assertEquals(89.5, db.envelopes.getCurrentAmount(groceries), 0.001);
        assertEquals(525f, db.accounts.getTotalBalance(), 0.001);
    }

    @Test(expected = EnvelopeNotFoundException.class)
    public void unknownEnvelopeUuidIsRefused() throws Exception {
        db.envelopes.getIdByUuid("missing");
    }

    @Test
    public void deletedTransactionsLeaveTheBalance() throws Exception {
        int groceries = envelope("groceries", "ENV_REG", 100);
        Date before = new Date(System.currentTimeMillis() - 60000);
        db.transactions.insertTransaction(-25, "Store", groceries, null, null, "", "", "",
                Util.dateTimeFormat.format(new Date()), null, null);
        // The uuid is read straight from the table because insertTransaction's return value is not
        // used here; the table holds exactly one row, so the first row is the one just inserted.
        Cursor row = db.database.query("transactions", new String[]{"uuid"}, null, null, null, null, null);
        row.moveToFirst();
        String uuid = row.getString(0);
        row.close();

        // After deletion the balance is back to the full 100, yet the row stays, marked with
        // status DEL rather than removed.
        db.transactions.deleteTransaction(uuid);
        assertEquals(100.0, db.envelopes.getBalanceSince(groceries, before), 0.001);
        Cursor deleted = db.transactions.queryByUuid(uuid);
        assertTrue(deleted.moveToFirst());
        assertEquals("DEL", deleted.getString(deleted.getColumnIndex("status")));
        deleted.close();
    }

    @Test
    public void olderSchemaIsUpgradedKeepingRows() throws Exception {
        envelope("groceries", "ENV_REG", 100);
        SQLiteDatabase raw = db.database;
        // Dropping a table and lowering the stored version to 37 makes the file look like an older
        // schema; closing it lets the next open run the upgrade.
        raw.execSQL("DROP TABLE debt_info");
        raw.setVersion(37);
        raw.close();

        // The singleton must be cleared again, or getAdapter would return the closed adapter
        // instead of reopening the file.
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        assertEquals(39, db.database.getVersion());
        assertEquals(100.0, db.envelopes.getCurrentAmount(db.envelopes.getIdByUuid("groceries")), 0.001);
        // The upgrade recreates debt_info, and it comes back empty.
        assertFalse(db.debtInfo.hasRows());
    }
}
