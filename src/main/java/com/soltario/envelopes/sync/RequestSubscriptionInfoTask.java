/*
 * Fetches the household's subscription details from the server in the background and caches them
 * in shared preferences. The constructor requires a stored household_uuid and builds the endpoint
 * URL. doInBackground posts the household and device ids, parses the JSON reply, and writes ten
 * fields under resource-named preference keys in a single commit. The result passed to the
 * listener is true when anything failed and false when all fields were saved, while a
 * non-cancelable progress dialog covers the request.
 */
package com.soltario.envelopes.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.soltario.envelopes.R;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.envelopes.manage.BillingInfoPreference;
import com.soltario.util.RESTClient;
import com.nullwire.trace.DefaultExceptionHandler;
import com.nullwire.trace.ExceptionHandler;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestSubscriptionInfoTask extends AsyncTask<String, Void, Boolean> {
    final public BillingInfoPreference.OnSubscriptionInfoLoadedListener listener;
    public ProgressDialog progressDialog;
    public final Context context;
    public final String householdId;
    public final String url;

    public RequestSubscriptionInfoTask(Context cx, BillingInfoPreference.OnSubscriptionInfoLoadedListener theListener)
            throws HouseholdIdMissingException {
        super();
        context = cx;
        listener = theListener;
        SharedPreferences preferences = context.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
        householdId = preferences.getString("household_uuid", "");
        // Without a household id the constructor throws, so the task is never built and never
        // shows its dialog.
        if ("".equals(householdId)) {
            throw new HouseholdIdMissingException();
        }
        url = context.getString(R.string.api_server) + context.getString(R.string.api_base) +
                context.getString(R.string.api_subdetails) +  "?cltVersion=180";
    }

    /**
     * The execute arguments are ignored; everything sent comes from the constructor's fields and
     * the device.
     */
    @Override
    public final Boolean doInBackground(String... params) {
        Context ctx = context;

        HashMap parameters = new HashMap();
        parameters.put("household_id", householdId);
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        parameters.put("android_id", androidId);
        parameters.put("android_model", android.os.Build.MODEL);
        parameters.put("android_version", android.os.Build.VERSION.RELEASE);

        JSONObject responseObject = null;
        try {
            Log.d("RequestSubDetailsTask", "Calling Google Play and getting subscription info from server");
            String responseStr = RESTClient.post(url, parameters);
            // The inner try separates save failures from request failures only by the message
            // reported; both paths return true.
            try {
                responseObject = new JSONObject(responseStr);
                SharedPreferences preferences = ctx.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Each getter throws if its key is missing or has the wrong type, so a reply that
                // lacks any one field aborts the whole batch. Because commit is then never
                // reached, none of the ten values is written and the cached ones stay as they
                // were.
                editor.putInt(ctx.getString(R.string.pref_key_lastSubscriptionId), responseObject.getInt("level_id"));
                editor.putString(ctx.getString(R.string.pref_key_lastSubscriptionName), responseObject.getString("name"));
                editor.putBoolean(ctx.getString(R.string.pref_key_lastSubscriptionIsActive), responseObject.getBoolean("is_active"));
                editor.putBoolean(ctx.getString(R.string.pref_key_lastSubscriptionIsLongTerm), responseObject.getBoolean("is_long_term"));
                editor.putBoolean(ctx.getString(R.string.pref_key_lastSubscriptionIsCurrent), responseObject.getBoolean("is_current"));
                editor.putBoolean(ctx.getString(R.string.pref_key_lastSubscriptionHasEverPaid), responseObject.getBoolean("has_ever_paid"));
                editor.putString(ctx.getString(R.string.pref_key_lastSubscriptionPlanType), responseObject.getString("type"));
                editor.putString(ctx.getString(R.string.pref_key_lastSubscriptionFirstRenewDate), responseObject.getString("first_renew_date"));
                editor.putString(ctx.getString(R.string.pref_key_lastSubscriptionEndDate), responseObject.getString("end_date"));
                editor.putString(ctx.getString(R.string.pref_key_lastSubscriptionEligibility), responseObject.getString("eligibility"));
                // commit writes synchronously, so the cache is updated before the listener runs.
                editor.commit();
            } catch (Exception e) {
                DefaultExceptionHandler.a("RequestSubscriptionInfoTask error saving subscription info", e);
                ExceptionHandler.c(ctx);
                // true tells the listener that subscription info is missing.
                return true;
            }
        } catch (Exception e) {
            DefaultExceptionHandler.a("RequestSubscriptionInfoTask error requesting subscription info", e);
            ExceptionHandler.c(ctx);
            return true;
        }
        // Reaching this line means the request succeeded and all ten values were committed, so
        // responseObject is non-null here.
        Log.d("RequestSubDetailsTask", "Response: " + responseObject.toString());
        return false;
    }

    @Override
    public final void onPostExecute(Boolean missingInfo) {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d("RequestSubDetailsTask", "Exception: " + e.toString());
        } finally {
            progressDialog = null;
        }
        // The listener runs on the UI thread after the dialog is cleared, even if dismissing it
        // threw.
        listener.onSubscriptionInfoLoaded(missingInfo);
    }

    @Override
    public final void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progressMessageUpdatingSubscriptionInfo));
        // The dialog is non-cancelable, so the user waits for the request to finish.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
