/*
 * Uploads the timing report for one sync run. The caller passes the millisecond timestamp at which
 * the run started and a timestamp for each post and sync phase, plus counts of what was posted and
 * synced. Each phase is sent as seconds elapsed since start. Device, app version and active
 * network details are added, and the whole JSON object is Base64-encoded into a single "d" form
 * field. Failures propagate to the caller as checked exceptions.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.soltario.envelopes.R;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.util.Base64Coder;
import com.soltario.util.RESTClient;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportSyncTiming {

    /**
     * Every long argument is read as milliseconds on the same clock as start, and a value earlier
     * than start gives a negative duration.
     */
    public static void reportSyncTiming(Context context, long start, long postHousehold,
                                        long syncHousehold, long postEnvelopes, long postAccounts, long postTransactions,
                                        long syncEnvelopes, long syncAccounts, long syncTransactions,
                                        long postIncomes, long syncIncomes,
                                        boolean firstSync, int envelopesPosted, int accountsPosted, int transactionsPosted, int transactionsSynced)
            throws HouseholdIdMissingException, IOException, JSONException {
        SharedPreferences preferences = context.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
        String url = context.getString(R.string.api_server) + context.getString(R.string.api_base) +
                context.getString(R.string.api_sync_timings);
        String uuid = preferences.getString("household_uuid", "");
        // Without a household id there is nothing to report against, so the method throws before
        // building or sending anything.
        if ("".equals(uuid)) {
            throw new HouseholdIdMissingException();
        }

        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONObject data = new JSONObject();
        data.put("household_id", uuid);
        data.put("android_id", androidId);
        data.put("android_model", android.os.Build.MODEL);
        data.put("android_version", android.os.Build.VERSION.RELEASE);
        try {
            PackageInfo myPackageInfo = context.getPackageManager().getPackageInfo("com.soltario.envelopes", PackageManager.GET_ACTIVITIES);
            // versionCode is sent as a string rather than a number.
            data.put("app_version", (Integer.toString(myPackageInfo.versionCode)));
        } catch (PackageManager.NameNotFoundException e) {
            // app_version is simply left out
        }
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Only WIFI and MOBILE set reachabilityMode; other types leave it out. When a network is
        // active, reachabilityFlags carries the raw type and subtype names.
        if (ni != null) {
            if ("WIFI".equals(ni.getTypeName())) {
                data.put("reachabilityMode", "WiFi");
            } else if ("MOBILE".equals(ni.getTypeName())) {
                data.put("reachabilityMode", "Cellular");
            }
            data.put("reachabilityFlags", ni.getTypeName() + " " + ni.getSubtypeName());
        }
        // Each phase is converted to seconds since start by floating-point division. A phase at
        // 2500 ms after start is sent as 2.5.
        data.put("postHousehold", (postHousehold - start) / 1000.);
        data.put("syncHousehold", (syncHousehold - start) / 1000.);
        data.put("postEnvelopes", (postEnvelopes - start) / 1000.);
        data.put("postAccounts", (postAccounts - start) / 1000.);
        data.put("postTransactions", (postTransactions - start) / 1000.);
        data.put("syncEnvelopes", (syncEnvelopes - start) / 1000.);
        data.put("syncAccounts", (syncAccounts - start) / 1000.);
        data.put("syncTransactions", (syncTransactions - start) / 1000.);
        data.put("postIncomes", (postIncomes - start) / 1000.);
        data.put("syncIncomes", (syncIncomes - start) / 1000.);
        // The flag is sent as the string "YES" or "NO", not as a JSON boolean.
        data.put("firstSync", firstSync ? "YES" : "NO");
        data.put("envelopesPosted", envelopesPosted);
        data.put("accountsPosted", accountsPosted);
        data.put("transactionsPosted", transactionsPosted);
        data.put("transactionsSynced", transactionsSynced);

        // The JSON text is Base64-encoded and posted under one key.
        String allJSONEncoded = Base64Coder.encode(data.toString());
        HashMap postData = new HashMap();
        postData.put("d", allJSONEncoded);
        // The server reply is not read. An IOException from the post reaches the caller, and
        // nothing is retried here.
        RESTClient.post(url, postData);
    }

}
