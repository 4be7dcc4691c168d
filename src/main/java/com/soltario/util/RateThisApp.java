/*
 * Decides whether to ask the user to rate the app and records the answer to that prompt.
 * shouldShowRatePopup runs a chain of gates, and each is reached only while the earlier ones pass.
 * First it resets the rating flags when the app version changes. The user must then not have rated
 * or declined, must be registered and must be past the stored delay date. An optional household
 * override comes next, then minimum counts of envelopes, transactions and income days, and finally
 * a non-negative unallocated total. The three click listeners write has_rated, declined_to_rate or
 * a new delay date into the same preferences, which the next check reads.
 */
package com.soltario.util;

import helpers.ContentValuesHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class RateThisApp {

    public final SharedPreferences prefs;
    public final EnvelopesDbAdapter dbAdapter;
    public final DelayUtil delayUtil;

    /**
     * Days before the prompt may appear, used both for the first schedule and after remind later;
     * debuggable builds use zero.
     */
    public int delayDays = 4;

    public RateThisApp(SharedPreferences prefs, EnvelopesDbAdapter dbAdapter) {
        this.prefs = prefs;
        this.dbAdapter = dbAdapter;
        if (EEBAApplication.debuggable) {
            delayDays = 0;
        }
        this.delayUtil = new DelayUtil(prefs);
    }

    public final boolean shouldShowRatePopup(int version) {
        boolean retval = false;
        Log.d("RateThisApp", "version code = " + prefs.getInt("cached_gb_app_version", 0));
        // A different version code clears the rated and declined flags and the delay, so each
        // update gets a fresh chance to prompt; commit writes these before the reads below.
        if (prefs.getInt("cached_gb_app_version", 0) != version) {
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("cached_gb_app_version", version);
            editor.putBoolean("declined_to_rate", false);
            editor.putBoolean("has_rated", false);
            // A null value removes the key, so the delay is scheduled anew on the next eligible
            // check.
            editor.putString("delay_show_rate", null);
            editor.commit();
            Log.d("RateThisApp", "Resetting shared preferences because of an update: new version" + prefs.getInt("cached_gb_app_version", 0));
        }

        boolean active = !(prefs.getBoolean("declined_to_rate", false) || prefs.getBoolean("has_rated", false));
        Log.d("RateThisApp", "Starting shouldShowRatePopup. Has already rated or declined to rate? " + (!active ? "YES" : "NO"));
        if (active) {
            active = prefs.getBoolean("is_registered", false);
        }
        if (active) {
            final String delayShowRate = prefs.getString("delay_show_rate", null);
            final int delayDays = this.delayDays;
            final DelayUtil delayUtil = this.delayUtil;
            // The first eligible call stores now plus delayDays and compares against it, so with
            // the default four days the prompt cannot appear until four days later.
            final String rateDelayDateString = (delayShowRate == null) ? delayUtil.storeDelayDate("delay_show_rate", delayDays) : delayShowRate;
            final Date today = new Date();
            Date showRateDate;
            try {
                showRateDate = Util.dateTimeFormat.parse(rateDelayDateString);
            } catch (ParseException pe) {
                // An unreadable stored date is replaced with a new one counted from now, so the
                // wait starts over.
                delayUtil.storeDelayDate("delay_show_rate", delayDays);
                final Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DAY_OF_MONTH, delayDays);
                showRateDate = calendar.getTime();
            }
            Log.d("RateThisApp", ContentValuesHelper.concatLog("Delay is ", rateDelayDateString, ", today is ").append(Util.dateTimeFormat.format(today)).toString());
            // The comparison is strictly after, so the prompt stays off until the stored moment
            // has passed.
            active = today.after(showRateDate);
        }

        if (active) {
            // household_show_rate is an override checked only after the earlier gates: n forces
            // no, y forces yes without the count checks, and any other value, default c, falls
            // through to the counts.
            if ("n".equals (prefs.getString("household_show_rate", "c"))) {
                Log.d("RateThisApp", "Not showing rate alert because of Override.");
                return false;
            }
            if ("y".equals(prefs.getString("household_show_rate", "c"))) {
                Log.d("RateThisApp", "Showing rate alert because of Override.");
                return true;
            }
        }

        if (active) {
            // Counts visible, non-downgraded regular and irregular envelopes; the ordering does
            // not affect the count. A null cursor leaves retval false, which ends every later
            // check.
            Cursor c = dbAdapter.envelopes.db.query(
                    "envelopes"
                    , Envelopes.columns
                    , "type IN ('ENV_REG', 'ENV_IRR') AND downgraded = 0 AND visible = 1 AND local_visible = 1"
                    , null, null, null
                    , "CASE WHEN period = 'WEK' THEN 1 WHEN period = 'E2W' THEN 2 WHEN period = 'SeM' THEN 3 "
                    + "WHEN period = 'MON' THEN 4 WHEN period = 'E2M' THEN 5 WHEN period = 'E3M' THEN 6 "
                    + "WHEN period = 'E6M' THEN 7 WHEN period = 'ANN' THEN 8 WHEN period = 'OTG' THEN 9 "
                    + "END,  local_visible DESC, local_weight");
            if (c != null) {
                // The default threshold is four envelopes, and a stored preference can change it.
                int thresh = prefs.getInt("household_show_rate_envelopes", 4);
                retval = (c.getCount()>=thresh);
                Log.d("RateThisApp", c.getCount() + " envelopes");
                c.close();
            }
        }

        if (retval) {
            final AbstractObject ao = dbAdapter.transactions;
            // Counts live transactions, skipping deleted, pending and MAT-prefixed statuses:
            // top-level ones that are not transfers, plus adjustment children of transfers that
            // touch an account or envelope.
            String sql = "select count(*) "
                    + "from transactions t left join transactions p on (t.parent_id = p.uuid) \n"
                    + "where t.status != 'DEL' and t.status != 'PENDING' and t.status NOT LIKE 'MAT%' \n"
                    + "and ((t.parent_id  is null and t.type != 'TFR') \n"
                    + "      or (t.type = 'ADJ' and p.type = 'TFR'\n"
                    + "           and (t.account_id > 0 or t.envelope_id > 0)))";

            Cursor c = ao.db.rawQuery (sql, new String[0]);
            int count = 0;
            // No row leaves count at zero, which fails any positive threshold.
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                }
            }
            if (c != null) c.close();
            int thresh = prefs.getInt("household_show_rate_transactions", 10);
            retval = (count >= thresh);
            Log.d("RateThisApp", count + " transactions");
        }

        if (retval) {
            final AbstractObject ao = dbAdapter.transactions;
			// Counts the distinct creation days on which children of income or allocation parents
			// landed in envelopes other than income ones; at least two days are needed by default.
			String sql = "select count(distinct date(t.created)) \n"
					+ "from transactions t join transactions p on (t.parent_id = p.uuid) \n"
					+ "join envelopes e on (t.envelope_id = e._id) \n"
					+ "where t.status != 'DEL' and t.status not like 'MAT%' \n"
					+ "and (p.type = 'INC' or p.type = 'ALC') and e.type != 'ENV_INC'";
            Cursor c = ao.db.rawQuery (sql, null);
            int count = 0;
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    count = c.getInt(0);
                    c.close();
                }
            }
			int thresh = prefs.getInt("household_show_rate_incomes", 2);
            retval = (count >= thresh);
            Log.d("RateThisApp", count + " incomes");
        }

        if (retval) {
            // This is the last gate: the unallocated total must not be negative, and zero passes.
            double d = dbAdapter.envelopes.getUnallocatedTotal();
            retval = d >= 0;
            Log.d("RateThisApp", d + " unallocated");
        }

        Log.d("RateThisApp", "shouldShowRatePopup answer: " + (retval ? "YES" : "NO"));
        return retval;
    }

    /**
     * Opens the store listing for this package and sets has_rated, which keeps the prompt off
     * until the version code changes.
     */
    static class RateNowClickListener implements View.OnClickListener {
        public RateNowClickListener(final RateThisApp owner, final Activity activity, final Dialog prefsDialog) {
            this.owner = owner;
            this.activity = activity;
            this.prefsDialog = prefsDialog;
        }

        @Override
        public final void onClick(final View v) {
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW
                    , Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
            final SharedPreferences.Editor editor = owner.prefs.edit();
            editor.putBoolean("has_rated", true);
            editor.commit();
            prefsDialog.dismiss();
        }

        public final Activity activity;
        public final Dialog prefsDialog;
        public final RateThisApp owner;
    }

    static class RemindLaterClickListener implements View.OnClickListener {
        public RemindLaterClickListener(final RateThisApp owner, final Dialog prefsDialog) {
            this.owner = owner;
            this.prefsDialog = prefsDialog;
        }

        @Override
        public final void onClick(final View v) {
            // Schedules the next chance delayDays from now, replacing the stored date.
            owner.delayUtil.storeDelayDate("delay_show_rate", owner.delayDays);
            prefsDialog.dismiss();
        }

        public final Dialog prefsDialog;
        public final RateThisApp owner;
    }

    /**
     * Sets declined_to_rate, which, like has_rated, is cleared only by a version change.
     */
    static class DeclineClickListener implements View.OnClickListener {
        public DeclineClickListener(final RateThisApp owner, final Dialog prefsDialog) {
            this.owner = owner;
            this.prefsDialog = prefsDialog;
        }

        @Override
        public final void onClick(final View v) {
            final SharedPreferences.Editor editor = owner.prefs.edit();
            editor.putBoolean("declined_to_rate", true);
            editor.commit();
            prefsDialog.dismiss();
        }

        public final Dialog prefsDialog;
        public final RateThisApp owner;
    }

}
