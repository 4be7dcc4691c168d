package com.soltario.envelopes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.server.HouseholdServer;
import com.soltario.util.RESTClient;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Starts the household server replacement on the app's port for each test, and stops it. */
public abstract class ServerTestSupport {
    protected HouseholdServer server;
    protected EEBAApplication app;
    protected EnvelopesDbAdapter db;

    @Before
    public void startServer() throws Exception {
        for (int i = 0; server == null; i++) { // the port may still be held by another test run
            try {
                server = new HouseholdServer().start(HouseholdServer.DEFAULT_PORT);
            } catch (java.net.BindException e) {
                if (i == 600) throw e;
                Thread.sleep(100);
            }
        }
        app = (EEBAApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-a");
        DatabaseSingleton.instance = null;
        db = DatabaseSingleton.getAdapter(app);
        SyncService.syncTask = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the condition holds (background threads post to it). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Registers a household (a new one unless given) as another device would; returns its uuid. */
    protected static String registerOnServer(Context c, String email, String password, String household) throws Exception {
        HashMap<String, String> form = new HashMap<>();
        form.put("household_uuid", household);
        form.put("email", email);
        form.put("password", password);
        form.put("android_id", "device-z");
        String reply = RESTClient.post(c.getString(R.string.webservice_host) + c.getString(R.string.webservice_scheme)
                + c.getString(R.string.webservice_new_registration), form);
        return new org.json.JSONObject(reply).getString("household_uuid");
    }

    /** The welcome screen's login dialog, filled in and sent. */
    protected static FirstTime login(String user, String password) {
        FirstTime a = Robolectric.setupActivity(FirstTime.class);
        a.findViewById(R.id.login).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.login_household_name)).setText(user);
        ((EditText) d.findViewById(R.id.login_password)).setText(password);
        d.findViewById(R.id.login_button).performClick();
        return a;
    }

    /** Log out and wipe or "I already have an account" from the main screen; returns the next screen. */
    protected Intent leave(String action) {
        app.appPreferences.edit().putInt("get_started_step", 3).putBoolean("did_show_register_prompt", true).commit();
        ActivityController<MainScreenActivity> c = Robolectric.buildActivity(MainScreenActivity.class).setup();
        c.newIntent(new Intent(action));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(c.get()).getNextStartedActivity();
    }

    /** Runs the sync service for the intent until its task has finished. */
    protected static void sync(Intent intent) throws InterruptedException {
        Robolectric.buildService(SyncService.class, intent.putExtra(SyncService.EXTRA_FORCE_SYNC, true))
                .create().startCommand(0, 1);
        waitFor(() -> SyncService.syncTask == null);
    }
}
