/*
 * Sends a billing purchase to the server for verification in the background, while a
 * non-cancelable progress dialog covers the screen. The constructor reads household_uuid from
 * preferences, refuses to build the task without it, and then fixes the endpoint URL.
 * doInBackground posts the Base64-encoded purchase JSON together with household and device
 * details, and parses the reply. onPreExecute and onPostExecute run on the UI thread: the first
 * shows the dialog, and the second dismisses it and hands the reply to the listener.
 */
package com.soltario.envelopes.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.soltario.envelopes.PlansActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.util.Base64Coder;
import com.soltario.util.RESTClient;
import com.nullwire.trace.DefaultExceptionHandler;
import com.nullwire.trace.ExceptionHandler;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PostInAppOrderTask extends AsyncTask<String, Void, JSONObject> {
    final public Purchase purchase;
    final public PlansActivity.OnPurchaseVerifiedListener listener;
    public ProgressDialog progressDialog;
    public final String householdId;
    public final String url;
    public final Context context;

    public PostInAppOrderTask(Context cx, PlansActivity.OnPurchaseVerifiedListener theListener, Purchase order)
            throws HouseholdIdMissingException {
        super();
        context = cx;
        purchase = order;
        listener = theListener;
        SharedPreferences preferences = context.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
        householdId = preferences.getString("household_uuid", "");
        // Failing in the constructor means no dialog is shown and no request is sent when no
        // household id is stored.
        if ("".equals(householdId)) {
            throw new HouseholdIdMissingException();
        }
        url = context.getString(R.string.api_server) + context.getString(R.string.api_base) +
                context.getString(R.string.api_in_app_order) + "?cltVersion=180";
    }

    /**
     * The execute arguments are ignored. Every value sent comes from fields set in the constructor
     * or from the device.
     */
    @Override
    public final JSONObject doInBackground(String... params) {
        Context context = this.context;
        JSONObject response = null;
        try {
            HashMap parameters = new HashMap();
            // The raw purchase JSON is Base64-encoded so that it travels as a single form value.
            parameters.put("purchase_data", Base64Coder.encode(purchase.getOriginalJson()));
            parameters.put("household_id", householdId);
            parameters.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            parameters.put("android_model", android.os.Build.MODEL);
            parameters.put("android_version", android.os.Build.VERSION.RELEASE);
            String responseStr = RESTClient.post(url, parameters);
            Log.d("PostInAppOrderTask", "response: " + responseStr);
            response = new JSONObject(responseStr);
        } catch (IOException e) {
            DefaultExceptionHandler.a("PostInAppOrderTask error posting", e);
            ExceptionHandler.c(context);
            // For IO and JSON errors the task returns an empty JSONObject instead of null, so the
            // listener gets an object without the expected keys and must check for them itself.
            response = new JSONObject();
        } catch (JSONException e) {
            DefaultExceptionHandler.a("PostInAppOrderTask error posting", e);
            ExceptionHandler.c(context);
            response = new JSONObject();
        }

        return response;
    }

    @Override
    public final void onPostExecute(JSONObject resultObject) {
        // Any exception while dismissing is logged and swallowed so that the listener is still
        // notified, and the finally block clears the field either way.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d("PostInAppOrderTask", "Exception: " + e.toString());
        } finally {
            progressDialog = null;
        }
        listener.onPurchaseVerified(resultObject);
    }

    @Override
    public final void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.progressMessageVerifyingPurchase));
        // The dialog is non-cancelable so the user cannot dismiss it before the verification reply
        // arrives.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


}
