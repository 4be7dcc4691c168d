/*
 * Pulls server-side notifications and shows them as system notifications that open the main
 * screen. sync() reads the last seen date from preferences, asks SyncHelper for newer
 * "notification" changes, passes each one to handleNotification, and then stores the newest date.
 * post() sends nothing and only reports success. A failure in fetching or parsing is logged and
 * makes sync() return false without saving the date.
 */
package com.soltario.envelopes.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.HouseholdIdMissingException;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncNotifications extends AbstractSyncObject {
	private static final String LOG_TAG = "SyncNotifications";
	
	/**
	 * Taken from the context once in the constructor and used for every notification shown.
	 */
	NotificationManager notificationManager;
	
	public SyncNotifications(Context context, EnvelopesDbAdapter dba, SyncHelper helper) {
		super(context, dba, helper);

		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void handleNotification(JSONObject n) throws JSONException {
		// server dates are in seconds
		long when = n.getLong("date") * 1000;
		// The priority is read from each entry but not used.
		String priority = n.getString("priority");
		CharSequence title = n.getString("title");
		CharSequence descr = n.getString("message");
		
		CharSequence contentTitle = title;
		CharSequence contentText = descr;
		Intent notificationIntent = new Intent(context, MainScreenActivity.class);
		// Request code 0 gives every notification the same pending intent, which opens the main
		// screen.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
		// Built on the "miscellaneous" channel id; the ticker and title both use the server title.
		Notification notif = new Notification.Builder(context, "miscellaneous").setSmallIcon(R.drawable.notification_icon)
				.setTicker(title).setWhen(when).setContentTitle(contentTitle).setContentText(contentText)
				.setContentIntent(contentIntent).build();
		// Assigning replaces all other flags, so the notification clears itself when tapped.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		
		// Fixed id 1 means each new notification replaces the one before it, so after a batch only
		// the last one stays visible.
		notificationManager.notify(1, notif);
	}

	/**
	 * Nothing is uploaded for notifications, so posting always reports POSTED.
	 */
	public PostStatus post() throws DeviceBlockedException, PostFailedException {
		return PostStatus.POSTED;
	}

	public boolean sync() throws DeviceBlockedException, PostFailedException, HouseholdIdMissingException {
		try {
			// Stored in server seconds; a value of 0 asks for all notifications.
			long lastSync = preferences.getLong("last_sync_notification", 0);
			JSONObject data = syncHelper.fetchChanges("notification", Long.toString(lastSync));
			
			JSONArray notifications = data.getJSONArray("notifications");
			for (int i = 0; i < notifications.length(); i++) {
				JSONObject n = notifications.getJSONObject(i);
				handleNotification(n);
				// Kept in seconds, not the milliseconds used for display: with lastSync 120 and
				// dates 100 and 250, the result is 250.
				lastSync = Math.max(lastSync, n.getLong("date"));
			}
			// The newest date shown becomes the last-sync value, so the next sync fetches only
			// later notifications.
			preferences.edit().putLong("last_sync_notification", lastSync).commit();
			return true;
		} catch (ClientProtocolException e) {
			// On any of these errors the date is not saved, so entries already shown in this batch
			// are fetched again on the next sync.
			Log.e("SyncNotifications", "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e("SyncNotifications", "IOException", e);
		} catch (JSONException e) {
			Log.e("SyncNotifications", "JSONException", e);
		}

		return false;
	}

}
