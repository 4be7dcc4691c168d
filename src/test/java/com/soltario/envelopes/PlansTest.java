/*
 * Robolectric tests of the plans screen against the test server and helpers inherited from
 * ServerTestSupport. openPlans registers a household, stores it in preferences and opens the
 * screen, then waits until loading has settled. feed builds a purchase in the billing library's
 * JSON form and hands it to the activity's purchase listener, as if the store had reported it.
 * Each test then checks the server's paid flag, the stored limits, the dialogs or the started
 * intents.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.soltario.envelopes.checkers.EnvelopeLimitChecker;
import com.soltario.envelopes.sync.SyncService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** The plans screen, a purchase and its order post. */
@RunWith(AppTestRunner.class)
public class PlansTest extends ServerTestSupport {
    private String household;

    /**
     * The household must be on the server and in preferences before the activity is created, so
     * the screen loads plans for it.
     */
    private PlansActivity openPlans() throws Exception {
        household = registerOnServer(app, "pat@example.com", "secret", "");
        app.appPreferences.edit().putString("household_uuid", household).putBoolean("is_registered", true).commit();
        PlansActivity a = Robolectric.setupActivity(PlansActivity.class);
        TextView error = a.findViewById(R.id.plans_loading_offline_error);
        // waitFor polls until the condition holds. In this environment there is no store, so
        // loading ends with this small offline text; the first test shows the plans are already
        // filled in by then.
        waitFor(() -> a.getString(R.string.ALERT_OFFLINE_MESSAGE_SMALL).equals(error.getText().toString()));
        return a;
    }

    @Test
    public void thePlansComeFromTheServerAndWithNoStoreTheScreenStaysUnpaid() throws Exception {
        PlansActivity a = openPlans();
        assertEquals("plus_monthly", a.firstPlan.productId);
        assertEquals("plus_annual", a.secondPlan.productId);
        // With no store the subscribe buttons stay hidden. Nothing is marked paid on the server,
        // and no envelope_limit is stored.
        assertEquals(View.GONE, a.findViewById(R.id.plans_subscribe_buttons).getVisibility());
        assertFalse(a.verifying);
        assertFalse(server.households.get(household).paid);
        assertFalse(app.appPreferences.contains("envelope_limit"));
    }

    /** A purchase as the store would report it (the only way one arrives on this machine). */
    private static void feed(PlansActivity a, int state, String token) throws Exception {
        // productId comes from currentPlan, so callers set currentPlan before calling feed. A null
        // token drops purchaseToken from the JSON. For example, state 0 with "token-1" gives
        // ...,"purchaseState":0,"acknowledged":false,"purchaseToken":"token-1"}. The tests use 4
        // for the pending case and 0 for a completed one.
        String json = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.soltario.envelopes\",\"productId\":\""
                + a.currentPlan.productId + "\",\"purchaseState\":" + state + ",\"acknowledged\":false"
                + (token == null ? "" : ",\"purchaseToken\":\"" + token + "\"") + "}";
        // Response code 0 is the billing library's OK code, so the listener goes on to handle the
        // purchase list.
        a.purchaseUpdateListener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Collections.singletonList(new Purchase(json, "signature")));
    }

    @Test
    public void aPurchaseIsPostedToTheServerAndLiftsTheHouseholdsLimits() throws Exception {
        PlansActivity a = openPlans();
        // Eleven envelopes are enough for the checker to report the limit as exceeded before the
        // purchase, as the next assertion confirms.
        for (int i = 0; i < 11; i++) {
            db.envelopes.insertEnvelope("e" + i, "Envelope " + i, 0, 1, 10, 0, "ENV_REG", "MON", "1", true, i, null, 0, 1, null, 0);
        }
        assertTrue(new EnvelopeLimitChecker(app, db).isEnvelopeLimitExceeded());

        // The second plan is the annual product.
        a.currentPlan = a.secondPlan;
        feed(a, 0, "token-1");
        // The success layout is reached only after the server accepts the order. By then the
        // household is paid and the preferences hold limit 1000 and level 50.
        waitFor(() -> a.layout == PlansActivity.Layout.SUBSCRIBE_SUCCESS);
        assertTrue(server.households.get(household).paid);
        assertEquals(1000, app.appPreferences.getInt("envelope_limit", 0));
        assertEquals(50, app.appPreferences.getInt("subscription_level", 0));
        assertFalse(new EnvelopeLimitChecker(app, db).isEnvelopeLimitExceeded());

        // the sync it starts brings the server's paid state
        Intent sync = shadowOf(app).getNextStartedService();
        // The purchase started SyncService. The limit is then lowered to 10 by hand, so it can
        // only be back at 1000 if the sync restored it from the server.
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        app.appPreferences.edit().putInt("envelope_limit", 10).commit();
        sync(sync);
        assertEquals(1000, app.appPreferences.getInt("envelope_limit", 0));
        assertTrue(app.appPreferences.getBoolean(app.getString(R.string.key_subscription_is_active), false));
    }

    @Test
    public void aPendingPurchaseIsNotPostedAndOneTheServerRejectsShowsThePaymentError() throws Exception {
        PlansActivity a = openPlans();
        a.currentPlan = a.firstPlan;
        // The dialog left by openPlans is remembered. If the same dialog is still the latest after
        // the pending purchase, no progress dialog was shown and no order was posted.
        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        feed(a, 4, "token-2");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == offline); // no progress, no post

        // With no token the server rejects the order, and the activity stores an errorMessage.
        feed(a, 0, null); // the server finds no purchase token
        waitFor(() -> a.errorMessage != null);
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.ALERT_PAYMENT_ERROR), shadowOf(error).getMessage().toString());
        assertFalse(server.households.get(household).paid);
        assertFalse(app.appPreferences.contains("envelope_limit"));
        // After the failure the screen stays on the plans layout, and no limit is written.
        assertEquals(PlansActivity.Layout.PLANS, a.layout);

        // The positive button starts a send intent for a report; idling the looper runs the
        // click's posted work. The body ends with the server's error text.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("Error message: Server error"));
    }

    @Test
    public void offlineTheScreenSaysSoAndCanBeLeft() {
        // A null active network makes the device look offline from the start. Both the dialog and
        // the inline text should show the initial offline messages, and back still finishes the
        // screen.
        shadowOf((ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PlansActivity a = Robolectric.setupActivity(PlansActivity.class);
        assertEquals(a.getString(R.string.ALERT_OFFLINE_MESSAGE_INITIAL),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(a.getString(R.string.ALERT_OFFLINE_MESSAGE_INITIAL_SMALL),
                ((TextView) a.findViewById(R.id.plans_loading_offline_error)).getText().toString());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
