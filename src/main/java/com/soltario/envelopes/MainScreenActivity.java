/*
 * Drives the app's main tabbed screen, where a budget household is shown across four ViewPager
 * tabs with a floating add button and a menu that is rebuilt for the current tab. onCreate sets
 * the theme, action bar, tabs and app.appPreferences, and later lifecycle methods and menus read
 * those preferences. Each onResume either sends an unfinished setup back to FirstTime or starts a
 * forced sync and then walks the registration prompt, budget reminder and subscription-expiry
 * checks. syncReceiver is registered in onResume and unregistered in onPause, and it reacts to
 * sync broadcasts by closing dialogs, rescheduling the budget alarm or wiping local data. Logout
 * and the new-user login path both run LogoutAndWipeTask, which clears preferences, cancels the
 * running sync and reloads the database before returning to FirstTime.
 */
package com.soltario.envelopes;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.soltario.envelopes.adapters.MainTabsPagerAdapter;
import com.soltario.envelopes.appwidget.EEBAAppWidgetProvider;
import com.soltario.envelopes.checkers.AccountLimitChecker;
import com.soltario.envelopes.checkers.EnvelopeLimitChecker;
import com.soltario.envelopes.checkers.SubscriptionExpiringChecker;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.manage.EditAccountsActivity;
import com.soltario.envelopes.manage.EditEnvelopesActivity;
import com.soltario.envelopes.sync.PostNowTask;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.envelopes.sync.UpdateManager;
import com.soltario.envelopes.widgets.RecordNowDialogFragment;
import com.soltario.util.LocaleUtil;
import com.soltario.util.RESTClient;
import com.soltario.util.RateThisApp;
import com.soltario.util.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;
import com.nullwire.trace.DefaultExceptionHandler;
import com.nullwire.trace.ExceptionHandler;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class MainScreenActivity extends EEBAFragmentActivity implements RecordNowDialogFragment.RecordNowDialogListener {

    public ViewPager viewPager;
    /**
     * Whether the add-funds hint has been shown; it is kept across recreation under the
     * "SHOWED_ADD_FUNDS_HINT" key in onSaveInstanceState and read back in onCreate and
     * onRestoreInstanceState.
     */
    public boolean showedAddFundsHint = false;
    /**
     * Hidden and disabled on tab 3 by onPrepareOptionsMenu, and shown and enabled again on any
     * other tab.
     */
    public FloatingActionButton addButton;
    /**
     * Handed to UpdateManager.checkForUpdate in onResume; a message with what == 8 opens dialog
     * 102.
     */
    public final Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Messages that arrive after the activity has started finishing are dropped, because a
            // dialog can't be shown on a finishing activity.
            if (!isFinishing()) {
                switch (msg.what) {
                  case 8:
                      showDialog(102);
                      break;
                }
                super.handleMessage(msg);
            }
        }
    };

    @Override
    public final void onRecordNow(String transactionId, String transactionType) {
        // ALC, INC, DPT and PRN transactions are posted at once by PostNowTask, and any other type
        // is marked pending and left to a forced SyncService run.
        if ("ALC".equals(transactionType) || "INC".equals(transactionType) ||
          "DPT".equals(transactionType) || "PRN".equals(transactionType)) {
            new PostNowTask(this).execute(transactionId);
        } else {
            Toast.makeText(this, getText(R.string.transaction_record_now_toast), Toast.LENGTH_SHORT).show();
            dbAdapter.transactions.markPending(transactionId);
            Intent intent = new Intent(this, SyncService.class);
            // The force flag together with the transaction-sync flag asks SyncService to sync
            // transactions now instead of waiting for its normal schedule.
            intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
            intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_TRANSACTION_SYNC", true);
            this.startService(intent);
        }
        PagerAdapter adapter = viewPager.getAdapter();
        // Refreshes the tab fragments so that the transaction's new state is shown.
        adapter.notifyDataSetChanged();
    }

    // Clears the preferences and wipes the local database, then returns to FirstTime.
    public class LogoutAndWipeTask extends AsyncTask<Integer, Object, Integer> {

        /**
         * Closes the logout confirmation (300) before dialog 407 opens, so only one of them is on
         * screen while the wipe runs.
         */
        @Override
        public final void onPreExecute() {
            removeDialog(300);
            showDialog(407);
        }

        @Override
        public final Integer doInBackground(Integer... params) {

                Context context = MainScreenActivity.this;
                // Both the application's preferences and the default SharedPreferences are
                // cleared; is_registered is then written back as false so the next launch sees an
                // unregistered device.
                app.clearPreferences();

            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(context).edit();
            editor.clear();
            editor.putBoolean(context.getString(R.string.pref_is_registered_key), false);
            // commit() writes synchronously, which is acceptable here because this runs on the
            // background thread.
            editor.commit();

            // Cancel any running sync before the database is wiped.
            AsyncTask task;
            // Reads the static SyncService.syncTask on each pass and keeps cancelling while it is
            // unfinished; the loop ends once the field is null or the task reports FINISHED, so
            // the database is not reloaded under a running sync.
            while ((task = SyncService.syncTask) != null) {
                if (task.getStatus() != AsyncTask.Status.FINISHED) {
                    task.cancel(true);
                } else {
                    break;
                }
            }

            Log.d("MainScreenActivity", "wipeDatabase");
            // Runs only after the preferences are cleared and the sync is stopped; its result
            // becomes the task's result and is passed to onPostExecute, where it is not used.
            int result = dbAdapter.loadAll();
            return result;
        }

        @Override
        public final void onPostExecute(Integer result) {
            // Back on the UI thread: removes dialog 407, then FirstTime replaces this screen and
            // finish() takes it off the back stack.
            removeDialog(407);
            startActivity(new Intent(MainScreenActivity.this, FirstTime.class));
            finish();
        }
    }

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Reads the hint flag back after a configuration change, defaulting to false on a
            // fresh start.
            showedAddFundsHint = savedInstanceState.getBoolean("SHOWED_ADD_FUNDS_HINT", false);
        }
        ExceptionHandler.a(this, this.getString(R.string.email_address) +
                this.getString(R.string.official_release_email_subject) +
                this.getString(R.string.error_report_email_text));

        // The theme has to be set before setContentView so that the theme attributes resolved
        // below and in the layout use app.themeId.
        setTheme(app.themeId);
        setContentView(R.layout.main_tab_screen);
        menuItemHandler.helpPage = 2;

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            Resources.Theme theme = getTheme();
            ThemeResolver r = new ThemeResolver(theme);
            // ThemeResolver reads colour attributes from the current theme, so the action bar,
            // tabs and title follow the selected theme and not fixed colours.
            int primary_color = r.resolveData(R.attr.colorPrimary);
            actionBar.setBackgroundDrawable(new ColorDrawable(primary_color));
            actionBar.setHomeButtonEnabled(false);
            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_USE_LOGO |
                            ActionBar.DISPLAY_SHOW_HOME |
                            ActionBar.DISPLAY_SHOW_TITLE
            );

            Drawable icon = getResources().getDrawable(R.drawable.abc_ic_ab_back_material, getTheme());
            if (icon != null) {
                // The back arrow is tinted with actionBarTextColor so it matches the title colour
                // set in updateActionBarTitle.
                icon.setColorFilter(r.resolveData(R.attr.actionBarTextColor), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(icon);
            }

            // No action bar elevation.
            actionBar.setElevation(0f);
        }

        String[] mTitles = getResources().getStringArray(R.array.tab_headings);
        MainTabsPagerAdapter tabsAdapter = new MainTabsPagerAdapter(getSupportFragmentManager());
        // The tab titles come from the tab_headings array, and their order gives the tab indexes 0
        // to 3 that onPrepareOptionsMenu switches on.
        tabsAdapter.tabTitles = mTitles;
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(tabsAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Changing tabs invalidates the menu, so onPrepareOptionsMenu runs again and
                // builds the items for the new tab.
                invalidateOptionsMenu();
            }
        });
        SlidingTabLayout slidingTabs = (SlidingTabLayout) findViewById(R.id.tabs);
        Resources.Theme theme = getTheme();
        ThemeResolver r = new ThemeResolver(theme);
        int tabs_background = r.resolveData(R.attr.tabsBackgroundColor);
        slidingTabs.setBackgroundColor(tabs_background);
        slidingTabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                // Called for each tab indicator and resolves the colour from the theme each time
                // instead of caching it.
                ThemeResolver r = new ThemeResolver(getTheme());
                return r.resolveData(R.attr.tabsScrollColor);
            }
        });
        int tabs_text = r.resolveData(R.attr.tabsTextColor);
        slidingTabs.setTabTextColor(tabs_text);
        int tabs_selected_text = r.resolveData(R.attr.tabsTextSelectedColor);
        slidingTabs.setTabTextSelectedColor(tabs_selected_text);
        // Must follow setAdapter above, because the tab strip builds its tabs from the pager's
        // adapter.
        slidingTabs.setViewPager(viewPager);

        updateActionBarTitle();
        addButton = (FloatingActionButton) findViewById(R.id.fab_add);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MainScreenActivity.this, TransactionAdd.class);
                // Request code 2 tags the result of TransactionAdd when it comes back to this
                // activity.
                startActivityForResult(i, 2);
            }
        });

        // app.appPreferences is assigned here; onResume, onPrepareOptionsMenu, scheduleBudgetAlarm
        // and updateActionBarTitle all read it, so they rely on this line having run first.
        app.appPreferences = getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
        String householdUUID = app.appPreferences.getString("household_uuid", "");
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            // The rate prompt (dialog 411) is considered only for a set-up household, that is a
            // non-empty household_uuid, and RateThisApp decides from the installed version code.
            if (!"".equals(householdUUID))
                if (new RateThisApp(app.appPreferences, dbAdapter).shouldShowRatePopup(versionCode)) {
                    showDialog(411);
                }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("MainScreenActivity", "No Package Manager Found");
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Refreshes the currency format on every resume.
        LocaleUtil.getCurrencyFormat(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction("LOAD_TRANSACTIONS_BATCH_DONE");
        filter.addAction("INTENT_DEVICE_BLOCKED");
        filter.addAction("INTENT_SYNC_FAILED");
        filter.addAction("INTENT_TRANSACTIONS_UPDATED");
        filter.addAction("INTENT_ACCOUNTS_ENABLED");
        filter.addAction("INTENT_SYNC_COMPLETE");
        // On API 33+ the receiver is registered with an explicit export flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(syncReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(syncReceiver, filter);
        }

        // Runs on every resume, and a result may come back through messageHandler.
        UpdateManager.checkForUpdate(this, messageHandler);

        String householdUUID = app.appPreferences.getString("household_uuid", "");
        int step = app.appPreferences.getInt("get_started_step", 0);
        // Setup counts as finished only with a stored household_uuid and get_started_step at 3 or
        // more, for example step 2 forwards to FirstTime. The limit checks and widget broadcast
        // after this if/else still run on both branches.
        if ("".equals(householdUUID) || step < 3) {
            // we should forward the user on to FirstTime
            Log.d("MainScreenActivity", "MainScreenActivity is forwarding to FirstTime");
            startActivity(new Intent(this, FirstTime.class));
            finish();
        } else {
            updateActionBarTitle();
            long lastAttemptSync = app.appPreferences.getLong("last_attempt_sync", 0);
            boolean isRegistered = app.appPreferences.getBoolean("is_registered", false);

            // last_attempt_sync still at 0 for a registered user means no sync has been tried yet,
            // so dialog 109 stays open until syncReceiver gets a batch-done, failed or updated
            // broadcast.
            if (lastAttemptSync == 0 && isRegistered) {
                showDialog(109);
            }
            // Attempt sync.
            Intent intent = new Intent(this, SyncService.class);
            intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
            intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_CHECK_SUBSCRIPTION", true);
            try {
                startService(intent);
            } catch (Exception e) {
                // A failure to start the service is reported through the exception handler and
                // does not crash the resume.
                DefaultExceptionHandler.a("MainScreenActivity error starting SyncService", e);
                ExceptionHandler.c(this);
            }

            boolean didShowRegisterPrompt = app.appPreferences.getBoolean("did_show_register_prompt", false);
            // Until the register prompt has been shown: online and TOS not agreed opens
            // UserRegister, online and agreed shows dialog 423, offline and not agreed shows 422,
            // offline and agreed shows nothing. Only after that are the budget alarm and expiry
            // checks reached.
            if (!didShowRegisterPrompt) {
                boolean agreeToTOS = app.appPreferences.getBoolean("agree_tos", false);
                if (RESTClient.isOnline(this)) {
                    if (!agreeToTOS) {
                        startActivity(new Intent(this, UserRegister.class));
                    } else {
                        showDialog(423);
                    }
                } else if (!agreeToTOS) {
                    showDialog(422);
                }
            } else {
                scheduleBudgetAlarm();
                EEBAApplication a = app;
                SubscriptionExpiringChecker checker = new SubscriptionExpiringChecker();
                checker.app = a;
                checker.activity = this;
                boolean shouldEnable;
                try {
                    // Any exception in the eligibility check or while reading the reminder time
                    // leaves shouldEnable false, so no expiry dialog appears.
                    shouldEnable = checker.isEligibleForExpiryNotice();
                    if (shouldEnable) {
                        // We have a schedule for the date specified, and it has passed.
                        Calendar next = checker.getExpiryReminderTime();
                        Date now = new Date();
                        // The notice is due once the current time is past the reminder time; for
                        // example, a reminder set for yesterday shows dialog 424 now.
                        shouldEnable = now.after(next.getTime());
                    }
                } catch (Exception ignored) {
                    shouldEnable = false;
                }
                if (shouldEnable) {
                    showDialog(424);
                } else {
                    // When no notice is due yet but the user is eligible and the reminder time is
                    // still ahead, an alarm is set for that time instead.
                    boolean scheduleReminder = false;
                    try {
                        if (checker.isEligibleForExpiryNotice()) {
                            Calendar next = checker.getExpiryReminderTime();
                            Date now = new Date();
                            scheduleReminder = !now.after(next.getTime());
                        }
                    } catch (Exception ignored) { }
                    if (scheduleReminder) {
                        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
                        alarmIntent.putExtra("alarm_type", 1);
                        // Request code 0 and AlarmReceiver match the PendingIntent in
                        // scheduleBudgetAlarm, and intent equality ignores extras, so both resolve
                        // to one PendingIntent. Setting either alarm replaces the other, and
                        // FLAG_UPDATE_CURRENT puts in the newer alarm_type.
                        PendingIntent sender = PendingIntent.getBroadcast(this, 0, alarmIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
                        Long reminderTime = null;
                        try {
                            reminderTime = checker.getExpiryReminderTime().getTimeInMillis();
                        } catch (ParseException ignored) { }
                        // AlarmManager.RTC uses wall-clock time and does not wake the device, so
                        // the broadcast may come when the device next wakes.
                        am.set(AlarmManager.RTC, reminderTime.longValue(), sender);
                    }
                }
            }
        }

        EEBAApplication a = app;
        EnvelopesDbAdapter dbAdapter = this.dbAdapter;
        // Dialogs 425 and 426 are shown on every resume while the envelope or account limit is
        // exceeded.
        if (new EnvelopeLimitChecker(a, dbAdapter).isEnvelopeLimitExceeded()) {
            showDialog(425);
        }
        a = app;
        dbAdapter = this.dbAdapter;
        if (new AccountLimitChecker(a, dbAdapter).isAccountLimitExceeded()) {
            showDialog(426);
        }

        // Update any widgets.
        Intent i = new Intent(this, EEBAAppWidgetProvider.class);
        i.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
        // Asks the app widget provider to reset, so home-screen widgets reflect any data changed
        // while this screen was away.
        this.sendBroadcast(i);
    }

    @Override
    public final void onPause() {
        // Pairs with the registration in onResume; the receiver is only registered while the
        // activity is resumed.
        unregisterReceiver(syncReceiver);
        super.onPause();
    }

    /**
     * Sets a reminder alarm (alarm_type 0) for the next budget drop when warnings are on, the
     * visible envelopes hold less than their total start amount, and no allocation or income was
     * created today. It is called from onResume and after a transactions-updated broadcast.
     */
    public final void scheduleBudgetAlarm() {
        EEBAApplication a = app;
        EnvelopesDbAdapter dbAdapter = this.dbAdapter;
        boolean forwardWarnings = true;

        forwardWarnings = a.defaultPreferences.getBoolean(getString(R.string.settings_forward_warnings_key), forwardWarnings);
        boolean notPositive = true;
        double accountsTotal = 0.0;
        double target;

        // Sums current_amount over visible regular and debt-payment envelopes. Grouping by a
        // constant makes SQLite return no row when nothing matches, and accountsTotal then stays
        // 0.0.
        Cursor c = dbAdapter.envelopes.db.query(
                "envelopes",
                new String[] {
                        "SUM(current_amount) as total",
                },
                "type IN ('ENV_REG', 'ENV_DT_PMT') AND visible = 1",
                null,
                "'x'",
                null,
                null
        );
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            accountsTotal = c.getDouble(c.getColumnIndex("total"));
        }
        if (c != null) {
            c.close();
        }
        target = dbAdapter.envelopes.getTotalStartAmount();
        // For example, 480.0 held against a 500.0 start total keeps notPositive true, so a
        // reminder can be scheduled.
        if (accountsTotal >= target) {
            // We have enough money, no reminder is necessary.
            notPositive = false;
        }
        // Checks whether an allocation or income was created after the start of today.
        AbstractObject transactions = dbAdapter.transactions;
        // Counts child transactions whose parent is an allocation, or an income not into an
        // ENV_INC envelope, that is neither deleted nor in a MAT status and was created later than
        // SQLite's DATE('now'), the current UTC date.
        String droppedQuery = "select count(*) \nfrom transactions t left join transactions p on (t.parent_id = p.uuid) \n"
                + "left join envelopes e on (t.envelope_id = e._id) \n"
                + "where p.status != 'DEL' and p.status not like 'MAT%' \n"
                + "and (p.type = 'ALC' or (p.type = 'INC' and e.type != 'ENV_INC')) \n"
                + "and p.created > DATE('now')";
        Cursor dropped = transactions.db.rawQuery(droppedQuery, null);
        // Each check short-circuits, so getInt(0) is read only on a row that exists; a count above
        // zero means the budget was already dropped today.
        boolean budgetWasDropped = dropped != null && dropped.getCount() > 0 && dropped.moveToFirst()
                && dropped.getInt(0) > 0;
        if (dropped != null) {
            dropped.close();
        }
        if (forwardWarnings && !budgetWasDropped && notPositive) {

            Intent i = new Intent(this, AlarmReceiver.class);
            i.putExtra("alarm_type", 0);
            PendingIntent sender = PendingIntent.getBroadcast(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Schedule the alarm!
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // Only the hour is set, so minutes and seconds stay at their current values; each
            // period branch below then moves the day.
            Calendar alarmTime = Calendar.getInstance();
            // Fire early in the day.
            alarmTime.set(Calendar.HOUR_OF_DAY, 4);
            Calendar now = Calendar.getInstance();
            // With no preference stored, the budget is monthly on day 1.
            String budgetPeriod = a.appPreferences.getString("budget_period", "MON");
            String budgetPeriodExtra = a.appPreferences.getString("budget_period_extra", "1");
            if ("MON".equals(budgetPeriod)) {
                int day = 1;
                try {
                   day = Integer.parseInt(budgetPeriodExtra);
                } catch (NumberFormatException nfe) {
                    // ignore
                }
                alarmTime.set(Calendar.DAY_OF_MONTH, day);
                // For example, day 1 with today the 15th sets the 1st and moves it one month
                // ahead; on the 1st itself it also moves ahead, because the check uses >=.
                if (now.get(Calendar.DAY_OF_MONTH) >= day) {
                    // If we have already passed the date for this month's budget drop, shift ahead one month.
                    alarmTime.add(Calendar.MONTH, 1);
                }
            } else if ("WEK".equals(budgetPeriod)) {
                int extra = 0;
                try {
                    // The stored weekday number is offset by 8 and compared with
                    // Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7). With extra "1" the value is
                    // 9: on a Sunday the gap is 8, reduced to 1; on a Monday it is 7 and stays 7.
                    extra = Integer.parseInt(budgetPeriodExtra) + 8;
                } catch (NumberFormatException nfe) {
                    // ignore
                }
                int daysFromNow = extra - now.get(Calendar.DAY_OF_WEEK);
                if (daysFromNow > 7) {
                    daysFromNow = daysFromNow - 7;
                }
                alarmTime.add(Calendar.DAY_OF_MONTH, daysFromNow);
            } else if ("E2W".equals(budgetPeriod)) {
                // The start date follows the underscore; step forward in two-week periods until past now.
                try {
                    // Only the text after the first underscore is used; with no underscore indexOf
                    // gives -1 and substring(0) keeps the whole string.
                    int underScoreIndex = budgetPeriodExtra.indexOf('_');
                    String dateString = budgetPeriodExtra.substring(underScoreIndex + 1);
                    String[] tokens = dateString.split("-");
                    int y = Integer.parseInt(tokens[0]);
                    int m = Integer.parseInt(tokens[1]);
                    int d = Integer.parseInt(tokens[2]);
                    String isoDate = String.valueOf(y) + "-" + m + "-" + d;
                    // Rebuilt as year-month-day and parsed with Util.isoDateTimeFormat. Any parse
                    // error is swallowed, and alarmTime then stays at today at hour 4.
                    Date startDate = Util.isoDateTimeFormat.parse(isoDate);
                    alarmTime.setTime(startDate);
                    // Adds at least one 14-day step. For example, a start 30 days ago advances by
                    // 14 three times and lands 12 days ahead.
                    do {
                        alarmTime.add(Calendar.DAY_OF_MONTH, 14);
                    } while (alarmTime.before(now));
                } catch (Exception ignored) { }
            } else if ("SeM".equals(budgetPeriod)) {
                // The two days of the month are separated by an underscore.
                int first = 1;
                // Defaults of the 1st and 15th are used when the extra has no underscore, has
                // fewer than two parts or does not parse.
                int second = 15;
                if (budgetPeriodExtra.contains("_")) {
                    String[] dates = budgetPeriodExtra.split("_");
                    if (dates.length > 1) {
                        try {
                            first = Integer.parseInt(dates[0]);
                            second = Integer.parseInt(dates[1]);
                        } catch (NumberFormatException ignore) { }
                    }
                }
                // Moves forward a day at a time, starting with tomorrow, until the day of month
                // equals either value; for example, the 10th with 1 and 15 lands on the 15th.
                do {
                    alarmTime.add(Calendar.DAY_OF_MONTH, 1);
                } while (alarmTime.get(Calendar.DAY_OF_MONTH) != first && alarmTime.get(Calendar.DAY_OF_MONTH) != second);
            }
            am.set(AlarmManager.RTC, alarmTime.getTimeInMillis(), sender);
        }
    }

    @Override
    public final Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog;

        AlertDialog.Builder builder;
        // Only the logout (300) and login (112) dialogs are built here; every other id is built by
        // dialogBuilder.
        switch (id) {
        case 300:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.icon)
                   .setMessage(getString(R.string.logout_warning))
                   .setCancelable(false)
                   .setPositiveButton(R.string.button_logout, new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog,
                                           final int id) {
                           // Confirming logout runs the wipe task, and that task removes this
                           // dialog in its onPreExecute.
                           new LogoutAndWipeTask().execute(1);
                       }
                   })
                   .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                       public void onClick(final DialogInterface dialog,
                                           final int id) {
                           dialog.cancel();
                       }
                   });
            dialog = builder.create();
            break;
        case 112:
            builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.eeba_status_logo_service)
                    .setTitle(R.string.dialog_login_title)
                    .setMessage(R.string.dialog_login_text)
                    .setCancelable(false);
            builder.setNegativeButton(R.string.dialog_login_not_new_user, new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // The new-user choice wipes local data in the same way as logout, and the
            // not-a-new-user choice only closes the dialog.
            builder.setPositiveButton(R.string.dialog_login_new_user, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                                    final int id) {
                    new LogoutAndWipeTask().execute(1);
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = dialogBuilder.createDialog(id, args);
            break;
        }
        return dialog;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Logout and Login actions that reach this running activity open the matching confirmation
        // dialog.
        if ("com.soltario.envelopes.Logout".equals(intent.getAction())) {
            showDialog(300);
        } else if ("com.soltario.envelopes.Login".equals(intent.getAction())) {
            showDialog(112);
        }
    }

    public final void updateActionBarTitle() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            String household_name = app.appPreferences.getString("household_name", getString(R.string.household_name_default));
            SpannableString text = new SpannableString(household_name);
            ThemeResolver r = new ThemeResolver(getTheme());
            int text_color = r.resolveData(R.attr.actionBarTextColor);
            ForegroundColorSpan theSpan = new ForegroundColorSpan(text_color);
            // The colour span covers the whole title, so the household name is drawn in the
            // theme's action bar text colour.
            text.setSpan(theSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(text);
        }
    }

    @Override
    public final boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        boolean registered = app.appPreferences.getBoolean("is_registered", false);
        boolean haveNetworkAccess = RESTClient.isOnline(this);
        app.appPreferences.getInt("subscription_level", 10);
        boolean accounts_available = app.appPreferences.getBoolean("accounts_available", false);
        boolean use_accounts = app.appPreferences.getBoolean("use_accounts", false);

        // The menu is cleared and rebuilt on each call, so the items always match the tab shown by
        // viewPager.
        menu.clear();
        int id = viewPager.getCurrentItem();
        MenuInflater inflater = getMenuInflater();
        // Tab indexes follow tab_headings: 0 gets the envelope items, 1 search, 2 account items,
        // and 3 hides the add button and shows no add-funds item. menuItemHandler.helpPage is set
        // to match each tab.
        if (id != 3) {
            inflater.inflate(R.menu.add_funds_button, menu);
            addButton.setAlpha(1.0f);
            addButton.setEnabled(true);
        }
        if (id == 2) {
            if (accounts_available && use_accounts) {
                // Menu.NONE is 0, so the orders 10, 11 and so on place the tab items before the
                // shared items at 100 and above.
                menu.add(Menu.NONE, 9, Menu.NONE + 10, R.string.accounts_menu_edit_accounts_title);
                menu.add(Menu.NONE, 18, Menu.NONE + 11, R.string.accounts_menu_add_account_title);
            }
            menuItemHandler.helpPage = 9;
        } else if (id == 1) {
            if (EEBAApplication.debuggable) {
                MenuItem item;
                item = menu.add(Menu.NONE, 1001, Menu.NONE + 1000, R.string.menu_item_debug_copy_to_sd);
                item.setIcon(R.drawable.ic_menu_info_details);
                item = menu.add(Menu.NONE, 1002, Menu.NONE + 1001, R.string.menu_item_debug_restore_from_sd);
                item.setIcon(R.drawable.ic_menu_info_details);
            }
            inflater.inflate(R.menu.search_button, menu);
            menuItemHandler.helpPage = 6;
        } else if (id == 0) {
            MenuItem item;
            menu.add(Menu.NONE, 11, Menu.NONE + 10, R.string.envelopes_menu_edit_envelopes_title);
            menu.add(Menu.NONE, 19, Menu.NONE + 11, R.string.envelopes_menu_add_envelope_title);
            if (registered && haveNetworkAccess) {
                menu.add(Menu.NONE, 14, Menu.NONE + 13, R.string.envelopes_menu_edit_plan);
            }
            if (EEBAApplication.debuggable) {
                item = menu.add(Menu.NONE, 1001, Menu.NONE + 1000, R.string.menu_item_debug_copy_to_sd);
                item.setIcon(R.drawable.ic_menu_info_details);
                item = menu.add(Menu.NONE, 1002, Menu.NONE + 1001, R.string.menu_item_debug_restore_from_sd);
                item.setIcon(R.drawable.ic_menu_info_details);
            }
            menuItemHandler.helpPage = 2;
        } else if (id == 3) {
            addButton.setAlpha(0.0f);
            addButton.setEnabled(false);
            menuItemHandler.helpPage = 0;
        }
        // Unregistered users get the request-user-id and account-exists items only while online.
        if (!registered && haveNetworkAccess) {
            menu.add(Menu.NONE, 8, Menu.NONE + 100, R.string.envelopes_menu_request_user_id_title);
            menu.add(Menu.NONE, 12, Menu.NONE + 101, R.string.envelopes_menu_account_exists_title);
        }
        // Logout, settings and help are added on every tab, with the highest orders so they come
        // last.
        menu.add(Menu.NONE, 3, Menu.NONE + 102, R.string.menu_logout);
        menu.add(Menu.NONE, 4, Menu.NONE + 103, R.string.menu_settings);
        menu.add(Menu.NONE, 5, Menu.NONE + 104, R.string.envelopes_menu_help);

        return result;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        Intent i;
        // Ids not handled here go to super.onOptionsItemSelected.
        if (itemId == 19) {
            // Adding an envelope or account is blocked with the same limit dialogs (425 and 426)
            // that onResume shows.
            if (new EnvelopeLimitChecker(app, dbAdapter).isEnvelopeLimitExceeded()) {
                showDialog(425);
            } else {
                i = new Intent(MainScreenActivity.this, EditEnvelopesActivity.class);
                startActivity(i);
            }
            return true;
        } else if (itemId == 18) {
            if (new AccountLimitChecker(app, dbAdapter).isAccountLimitExceeded()) {
                showDialog(426);
            } else {
                i = new Intent(MainScreenActivity.this, EditAccountsActivity.class);
                startActivity(i);

            }
            return true;
        } else if (itemId == R.id.menu_item_add_funds) {
            Intent intent = new Intent(this, AddFunds.class);
            // Request code 13 tags the result returned by AddFunds.
            startActivityForResult(intent, 13);
            return true;
        } else if (itemId == R.id.menu_item_search) {
            onSearchRequested();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SHOWED_ADD_FUNDS_HINT", showedAddFundsHint);
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Also refreshes the currency format before the saved hint flag is read back.
        LocaleUtil.getCurrencyFormat(this);
        showedAddFundsHint = savedInstanceState.getBoolean("SHOWED_ADD_FUNDS_HINT", false);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Active only between onResume and onPause, and handles the six actions registered in
     * onResume.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("LOAD_TRANSACTIONS_BATCH_DONE".equals(action)) {
                removeDialog(109);
            } else if ("INTENT_DEVICE_BLOCKED".equals(action)) {
                // A blocked device has its preferences cleared and its database reloaded before
                // dialog 103 is shown.
                app.clearPreferences();
                dbAdapter.loadAll();
                showDialog(103);
            } else if ("INTENT_SYNC_FAILED".equals(action)) {
                removeDialog(109);
            } else if ("INTENT_TRANSACTIONS_UPDATED".equals(action)) {
                removeDialog(109);
                // New transactions can change envelope totals or add today's allocation, so the
                // budget alarm is worked out again.
                scheduleBudgetAlarm();
            } else if ("INTENT_ACCOUNTS_ENABLED".equals(action)) {
                showDialog(403);
            } else if ("INTENT_SYNC_COMPLETE".equals(action)) {
                try {
                    // dismissDialog throws IllegalArgumentException when dialog 409 was never
                    // shown through showDialog, and that exception is only logged here.
                    dismissDialog(409);
                } catch (IllegalArgumentException e) {
                    Log.i("EEBATabActivity", e.getMessage());
                }
            }
        }
    };
}
