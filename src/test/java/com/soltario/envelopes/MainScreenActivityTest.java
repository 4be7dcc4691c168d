/*
 * Robolectric tests of how the main screen starts. With no saved household, the activity finishes
 * and starts the welcome screen. With a household seeded in preferences and the database, it shows
 * a four-page pager whose envelopes and accounts pages list the seeded rows. The helper
 * currentFragment finds the fragment behind a page. The helpers listText and viewText turn a
 * list's rows into one string, so the tests can search it for names.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.fragments.AccountsFragment;
import com.soltario.envelopes.fragments.EnvelopesFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class MainScreenActivityTest {
    @Test
    public void freshInstallLandsOnTheWelcomeScreen() {
        // setup() drives the activity through create, start and resume. Preferences are empty
        // here, so the screen should finish at once and hand off to another activity.
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        assertTrue(main.isFinishing());
        // The shadow records each startActivity call. A null here would mean nothing was started,
        // and the next line would then fail the test with a NullPointerException.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstTime.class.getName(), next.getComponent().getClassName());

        // The welcome screen is built from the recorded intent, so it starts as it would after the
        // hand-off.
        FirstTime welcome = Robolectric.buildActivity(FirstTime.class, next).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.register).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.login).getVisibility());
    }

    @Test
    public void householdSetUpShowsTheFourTabs() {
        EEBAApplication app = (EEBAApplication) RuntimeEnvironment.getApplication();
        // These values must be committed before the activity is built because it reads them during
        // create. commit() writes them synchronously.
        app.appPreferences.edit().putString("household_uuid", "house-1").putInt("get_started_step", 3)
                .putBoolean("did_show_register_prompt", true).putBoolean("agree_tos", true)
                .putBoolean("use_accounts", true).putBoolean("accounts_available", true).commit();
        // The rows are inserted before the activity exists, so the lists load them on their first
        // query.
        EnvelopesDbAdapter db = DatabaseSingleton.getAdapter(app);
        db.envelopes.insertEnvelope("env-1", "Groceries", 120, 1, 200, 0, "ENV_REG", "MON", "1", true, 1, null, 0, 1, null, 0);
        db.envelopes.insertEnvelope("env-2", "Rent", 900, 2, 900, 0, "ENV_REG", "MON", "1", true, 2, null, 0, 1, null, 0);
        db.accounts.insertAccount("acc-1", "Checking", "ASSET", 1020, 1, true, 1, null, 0);

        ActivityController<MainScreenActivity> controller = Robolectric.buildActivity(MainScreenActivity.class).setup();
        MainScreenActivity main = controller.get();
        ViewPager pager = main.findViewById(R.id.pager);
        // The count of four must match the heading array; the title of page 3 is checked against
        // the fourth entry of tab_headings.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(main.getResources().getStringArray(R.array.tab_headings)[3], pager.getAdapter().getPageTitle(3));

        // Runs the tasks posted to the main looper, so the pager attaches its fragments and their
        // lists load before they are read.
        ShadowLooper.idleMainLooper();
        Fragment envelopes = currentFragment(main, pager);
        assertTrue(envelopes instanceof EnvelopesFragment);
        assertTrue(listText(((EnvelopesFragment) envelopes).getListView()).contains("Groceries"));

        // Page index 2 is expected to hold the accounts list; the idle that follows lets that
        // page's fragment load its rows.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        Fragment accounts = currentFragment(main, pager);
        assertTrue(accounts instanceof AccountsFragment);
        assertTrue(listText(((AccountsFragment) accounts).getListView()).contains("Checking"));
    }

    private static Fragment currentFragment(MainScreenActivity main, ViewPager pager) {
        // Asks the adapter for the object at the current page index. The cast holds only while the
        // pager's pages are fragments.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private static String listText(ListView list) {
        StringBuilder text = new StringBuilder();
        // getView gets a null convertView, so a fresh row view is built for each position; the
        // rows are joined with newlines.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            text.append(viewText(list.getAdapter().getView(i, null, list))).append('\n');
        }
        return text.toString();
    }

    private static String viewText(View view) {
        // TextViews give their text directly, and view groups join their children's text with
        // spaces. Any other view adds an empty string. For example, a row holding two TextViews
        // with "Groceries" and "120" yields "Groceries 120 ".
        if (view instanceof android.widget.TextView) {
            return ((android.widget.TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                text.append(viewText(((android.view.ViewGroup) view).getChildAt(i))).append(' ');
            }
        }
        return text.toString();
    }
}
