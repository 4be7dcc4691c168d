/*
 * Reads registration and payment flags from the EnvelopesPreferences shared preferences and maps
 * them to a subscription status. getStatus reads the flags fresh on each call.
 */
package com.soltario.envelopes.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.soltario.envelopes.R;

/**
 * Determines what status the subscription is in.
 */
public class SubscriptionStatusDeterminer {
	public enum SubscriptionStatus {
		NOT_REGISTERED,
		ACTIVE_SHORT_TERM_SUB,
		CANCELED_OR_EXPIRED_SUB,
		NEVER_PAID
	}

	public final Activity activity;
	public final SharedPreferences preferences;

	public SubscriptionStatusDeterminer(Activity activity) {
		this.activity = activity;
		this.preferences = this.activity.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
	}

	/**
	 * Order matters: not being registered wins over any payment flag, and hasPaidOnce is only read
	 * when isPaid is false.
	 */
	public final SubscriptionStatus getStatus() {
		SubscriptionStatus status = null;
		final SharedPreferences prefs = preferences; 

		final boolean isRegistered = prefs.getBoolean("is_registered", false);
		if (!isRegistered) {
			status = SubscriptionStatus.NOT_REGISTERED;
		}
		else {
			final boolean paid = prefs.getBoolean(activity.getString(R.string.isPaid), false);
			if (paid) {
				final boolean isUnlimited = prefs.getBoolean(activity.getString(R.string.isUnlimited), false);
				// A paid, unlimited subscription matches no case, so getStatus returns null.
				if (!isUnlimited) {
					status = SubscriptionStatus.ACTIVE_SHORT_TERM_SUB;
				}
			}
			else {
				final boolean hasPaidOnce = prefs.getBoolean(activity.getString(R.string.hasPaidOnce), false);
				if (hasPaidOnce) {
					status = SubscriptionStatus.CANCELED_OR_EXPIRED_SUB;
				} else {
					status = SubscriptionStatus.NEVER_PAID;
				}
			}
		}
		return status;
	}
}
