/*
 * Checks the subscription-driven parts of the app by writing preference state, building a screen
 * with Robolectric, and reading back what it stored, showed or started. The status helper writes
 * the flags that choose an upsell, main builds the main screen over a chosen number of envelopes,
 * and expiring stores a one-time subscription end date. Each helper writes before the screen it
 * feeds is built, and all of them share the inherited app preferences and database. The billing
 * test instead registers a household on the test server and waits for the settings screen's answer
 * to land in preferences.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** Subscription info, upsell, the limit and expiry checks of the main screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = ManagedDialogShadow.class)
public class SubscriptionTest extends ServerTestSupport {

    @Test
    public void billingInfoStoresTheServersStateAndWithNoEndDateOffersSupport() throws Exception {
        // The settings screen is built only after a household id is stored; the id comes from
        // registering a fresh user on the test server.
        app.appPreferences.edit().putString("household_uuid", registerOnServer(app, "sam@example.com", "pw", "")).commit();
        EEBAPreferencesActivity settings = Robolectric.buildActivity(EEBAPreferencesActivity.class).setup().get();
        ListView list = settings.getListView();
        // Walks every preference row and clicks the one whose title is the billing-info string,
        // passing a freshly built row view; if no title matched, nothing would be clicked and the
        // wait below would not see the key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (settings.getString(R.string.BILLING_INFO_ERROR).equals(String.valueOf(((Preference) list.getAdapter().getItem(i)).getTitle()))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        // The server's answer arrives asynchronously, so the test polls until the name key exists
        // before it reads the stored name, id and active flag.
        waitFor(() -> app.appPreferences.contains(app.getString(R.string.pref_key_lastSubscriptionName)));
        assertEquals("Free", app.appPreferences.getString(app.getString(R.string.pref_key_lastSubscriptionName), null));
        assertEquals(10, app.appPreferences.getInt(app.getString(R.string.pref_key_lastSubscriptionId), 0));
        assertFalse(app.appPreferences.getBoolean(app.getString(R.string.pref_key_lastSubscriptionIsActive), true));

        // a free household has no end date: the screen offers support instead of the renewal date
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && settings.getString(R.string.BILLING_INFO_ERROR_DESCRIPTION).equals(
                        String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // Idling the main looper after the positive click lets posted work run before the started
        // activity is read; the first EXTRA_EMAIL recipient must be the support address.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(settings.getString(R.string.SUPPORT_EMAIL), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /** The status flags as the household sync stores them. */
    private void status(boolean registered, boolean paid, boolean unlimited, boolean paidOnce, int daysLeft) {
        // The end date is today plus daysLeft in the calendar's day field, so 0 stores today and 3
        // stores a date three days ahead, formatted with Util.isoDateFormat.
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, daysLeft);
        // commit writes synchronously, so the flags are in place before the next screen is built;
        // is_registered is a literal key while the other four come from string resources.
        app.appPreferences.edit().putBoolean("is_registered", registered).putBoolean(app.getString(R.string.isPaid), paid)
                .putBoolean(app.getString(R.string.isUnlimited), unlimited).putBoolean(app.getString(R.string.hasPaidOnce), paidOnce)
                .putString(app.getString(R.string.active_short_term_sub_until), Util.isoDateFormat.format(until.getTime())).commit();
    }

    /** The envelope editor's help page: its upsell button's text, or null when it has none. */
    private String helpUpsell() {
        // A new help screen is built on every call, so each one reads the flags the latest status
        // call wrote.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                new Intent(app, HelpActivity.class).putExtra("helpPage", 13)).setup().get();
        Button upsell = help.findViewById(R.id.upsell_button);
        // A button that is not visible counts as no upsell; a visible one must start PlansActivity
        // when clicked before its text is returned.
        if (upsell.getVisibility() != View.VISIBLE) {
            return null;
        }
        upsell.performClick();
        assertEquals(PlansActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
        return upsell.getText().toString();
    }

    @Test
    public void eachSubscriptionStatusGetsItsUpsell() {
        // Never paid and paid once, both without an active payment, get two different upsell
        // texts, so hasPaidOnce alone separates them.
        status(true, false, false, false, 0);
        assertEquals(app.getString(R.string.upsell_envelopes_NEVER_PAID_text), helpUpsell());
        status(true, false, false, true, 0);
        assertEquals(app.getString(R.string.upsell_envelopes_CANCELED_OR_EXPIRED_SUB_text), helpUpsell());
        // Three days left on a paid, limited subscription gets the short-term text while thirty
        // days gets none, so the cut-off lies between the two.
        status(true, true, false, true, 3);
        assertEquals(app.getString(R.string.upsell_envelopes_ACTIVE_SHORT_TERM_SUB_text), helpUpsell());
        status(true, true, false, true, 30); // more than a week left
        assertNull(helpUpsell());
        // Unlimited shows no upsell even with zero days left, so it outranks the end date.
        status(true, true, true, true, 0);
        assertNull(helpUpsell());
    }

    /** The envelopes tab of a household set up on this device, with n monthly envelopes. */
    private MainScreenActivity main(int envelopes) {
        // The set-up keys are stored before the activity is created, so the screen finds them when
        // it starts.
        app.appPreferences.edit().putString("household_uuid", "h").putInt("get_started_step", 3)
                .putBoolean("did_show_register_prompt", true).putBoolean("agree_tos", true).commit();
        for (int i = 0; i < envelopes; i++) {
            // Rows are added to the same database on each call, so main(7) followed by main(1)
            // leaves eight envelopes; uuids and names differ by the index i, which is also passed
            // as a later argument.
            db.envelopes.insertEnvelope("e" + i, "Envelope " + i, 0, 1, 10, 0, "ENV_REG", "MON", "1", true, i, null, 0, 1, null, 0);
        }
        MainScreenActivity a = Robolectric.setupActivity(MainScreenActivity.class);
        // Idling runs the work the screen posted while starting, before the caller inspects its
        // list or dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static Button upsellIn(MainScreenActivity a) {
        // The list is found through the parent of amt_remaining_layout, then the first adapter
        // item that is itself a Button is returned; null means the list holds no upsell.
        ListView list = (ListView) ((View) a.findViewById(R.id.amt_remaining_layout).getParent()).findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Button) {
                return (Button) list.getAdapter().getItem(i);
            }
        }
        return null;
    }

    @Test
    public void nearTheEnvelopeLimitAnUnregisteredUserIsSentToRegister() {
        status(false, false, false, false, 0);
        // Seven envelopes show no upsell; the next main call adds one to the same rows, and at
        // eight the register upsell appears.
        assertNull(upsellIn(main(7)));
        MainScreenActivity a = main(1); // 8 of 10
        Button upsell = upsellIn(a);
        assertEquals(app.getString(R.string.upsell_envelopes_NOT_REGISTERED_text), upsell.getText().toString());
        // Each getNextStartedActivity call removes one intent, so looping until null empties the
        // queue and the read after the click sees only what the click started.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the main screen's own start-up screens
        }
        upsell.performClick();
        assertEquals(UserRegister.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overTheLimitsTheMainScreenSaysSoAndKeepsTheEditorsShut() {
        // Two accounts and eleven envelopes go past the numbers the two limit messages are
        // formatted with, 1 and 10.
        db.accounts.insertAccount("a1", "Checking", "ASSET", 10, 1, true, 1, null, 0);
        db.accounts.insertAccount("a2", "Savings", "ASSET", 10, 1, true, 2, null, 0);
        MainScreenActivity a = main(11);
        // Each expected text must match the message of some dialog shown so far; dialogs that are
        // not AlertDialogs yield null from message and never match.
        for (String limit : new String[] {a.getString(R.string.limit_envelopes_message, 10), a.getString(R.string.limit_accounts_message, 1)}) {
            assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> limit.equals(message(d))));
        }
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the main screen's own start-up screens
        }
        // While over the limits, neither menu item 19 nor 18 starts an activity.
        a.onOptionsItemSelected(new RoboMenuItem(19));
        a.onOptionsItemSelected(new RoboMenuItem(18));
        assertNull(shadowOf(a).getNextStartedActivity());

        // Raising both stored limits to 1000 on the live screen lets item 19 start an activity, so
        // the limits are read when the item is chosen, not only at start-up.
        app.appPreferences.edit().putInt("envelope_limit", 1000).putInt("account_limit", 1000).commit();
        a.onOptionsItemSelected(new RoboMenuItem(19));
        assertNotNull(shadowOf(a).getNextStartedActivity());
    }

    private static String message(Dialog d) {
        return d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage()) : null;
    }

    /**
     * The returned calendar is reset from the stored string, so it holds exactly what that string
     * parses to rather than the current time of day.
     */
    private Calendar expiring(int daysLeft) throws Exception {
        Calendar end = Calendar.getInstance();
        end.add(Calendar.DAY_OF_MONTH, daysLeft);
        String date = Util.isoDateFormat.format(end.getTime());
        app.appPreferences.edit().putString(app.getString(R.string.key_subscription_type), "one-time")
                .putString(app.getString(R.string.key_subscription_end_date), date).commit();
        end.setTime(Util.isoDateFormat.parse(date));
        return end;
    }

    @Test
    public void anExpiringOneTimeSubscriptionRemindsItsUser() throws Exception {
        // The expected alarm is three days before the end at hour 4: with the end 30 days out,
        // that is 27 days out at hour 4 with the rest of the parsed time kept, compared in
        // milliseconds.
        Calendar remind = expiring(30);
        main(0);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        remind.add(Calendar.DAY_OF_MONTH, -3);
        remind.set(Calendar.HOUR_OF_DAY, 4);
        assertEquals(remind.getTimeInMillis(), shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);

        // This overwrites the earlier end date with one two days out, and main(0) adds no
        // envelopes; the notice is the first shown dialog that has a renew button.
        Calendar end = expiring(2); // within the three days' notice
        MainScreenActivity a = main(0);
        Dialog notice = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.renew_button) != null).findFirst().get();
        assertEquals(a.getString(R.string.subscription_ends_on, Util.longDateFormat.format(end.getTime())),
                ((TextView) notice.findViewById(R.id.TextView01)).getText().toString());
        // Choosing later must store a last_death_prompt value above the default 0.
        notice.findViewById(R.id.later_button).performClick();
        assertTrue(app.appPreferences.getLong("last_death_prompt", 0) > 0);
    }
}
