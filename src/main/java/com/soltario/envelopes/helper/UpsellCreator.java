package com.soltario.envelopes.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.soltario.envelopes.PlansActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.UserRegister;
import com.soltario.util.Util;

import java.util.Date;

/**
 * Creates upsell buttons for a given subscription status.
 */
public class UpsellCreator {
	public final Activity activity;
	public SubscriptionStatusDeterminer.SubscriptionStatus status;

	/**
	 * Creates a new upsell creator. 
	 *
	 * @param activity The current context.
	 */
	public UpsellCreator(final Activity activity) {
		this.activity = activity;
		final SharedPreferences prefs = this.activity.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
		// A null status means no upsell at all: getUpsellText returns null and no button is
		// created.
		status = new SubscriptionStatusDeterminer(this.activity).getStatus();
		if (status == SubscriptionStatusDeterminer.SubscriptionStatus.ACTIVE_SHORT_TERM_SUB) {
			String subTill = prefs.getString(activity.getString(R.string.active_short_term_sub_until), null);
			try {
				Date dat = Util.isoDateFormat.parse(subTill);
				Date now = new Date();
				// 604,800,000 ms. A short-term subscriber is upsold only within the final seven
				// days before the stored end date.
				long week_millis = 1000L*60*60*24*7;
			
				Date dat_minus_week = new Date((dat.getTime() - week_millis));
				// only upsell if in last week
				if (now.before(dat_minus_week)) {
					status = null;
				}
			}
			catch (Exception ex) {
				// keep the upsell if the date cannot be parsed
			}
		}
	}

	/**
	 * Creates a button given a label, amount and limit.
	 *
	 * @param labelId The resource ID of the text label for the limit.
	 * @param amount The number of items.
	 * @param limit The current limit.
	 */
	public final Button createButton(final int labelId, final int amount, final int limit) {
		// The button appears only at 80% of the limit or above. For a limit of 10, an amount of 8
		// shows it and 7 does not. A limit of 0 always shows it.
		boolean inLimit = (amount < limit * 0.8);
		final String upsellText = this.getUpsellText(labelId);
		if (upsellText != null && !inLimit) {
			final Button btn = (Button)LayoutInflater.from(activity).inflate(R.layout.button_secondary, null);
			btn.setText(upsellText);
		
			final Class cls;
			// Unregistered users who hit the envelope or account limit are sent to registration;
			// every other case goes to the plans screen.
			if(status == SubscriptionStatusDeterminer.SubscriptionStatus.NOT_REGISTERED &&
			    (R.string.envelopesLimit == labelId || R.string.accountsLimit == labelId)) {
				cls = UserRegister.class;
			} else {
				cls = PlansActivity.class;
			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivityForResult(new Intent(activity, cls), 0);
				}
			});
			return btn;
		}
		return null;
	}

	/**
	 * Gets upsell text for the button.
	 *
	 * @param labelId The id of the label for the button.
	 * @return The upsell text for the button.
	 */
	public final String getUpsellText(final int labelId) {
		final Context context = this.activity;
		String result = null;
		if (status != null) {
			int id;
			try {
				// The name is built from the label's text and the status name. getIdentifier
				// returns 0 when no such string exists, getString(0) then throws
				// NotFoundException, and the result stays null.
				id = context.getResources().getIdentifier("upsell_" +
					context.getString(labelId) + '_' + status.name() + "_text",
					"string", context.getPackageName());
				result = context.getString(id);
			} catch(Resources.NotFoundException nfe) {
				// no upsell text for this label and status
			}
		}
		return result;
	}
}
