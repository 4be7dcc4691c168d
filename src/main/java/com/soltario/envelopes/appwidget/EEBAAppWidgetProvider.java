/*
 * Drives a home-screen widget that offers frequent transactions near the device's location, one
 * per page. The widget starts in a location-button state, and tapping that button broadcasts
 * ACTION_UPDATE_LOCATION to onReceive. onReceive reads the last network location, schedules a
 * reset alarm and calls refreshWidget for page 0. refreshWidget queries the database for nearby
 * frequent transactions, builds a FrequentContent for the requested page and hands it to
 * renderWidget, which fills the RemoteViews and wires each button to a PendingIntent. The scroll
 * buttons carry the next page number and the location back through onReceive, so paging repeats
 * the query instead of keeping state in the provider.
 */
package com.soltario.envelopes.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionAdd;
import com.soltario.envelopes.WidgetActivity;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.util.LocaleUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;

/**
 * Holds no fields; the page number and location needed for the next draw travel in the extras of
 * the broadcasts it sends to itself.
 */
public class EEBAAppWidgetProvider
extends AppWidgetProvider {

    /**
     * Selects which layout branch renderWidget draws. Only SHOW_PAGE needs a FrequentContent; the
     * other two states are drawn with null content.
     */
    public enum DisplayStatus {
        SHOW_PAGE,
        LOCATION_BUTTON,
        NO_TRANSACTIONS;

    }

    /**
     * Loads the nearby frequent transactions, picks the one at the given page and renders it. page
     * may be any int, including negative or past the end, since the scroll buttons pass page+1 and
     * page-1 unchecked; it is wrapped below. When the query returns null or no rows, renderWidget
     * gets NO_TRANSACTIONS with null content. The database is opened here and closed again before
     * rendering, so each call stands alone.
     */
    public static void refreshWidget(Context context, int appWidgetId, Location location, int page) {
        DecimalFormat decimalFormat = LocaleUtil.getCurrencyFormat(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("EnvelopesPreferences", 0);
        boolean useAccounts = sharedPreferences.getBoolean("use_accounts", false);
        EnvelopesDbAdapter envelopesDbAdapter = new EnvelopesDbAdapter(context);
        envelopesDbAdapter.openDatabase();
        Cursor cursor = envelopesDbAdapter.frequentTransactions.getNearby(location, useAccounts);
        DisplayStatus displayStatus = DisplayStatus.NO_TRANSACTIONS;
        FrequentContent frequentContent = null;
        if (cursor != null && cursor.getCount() != 0) {
            // Pages wrap around; the extra page after the last frequent transaction offers a new transaction
            page %= cursor.getCount() + 1;
            // Java's % keeps the sign of the dividend, so a negative page stays negative. With 3
            // rows there are 4 pages: page 4 gives 0, and page -1 gives -1, then -1 + 4 = 3, the
            // new-transaction page.
            if (page < 0) {
                page += 1 + cursor.getCount();
            }
            // page equals the row count only on the extra last page. Its record button opens
            // TransactionAdd instead of recording a frequent transaction, and the two boolean
            // extras are handed to that activity.
            if (page == cursor.getCount()) {
                Intent intent = new Intent(context, TransactionAdd.class);
                intent.addFlags(268435456);
                intent.addFlags(0x40000000);
                intent.putExtra("EXTRA_REQUEST_WIDGET_RESET", true);
                intent.putExtra("com.soltario.envelopes.appwidget.EXTRA_NEED_TO_SYNC", true);
                // Envelope and account are empty strings here, so renderWidget shows only the
                // title and skips the account text.
                frequentContent = new FrequentContent(context.getString(2131820860), "", "", intent);
                displayStatus = DisplayStatus.SHOW_PAGE;
            } else {
                // page is now in the range 0 to count-1, so moveToPosition lands on a real row.
                cursor.moveToPosition(page);
                int idColumn = cursor.getColumnIndex("_id");
                int receiverColumn = cursor.getColumnIndex("receiver");
                int envelopeColumn = cursor.getColumnIndex("envelope");
                int accountColumn = cursor.getColumnIndex("account");
                int lastAmountColumn = cursor.getColumnIndex("last_amount");
                int frequentId = cursor.getInt(idColumn);
                String receiver = cursor.getString(receiverColumn);
                int envelopeId = cursor.getInt(envelopeColumn);
                int accountId = cursor.getInt(accountColumn);
                double lastAmount = cursor.getDouble(lastAmountColumn);
                // The envelope lookup returns its own cursor, which is read at its current
                // position and closed once both fields are taken.
                Cursor envelopeCursor = envelopesDbAdapter.envelopes.getEnvelopeById(envelopeId, false);
                String envelopeName = "";
                // A missing name or current_amount column makes getColumnIndexOrThrow throw
                // IllegalArgumentException. Each value then keeps its default, so the label still
                // builds, for example as an empty name followed by the formatted 0 in brackets.
                try {
                    envelopeName = envelopeCursor.getString(envelopeCursor.getColumnIndexOrThrow("name"));
                } catch (IllegalArgumentException illegalArgumentException) {}
                double envelopeAmount = 0.0;
                try {
                    envelopeAmount = envelopeCursor.getDouble(envelopeCursor.getColumnIndexOrThrow("current_amount"));
                } catch (IllegalArgumentException illegalArgumentException) {}
                // For an envelope named Food holding 40, the label is Food followed by 40 in the
                // locale's currency format inside brackets. The same label is both shown on the
                // widget and passed to WidgetActivity.
                String envelopeLabel = envelopeName + " [" + decimalFormat.format(envelopeAmount) + "]";
                envelopeCursor.close();
                // Stays null when accounts are off, which renderWidget treats like an empty
                // account.
                String accountLabel = null;
                if (useAccounts) {
                    Cursor accountCursor = envelopesDbAdapter.accounts.getAccountById(false, accountId);
                    String accountName = accountCursor.getString(accountCursor.getColumnIndexOrThrow("name"));
                    double balance = accountCursor.getDouble(accountCursor.getColumnIndexOrThrow("balance"));
                    Double displayBalance = balance;
                    // Liability balances are shown negated
                    if ("LIAB".equals(accountCursor.getString(accountCursor.getColumnIndexOrThrow("type")))) {
                        // A liability with balance 250 is displayed as -250; only the displayed
                        // value changes, not balance.
                        displayBalance = 0.0 - balance;
                    }
                    accountLabel = accountName + "  [" + decimalFormat.format(displayBalance) + "]";
                    accountCursor.close();
                }
                // The record intent carries what WidgetActivity is given for this page without
                // another query: the ids, the display labels, the receiver and the last amount.
                Intent intent = new Intent(context, WidgetActivity.class);
                intent.addFlags(268435456);
                intent.setAction("ACTION_RECORD_FREQUENT");
                intent.putExtra("EXTRA_FREQUENT_ID", frequentId);
                intent.putExtra("EXTRA_RECEIVER", receiver);
                intent.putExtra("EXTRA_ENVELOPE_NAME", envelopeLabel);
                intent.putExtra("EXTRA_ENVELOPE_ID", envelopeId);
                intent.putExtra("EXTRA_ACCOUNT_NAME", accountLabel);
                intent.putExtra("EXTRA_ACCOUNT_ID", accountId);
                intent.putExtra("EXTRA_AMOUNT", lastAmount);
                frequentContent = new FrequentContent(receiver, envelopeLabel, accountLabel, intent);
                displayStatus = DisplayStatus.SHOW_PAGE;
            }
        }
        // Closed whether or not rows were found; the branch above only reads from it.
        if (cursor != null) {
            cursor.close();
        }
        // After closing the helper, the adapter's database reference and the db of every object in
        // abstractObjects are cleared, so none keeps a handle to the closed database.
        envelopesDbAdapter.DBHelper.close();
        envelopesDbAdapter.database = null;
        for (Object object : envelopesDbAdapter.abstractObjects) {
            ((AbstractObject) object).db = null;
        }
        // page here is the wrapped value, so the scroll intents built from it hold page plus or
        // minus one relative to a page in range.
        EEBAAppWidgetProvider.renderWidget(context, appWidgetId, frequentContent, displayStatus, page, location);
    }

    /**
     * Builds the full RemoteViews for one widget and pushes it with updateAppWidget, replacing
     * whatever was shown. frequentContent must be non-null for SHOW_PAGE and is ignored otherwise.
     * page and location are only used to build the scroll intents of SHOW_PAGE.
     */
    public static void renderWidget(Context context, int appWidgetId, FrequentContent frequentContent, DisplayStatus displayStatus, int page, Location location) {
        // 0 is the default that onReceive uses when the widget id extra is absent, so such calls
        // draw nothing.
        if (appWidgetId == 0) {
            return;
        }
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.eeba_appwidget);
        if (displayStatus == DisplayStatus.SHOW_PAGE) {
            remoteViews.setViewVisibility(R.id.widget_buttons_wrapper, 0);
            remoteViews.setViewVisibility(R.id.widget_no_transactions, 8);
            remoteViews.setViewVisibility(R.id.widget_location, 8);
            remoteViews.setViewVisibility(R.id.widget_record, 0);
            remoteViews.setImageViewResource(R.id.widget_scroll_previous, R.drawable.widget_btn_up);
            remoteViews.setImageViewResource(R.id.widget_scroll_next, R.drawable.widget_btn_down);
            // Next and previous are broadcasts back to this provider carrying the target page and
            // the same location. They share request code 0, so they are told apart by action and,
            // across widgets, by the type set from the widget id, since extras do not make two
            // PendingIntents distinct.
            Intent intent = new Intent(context, EEBAAppWidgetProvider.class);
            intent.setAction("com.soltario.envelopes.appwidget.SCROLL_TO_NEXT");
            intent.putExtra("appWidgetId", appWidgetId);
            intent.setType("appWidgetId" + appWidgetId);
            intent.putExtra("com.soltario.envelopes.appwidget.EXTRA_SELECTED_PAGE", page + 1);
            intent.putExtra("com.soltario.envelopes.appwidget.EXTRA_LOCATION", location);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 201326592);
            Intent intent2 = new Intent(context, EEBAAppWidgetProvider.class);
            intent2.setAction("com.soltario.envelopes.appwidget.SCROLL_TO_PREV");
            intent2.putExtra("appWidgetId", appWidgetId);
            intent2.setType("appWidgetId" + appWidgetId);
            intent2.putExtra("com.soltario.envelopes.appwidget.EXTRA_SELECTED_PAGE", page - 1);
            intent2.putExtra("com.soltario.envelopes.appwidget.EXTRA_LOCATION", location);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0, intent2, 201326592);
            remoteViews.setOnClickPendingIntent(R.id.widget_scroll_next, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_scroll_previous, pendingIntent2);
            String receiver = frequentContent.receiver;
            String account = frequentContent.account;
            String envelope = frequentContent.envelope;
            remoteViews.setTextViewText(R.id.widget_receiver, receiver);
            remoteViews.setTextViewText(R.id.widget_envelope, envelope);
            // Account text is added only when present; the combined view then reads as the
            // envelope label, a bar, then the account label.
            if (account != null && !account.isEmpty()) {
                remoteViews.setTextViewText(R.id.widget_account, account);
                envelope = envelope + " | " + account;
            }
            remoteViews.setTextViewText(R.id.widget_envelope_account, envelope);
            // The record PendingIntent uses the widget id as its request code, which keeps each
            // widget's record intent separate. Its extras come from the FrequentContent built in
            // refreshWidget.
            remoteViews.setOnClickPendingIntent(R.id.widget_record, PendingIntent.getActivity(context, appWidgetId, frequentContent.intent, 201326592));
        } else if (displayStatus == DisplayStatus.LOCATION_BUTTON) {
            // Idle state: both scroll buttons only redraw this same state, and the location button
            // starts a lookup.
            remoteViews.setViewVisibility(R.id.widget_buttons_wrapper, 0);
            remoteViews.setViewVisibility(R.id.widget_no_transactions, 8);
            remoteViews.setViewVisibility(R.id.widget_location, 0);
            remoteViews.setViewVisibility(R.id.widget_record, 8);
            remoteViews.setImageViewResource(R.id.widget_scroll_previous, 2131231234);
            remoteViews.setImageViewResource(R.id.widget_scroll_next, 2131231227);
            // This reset intent matches the one ACTION_UPDATE_LOCATION schedules in action, type
            // and request code. The cancel below therefore drops any pending reset alarm for this
            // widget, since the widget is already in this state.
            Intent intent = new Intent(context, EEBAAppWidgetProvider.class);
            intent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
            intent.putExtra("appWidgetId", appWidgetId);
            intent.setType("appWidgetId" + appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 67108864);
            remoteViews.setOnClickPendingIntent(R.id.widget_scroll_previous, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_scroll_next, pendingIntent);
            ((AlarmManager)context.getSystemService("alarm")).cancel(pendingIntent);
            // Tapping the location button sends ACTION_UPDATE_LOCATION for this widget to
            // onReceive.
            Intent intent3 = new Intent(context, EEBAAppWidgetProvider.class);
            intent3.setAction("com.soltario.envelopes.appwidget.ACTION_UPDATE_LOCATION");
            intent3.putExtra("appWidgetId", appWidgetId);
            intent3.setType("appWidgetId" + appWidgetId);
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0, intent3, 67108864);
            remoteViews.setOnClickPendingIntent(R.id.widget_location, pendingIntent3);
        } else if (displayStatus == DisplayStatus.NO_TRANSACTIONS) {
            // Shown when the nearby query finds nothing. The button wrapper is hidden, the scroll
            // buttons reset to the location-button state, and a create button opens
            // TransactionAdd.
            remoteViews.setViewVisibility(R.id.widget_buttons_wrapper, 8);
            remoteViews.setViewVisibility(R.id.widget_no_transactions, 0);
            remoteViews.setImageViewResource(R.id.widget_scroll_previous, 2131231234);
            remoteViews.setImageViewResource(R.id.widget_scroll_next, 2131231227);
            Intent intent = new Intent(context, EEBAAppWidgetProvider.class);
            intent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
            intent.putExtra("appWidgetId", appWidgetId);
            intent.setType("appWidgetId" + appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 67108864);
            remoteViews.setOnClickPendingIntent(R.id.widget_scroll_previous, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.widget_scroll_next, pendingIntent);
            Intent intent4 = new Intent(context, TransactionAdd.class);
            intent4.addFlags(268435456);
            PendingIntent pendingIntent4 = PendingIntent.getActivity(context, 0, intent4, 67108864);
            remoteViews.setOnClickPendingIntent(R.id.widget_create_transaction, pendingIntent4);
        }
        // Every state gets the same icon action, which opens the main screen.
        Intent intent = new Intent(context, MainScreenActivity.class);
        intent.addFlags(268435456);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 67108864);
        remoteViews.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Handles the widget's own broadcasts, then passes every intent to super so the standard
     * widget broadcasts still reach onUpdate.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // This is the state drawn by the reset and reload branches.
        DisplayStatus displayStatus = DisplayStatus.LOCATION_BUTTON;
        // Both scroll actions do the same work: the target page was already computed when the
        // button was drawn, and refreshWidget wraps it.
        if ("com.soltario.envelopes.appwidget.SCROLL_TO_NEXT".equals(action)) {
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            int page = intent.getIntExtra("com.soltario.envelopes.appwidget.EXTRA_SELECTED_PAGE", 0);
            EEBAAppWidgetProvider.refreshWidget(context, appWidgetId, (Location)intent.getParcelableExtra("com.soltario.envelopes.appwidget.EXTRA_LOCATION"), page);
        } else if ("com.soltario.envelopes.appwidget.SCROLL_TO_PREV".equals(action)) {
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            int page = intent.getIntExtra("com.soltario.envelopes.appwidget.EXTRA_SELECTED_PAGE", 0);
            EEBAAppWidgetProvider.refreshWidget(context, appWidgetId, (Location)intent.getParcelableExtra("com.soltario.envelopes.appwidget.EXTRA_LOCATION"), page);
        } else if ("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET".equals(action)) {
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            // A reset for one widget returns only that widget to the location button.
            if (appWidgetId != 0) {
                EEBAAppWidgetProvider.renderWidget(context, appWidgetId, null, displayStatus, 0, null);
            } else {
                // No specific widget given: reset all of them
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EEBAAppWidgetProvider.class));
                for (int widgetId : appWidgetIds) {
                    EEBAAppWidgetProvider.renderWidget(context, widgetId, null, displayStatus, 0, null);
                }
            }
        } else if ("com.soltario.envelopes.appwidget.ACTION_UPDATE_LOCATION".equals(action)) {
            int appWidgetId = intent.getIntExtra("appWidgetId", 0);
            Intent intent2 = new Intent(context, EEBAAppWidgetProvider.class);
            intent2.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
            intent2.putExtra("appWidgetId", appWidgetId);
            intent2.setType("appWidgetId" + appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent2, 67108864);
            // Reset the widget back to the location button after 15 minutes
            AlarmManager alarmManager = (AlarmManager)context.getSystemService("alarm");
            // Cancelling first drops any earlier reset for this widget, so the timer restarts from
            // this tap.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(1, System.currentTimeMillis() + 900000L, pendingIntent);
            Location location = null;
            // Loads the XML defaults without overwriting saved values, so the location preference
            // has its default even if it was never set. The getBoolean fallback is also true.
            PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
            // The location is read only when that preference is on and coarse location permission
            // is granted. Otherwise location stays null and is still passed on to the query.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(2131821214), true) && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                LocationManager locationManager = (LocationManager)context.getSystemService("location");
                location = locationManager.getLastKnownLocation("network");
            }
            // Each location update starts again at the first page.
            EEBAAppWidgetProvider.refreshWidget(context, appWidgetId, location, 0);
            // Records an updateLocation screen view with Google Analytics after the widget is
            // refreshed.
            Tracker tracker = GoogleAnalytics.getInstance(context).newTracker(context.getPackageName());
            tracker.setScreenName("updateLocation");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        } else if ("com.soltario.envelopes.appwidget.ACTION_RELOAD_PAGE".equals(action)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EEBAAppWidgetProvider.class));
            for (int widgetId : appWidgetIds) {
                EEBAAppWidgetProvider.renderWidget(context, widgetId, null, displayStatus, 0, null);
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * A system update draws each widget in the location-button state without touching the
     * database.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        DisplayStatus displayStatus = DisplayStatus.LOCATION_BUTTON;
        for (int appWidgetId : appWidgetIds) {
            EEBAAppWidgetProvider.renderWidget(context, appWidgetId, null, displayStatus, 0, null);
        }
    }

    /**
     * Holds what one SHOW_PAGE draw displays, plus the intent its record button launches. account
     * is null when accounts are off and empty on the new-transaction page; renderWidget treats
     * both as absent.
     */
    public static class FrequentContent {
        public final String account;
        public final String envelope;
        public final Intent intent;
        public final String receiver;

        public FrequentContent(String receiver, String envelope, String account, Intent intent) {
            this.receiver = receiver;
            this.envelope = envelope;
            this.account = account;
            this.intent = intent;
        }
    }

}
