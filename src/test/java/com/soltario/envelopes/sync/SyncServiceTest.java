/*
 * Tests, under Robolectric, how the sync service moves envelopes, accounts, transactions, incomes
 * and frequent entries between the local database and the test server's households. The helpers
 * set up a registered household in preferences, insert envelopes, post changes as another device
 * through RESTClient, read one row of a SQL query as strings, and look for a sent broadcast. Each
 * test builds local rows or server state, hands an Intent to sync, whose extras pick the kind of
 * sync, and then checks rows, preferences, broadcasts, dialogs or toasts. Some tests drive
 * MainScreenActivity, EditAccountActivity or FirstTime, then feed the service Intent that the
 * activity started to sync.
 */
package com.soltario.envelopes.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.MenuItem;
import android.widget.EditText;

import com.soltario.envelopes.FirstTime;
import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.ManagedDialogShadow;
import com.soltario.envelopes.R;
import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.ServerTestSupport;
import com.soltario.envelopes.c2dm.C2DMReceiver;
import com.soltario.envelopes.manage.EditAccountActivity;
import com.soltario.util.Base64Coder;
import com.soltario.util.RESTClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/** The sync service and its sync objects against the household server replacement. */
@RunWith(AppTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class SyncServiceTest extends ServerTestSupport {
    /**
     * Registers a fixed login on the server and stores the returned uuid with the registered and
     * upgraded flags, so that syncs run as an existing household; commit() writes before
     * returning, so a sync started right after sees the values.
     */
    private String household() throws Exception {
        String uuid = registerOnServer(app, "bo@example.org", "pw", null);
        app.appPreferences.edit().putString("household_uuid", uuid).putBoolean("upgraded_to_api26", true)
                .putBoolean("is_registered", true).commit();
        return uuid;
    }

    /**
     * Inserts an envelope with the given uuid and name and fixed other arguments, and narrows the
     * returned row id to int, the type the app's id parameters take.
     */
    private int envelope(String uuid, String name) {
        return (int) db.envelopes.insertEnvelope(uuid, name, 0, 1, 100, 0, "ENV_REG", "MON", "1", true, 1, null, 0, 1, null, 1);
    }

    /** Posts as a second device of the household would. */
    private void postFromOtherDevice(String household, String o, String id, JSONObject d) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("o", o);
        form.put("id", id);
        // d carries the JSON text Base64-encoded; o names the kind of object and id its uuid,
        // matching what the server stores rows under.
        form.put("d", Base64Coder.encode(d.toString()));
        form.put("household_id", household);
        form.put("android_id", "device-b");
        // The URL joins three string resources: server, API base and sync-post path.
        RESTClient.post(app.getString(R.string.api_server) + app.getString(R.string.api_base)
                + app.getString(R.string.api_sync_post), form);
    }

    /**
     * Returns only the first row, each column read as a string; when the query yields no row, the
     * test fails with the SQL as the message.
     */
    private String[] row(String sql) {
        Cursor c = db.database.rawQuery(sql, null);
        String[] r = new String[c.getColumnCount()];
        assertTrue(sql, c.moveToFirst());
        for (int i = 0; i < r.length; i++) r[i] = c.getString(i);
        c.close();
        return r;
    }

    /**
     * True as soon as any broadcast the application sent carries this action.
     */
    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) return true;
        return false;
    }

    /**
     * Local data made before registration must reach the server and come back intact after a
     * logout, a login and a fresh sync.
     */
    @Test
    public void dataMadeInTheAppComesBackAfterLogoutAndLogin() throws Exception {
        // The household is PENDING, so the first sync starts before any household uuid is stored;
        // the uuid read back at the next lines is the one the server files the rows under.
        app.appPreferences.edit().putString("household_uuid", "PENDING").putBoolean("upgraded_to_api26", true).commit();
        int food = envelope("food", "Food");
        int bank = (int) db.accounts.insertAccount("bank", "Bank", "ASSET", 500, 1, true, 1, null, 1);
        db.transactions.insertTransaction(25, "Grocer", food, bank, null, "milk", "", "", "2024-05-01 10:00:00", null, null);
        db.incomes.insertIncome("pay", 0, 500, 0, "", null, 1);
        db.frequentTransactions.recordFrequent("Grocer", food, bank, 25, null);
        sync(new Intent());
        String uuid = app.appPreferences.getString("household_uuid", "");
        // The 25 spent from food leaves its current amount at -25.
        assertEquals(-25, db.envelopes.getCurrentAmount(food), 0.001);
        assertEquals(3, server.households.get(uuid).rows("envelope").size()); // with the two special envelopes

        // Registers the same login again, this time naming the existing household uuid.
        registerOnServer(app, "bo@example.org", "pw", uuid);
        assertEquals(FirstTime.class.getName(), leave("com.soltario.envelopes.Logout").getComponent().getClassName());
        assertFalse(db.envelopes.hasRows());
        FirstTime a = login("bo@example.org", "pw");
        waitFor(a::isFinishing);
        // Runs the service Intent that the finished login screen started, which refills the
        // emptied database.
        sync(shadowOf(a).getNextStartedService());

        // The envelope is looked up by uuid because its local row id may differ after the refill.
        assertEquals(-25, db.envelopes.getCurrentAmount(db.envelopes.getIdByUuid("food")), 0.001);
        // Bank's balance 500 less the 25 paid gives 475; need_to_sync is 0 because the rows came
        // from the server.
        assertEquals("Bank|475|Grocer|milk|25|Food|0|500|Grocer|25", String.join("|", row("SELECT a.name, a.balance + 0, "
                + "t.receiver, t.description, t.amount + 0, e.name, t.need_to_sync, i.amount + 0, f.receiver, f.last_amount + 0 "
                + "FROM transactions t JOIN envelopes e ON e._id = t.envelope_id JOIN accounts a ON a._id = t.account_id, "
                + "incomes i, frequents f WHERE i.uuid = 'pay' AND f.envelope = e._id AND f.account = a._id")));
        assertTrue(db.envelopes.getIncomeEnvelopeId() > 0);
    }

    @Test
    public void anotherDevicesChangesArriveAndNothingIsSentTwice() throws Exception {
        String uuid = household();
        envelope("food", "Food");
        // With EXTRA_CHECK_SUBSCRIPTION the sync also stores the subscription level; the default
        // of true at the next check makes it pass only if false was stored.
        sync(new Intent().putExtra(SyncService.EXTRA_CHECK_SUBSCRIPTION, true));
        assertEquals("Free", app.appPreferences.getString(app.getString(R.string.subscription_level_name), ""));
        assertFalse(app.appPreferences.getBoolean(app.getString(R.string.subscription_ever_paid), true));
        // The server's food row is held by reference, so its nonce can be compared after the
        // second sync.
        Map<String, Object> food = server.households.get(uuid).rows("envelope").get("food");
        Object nonce = food.get("nonce");

        postFromOtherDevice(uuid, "envelope", "rent", new JSONObject().put("name", "Rent").put("type", "ENV_REG")
                .put("period", "MON").put("period_extra", "1").put("visible", 1).put("local_visible", 1).put("weight", 2)
                .put("local_weight", 2).put("start_amount", 40).put("annual_amount", 0));
        postFromOtherDevice(uuid, "transaction", "t-b", new JSONObject().put("uuid", "t-b").put("amount", 40)
                .put("receiver", "Landlord").put("envelope", "rent").put("type", "DEB").put("status", "")
                .put("created", "2024-05-02 09:00:00"));
        sync(new Intent());

        // An unchanged nonce shows that food was not posted again.
        assertEquals(nonce, food.get("nonce"));
        // Rent, created by device-b, is charged the 40 of device-b's debit.
        assertEquals(-40, db.envelopes.getCurrentAmount(db.envelopes.getIdByUuid("rent")), 0.001);
        assertEquals("Landlord", row("SELECT receiver FROM transactions WHERE uuid = 't-b'")[0]);
        assertEquals("0", row("SELECT COUNT(*) FROM envelopes WHERE need_to_sync = 1")[0]);
        assertTrue(server.lastTimingReport.containsKey("syncIncomes"));
    }

    /**
     * A transaction pointing at envelope id 999, which was never inserted, stays marked
     * need_to_sync while the other transaction reaches the server.
     */
    @Test
    public void aTransactionWhoseEnvelopeIsGoneWaitsWhileTheRestIsSent() throws Exception {
        String uuid = household();
        int food = envelope("food", "Food");
        db.transactions.insertTransaction(5, "Old", 999, null, null, "", "", "", "2024-05-01 10:00:00", null, null);
        db.transactions.insertTransaction(25, "Grocer", food, null, null, "", "", "", "2024-05-02 10:00:00", null, null);
        sync(new Intent());
        assertEquals(1, server.households.get(uuid).rows("transaction").size());
        assertEquals("Old", row("SELECT receiver FROM transactions WHERE need_to_sync = 1")[0]);
    }

    @Test
    public void fullSyncFromTheMenuShowsProgressAndToast() throws Exception {
        household();
        MainScreenActivity a = Robolectric.setupActivity(MainScreenActivity.class);
        a.onOptionsItemSelected(new RoboMenuItem(14));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Started service Intents are skipped until the one with EXTRA_TOAST_ON_SUCCESS.
        Intent started;
        while (!(started = shadowOf(a).getNextStartedService()).hasExtra(SyncService.EXTRA_TOAST_ON_SUCCESS)) ;
        sync(started);
        // After that sync the progress dialog is gone and the finished toast shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.syncfinished), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void postNowBooksTheScheduledTransaction() throws Exception {
        household();
        int food = envelope("food", "Food");
        db.transactions.insertTransaction(-60, "Salary", food, null, null, "", "", "PENDING", "2024-06-01 00:00:00", "monthly", 0);
        String tx = row("SELECT uuid FROM transactions")[0];
        // The type is changed after the insert, so the scheduled row is an income.
        db.database.execSQL("UPDATE transactions SET type = 'INC'");
        sync(new Intent());
        // While the row is still scheduled it does not count toward food.
        assertEquals(0, db.envelopes.getCurrentAmount(food), 0.001);
        // still the app's own scheduled row: no ofx id came back
        assertNull(row("SELECT ofx_id FROM transactions")[0]);

        MainScreenActivity a = Robolectric.setupActivity(MainScreenActivity.class);
        a.onRecordNow(tx, "INC");
        // Runs the work that onRecordNow posted to the main looper before the started services are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        while (!(started = shadowOf(a).getNextStartedService()).hasExtra(SyncService.EXTRA_TRANSACTION_SYNC)) ;
        sync(started);
        assertEquals("", row("SELECT status FROM transactions WHERE uuid = '" + tx + "'")[0]);
        // Booked as type INC, the stored -60 raises food to 60.
        assertEquals(60, db.envelopes.getCurrentAmount(food), 0.001);
    }

    @Test
    public void aChangedAccountBalanceIsKeptByTheNextSync() throws Exception {
        household();
        int bank = (int) db.accounts.insertAccount("bank", "Checking", "ASSET", 348.33, 1, true, 1, null, 1);
        sync(new Intent());
        // The account screen opens on the bank row through the BUCKET_ID extra.
        EditAccountActivity a = Robolectric.buildActivity(EditAccountActivity.class, new Intent().putExtra("BUCKET_ID", bank)).setup().get();
        ((EditText) a.findViewById(R.id.amount)).setText("400");
        a.findViewById(R.id.confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sync(new Intent());
        // The change from 348.33 to 400 shows up as 400 - 348.33 = 51.67 in the ENV_INC envelope;
        // round() keeps floating-point noise out of the string.
        assertEquals("400|51.67", String.join("|", row("SELECT a.balance + 0, round(e.current_amount, 2) "
                + "FROM accounts a, envelopes e WHERE e.type = 'ENV_INC'")));
    }

    @Test
    public void blockedDeviceAndServerDownAreReported() throws Exception {
        String uuid = household();
        // With the server stopped, the sync must broadcast failure and show the couldnotsync
        // toast.
        server.stop();
        sync(new Intent());
        assertTrue(broadcast("INTENT_SYNC_FAILED"));
        assertEquals(app.getString(R.string.couldnotsync), ShadowToast.getTextOfLatestToast());

        server.start(8080);
        server.blockDevice(uuid, "device-a");
        // These preferences are set so that the main screen stays open, as checked at the next
        // assertion.
        app.appPreferences.edit().putInt("get_started_step", 3).putBoolean("did_show_register_prompt", true).commit();
        MainScreenActivity main = Robolectric.setupActivity(MainScreenActivity.class);
        assertFalse(main.isFinishing());
        sync(new Intent());
        assertTrue(broadcast("INTENT_DEVICE_BLOCKED"));
        assertEquals("", app.appPreferences.getString("household_uuid", "")); // wiped, dialog 103
        // The latest dialog must carry the device_blocked text.
        assertEquals(app.getString(R.string.device_blocked), String.valueOf(
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage()));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run, so that the next activity is started.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Started activity Intents without a component are skipped; the first with one must open
        // FirstTime.
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()).getComponent() == null) ;
        assertEquals(FirstTime.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /**
     * post() must throw PostFailedException when the blocked device's household change is refused,
     * and leave household_need_to_sync true so that a later sync sends it again.
     */
    @Test
    public void aHouseholdChangeTheServerRefusesIsSentAgain() throws Exception {
        String uuid = household();
        server.blockDevice(uuid, "device-a");
        app.appPreferences.edit().putBoolean("household_need_to_sync", true).commit();
        try {
            new SyncHouseholdInfo(app, db, new SyncHelper(app)).post();
            // Thrown inside the try, but it is not a PostFailedException, so the catch lets it
            // through and fails the test.
            throw new AssertionError("a refused change was reported as posted");
        } catch (PostFailedException e) {
            assertTrue(app.appPreferences.getBoolean("household_need_to_sync", false));
        }
    }

    @Test
    public void c2dmRegistrationIsStoredAndSavesTheHousehold() {
        new C2DMReceiver().onReceive(app, new Intent("com.google.android.c2dm.intent.REGISTRATION")
                .putExtra("registration_id", "reg-1"));
        assertEquals("reg-1", app.appPreferences.getString("c2dm_registration_id", ""));
        // The default of false means this passes only when the started service has
        // EXTRA_SAVE_HOUSEHOLD_ONLY set to true.
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra(SyncService.EXTRA_SAVE_HOUSEHOLD_ONLY, false));
    }
}
