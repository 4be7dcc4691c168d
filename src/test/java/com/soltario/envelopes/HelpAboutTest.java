/*
 * Covers the help, about and rating screens through Robolectric. Help pages are opened by number
 * through the helpPage extra, and About is checked for its version text, themed title and share
 * intent. The rate prompt is driven by RateThisApp over a database seeded with envelopes and
 * transactions, and its three buttons are checked for the preference each one writes. The
 * MainScreenActivity tests first write household and setup preferences before opening the main
 * screen.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.util.RateThisApp;
import com.soltario.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Help pages, about, terms, share and the rate prompt. */
@RunWith(AppTestRunner.class)
public class HelpAboutTest {
    private HelpActivity help(int page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class).putExtra("helpPage", page);
        return Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
    }

    @Test
    public void eachHelpPageShowsItsTexts() {
        // Pages 1 through 16 must each add at least one view to the help text layout.
        for (int page = 1; page <= 16; page++) {
            assertTrue("page " + page, help(page).helpTextLayout.getChildCount() > 0);
        }
        // Page 0 has no content: the screen finishes and opens About instead.
        HelpActivity none = help(0);
        assertTrue(none.isFinishing());
        assertEquals(AboutEEBAActivity.class.getName(), shadowOf(none).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheVersionAndShareSendsTheAppsText() {
        AboutEEBAActivity about = Robolectric.setupActivity(AboutEEBAActivity.class);
        String version = ((TextView) about.findViewById(R.id.versionText)).getText().toString();
        // Only the start is compared, so the text may carry more after the version string.
        assertTrue(version.startsWith(about.app.versionInfo));
        // The title is themed after the screen sets it (TitleBarThemer).
        assertEquals(about.getString(R.string.title_about), about.getActionBar().getTitle().toString());
        assertTrue(about.getActionBar().getTitle() instanceof android.text.Spanned);

        // Menu item id 15 is accepted by the handler and starts an ACTION_SEND whose text is the
        // download link.
        assertTrue(about.menuItemHandler.handleMenuItem(new RoboMenuItem(15)));
        Intent share = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(about.getString(R.string.download_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratePromptComesAfterTheCountedUsesAndRemembersEachAnswer() {
        EEBAApplication app = (EEBAApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.appPreferences;
        // delay_show_rate is set to the epoch so any postponement has already run out when the
        // prompt is checked.
        prefs.edit().putString("household_uuid", "house-1").putInt("get_started_step", 3)
                .putBoolean("did_show_register_prompt", true).putBoolean("agree_tos", true)
                .putBoolean("is_registered", true).putInt("envelope_limit", 100)
                .putInt("cached_gb_app_version", 1).putInt("household_show_rate_incomes", 0).putLong("last_attempt_sync", 1)
                .putString("delay_show_rate", Util.dateTimeFormat.format(new Date(0))).commit();
        EnvelopesDbAdapter db = DatabaseSingleton.getAdapter(app);
        RateThisApp rate = new RateThisApp(prefs, db);
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) {
            ids[i] = (int) db.envelopes.insertEnvelope("e" + i, "Env " + i, 10, i, 10, 0, "ENV_REG", "MON", "1", true, i, null, 0, 1, null, 0);
        }
        String now = Util.dateTimeFormat.format(new Date());
        // Nine spending transactions on the first envelope fall one short of what
        // shouldShowRatePopup needs.
        for (int i = 0; i < 9; i++) {
            db.transactions.insertTransaction(-1, "Shop", ids[0], null, null, "", "", "", now, null, null);
        }
        assertFalse(rate.shouldShowRatePopup(1)); // nine uses are not enough
        // The tenth transaction makes the prompt due.
        db.transactions.insertTransaction(-1, "Shop", ids[0], null, null, "", "", "", now, null, null);
        assertTrue(rate.shouldShowRatePopup(1));

        // Opening the main screen now shows the prompt as a dialog.
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.button_later).performClick();
        assertFalse(rate.shouldShowRatePopup(1)); // asked again only after the delay

        // Moving the delay back to the epoch makes the prompt due again before the next answer is
        // tried.
        prefs.edit().putString("delay_show_rate", Util.dateTimeFormat.format(new Date(0))).commit();
        main.showDialog(411);
        // Declining sets declined_to_rate, and the prompt is not due again even though the delay
        // has expired.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_no).performClick();
        assertTrue(prefs.getBoolean("declined_to_rate", false));
        assertFalse(rate.shouldShowRatePopup(1));

        prefs.edit().putBoolean("declined_to_rate", false).commit();
        // removeDialog drops the managed dialog so showDialog builds a new one instead of reusing
        // the dismissed instance.
        main.removeDialog(411);
        main.showDialog(411);
        // Accepting sets has_rated and opens the store details page for this package.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(prefs.getBoolean("has_rated", false));
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void updatePromptYesOpensThisAppsStorePage() {
        EEBAApplication app = (EEBAApplication) RuntimeEnvironment.getApplication();
        app.appPreferences.edit().putString("household_uuid", "house-1").putInt("get_started_step", 3)
                .putBoolean("did_show_register_prompt", true).commit();
        MainScreenActivity main = Robolectric.setupActivity(MainScreenActivity.class);
        // Message 8 posted to the screen's handler raises a dialog; idling the looper runs the
        // handler before the button is clicked.
        main.messageHandler.sendEmptyMessage(8);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        // After opening the store page, the main screen finishes.
        assertTrue(main.isFinishing());
    }
}
