/*
 * Works out when a subscription expiry reminder should fire and whether one is still owed, from
 * preferences keyed by string resources. Both activity and app must be assigned before either
 * method is called.
 */
package com.soltario.envelopes.checkers;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.MainScreenActivity;
import com.soltario.util.Util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class SubscriptionExpiringChecker {
    public MainScreenActivity activity;
    public EEBAApplication app;

    public final Calendar getExpiryReminderTime() throws ParseException {
        // get expire date
        String expiryDateString = app.appPreferences.getString(activity.getString(2131821227), null);
        // Throws ParseException when the stored expiry string does not match the ISO format.
        Date expiryDate = Util.isoDateFormat.parse(expiryDateString);
        Calendar expiryCal = Calendar.getInstance();
        expiryCal.setTime(expiryDate);

        // get reminder advance
        int expiryNoticeAdvance = app.defaultPreferences.getInt(activity.getString(2131821225), 3);

        // add the negative of the advance to the expire date
        expiryCal.add(Calendar.DAY_OF_MONTH, -expiryNoticeAdvance);

        // set hour to 4
        expiryCal.set(Calendar.HOUR_OF_DAY, 4);
        expiryCal.set(Calendar.MINUTE, 0);
        expiryCal.set(Calendar.SECOND, 0);
        return expiryCal;
    }

    public final boolean isEligibleForExpiryNotice() {
        String subscriptionType = app.appPreferences.getString(activity.getString(2131821235), null);
        boolean oneTimeOrTrial = "one-time".equals(subscriptionType) || "free-trial".equals(subscriptionType);
        boolean expireNoticeSent = app.defaultPreferences.getBoolean(activity.getString(2131821196), false);
        // Only one-time and free-trial subscriptions qualify, and only until the sent flag is
        // stored as true.
        return oneTimeOrTrial && !expireNoticeSent;
    }
}
