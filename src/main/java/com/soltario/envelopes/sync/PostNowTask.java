/*
 * Checks a code with the server and, if the code is accepted, starts SyncService with the
 * force-sync and transaction-sync extras set. The code is the first execute argument.
 * doInBackground posts it with the household and device ids and reports true only when the JSON
 * reply has status 202. onPreExecute shows a verifying toast, and onPostExecute either starts the
 * service or shows a rejection toast.
 */
package com.soltario.envelopes.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.soltario.envelopes.R;
import com.soltario.util.RESTClient;

import java.util.HashMap;

import org.json.JSONObject;

public class PostNowTask extends AsyncTask<String, Void, Boolean> {
    public final Activity activity;

    public PostNowTask(Activity activity) {
        super();

        this.activity = activity;
    }

    @Override
    public final Boolean doInBackground(String... params) {
        // Without a code the task returns false at once, which leads to the rejection toast.
        if (params.length < 1) {
            return false;
        }
        String token = params[0];
        Context ctx = activity;

        SharedPreferences prefs = ctx.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
        // A missing household_uuid is sent as an empty string rather than stopping the task.
        String uuid = prefs.getString("household_uuid", "");
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        HashMap parameters = new HashMap();
        parameters.put("uuid", token);
        parameters.put("household_id", uuid);
        parameters.put("android_id", androidId);
        parameters.put("android_model", android.os.Build.MODEL);
        parameters.put("android_version", android.os.Build.VERSION.RELEASE);

        String url = ctx.getString(R.string.api_server) + ctx.getString(R.string.api_base) +
                ctx.getString(R.string.api_post_now) + "?cltVersion=180";

        try {
            Log.d("PostNowTask", "Trying " + url + " for household " + uuid);
            String responseData = RESTClient.post(url, parameters);
            JSONObject response = new JSONObject(responseData);
            // Only exactly 202 counts as acceptance. A reply of 200, for example, gives false.
            return (response.getInt("status") == 202);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public final void onPostExecute(Boolean result) {
        Context ctx = activity;
        if (result) {
            Intent syncIntent = new Intent(ctx, SyncService.class);
            syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
            syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_TRANSACTION_SYNC", true);
            ctx.startService(syncIntent);
        } else {
            Toast.makeText(ctx, ctx.getText(R.string.post_now_code_rejected), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onPreExecute() {
        Context ctx = activity;
        Toast.makeText(ctx, ctx.getText(R.string.post_now_verifying), Toast.LENGTH_SHORT).show();
    }

}
