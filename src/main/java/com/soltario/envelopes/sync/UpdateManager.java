package com.soltario.envelopes.sync;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;

import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.util.RESTClient;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpdateManager {
	/**
	 * Set only after a non-empty response is parsed. Any failure leaves it false, so a later call
	 * tries again.
	 */
	public static volatile boolean checked;
	private static Thread running;

	/**
	 * Checks if there is an update available and if so sends a message to the
	 * handler indicating the update needs to be applied.
	 */
	public static void checkForUpdate(final MainScreenActivity activity, final Handler handler) {
		// Skips the network thread entirely when offline, already checked or still checking.
		if (!RESTClient.isOnline(activity) || checked || (running != null && running.isAlive()))
			return;
		// Check if there is an update available
		running = new Thread() {
			@Override
			public void run() {
				String url = activity.getString(R.string.base_url)+activity.getString(R.string.envelopes_version);
				try {
					String response = RESTClient.get(url);
					// An empty body leaves checked false.
					if(!response.equals("")) {
						JSONObject obj = new JSONObject(response);
						int latestVer = obj.getInt("version");
						PackageManager pm = activity.getPackageManager();
						PackageInfo pi = pm.getPackageInfo("com.soltario.envelopes", 
								PackageManager.GET_ACTIVITIES);
						int currentVer = pi.versionCode;
						// Only a strictly newer server version sends the message; an equal or
						// older one just marks the check done.
						if(currentVer < latestVer) {
							Message message = Message.obtain();
						    message.what = 8;
						    handler.sendMessage(message);
						}
						checked = true;
					}
				} catch(IOException ex) {
				} catch(JSONException ex) {
				} catch(PackageManager.NameNotFoundException ex) {
				}
			}
		};
		running.start();
	}
}
