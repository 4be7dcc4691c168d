package com.soltario.envelopes;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltario.envelopes.appwidget.EEBAAppWidgetProvider;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.Transactions;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.envelopes.widgets.CalculatorDialog;
import com.soltario.util.LocaleUtil;
import com.soltario.util.LocationPermissionUtil;
import com.soltario.util.Util;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Hosts the widget's record-frequent dialog (id 400), opened by ACTION_RECORD_FREQUENT. Id 408 is
 * the calculator for the amount field. Every other id is handed to dialogBuilder.
 */
public class WidgetActivity extends EEBAActivity {
	/**
	 * for displaying the monetary amounts properly
	 */
	public static DecimalFormat decimalFormat;
	
	// Dialog used for showing the values being passed
	public int frequentId;
	public String receiver;
	public String envelopeName;
	public int envelopeId;
	public String accountName;
	public int accountId;
	public double amount;
	public LocationPermissionUtil locationUtil;
	
	// field in the dialog being currently edited by the calculator dialog   
	public EditText amountField = null;
	
	/**
	 * Called when the activity is first created. 
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        locationUtil = new LocationPermissionUtil(this, app.appPreferences);
    }

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		// Do not restore widget state.
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// Dialog state is not saved; the calculator dialog (408) is closed instead.
		removeDialogSafely(408);
	}
    
	// save frequent amount to the database and update last_amount
	// returns the uuid of the saved transaction
	public final String saveFrequent(Dialog dialog) {
		// parse amount
		EditText amountField = (EditText) dialog.findViewById(R.id.frequent_dialog_amount);
		boolean parseable = true;
		double amount = 0.0;
		try {
			// decimalFormat must be the same locale format used to fill the field in
			// onPrepareDialog, or the displayed text may not parse back. Empty or unparseable text
			// leaves parseable false, so nothing is written and null is returned.
			amount = decimalFormat.parse(amountField.getText().toString()).doubleValue();
		} catch (Exception ex) {
			parseable = false;
			Log.d("WidgetActivity", "couldn't parse :" +  amountField.getText().toString());
		}
		
		// save to database
		if (parseable) {
			String timeStamp = Util.dateTimeFormat.format(new Date());
			// location
 			Location location = null;
	        // Location is recorded only when the preference is on (the default) and coarse
	        // permission is held. Otherwise the transaction is stored with a null location.
	        if (app.defaultPreferences.getBoolean(getString(R.string.pref_location), true) &&
					locationUtil.hasCoarseLocation()) {
	        	app.updateLocationSettings();
	        	location = app.getCurrentLocation();
	        }
			// The returned row id is used only to read back the generated uuid below.
			long rowID = dbAdapter.transactions.insertTransaction(amount, receiver, envelopeId, accountId, location, "", "", "", timeStamp, null, null);
	        // -1 means the transaction has no account
	        if (accountId != -1) {
	            // Both balances drop by the amount. For example, 12.50 lowers the envelope by
	            // 12.50, and also the account unless accountId is -1.
	            dbAdapter.accounts.adjustBalance(accountId, 0 - amount);
	        }
	        dbAdapter.envelopes.addToCurrentAmount(envelopeId, 0 - amount);
	        String selection = "_id = ? ";
	        String args[] = {Long.toString(rowID)};
	        // A null cursor leaves uuid null, which both save buttons treat as a failed save.
	        Cursor transaction = dbAdapter.transactions.db.query("transactions", Transactions.columns, selection, args, null, null, null);
	        String uuid = null;
	        if (transaction != null) {
		        transaction.moveToFirst();
		        uuid = transaction.getString(transaction.getColumnIndex("uuid")); 
		        transaction.close();
	        }
	        // remember the amount for the frequent and mark it for syncing
	        AbstractObject frequents = dbAdapter.frequentTransactions;
	        ContentValues values = new ContentValues();
	        values.put("last_amount", Double.valueOf(amount));
	        // need_to_sync 1 marks the updated frequent row for the next sync.
	        values.put("need_to_sync", Integer.valueOf(1));
	        // The same "_id = ? " selection is reused here, now matched against frequentId in the
	        // frequents table.
	        String frequentArgs[] = {Long.toString(frequentId)};
	        frequents.db.update("frequents", values, selection, frequentArgs);
			return uuid;
		}
		return null;
	}
	
	@Override
	public final Dialog onCreateDialog(int id, Bundle args) {
		if (id != 400) {
			return dialogBuilder.createDialog(id, args);
		}
		
		final Dialog dialog = new Dialog(this, R.style.Widget_AddTransaction);
        
        dialog.setContentView(R.layout.frequent_dialog);
        dialog.setTitle(R.string.frequent_dialog_title);
        
        // Set up line items
        
        EditText amountField = (EditText) dialog.findViewById(R.id.frequent_dialog_amount);
        // A locale-aware key listener, so the decimal separator typed matches what decimalFormat
        // parses.
        amountField.setKeyListener(LocaleUtil.createDigitsKeyListener(this));
        if (app.defaultPreferences.getBoolean(getString(R.string.pref_calculator), true)) {
	        amountField.setOnTouchListener(new View.OnTouchListener() {
				
				public boolean onTouch(View v, MotionEvent event) {
					// An edit Text has been touched. Display calculator.
					EditText field = (EditText)v;
					// Remembers the touched field; onPrepareDialog for 408 hands it to the
					// calculator as its target.
					WidgetActivity.this.amountField = field;						
					showDialog(408);
					return false;  // This will cause the keyboard to be displayed.
				}
			});
        }
        
        ((Button)dialog.findViewById(R.id.frequent_dialog_save)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Save order: start a forced save-only sync, dismiss, tell widgets to reset to
            	// home, then finish.
            	String uuid = saveFrequent(dialog);
                if (uuid != null) {
					// sync before dismissing the dialog and closing the activity
	                Intent syncIntent = new Intent(WidgetActivity.this, SyncService.class);
	    	        syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_ONLY", true);
	    	        syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
	    	        startService(syncIntent);
	    	        
	    	        dialog.dismiss();
	    	        
	    	        // tell the widgets to reset themselves to the home page
	                Intent appWidgetIntent = new Intent(WidgetActivity.this, EEBAAppWidgetProvider.class);
	                appWidgetIntent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
	                sendBroadcast(appWidgetIntent);

	                finish();
				} else {
					app.showToast(R.string.transaction_toast_error);
				}
            }
        });        
        
        ((Button)dialog.findViewById(R.id.frequent_dialog_save_edit)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Unlike plain save, no SyncService is started here. TransactionEdit gets
            	// SYNC_ON_FINISH and the new uuid instead.
            	String uuid = saveFrequent(dialog);
                if (uuid != null) {
        	        dialog.dismiss();
	    	        
	    	        // tell the widgets to reset themselves to the home page
	                Intent appWidgetIntent = new Intent(WidgetActivity.this, EEBAAppWidgetProvider.class);
	                appWidgetIntent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
	                sendBroadcast(appWidgetIntent);

	                // edit the transaction
	                Intent editTransIntent = new Intent(WidgetActivity.this, TransactionEdit.class);
	                editTransIntent.putExtra("FINISH_ON_PAUSE", true);
	                editTransIntent.putExtra("SYNC_ON_FINISH", true);
	                editTransIntent.putExtra("uuid", uuid);
	                startActivityForResult(editTransIntent, 0);
		
	                finish();
				} else {
					app.showToast(R.string.transaction_toast_error);
				}
            }
        });
        
        ((Button)dialog.findViewById(R.id.frequent_dialog_cancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel writes nothing. The widget is asked to reload the page of this
                // frequentId.
                dialog.dismiss();
                
    	        // tell the widgets to re-display the given page
                Intent appWidgetIntent = new Intent(WidgetActivity.this, EEBAAppWidgetProvider.class);
                appWidgetIntent.setAction("com.soltario.envelopes.appwidget.ACTION_RELOAD_PAGE");
                appWidgetIntent.putExtra("com.soltario.envelopes.appwidget.EXTRA_FREQUENT_ID", frequentId);
                sendBroadcast(appWidgetIntent);

                finish();
            }
        });
        
        return dialog;

	}
	
	@Override
	public final void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
		case 400:
			// The format is rebuilt each time the dialog is prepared, so the amount shown and
			// parsed follows the current locale.
			decimalFormat = LocaleUtil.createPlainFormat(this);  

	        // set up the account line item if multiple accounts.
	        if (!app.useAccounts) {
	            dialog.findViewById(R.id.frequent_dialog_account_section).setVisibility(View.GONE);
	        } else {
	            dialog.findViewById(R.id.frequent_dialog_account_section).setVisibility(View.VISIBLE);
	            ((TextView)dialog.findViewById(R.id.frequent_dialog_account)).setText(accountName);
	        }

	        // set up the non-modifiable line items
	        ((TextView)dialog.findViewById(R.id.frequent_dialog_receiver)).setText(receiver);
	        ((TextView)dialog.findViewById(R.id.frequent_dialog_envelope)).setText(envelopeName);
	        
	        // set up the editable part
	        ((EditText)dialog.findViewById(R.id.frequent_dialog_amount)).setText(decimalFormat.format(amount));

			// Ensure the dialog is not dismissed without explicit exit.
			dialog.setCancelable(false);
			break;
		case 408:
			// Calculator is for the amount.  Pass the str on accordingly.
			CalculatorDialog calculator = (CalculatorDialog)dialog;
			calculator.setTargetField(amountField);
			break;
		}

		
	}
	
	@Override
	public final void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		String action = intent.getAction();
    	// Extras are read only for this action. Missing extras default to frequent 0, envelope and
    	// account -1 (no account), and amount 0.0.
    	if ("ACTION_RECORD_FREQUENT".equals(action)) {
    		frequentId = intent.getIntExtra("EXTRA_FREQUENT_ID", 0);
    		receiver = intent.getStringExtra("EXTRA_RECEIVER");
    		envelopeName = intent.getStringExtra("EXTRA_ENVELOPE_NAME");
    		envelopeId = intent.getIntExtra("EXTRA_ENVELOPE_ID", -1);
    		accountName = intent.getStringExtra("EXTRA_ACCOUNT_NAME");
    		accountId = intent.getIntExtra("EXTRA_ACCOUNT_ID", -1);
    		amount = intent.getDoubleExtra("EXTRA_AMOUNT", 0.0); 
    		// add a transaction based on the information passed from the widget
    		showDialog(400);
    	}
		
        LocaleUtil.getCurrencyFormat(this);
        // showDialog(400) prepares the dialog with its own fresh format, so this assignment coming
        // after it does not affect the dialog.
        decimalFormat = LocaleUtil.createPlainFormat(this);  

	}
	
	@Override
	public final void onPause() {
		super.onPause();
		
		// stop location updates once no activity is resumed
        if (--app.resumeCount <= 0 && app.locationManager != null) {
        	app.locationManager.removeUpdates(app.locationListener);
        }
	}

}
