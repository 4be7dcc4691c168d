/*
 * Keeps household-wide settings in step with the sync server in both directions. post builds a
 * JSON object from the inherited preferences and sends it through syncHelper.sendChange, but only
 * while household_need_to_sync is set, quoting the household_nonce that pull last stored. pull
 * requests household_info and copies budget, limit, subscription, nickname, number-format and
 * rating-prompt fields into those same preferences with one editor commit, mirroring the date
 * order into the default shared preferences. When use_accounts turns on, broadcastAccountsEnabled
 * announces it, and when currency or number format change, LocaleUtil's cached formats are
 * cleared.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import com.soltario.envelopes.R;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.util.LocaleUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works with two preference stores: the inherited preferences hold the synced household fields,
 * and the default shared preferences hold the C2DM switch and a second copy of the date order.
 */
public class SyncHouseholdInfo extends AbstractSyncObject {

	public SyncHouseholdInfo(Context context, EnvelopesDbAdapter dbAdapter, SyncHelper syncHelper) {
		super(context, dbAdapter, syncHelper);
	}

    /**
     * Returns NO_TRANSACTIONS without contacting the server when no local change is flagged, but a
     * missing household_uuid fails even then. Checked failures from the request and from JSON
     * building are wrapped in PostFailedException, so callers handle one exception type.
     */
    public final PostStatus post() throws PostFailedException {
        final SharedPreferences prefs = preferences;
        final String householdUuid = prefs.getString("household_uuid", "");
        // An unset key reads as the empty default, so a household that was never stored fails
        // here.
        if("".equals(householdUuid))
            throw new PostFailedException("Household UUID missing");
        final Context ctx = context;
        final SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final boolean shouldPost = prefs.getBoolean("household_need_to_sync", false);
        if(shouldPost) {
            try {
                // The nonce is whatever pull last saved from the server. If pull has never run,
                // the empty default is sent.
                final String oldNonce = prefs.getString("household_nonce", "");
                JSONObject obj = new JSONObject();
                // The defaults apply only when a key is unset; for example, a fresh install posts
                // budget_period "MON" with extra "1".
                obj.put("budget_period", prefs.getString("budget_period", "MON"));
                obj.put("budget_period_extra", prefs.getString("budget_period_extra", "1"));
                // The keys come from string resources, so they match the keys pull writes, and
                // settings round-trip between devices.
                obj.put("device_nickname", prefs.getString(ctx.getString(R.string.key_device_nickname), ctx.getString(R.string.default_device_nickname)));
                obj.put("date_order", prefs.getString(ctx.getString(R.string.key_date_order), "m/d"));
                obj.put("currency", prefs.getString(ctx.getString(R.string.key_currency), "USD"));
                obj.put("decimal_digits", prefs.getInt(ctx.getString(R.string.key_decimal_digits), 2));
                obj.put("decimal_separator", prefs.getString(ctx.getString(R.string.key_decimal_separator), "."));
                obj.put("use_accounts", prefs.getBoolean("use_accounts", false));
                // The switch is read from the default shared preferences, while the registration
                // id comes from the sync preferences.
                if(mainPrefs.getBoolean(ctx.getString(R.string.key_c2dm_enabled), false)) {
                    obj.put("c2dm_enabled", true);
                    obj.put("c2dm_registration_id", prefs.getString("c2dm_registration_id", ""));
                } else {
                    obj.put("c2dm_enabled", false);
                }
                // The time zone comes from the device at post time, not from stored preferences.
                obj.put("timezone_id", TimeZone.getDefault().getID());

                // The flag is cleared only after the server accepts the change. If sendChange
                // throws or the server refuses it, the flag stays set and the next post sends
                // everything again.
                final int resultCode = syncHelper.sendChange("household_info", householdUuid, obj, oldNonce).getInt("status");
                // Only 202, 204 and 206 count as accepted; any other status leaves the flag set
                // for a retry.
                if (resultCode != 202 && resultCode != 204 && resultCode != 206)
                    throw new PostFailedException("Household change refused with status " + resultCode);

                // Clear the need_to_sync flag
                final SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("household_need_to_sync", false);
                // commit writes synchronously, so the cleared flag is on disk before POSTED is
                // returned.
                ed.commit();

                return PostStatus.POSTED;
            } catch (HouseholdIdMissingException e) {
                throw new PostFailedException(e);
            } catch (IOException e) {
                throw new PostFailedException(e);
            } catch (JSONException e) {
                throw new PostFailedException(e);
            }
        } else {
            return PostStatus.NO_TRANSACTIONS;
        }
    }
	
    /**
     * Returns true only after every required key has been parsed and committed. A missing key
     * raises JSONException, which becomes PostFailedException, and the editor is then never
     * committed. The accounts broadcast and the default-preferences date order can already have
     * taken effect by then.
     */
    public final boolean pull() throws PostFailedException, DeviceBlockedException {
        final SharedPreferences prefs = preferences;
        try {
            final JSONObject obj = syncHelper.sendRequest("household_info");
            // A device_blocked key takes precedence over every other field in the response.
            if(obj.has("device_blocked")) throw new DeviceBlockedException();
            final SharedPreferences.Editor ed = prefs.edit();
            // preferred_name is optional; when it is absent, household_name keeps its old value.
            if(obj.has("preferred_name"))
                ed.putString("household_name", obj.getString("preferred_name"));

            // Set when the currency or number format settings change, so the
            // cached formats get reset.
            boolean broadcastAccountChangeEvent = false;
            
            // The value arrives as a string: "true" in any letter case parses to true, and
            // anything else parses to false.
            final boolean newUseAccounts = Boolean.parseBoolean(obj.getString("use_accounts"));
            // The comparison reads the stored value, because the editor is not committed yet. Only
            // a false-to-true change broadcasts, and it does so before the commit.
            if(newUseAccounts != prefs.getBoolean("use_accounts", false) && newUseAccounts) broadcastAccountsEnabled();

            ed.putBoolean("use_accounts", newUseAccounts);
            ed.putBoolean("accounts_available", Boolean.parseBoolean(obj.getString("accounts_available")));
            
            ed.putString("budget_period", obj.getString("budget_period"));
            ed.putString("budget_period_extra", obj.getString("budget_period_extra"));
            ed.putInt("envelope_limit", obj.getInt("envelope_limit"));
            ed.putInt("account_limit", obj.getInt("account_limit"));
            // This nonce is the one post quotes on its next household change.
            ed.putString("household_nonce", obj.getString("nonce"));
            
            final JSONObject sub = obj.getJSONObject("subscription");
            final int levelId = sub.getInt("level_id");
            ed.putInt("subscription_level", levelId);

            // Determine if this household is eligible for bank sync
            ed.putBoolean("bank_sync", levelId >= 50);

            final Context ctx = context;
            final String nickname = obj.getString("device_nickname");
            // An empty string or the literal "null" from the server keeps the local nickname.
            if(nickname.length() > 0 && !"null".equals(nickname))
                ed.putString(ctx.getString(R.string.key_device_nickname), nickname);
            final String dateOrder = obj.getString("date_order");
            ed.putString(ctx.getString(R.string.key_date_order), dateOrder);
            // This is a separate editor committed at once, so the default store updates even if a
            // later field throws.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(ctx.getString(R.string.key_date_order), dateOrder).commit();
            final String currencyCode = obj.getString("currency");
            ed.putString(ctx.getString(R.string.key_currency), currencyCode);
            // prefs still holds the old value here. For example, stored "USD" and server "EUR"
            // give true.
            boolean currencyChanged = !currencyCode.equals(prefs.getString(ctx.getString(R.string.key_currency), "USD"));
            if(currencyChanged)
            {
                broadcastAccountChangeEvent = true;
                try {
                    // Try and set the display string to the correct natural language string
                    final Field rid = R.string.class.getField("currency_" + currencyCode);
                    // For a static field, the object argument of getInt is ignored.
                    final int currencyStringId = rid.getInt(R.string.class); // static field
                    final String currencyDisplay = ctx.getString(currencyStringId);
                    Log.d("SyncHouseholdInfo", "got currencyDisplay: " + currencyDisplay);
                    ed.putString("KEY_CURRENCY_DISPLAY", currencyDisplay);
                }
                catch(Exception e) {} // give up
            }
            // decimal_digits is optional. A value is written only when it differs from the stored
            // one (default 2), and only then does it trigger a format reset.
            if(obj.has("decimal_digits")) {
                final int digits = obj.getInt("decimal_digits");
                if(digits != prefs.getInt(ctx.getString(R.string.key_decimal_digits), 2)) {
                    ed.putInt(ctx.getString(R.string.key_decimal_digits), digits);
                    broadcastAccountChangeEvent = true;
                }
            }
            // Works the same way as decimal_digits, with "." as the stored default.
            if(obj.has("decimal_separator")) {
                final String separator = obj.getString("decimal_separator");
                if(!separator.equals(prefs.getString(ctx.getString(R.string.key_decimal_separator), ".")))
                {
                    ed.putString(ctx.getString(R.string.key_decimal_separator), separator);
                    broadcastAccountChangeEvent = true;
                }
            }
            // The earlier getJSONObject call already threw if subscription were missing, so this
            // block runs whenever pull gets this far.
            if(obj.has("subscription")) {
                final JSONObject subObj = obj.getJSONObject("subscription");
                ed.putInt(ctx.getString(R.string.key_subscription_level_id), subObj.getInt("level_id"));
                ed.putString(ctx.getString(R.string.key_subscription_name), subObj.getString("name"));
                ed.putBoolean(ctx.getString(R.string.key_subscription_is_active), subObj.getBoolean("is_active"));
                ed.putBoolean(ctx.getString(R.string.key_subscription_is_long_term), subObj.getBoolean("is_long_term"));
                ed.putBoolean(ctx.getString(R.string.key_subscription_is_current), subObj.getBoolean("is_current"));
                ed.putBoolean(ctx.getString(R.string.key_subscription_has_ever_paid), subObj.getBoolean("has_ever_paid"));
                ed.putString(ctx.getString(R.string.key_subscription_type), subObj.getString("type"));
                ed.putString(ctx.getString(R.string.key_subscription_first_renew_date), subObj.getString("first_renew_date"));
                ed.putString(ctx.getString(R.string.key_subscription_end_date), subObj.getString("end_date"));
                ed.putString(ctx.getString(R.string.key_subscription_eligibility), subObj.getString("eligibility"));
            }
            // device_id and the show-rate fields are required; any one of them missing fails the
            // whole pull.
            ed.putInt("device_id", obj.getInt("device_id"));
            
            ed.putString("household_show_rate", obj.getString("show_rate"));
            ed.putInt("household_show_rate_envelopes", obj.getInt("show_rate_condition_num_envelopes"));
            ed.putInt("household_show_rate_incomes", obj.getInt("show_rate_condition_num_incomes"));
            ed.putInt("household_show_rate_transactions", obj.getInt("show_rate_condition_num_transactions"));

            // One commit saves every staged value together.
            ed.commit();
            // The caches are cleared after the commit, so the new currency and separator values
            // are already saved when the cached formats are dropped.
            if(broadcastAccountChangeEvent) {
                LocaleUtil.currencyFormat = null;
                LocaleUtil.signedFormat = null;
            }

            return true;
        } catch (HouseholdIdMissingException e) {
            throw new PostFailedException(e);
        } catch (IOException e) {
            throw new PostFailedException(e);
        } catch (JSONException e) {
            throw new PostFailedException(e);
        }
    }

    /**
     * Broadcasts INTENT_ACCOUNTS_ENABLED only when getNearby returns at least one frequent
     * transaction. The cursor is closed whether or not a broadcast is sent.
     */
    public final void broadcastAccountsEnabled() {
        Cursor c = dbAdapter.frequentTransactions.getNearby(null, false);
        if(c != null && c.getCount() > 0) {
            Intent intent = new Intent();
            intent.setAction("INTENT_ACCOUNTS_ENABLED");
            context.sendBroadcast(intent);
        }
        if(c != null) c.close();

    }

}
