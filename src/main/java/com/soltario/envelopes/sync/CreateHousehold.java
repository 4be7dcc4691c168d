/*
 * Registers a new, unregistered household with the sync server and stores its identity locally.
 * The constructor builds the endpoint URL from string resources. createHousehold then posts the
 * device id, the saved budget period settings and the default time zone. It parses the JSON reply
 * and writes household_uuid, household_login and nonce into the shared preferences. Every failure
 * surfaces as PostFailedException, whether from transport, an empty or malformed reply, missing
 * fields or empty ids, so a caller handles a single checked exception type.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.soltario.envelopes.R;
import com.soltario.util.RESTClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateHousehold {
    final public Context context;
    final public String url;
    final public String androidId;

    public CreateHousehold(Context cx, String theAndroidId) {
        super();
        context = cx;
        url = cx.getString(R.string.api_server) + cx.getString(R.string.api_base) + cx.getString(R.string.api_sync_household) + "?cltVersion=180";
        androidId = theAndroidId;
    }

    public final void createHousehold() throws PostFailedException {
      SharedPreferences preferences = context.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
      // The defaults "MON" and "1" apply when no budget period was saved, so the request always
      // carries both keys.
      String budget_period = preferences.getString("budget_period", "MON");
      String budget_period_extra = preferences.getString("budget_period_extra", "1");
      HashMap parameters = new HashMap();
      parameters.put("android_id", androidId);
      parameters.put("unregistered", "1");
      parameters.put("budget_period", budget_period);
      parameters.put("budget_period_extra", budget_period_extra);
      parameters.put("timezone_id", TimeZone.getDefault().getID());
      try {
          String responseData = RESTClient.post(url, parameters);
          
          // An empty body is rejected before JSON parsing, which gives a plain message instead of
          // a parse error.
          if (responseData.equals("")) throw new PostFailedException("Unknown error?");
          JSONObject responseObject = new JSONObject(responseData);
          String household_uuid, household_login, nonce;
          try {
              household_uuid = responseObject.getString("household_uuid");
              household_login = responseObject.getString("household_login");
              nonce = responseObject.getString("nonce");
          } catch (JSONException e) {
              // A reply that lacks any of the three fields is read as an error reply. optInt
              // yields 0 when there is no numeric "error" field, which gives the message "Error:
              // 0".
              throw new PostFailedException("Error: " + responseObject.optInt("error"));
          }
          Log.d("Sync_CreateHousehold", "nonce received");
          // Preferences are written only when both ids are non-empty, so an incomplete reply
          // leaves the stored household untouched.
          if (!"".equals(household_uuid) && !"".equals(household_login)) {
              SharedPreferences.Editor editor = preferences.edit();
              editor.putString("household_uuid", household_uuid);
              editor.putString("household_name", null);
              editor.putString("household_login", household_login);
              editor.putBoolean("first_time_user", false);
              editor.putBoolean("is_registered", false); // Yes, we force this.
              editor.putString("household_nonce", nonce);
              // commit writes synchronously, so the new ids are stored before createHousehold
              // returns.
              editor.commit();
          } else {
              throw new PostFailedException("Error: " + responseObject.optInt("error"));
          }
      } catch (IOException e) {
          // IO and JSON failures are wrapped as causes, so callers catch only PostFailedException.
          throw new PostFailedException(e);
      } catch (JSONException e) {
          throw new PostFailedException(e);
      }
   }
}
