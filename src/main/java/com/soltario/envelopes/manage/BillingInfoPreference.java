/*
 * Shows subscription billing details in a preference dialog. A click first checks connectivity:
 * offline, it opens an offline notice; online, it starts RequestSubscriptionInfoTask, whose
 * callback opens either the renew/expire message or an error dialog. dialogType records which
 * dialog is open, so the button handler knows whether the positive button opens the store's
 * subscriptions page or drafts a support email. Dialogs are opened through super.onClick() rather
 * than this class's onClick, which would send the request again.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.soltario.envelopes.R;
import com.soltario.envelopes.sync.RequestSubscriptionInfoTask;
import com.soltario.util.RESTClient;
import com.soltario.util.Util;
import com.nullwire.trace.DefaultExceptionHandler;
import com.nullwire.trace.ExceptionHandler;

import java.text.DateFormat;
import java.util.Date;

public class BillingInfoPreference extends DialogPreference {
	/**
	 * Records which of the three dialogs is showing; it is set just before each dialog opens and
	 * read by onClick(DialogInterface, int).
	 */
	public enum DIALOG_TYPE { SUBSCRIPTION_INFO, OFFLINE, ERROR }
	public DIALOG_TYPE dialogType;
	
	/**
	 * Callback handed to RequestSubscriptionInfoTask: on error it shows the error dialog,
	 * otherwise it builds the info dialog from the values in shared preferences.
	 */
	public final OnSubscriptionInfoLoadedListener subscriptionListener = new OnSubscriptionInfoLoadedListener() {
		@Override
		public void onSubscriptionInfoLoaded(boolean hasError) {
			if (hasError) {
				showErrorDialog();
			}
			else {
				showSubscriptionInfo(BillingInfoPreference.this);
			}
		}		
	};
	
	public static final int NO_ERROR = 0;
	
	/**
	 * Builds the message from the auto-renew flag and the ISO expiration date kept in the
	 * EnvelopesPreferences file. The date is shown month-first when the date-format setting is
	 * "m/d" (also its default), and in UK order otherwise. An unparsable date, or any other
	 * exception here, is reported and falls back to the error dialog.
	 */
	public static void showSubscriptionInfo(BillingInfoPreference preference) {
		SharedPreferences prefs = preference.getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);		
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
		final boolean autoRenews = prefs.getBoolean(preference.getContext().getString(R.string.WEBSITE_AUTO_RENEWS), false);
		final String expirationDateStr = prefs.getString(preference.getContext().getString(R.string.WEBSITE_EXPIRATION_DATE), null);
		try {
			Date expirationDate = Util.isoDateFormat.parse(expirationDateStr);
			String datePattern = defaultPrefs.getString(preference.getContext().getString(R.string.KEY_DATE_FORMAT), "m/d");
			final DateFormat displayDateFormat;
			if ("m/d".equals(datePattern)) {
				displayDateFormat = Util.monthFirstDateFormat;
			}
			else {
				displayDateFormat = Util.ukDateFormat;
			}
			String dateStr = displayDateFormat.format(expirationDate);
			// A renewing subscription gets the will-renew text and any other the will-expire text;
			// the formatted date fills the placeholder.
			final int formatId = autoRenews ? R.string.BILLING_INFO_WILL_RENEW : R.string.BILLING_INFO_WILL_EXPIRE;
			String message = String.format(preference.getContext().getString(formatId), dateStr);
			
			// Clears any title left over from an earlier error or offline dialog.
			preference.setDialogTitle(null);
			preference.setDialogMessage(message);
			preference.setNegativeButtonText(R.string.BUTTON_CLOSE);
			preference.setPositiveButtonText(R.string.BUTTON_MANAGE);
			preference.dialogType = DIALOG_TYPE.SUBSCRIPTION_INFO;
			// Uses the private helper, so the dialog opens without another subscription request.
			preference.showDialog();
		}
		catch(Exception ex) {
			DefaultExceptionHandler.a("BillingInfoPreference error parsing subscription info", ex);
			ExceptionHandler.c(preference.getContext());
			preference.showErrorDialog(); 
		}
	}
	
	public final void showErrorDialog() {
		setDialogTitle(R.string.BILLING_INFO_ERROR);
		setDialogMessage(R.string.BILLING_INFO_ERROR_DESCRIPTION);
		setPositiveButtonText(R.string.BILLING_ERROR_MORE_INFO);
		setNegativeButtonText(R.string.BUTTON_CLOSE);
		dialogType = DIALOG_TYPE.ERROR;
		super.onClick();		
	}
	
	public BillingInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public BillingInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public final void onClick() {		
		if (RESTClient.isOnline(getContext())) {
			try {
				RequestSubscriptionInfoTask task = new RequestSubscriptionInfoTask(getContext(), this.subscriptionListener);
				task.execute();
			}
			catch (Exception ex) {
				DefaultExceptionHandler.a("BillingInfoPreference error requesting subscription info", ex);
				ExceptionHandler.c(getContext());
				showErrorDialog();
			}
		}
		else {
			setDialogTitle(R.string.BILLING_INFO_ERROR);
			setDialogMessage(R.string.BILLING_INFO_OFFLINE);
			// Null button texts leave the offline notice without buttons.
			setPositiveButtonText(null);
			setNegativeButtonText(null);
			dialogType = DIALOG_TYPE.OFFLINE;
			super.onClick();
		}
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {		
		if (dialogType == DIALOG_TYPE.SUBSCRIPTION_INFO && which == DialogInterface.BUTTON_POSITIVE) {
			final Intent viewIntent = new Intent(Intent.ACTION_VIEW,
	                Uri.parse("https://play.google.com/store/account/subscriptions"));
	        getContext().startActivity(viewIntent);   
	        dialog.dismiss();
	        return;
		}
		if (dialogType == DIALOG_TYPE.ERROR && which == DialogInterface.BUTTON_POSITIVE) {
			SharedPreferences prefs = getContext().getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
			// Defaults to empty when no household name is saved; it goes into the email body with
			// the device model and Android version.
			String householdName = prefs.getString("household_name", "");
			Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
		    String[] recipient = new String[]{ getContext().getString(R.string.SUPPORT_EMAIL) };
		    intent.putExtra(Intent.EXTRA_EMAIL, recipient);
		    intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(R.string.CUSTOMER_EMAIL_SUBJECT));
		    String emailBody = getContext().getString(R.string.CUSTOMER_EMAIL_BODY)
				    + "Household Name: " + householdName
		    		+ "\nAndroid Model: " + Build.MODEL
		    		+ "\nAndroid Version: " + Build.VERSION.RELEASE;
		    intent.putExtra(Intent.EXTRA_TEXT, emailBody);

		    // startActivity throws when no app can handle the send intent; the exception is
		    // swallowed so the settings screen stays open.
		    try {
		    	getContext().startActivity(intent);
		    } catch (Exception ex) {
		    	// do nothing
		    }
		}
	}
	
	/**
	 * Implemented by the field above; hasError tells whether the request failed.
	 */
	public interface OnSubscriptionInfoLoadedListener {
		public void onSubscriptionInfoLoaded(boolean hasError);
	}
	
	// Opens the dialog without re-running the subscription request in onClick()
	private void showDialog() {
		super.onClick();
	}
	
}
