/*
 * Builds and sends the HTTP form posts used by the sync classes and parses each reply as a
 * JSONObject. The constructor fixes the shared preferences, the fetch and post URLs and the
 * device's ANDROID_ID. sendRequest and fetchChanges post to fetchUrl, and sendChange posts to
 * postUrl. Each call first reads household_uuid from the preferences and throws
 * HouseholdIdMissingException before any network traffic when it is empty or absent. It then adds
 * the household, device id, device model and OS release to its own parameters.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.util.Base64Coder;
import com.soltario.util.RESTClient;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncHelper {
    public final SharedPreferences preferences;
    /**
     * Endpoint shared by sendRequest and fetchChanges.
     */
    public final String fetchUrl;
    /**
     * Endpoint used only by sendChange.
     */
    public final String postUrl;
    public final String androidId;
    public final Context context;

    public SyncHelper(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE; the household_uuid read by every request method comes
        // from this preferences file.
        this.preferences = context.getSharedPreferences(
                "EnvelopesPreferences", 0);
        // server address is assembled from string resources
        String fetchBase = context.getString(2131820546) + context.getString(2131820545) + context.getString(2131820831);
        String postBase = context.getString(2131820546) + context.getString(2131820545) + context.getString(2131821281);
        this.fetchUrl = fetchBase + "?cltVersion=180";
        this.postUrl = postBase + "?cltVersion=180";

        // ANDROID_ID identifies the device in every request as the android_id parameter.
        this.androidId = Settings.Secure.getString(context
                .getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public final JSONObject sendRequest(String op) throws HouseholdIdMissingException, IOException, JSONException {
        String householdId = this.preferences.getString("household_uuid", "");
        if ("".equals(householdId)) {
            throw new HouseholdIdMissingException();
        }
        String response;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("o", op);
        params.put("household_id", householdId);
        params.put("android_id", this.androidId);
        params.put("android_model", Build.MODEL);
        params.put("android_version", Build.VERSION.RELEASE);
        try {
            // The installed app's versionCode is sent only by sendRequest; if the package lookup
            // fails the parameter is left out and the request still goes ahead.
            params.put("android_app_version", Integer.toString(context.getPackageManager().getPackageInfo("com.soltario.envelopes", PackageManager.GET_ACTIVITIES).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        response = RESTClient.post(this.fetchUrl, params);
        // A reply body that is not a JSON object throws JSONException to the caller; the other two
        // methods parse the same way.
        JSONObject responseJson = new JSONObject(response);
        return responseJson;
    }

    /**
     * Same as sendRequest but also passes lastMobileId as last_mod_id, and omits the app version.
     */
    public final JSONObject fetchChanges(String op, String lastMobileId) throws HouseholdIdMissingException, IOException, JSONException {
        String householdId = this.preferences.getString("household_uuid", "");
        if ("".equals(householdId)) {
            throw new HouseholdIdMissingException();
        }
        String response;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("o", op);
        params.put("last_mod_id", lastMobileId);
        params.put("household_id", householdId);
        params.put("android_id", androidId);
        params.put("android_model", Build.MODEL);
        params.put("android_version", Build.VERSION.RELEASE);
        Log.d("SyncHelper", "running fetch: "+op+" last: "+lastMobileId);
        response = RESTClient.post(this.fetchUrl, params);
        JSONObject responseJson = new JSONObject(response);
        return responseJson;
    }

    /**
     * Send mobile changes
     *
     * @param type   string type of data
     * @param uuid   string uuid of target object
     * @param data   JSONObject of data to put
     * @param nonce  string nonce
     * @return the JSONObject response
     * @throws com.soltario.envelopes.db.HouseholdIdMissingException
     * @throws org.json.JSONException
     * @throws java.io.IOException
     */
    public final JSONObject sendChange(String type, String uuid, JSONObject data, String nonce) throws HouseholdIdMissingException, IOException, JSONException {
        String householdId = this.preferences.getString("household_uuid", "");
        if ("".equals(householdId)) {
            throw new HouseholdIdMissingException();
        }
        // The data object is serialized to JSON text and Base64-encoded, so the whole record
        // travels in the single d field.
        String base64Data = Base64Coder.encode(data.toString());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("o", type);
        params.put("id", uuid);
        params.put("d", base64Data);
        params.put("n", nonce);
        params.put("household_id", householdId);
        params.put("android_id", androidId);
        params.put("android_model", Build.MODEL);
        params.put("android_version", Build.VERSION.RELEASE);
        String response = RESTClient.post(this.postUrl, params);
        JSONObject responseJson = new JSONObject(response);
        Log.d("SyncHelper", "response: "+responseJson.toString());
        return responseJson;
    }

}
