/*
 * Requests a web login token for a household, opens the resulting address in a viewer, and then
 * finishes the calling activity. activity and url must be set on the task before it runs, since
 * nothing in the class assigns them. The return URL, household id and device id are passed as the
 * three execute arguments. doInBackground posts the ids with duration "20" and reads "token" from
 * the JSON reply, returning null on any failure. onPostExecute opens either a login link carrying
 * the token and optional return address, or the plain web root.
 */
package com.soltario.envelopes.sync;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.soltario.envelopes.R;
import com.soltario.util.RESTClient;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class RequestLoginTokenTask extends AsyncTask<String, Void, String> {
    public Activity activity;
    public ProgressDialog progressDialog;
    public String url;
    public String returnUrl;

    @Override
    public final String doInBackground(String... params) {

        // With fewer than three arguments no request is made, and the null result sends the user
        // to the web root.
        if (params.length >= 3) {
            // returnUrl is kept on the task so that onPostExecute, on the UI thread, can append it
            // to the login link.
            returnUrl = params[0];
            String householdId = params[1];
            String androidId = params[2];

            HashMap parameters = new HashMap();
            parameters.put("household_id", householdId);
            parameters.put("android_id", androidId);
            parameters.put("duration", "20");

            try {
                Log.d("RequestLoginTokenTask", "Trying " + url + " for household " + householdId);
                String responseData = RESTClient.post(url, parameters);
                return (new JSONObject(responseData)).getString("token");

            } catch (Exception e) {
                // Do nothing -- we'll deal with it later.
            }
        }
        return null;
    }

    @Override
    public final void onPostExecute(String token) {
        Activity ctx = activity;
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            Log.d("RequestLoginTokenTask", "Exception: " + e.toString());
        } finally {
            progressDialog = null;
        }
        String urlString;
        // With a token, the link is the login path with the token as the query value, plus "&r="
        // and the URL-encoded return address when one was given.
        if (token != null) {
            urlString = ctx.getString(R.string.api_server) + ctx.getString(R.string.api_web_login) +
                    "?mmOcC8Sz2d=" + token;
            if (returnUrl != null) {
                urlString += "&r=" + URLEncoder.encode(returnUrl);
            }
        } else {
            // A null token falls back to the site root instead of a login link.
            urlString = ctx.getString(R.string.api_server) + ctx.getString(R.string.api_web_root);
        }
        // The login link carries the token, so it is not logged
        Log.d("RequestLoginTokenTask", "trying to open " + (token != null ? "login link" : urlString));
        ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(urlString)));
        // The activity is finished in every case, whether or not the token request succeeded.
        ctx.finish();
    }

    @Override
    public final void onPreExecute() {
        Activity ctx = activity;
        progressDialog = new ProgressDialog(ctx);
        progressDialog.setMessage(ctx.getString(R.string.progressMessageRequestingLoginToken));
        progressDialog.show();
    }


}
