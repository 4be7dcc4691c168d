/*
 * Starts a website login-token request. Installs that are not registered get dialog 301 instead.
 * Otherwise a RequestLoginTokenTask receives the activity and a URL joined from three string
 * resources. It then runs with the section parameter, the stored household UUID and the device's
 * Android ID.
 */
package com.soltario.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.soltario.envelopes.R;
import com.soltario.envelopes.sync.RequestLoginTokenTask;

public abstract class WebsiteLoginUtil {
    public static void requestLoginToken(Activity activity, String sub_page) {
        RequestLoginTokenTask rltt;
        SharedPreferences settings;
        String household_uuid;
        String resource_path;
        String url;

        settings = activity.getSharedPreferences("EnvelopesPreferences", 0);
        // A missing is_registered preference counts as false and also shows the dialog.
        if (settings.getBoolean("is_registered", false) == false) {
            activity.showDialog(301);
        }
        else {
            // Request a login token
            rltt = new RequestLoginTokenTask();
            rltt.activity = activity;

            url = activity.getString(R.string.request_login_token_url_part1);
            resource_path = activity.getString(R.string.request_login_token_path_part2);
            resource_path = resource_path + activity.getString(R.string.request_login_token_path_goto);
            rltt.url = url + resource_path;

            // If no household_uuid is stored, an empty string is sent rather than null.
            household_uuid = settings.getString("household_uuid", "");

            // Signal a subpage, if any
            String section = activity.getString(R.string.http_parameter_section);
            // A null sub_page sends only the section parameter resource text.
            if (sub_page != null) {
                section += sub_page;
            }

            rltt.execute(new String[]{section, household_uuid, Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)});
        }
    }
}
