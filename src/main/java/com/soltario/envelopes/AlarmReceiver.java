/*
 * Turns an alarm broadcast into a status-bar notification, chosen by the integer "alarm_type"
 * extra. Type 1 posts a reminder about due transactions that opens the main screen. Type 0 totals
 * the visible envelopes and posts a low-funding notice. That notice opens the Distribute screen
 * when unallocated money could cover the shortfall, and the AddFunds screen otherwise. Any other
 * value, including the -1 used when the extra is missing, posts nothing. Both notices use id 100,
 * so a newer one replaces whichever is showing.
 */
package com.soltario.envelopes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		// -1 is the fallback when the extra is absent; it matches no case below, so nothing is
		// posted.
		int alarmType = intent.getIntExtra("alarm_type", -1);
		// Both notifications post on this channel, which must exist from Android 8 on.
		NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat.Builder(
				"miscellaneous", NotificationManagerCompat.IMPORTANCE_DEFAULT).setName(context.getString(R.string.app_name)).build());
		switch(alarmType) {
		case 1: // reminder alarm
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainScreenActivity.class),
                    PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "miscellaneous")
                    .setSmallIcon(R.drawable.icon_statusbar)
                    .setTicker(context.getString(R.string.notification_due_transactions_note_ticker))
                    .setWhen(System.currentTimeMillis())
                    .setContentTitle(context.getString(R.string.notification_due_transactions_note_ticker))
                    .setContentText(context.getString(R.string.notification_due_transactions_note))
                    .setContentIntent(pendingIntent);
			NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification note = builder.build();
            // Auto-cancel removes the notification once the user taps it.
            note.flags = Notification.FLAG_AUTO_CANCEL;
			notifyManager.notify(100, note);
			break;
		case 0: // no funding alarm
            EnvelopesDbAdapter adapter = DatabaseSingleton.getAdapter(context);
            Cursor curs = adapter.envelopes.getVisibleEnvelopes(false);
			double totalFunded = 0, totalCurrent = 0;
			// When the query returns no cursor, no funding notice is posted at all.
			if (curs != null) {
				int currentIndex = curs.getColumnIndex("current_amount");
				int fundedIndex = curs.getColumnIndex("start_amount");
				int typeIndex = curs.getColumnIndex("type");
				// Every visible envelope adds its start amount to totalFunded, but only ENV_REG
				// envelopes add to totalCurrent.
				while(curs.moveToNext()) {
					totalFunded += curs.getDouble(fundedIndex);
					if ("ENV_REG".equals(curs.getString(typeIndex))) {
						// Only the shortfall below the start amount is counted, never a negative
						// value: start 100 with current 40 adds 60, while current 120 adds 0.
						totalCurrent += Math.max(curs.getDouble(fundedIndex) - curs.getDouble(currentIndex), 0);
					}
				}
				curs.close();

                NotificationCompat.Builder noFundingBuilder = new NotificationCompat.Builder(context, "miscellaneous")
                        .setSmallIcon(R.drawable.icon_statusbar)
                        .setTicker(context.getString(R.string.notification_no_funds_note_ticker))
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(context.getString(R.string.notification_no_funds_note_ticker));

                Notification noFundingNotification;
				// Example: an ENV_REG envelope starting at 100 with 40 left plus another envelope
				// starting at 50 give totalFunded 150 and totalCurrent 60. The smaller value is
				// 60, so an unallocated total of 80 offers Distribute, while 50 offers AddFunds.
				if (adapter.envelopes.getUnallocatedTotal() >= Math.min(totalCurrent, totalFunded)) {
					// show option to distribute
                    PendingIntent distributeIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, Distribute.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
                    // FLAG_CANCEL_CURRENT drops any earlier pending intent for the same target
                    // before this one is made.
                    noFundingBuilder.setContentText(context.getString(R.string.notification_no_funds_note_distribute))
                            .setContentIntent(distributeIntent);
					noFundingNotification = noFundingBuilder.build();
				} else {
					// show option to fund
                    PendingIntent fundIntent = PendingIntent.getActivity(context, 0,
                            new Intent(context, AddFunds.class),
                            PendingIntent.FLAG_IMMUTABLE);
                    noFundingBuilder.setContentText(context.getString(R.string.notification_no_funds_note_fund))
                            .setContentIntent(fundIntent);
					noFundingNotification = noFundingBuilder.build();
				}

                noFundingNotification.flags = Notification.FLAG_AUTO_CANCEL;
				NotificationManager fundingNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                fundingNotifyManager.notify(100, noFundingNotification);
			}

			break;
		}
	}

}
