/*
 * Drives the preferences screen row by row through tap and choose, after openSettings has launched
 * it from a menu item and stored it in settings. Each change is then checked where the app reads
 * it: stored preferences, the main screen's amount, the next screen's date pattern and theme, the
 * payee table, the household server and the database upload. ServerTestSupport supplies a running
 * household server, a fresh database adapter and AsyncTasks that run on the calling thread.
 * Because the currency formats are cached statically, they are cleared after every test.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.manage.CloseHouseholdActivity;
import com.soltario.envelopes.manage.EmailDBActivity;
import com.soltario.envelopes.manage.ManageBudgetPeriodActivity;
import com.soltario.envelopes.manage.ManageEnvelopesActivity;
import com.soltario.envelopes.manage.ManageFrequentActivity;
import com.soltario.envelopes.manage.ManageHouseholdActivity;
import com.soltario.envelopes.manage.ReorderEnvelopesActivity;
import com.soltario.envelopes.sync.SyncHelper;
import com.soltario.envelopes.sync.SyncHouseholdInfo;
import com.soltario.util.LocaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings screen, each setting where the app reads it, and the database upload. */
@RunWith(AppTestRunner.class)
public class SettingsTest extends ServerTestSupport {
    /**
     * Set by openSettings and read by tap and choose, so a test must open settings before using
     * either.
     */
    private EEBAPreferencesActivity settings;

    /** The formats are cached statically; later test classes start from the default settings. */
    @org.junit.After
    public void forgetFormats() {
        // Clearing both keeps one test's currency choices out of later tests.
        LocaleUtil.currencyFormat = null;
        LocaleUtil.signedFormat = null;
    }

    /** Opens the settings screen the way the menu does (MenuItemHandler item 4). */
    private EEBAPreferencesActivity openSettings() {
        // Any screen with the shared menu can open settings; menu item id 4 is the settings entry,
        // and it is started for a result.
        EmailDBActivity screen = Robolectric.setupActivity(EmailDBActivity.class);
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(4)));
        Intent intent = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The settings screen is built from the exact intent the menu started, so any extras the
        // intent carries reach the activity.
        return settings = Robolectric.buildActivity(EEBAPreferencesActivity.class, intent).setup().get();
    }

    /** Taps the settings row with this title; returns the dialog it opens, if any. */
    private AlertDialog tap(int title) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.preference.Preference p = (android.preference.Preference) list.getAdapter().getItem(i);
            // Rows are matched by title string, and each row's view is created on demand just for
            // the click.
            if (settings.getString(title).equals(String.valueOf(p.getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                // Returns the latest alert dialog, which belongs to this row only if the row opens
                // one. Rows that start a screen or toggle a checkbox are checked through the
                // activity instead.
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        // A title that is not in the list fails the test rather than returning null.
        throw new AssertionError("no setting " + settings.getString(title));
    }

    /**
     * Clicks the item at this index in the list dialog that the row opens.
     */
    private void choose(int title, int item) {
        shadowOf(tap(title)).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMenuOpensSettingsWhoseRowsOpenTheirScreens() {
        openSettings();
        // Titles are listed in screen order. Each tap must start exactly one activity, and the
        // collected class names are compared in the same order.
        int[] titles = {R.string.manage_budget_period_title, R.string.envelope_manage_title, R.string.pref_reorder_envelopes_title,
                R.string.frequent_manage_title, R.string.pref_manage_household_title, R.string.pref_close_household_title,
                R.string.pref_email_db_title};
        List<String> opened = new ArrayList<>();
        for (int title : titles) {
            tap(title);
            opened.add(shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(Arrays.asList(ManageBudgetPeriodActivity.class.getName(), ManageEnvelopesActivity.class.getName(),
                ReorderEnvelopesActivity.class.getName(), ManageFrequentActivity.class.getName(),
                ManageHouseholdActivity.class.getName(), CloseHouseholdActivity.class.getName(),
                EmailDBActivity.class.getName()), opened);
    }

    @Test
    public void currencyDigitsAndSeparatorChangeHowAnEnvelopeAmountShows() {
        // One envelope holding 1234.56, whose remaining amount the main screen will show.
        db.envelopes.insertEnvelope("g", "Groceries", 1234.56, 1, 2000, 0, "ENV_REG", "MON", "", true, 1, null, 0, 1, "", 0);
        // Marks start-up step 3 and the register prompt as done, with a household set, before the
        // main screen opens.
        app.appPreferences.edit().putString("household_uuid", "h").putInt("get_started_step", 3)
                .putBoolean("did_show_register_prompt", true).commit();
        assertEquals("1,234.56", LocaleUtil.getCurrencyFormat(app).format(1234.56)); // built before the change
        openSettings();
        // The list indexes pick the third currency, the second digit count and the second
        // separator; the stored values below show these are EUR, one digit and a comma.
        choose(R.string.pref_currency_title, 2);
        choose(R.string.pref_decimal_digits_title, 1);
        choose(R.string.pref_decimal_separator_title, 1);
        // Changing these settings also flags the household as needing a sync.
        assertEquals(Arrays.asList("EUR", "Euro", 1, ",", true), Arrays.asList(app.appPreferences.getString("currency", ""),
                app.appPreferences.getString("KEY_CURRENCY_DISPLAY", ""), app.appPreferences.getInt("decimal_digits", 0),
                app.appPreferences.getString("decimal_separator", ""), app.appPreferences.getBoolean("household_need_to_sync", false)));

        MainScreenActivity main = Robolectric.setupActivity(MainScreenActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        // 1234.56 with one decimal digit and a comma separator rounds to 1.234,6, with the
        // grouping mark turned into a dot. This could only show if the format cached above was
        // replaced.
        assertEquals("1.234,6", ((TextView) main.findViewById(R.id.amt_remaining)).getText().toString());
    }

    @Test
    public void dateOrderAndDarkThemeApplyToTheNextScreen() {
        openSettings();
        // The second date order option stores d/m.
        choose(R.string.pref_date_order_title, 1);
        // The dark theme row is a toggle, so tapping it opens no dialog, and a second tap turns it
        // off again.
        tap(R.string.pref_dark_theme_title);
        EmailDBActivity next = Robolectric.setupActivity(EmailDBActivity.class);
        // Both settings apply to an activity created after the change.
        assertEquals("d/m", next.getDatePattern());
        assertEquals("d/m", app.appPreferences.getString("date_order", ""));
        assertEquals(R.style.goodbudgetdark, (int) shadowOf(next).callGetThemeResId());

        tap(R.string.pref_dark_theme_title);
        assertEquals(R.style.goodbudget, (int) shadowOf(Robolectric.setupActivity(EmailDBActivity.class)).callGetThemeResId());
    }

    @Test
    public void deletingPayeesKeepsOnlyThoseTransactionsUse() throws Exception {
        // Payees are seeded by a background thread, so the test waits for all 425 before adding
        // its own and deleting.
        waitFor(() -> count("receivers") == 425); // the seed payees, written by a thread at creation
        // Corner shop is used by no transaction, while Safeway is the payee of one, so only
        // Safeway should remain.
        db.receivers.getOrCreateReceiver("Corner shop");
        db.transactions.insertTransaction(12, "Safeway", 1, null, null, "", "", "", "2024-05-01 10:00:00", null, null);
        openSettings();
        // The delete runs only after the confirm dialog's positive button is pressed.
        tap(R.string.pref_delete_payees_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Cursor c = db.database.rawQuery("SELECT receiver FROM receivers", null);
        assertTrue(c.moveToFirst());
        // Exactly one row is left, Safeway; the seed payees and Corner shop are gone.
        assertEquals(Arrays.asList(1, "Safeway"), Arrays.asList(c.getCount(), c.getString(0)));
        c.close();
        // The first broadcast announces that the default payees were deleted.
        assertEquals(EEBAConstants.INTENT_DEFAULT_PAYEES_DELETED, shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    private int count(String table) {
        // Counts rows with a COUNT(*) query and closes the cursor before returning.
        Cursor c = db.database.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void theDeviceNicknameIsSentWithTheHouseholdSettings() throws Exception {
        // A household registered on the test server gives the later post a uuid the server knows.
        String uuid = registerOnServer(app, "nick@example.org", "pw", null);
        app.appPreferences.edit().putString("household_uuid", uuid).commit();
        openSettings();
        AlertDialog dialog = tap(R.string.pref_device_nickname_title);
        EditText name = dialog.findViewById(android.R.id.edit);
        // The edit field starts from the default nickname resource.
        assertEquals(app.getString(R.string.DEFAULT_DEVICE_NICKNAME), name.getText().toString());
        name.setText("Kitchen tablet");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Posting household info directly sends the saved nickname, which the server records under
        // that household's info.
        new SyncHouseholdInfo(app, db, new SyncHelper(app)).post();
        assertEquals("Kitchen tablet", server.households.get(uuid).info.get("device_nickname"));
    }

    @Test
    public void subscriptionInfoIsFetchedButWithoutItsDatesOffersSupportMail() throws Exception {
        // The billing row fetches subscription details for this household, which the server
        // reports as the free plan.
        app.appPreferences.edit().putString("household_uuid", registerOnServer(app, "sub@example.org", "pw", null)).commit();
        openSettings();
        AlertDialog dialog = tap(R.string.BILLING_INFO_ERROR);
        assertEquals("free", app.appPreferences.getString(app.getString(R.string.pref_key_lastSubscriptionPlanType), ""));
        // nothing stores the website's renewal date, so the error dialog shows
        assertEquals(app.getString(R.string.BILLING_INFO_ERROR_DESCRIPTION), shadowOf(dialog).getMessage().toString());
        // The error dialog's positive button opens a mail to support.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The recipients array holds just the support address.
        assertArrayEquals(new String[] {app.getString(R.string.SUPPORT_EMAIL)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void theDatabaseUploadReachesTheServerOnlyWithAHousehold() throws Exception {
        EmailDBActivity screen = Robolectric.setupActivity(EmailDBActivity.class);
        LinearLayout layout = (LinearLayout) shadowOf(screen).getContentView();
        // The screen's second child is the send control, clicked here without a household set.
        layout.getChildAt(1).performClick();
        assertFalse(screen.isFinishing()); // no household yet: nothing is sent
        assertTrue(server.uploads.isEmpty());
        assertTrue(db.envelopes.db.isOpen()); // the shared database is open again for the other screens

        // With a household set, a server answering 500 must not count as a successful send.
        app.appPreferences.edit().putString("household_uuid", "house-9").commit();
        server.stop();
        // After the household server stops, a loopback server on 8080 answers every path with 500
        // and no body, the -1 length.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        refusing.createContext("/", ex -> { ex.sendResponseHeaders(500, -1); ex.close(); });
        refusing.start();
        layout.getChildAt(1).performClick();
        // Stopped with no delay so the port is free again.
        refusing.stop(0);
        assertFalse(screen.isFinishing()); // a refused upload is not reported as sent
        assertNull(ShadowToast.getTextOfLatestToast());

        // The household server restarts on the same port and accepts the upload.
        server.start(8080);
        layout.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.database_sent), ShadowToast.getTextOfLatestToast());
        File file = app.getDatabasePath("data");
        // The uploaded byte count equals the length of the database file named data, so the whole
        // file was sent.
        assertEquals(file.length(), server.uploads.get("house-9").length);
        // After sending, the same singleton adapter is still in use, with its database open.
        assertTrue(db.envelopes.db.isOpen() && DatabaseSingleton.getAdapter(app) == db);
    }
}
