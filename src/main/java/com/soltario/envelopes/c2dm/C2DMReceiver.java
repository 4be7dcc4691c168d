/*
 * Handles cloud-to-device messaging broadcasts, telling registration replies from incoming
 * messages by intent action and ignoring any other action. A successful registration or an
 * unregistration does three things: it stores the registration ID (or an empty one) in the
 * EnvelopesPreferences file, marks the household as needing sync, and starts SyncService to save
 * only the household. An incoming message is flattened into text and shown as a single
 * notification that opens the main screen.
 */
package com.soltario.envelopes.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.sync.SyncService;

import java.util.Iterator;
import java.util.Set;

public class C2DMReceiver extends BroadcastReceiver 
{
	private static final String LOG_TAG = "C2DMReceiver";
	
	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{
			handleMessage(context, intent);
		}
	}
	
	/**
	 * The tests run in order: an error extra wins over everything else, then an unregistered
	 * extra, and only then the registration ID. So a reply carrying both an error and an ID stores
	 * nothing.
	 */
	private void handleRegistration (Context context, Intent intent)
	{
		SharedPreferences settings = context.getSharedPreferences("EnvelopesPreferences", 0);
		String registration = intent.getStringExtra("registration_id");
		if (intent.getStringExtra("error") != null)
		{
			// Registration failed.
			Log.d(LOG_TAG, "registration error");
		}
		else if (intent.getStringExtra("unregistered") != null)
		{
			// Unregistration done; clear the stored ID and sync the household.
			Log.d(LOG_TAG, "unregistered");
			
			// Unregistering keeps the key but stores an empty string. commit writes synchronously,
			// so the flag and the cleared ID are saved before the service starts.
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("household_need_to_sync", true);
			edit.putString("c2dm_registration_id", "");
			edit.commit();
			
			Intent startSync = new Intent(context, SyncService.class);
			startSync.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_HOUSEHOLD_ONLY", true);
			context.startService(startSync);
		}
		else if (registration != null)
		{
			// Store the registration ID and sync the household.
			Log.d(LOG_TAG, "registration complete.  regID: " + registration);
			
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("household_need_to_sync", true);
			edit.putString("c2dm_registration_id", registration);
			edit.commit();
			
			Intent startSync = new Intent(context, SyncService.class);
			startSync.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_HOUSEHOLD_ONLY", true);
			context.startService(startSync);
		}
		else
		{
			Log.d(LOG_TAG, "unknown registration response...");
		}
	}
	
	private void handleMessage (Context context, Intent intent)
	{
		// Each extra becomes one "key: value" line, so extras {msg=hi} give "msg: hi\n". Every
		// value is cast to String.
		String m = "";
		Bundle extras = intent.getExtras();
		Set<String> keys = extras.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext())
		{
			String key = iterator.next();
			String value = (String) extras.get(key);
			m += key + ": " + value + "\n";
		}
		Log.d(LOG_TAG, "Message received:\n" + m);


		// The same flattened text serves as ticker, title and body.
		String tickerText = m;
		CharSequence contentText = m;
		CharSequence contentTitle = m;
		Intent onClickIntent = new Intent(context, MainScreenActivity.class);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, onClickIntent, PendingIntent.FLAG_IMMUTABLE);

		Notification notif = new Notification.Builder(context, "miscellaneous").setSmallIcon(R.drawable.notification_icon)
				.setTicker(tickerText).setWhen(System.currentTimeMillis()).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent).build();

		// Plain assignment replaces any flags build() set. What remains is auto-cancel, which
		// dismisses the notification when tapped, plus the light flag added below.
		notif.flags = Notification.FLAG_AUTO_CANCEL;
		
		//Color the light blue
		notif.ledARGB = 0xff0000ff; 
		//Use these numbers (milliseconds) for how long to turn on and off.
		notif.ledOnMS = 500;
		notif.ledOffMS = 1000;

		// To have the notification light blink, add the FLAG_SHOW_LIGHTS
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// The fixed ID 1 makes each new message replace the notification of the previous one.
		notificationManager.notify(1, notif);
	}
}
