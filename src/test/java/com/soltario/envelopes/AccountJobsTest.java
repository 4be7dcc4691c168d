/*
 * Drives the account screens through Robolectric against the inherited server and checks both what
 * the app stores in its preferences and what the server records. Replies arrive asynchronously, so
 * most tests hand a condition to waitFor instead of asserting right after a click. The message and
 * next helpers reduce an alert or a started activity to one string for each assertion. Two tests
 * recreate a screen while its request is still running, to check that the answer lands on the new
 * instance.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.soltario.envelopes.manage.ManageHouseholdActivity;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.RESTClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The account jobs against the household server replacement: register, log in, reset, log out. */
@RunWith(AppTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class AccountJobsTest extends ServerTestSupport {
    private static final String EMAIL = "ann@example.org";

    /**
     * Holds the controller of the last screen built by register, so a test can recreate that
     * screen.
     */
    private ActivityController<UserRegister> registering;

    /**
     * Builds a fresh registration screen, fills the email field and both password fields, ticks
     * the terms box and presses save.
     */
    private UserRegister register(String email, String password, String repeat) {
        UserRegister a = (registering = Robolectric.buildActivity(UserRegister.class).setup()).get();
        ((EditText) a.findViewById(R.id.email)).setText(email);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.repeatpassword)).setText(repeat);
        ((CheckBox) a.findViewById(R.id.terms)).setChecked(true);
        a.findViewById(R.id.save).performClick();
        return a;
    }

    private static String message(Dialog d) {
        // A dialog that is not an alert gives null, so an assertion against it fails instead of
        // throwing a cast error.
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // An explicit intent gives its class name, an implicit one its data URI, and no started
        // activity gives null.
        return i == null ? null : i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName();
    }

    @Test
    public void registerLeadsToSignupSuccessThenMain() throws Exception {
        UserRegister a = register(EMAIL, "secret", "secret");
        waitFor(a::isFinishing);
        Intent success = shadowOf(a).getNextStartedActivity();
        assertEquals(SignupSuccess.class.getName(), success.getComponent().getClassName());
        // After registration the preferences mark the household as registered and hold the
        // household name that this address leads to.
        assertTrue(app.appPreferences.getBoolean("is_registered", false));
        assertEquals("ann", app.appPreferences.getString("household_name", ""));
        // The email the server holds for the stored household uuid shows that the registration
        // reached the server.
        assertEquals(EMAIL, server.households.get(app.appPreferences.getString("household_uuid", "")).email);

        // The success screen is built from the intent the register screen started, so it receives
        // the same extras.
        SignupSuccess s = Robolectric.buildActivity(SignupSuccess.class, success).setup().get();
        assertEquals(app.getString(R.string.register_success), s.getTitle().toString());
        s.findViewById(R.id.save).performClick();
        assertEquals(MainScreenActivity.class.getName(), next(s));
    }

    @Test
    public void registerRejectsBadFormsAndTakenEmail() throws Exception {
        // An invalid address and mismatched passwords are rejected without a request, so their
        // dialogs are checked at once without waiting.
        register("not-an-email", "secret", "secret");
        assertEquals(app.getString(R.string.dialog_msg_invalid_form_data), message(ShadowDialog.getLatestDialog()));
        register(EMAIL, "secret", "other");
        assertEquals(app.getString(R.string.dialog_msg_password_mismatch), message(ShadowDialog.getLatestDialog()));

        // With the address already taken on the server, the rejection arrives later, and the
        // screen stays open and unregistered.
        registerOnServer(app, EMAIL, "x", null);
        UserRegister a = register(EMAIL, "secret", "secret");
        waitFor(() -> a.getString(R.string.dialog_email_error_msg).equals(message(ShadowDialog.getLatestDialog())));
        assertFalse(a.isFinishing());
        assertFalse(app.appPreferences.getBoolean("is_registered", false));
    }

    @Test
    public void loginStoresHouseholdAndStartsFirstSync() throws Exception {
        String uuid = registerOnServer(app, EMAIL, "secret", null);
        FirstTime a = login(EMAIL, "secret");
        waitFor(a::isFinishing);
        assertEquals(uuid, app.appPreferences.getString("household_uuid", ""));
        assertEquals("ann", app.appPreferences.getString("household_name", ""));
        // A successful login sets get_started_step to 3 and starts the sync service with the
        // first-sync flag.
        assertEquals(3, app.appPreferences.getInt("get_started_step", 0));
        assertTrue(shadowOf(a).getNextStartedService().getBooleanExtra(SyncService.EXTRA_FIRST_SYNC, false));
        assertEquals(MainScreenActivity.class.getName(), next(a));
    }

    @Test
    public void loginFailuresShowTheirMessages() throws Exception {
        String uuid = registerOnServer(app, EMAIL, "secret", null);
        FirstTime wrong = login(EMAIL, "wrong");
        // A wrong password shows the failed-login toast while the login dialog stays open.
        waitFor(() -> app.getString(R.string.toast_login_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(wrong.isFinishing());

        // Empty fields also end in a toast, which is counted here as the second one shown.
        login("", "");
        waitFor(() -> ShadowToast.shownToastCount() == 2);

        // An extra device entry on the household pushes the login over the device limit, and the
        // limit message is formatted with 2.
        server.households.get(uuid).devices.put("device-y", 9);
        login(EMAIL, "secret");
        String limit = app.getString(R.string.login_over_device_limit_message, 2);
        waitFor(() -> limit.equals(message(ShadowDialog.getLatestDialog())));

        // With the server stopped the request fails and the fetch error is shown; the server is
        // then restarted on the same port for the tests that follow.
        server.stop();
        login(EMAIL, "secret");
        waitFor(() -> app.getString(R.string.login_fetch_error_message).equals(message(ShadowDialog.getLatestDialog())));
        server.start(8080);
    }

    @Test
    public void forgotPasswordSendsTheNormalisedAddressAndSaysWhetherItWasSent() throws Exception {
        registerOnServer(app, EMAIL, "old", null);
        FirstTime a = Robolectric.setupActivity(FirstTime.class);
        a.findViewById(R.id.login).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.forgot_button).performClick();
        // The first address is the registered one in mixed case with spaces, so the sent message
        // is expected; the second is unknown, so the failure message is expected.
        for (Object[] sent : new Object[][] {{"  Ann@Example.ORG ", R.string.forgot_password_sent}, {"bob@example.org", R.string.forgot_password_failed}}) {
            a.showDialog(412);
            Dialog forgot = ShadowDialog.getLatestDialog();
            EditText email = forgot.findViewById(R.id.forgot_password_email);
            email.setText((String) sent[0]);
            forgot.findViewById(R.id.forgot_password_button).performClick();
            // The field itself must be rewritten trimmed and lower-cased when the button is
            // pressed.
            assertEquals(((String) sent[0]).trim().toLowerCase(), email.getText().toString());
            assertFalse(forgot.isShowing());
            String expected = app.getString((Integer) sent[1]);
            waitFor(() -> expected.equals(message(ShadowDialog.getLatestDialog())));
        }
    }

    @Test
    public void theTermsLinkOpensTheTermsScreen() {
        UserRegister a = Robolectric.setupActivity(UserRegister.class);
        android.widget.TextView terms = a.findViewById(R.id.termsLink);
        android.text.Spanned text = (android.text.Spanned) terms.getText();
        // Clicking the first link span in the terms text starts its intent, which must resolve to
        // the Terms screen.
        text.getSpans(0, text.length(), android.text.style.URLSpan.class)[0].onClick(terms);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Terms.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Test
    public void resetLinkSetsANewPasswordOnce() throws Exception {
        registerOnServer(app, EMAIL, "old", null);
        // The reset link comes from the server, and the package manager must route it to
        // ResetPasswordActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(server.requestPasswordReset(EMAIL)));
        assertEquals(ResetPasswordActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // The same link is submitted twice: the first submit must succeed and the second must
        // fail.
        for (String expected : new String[] {"reset_password_success", "reset_password_failure"}) {
            ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class, link).setup().get();
            ((EditText) a.findViewById(R.id.reset_password)).setText("new");
            a.findViewById(R.id.reset_password_submit).performClick();
            // Resource ids are looked up by name because the loop holds the expected messages as
            // name strings.
            int id = app.getResources().getIdentifier(expected, "string", app.getPackageName());
            waitFor(() -> app.getString(id).equals(message(ShadowDialog.getLatestDialog())));
        }
        // Logging in with the new password shows that the reset took effect on the server.
        FirstTime a = login(EMAIL, "new");
        waitFor(a::isFinishing);

        // Submitting without a password is refused on the device with a toast.
        ResetPasswordActivity empty = Robolectric.buildActivity(ResetPasswordActivity.class, link).setup().get();
        empty.findViewById(R.id.reset_password_submit).performClick();
        assertEquals(app.getString(R.string.missing_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTakenEmailAnsweredAfterTheScreenTurnedIsShownOnTheNewScreen() throws Exception {
        registerOnServer(app, EMAIL, "x", null);
        synchronized (server) { // the server answers once the screen has turned
            register(EMAIL, "secret", "secret");
            registering.recreate();
        }
        // After recreate, registering.get() returns the new instance, and the email error must
        // appear on it as dialog 4002.
        UserRegister a = registering.get();
        waitFor(() -> a.getString(R.string.dialog_email_error_msg).equals(message(shadowOf(a).getDialogById(4002))));
    }

    @Test
    public void aResetThatFailsAfterTheScreenTurnedReportsOnTheNewScreen() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8080/reset?token=t"));
        java.util.List<Runnable> queued = new java.util.ArrayList<>();
        // AsyncTask work is queued instead of run, so the test starts the request itself after the
        // screen has been recreated.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ActivityController<ResetPasswordActivity> c = Robolectric.buildActivity(ResetPasswordActivity.class, link).setup();
        ((EditText) c.get().findViewById(R.id.reset_password)).setText("new");
        c.get().findViewById(R.id.reset_password_submit).performClick();
        c.recreate(); // the screen turns while the request runs
        // Stopping the server makes the queued request fail.
        server.stop();
        Thread request = new Thread(queued.get(0)); // off the main thread, as Android runs it
        request.start();
        request.join();
        // Idling the main looper delivers the task's result to the recreated screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.failed_to_reset_password), ShadowToast.getTextOfLatestToast());
        // The failure dialog is looked up by id 0 on the new instance returned by c.get().
        assertEquals(app.getString(R.string.reset_password_failure), message(shadowOf(c.get()).getDialogById(0)));
    }

    @Test
    public void logoutAndAccountExistsWipeAndReturnToWelcome() {
        for (String action : new String[] {"com.soltario.envelopes.Logout", "com.soltario.envelopes.Login"}) {
            // Each round first stores a uuid, the registered flag and one envelope, so the
            // assertions can see them cleared.
            app.appPreferences.edit().putString("household_uuid", "h1").putBoolean("is_registered", true).commit();
            db.envelopes.insertEnvelope("e1", "Food", 10, 1, 10, 0, "ENV_REG", "MON", "1", true, 1, null, 0, 1, null, 0);
            // Each action must end on FirstTime with the household uuid gone and no envelope rows
            // left.
            assertEquals(FirstTime.class.getName(), leave(action).getComponent().getClassName());
            assertNull(app.appPreferences.getString("household_uuid", null));
            assertFalse(db.envelopes.hasRows());
        }
    }

    @Test
    public void websiteOpensWithALoginTokenForRegisteredHouseholds() throws Exception {
        String uuid = registerOnServer(app, EMAIL, "secret", null);
        // Without a registered household the screen shows the not-registered dialog and starts
        // nothing.
        ManageHouseholdActivity unregistered = Robolectric.setupActivity(ManageHouseholdActivity.class);
        assertEquals(app.getString(R.string.dialog_website_not_registered_message), message(ShadowDialog.getLatestDialog()));
        assertNull(next(unregistered));

        app.appPreferences.edit().putString("household_uuid", uuid).putBoolean("is_registered", true).commit();
        ManageHouseholdActivity a = Robolectric.setupActivity(ManageHouseholdActivity.class);
        // Idling the main looper lets the pending work finish before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        String url = next(a);
        // The opened URL must start with the server address, the web login path and the query
        // parameter the test expects, and fetching it must return the household's login value held
        // by the server.
        assertTrue(url, url.startsWith(app.getString(R.string.api_server) + app.getString(R.string.api_web_login) + "?mmOcC8Sz2d="));
        assertTrue(RESTClient.get(url).contains(server.households.get(uuid).login));
        // The screen must close itself once the website has been opened.
        assertTrue(a.isFinishing());
    }
}
