/*
 * Edits one stored frequent transaction: receiver, amount, envelope and, when accounts are
 * enabled, account. onCreate builds the receiver autocomplete and the envelope and account
 * spinners. onResume fills them once from the frequents row; if the stored envelope is not in the
 * list, it adds a placeholder entry. The confirm button validates and sets validated, and onPause
 * then writes the row and asks the app widget to reset. onDestroy closes the cursors the screen
 * opened.
 */
package com.soltario.envelopes;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.soltario.envelopes.appwidget.EEBAAppWidgetProvider;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.FrequentTransactions;
import com.soltario.envelopes.helper.AccountsCursorAdapter;
import com.soltario.envelopes.helper.EnvelopesCursorAdapter;
import com.soltario.envelopes.widgets.ReceiverAutoCompleteTextView;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

public class EditFrequentTransactionActivity extends EEBAActivity {
    public ReceiverAutoCompleteTextView receiverInput;
    public EditText amountInput;
    public Spinner envelopeSpinner;
    public Spinner accountSpinner;
    public SimpleCursorAdapter receiverAdapter;
    public Cursor receiverSuggestionsCursor;
    /**
     * Read from the intent in onResume, defaulting to -1 when the extra is absent.
     */
    public long frequentTransactionId;
    /**
     * True when the stored envelope was not found; position 0 is then the placeholder row and may
     * not stay selected.
     */
    public boolean envelopeMissing = false;
    /**
     * Entries come from envelopesCursor in order, so an index in this list is also the spinner
     * position, unless the placeholder has been prepended.
     */
    public ArrayList<String> envelopeNames;
    public ArrayList<String> accountNames;
    /**
     * Set only by the confirm button after all checks pass; onPause writes nothing unless it is
     * true.
     */
    public boolean validated = false;
    public Cursor envelopesCursor, accountsCursor;
    public DecimalFormat amountFormat;
    /**
     * onResume runs on every return to the screen; this flag keeps it from reloading the row over
     * the user's edits.
     */
    private boolean loaded = false;

    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_frequent_transaction);
        setTitle(R.string.add_frequent_transaction);
        
        amountInput = (EditText) findViewById(R.id.amount);
        receiverInput = (ReceiverAutoCompleteTextView) findViewById(R.id.receiver);
        envelopeSpinner = (Spinner) findViewById(R.id.envelope);
        accountSpinner = (Spinner) findViewById(R.id.account);
        
        LocaleUtil.getCurrencyFormat(this);
        amountInput.setHint(getString(R.string.amount_hint));
		amountFormat = LocaleUtil.createPlainFormat(this);
        
        // Set up adapter to get suggestions for receiver
        String[] from = {"receiver"};
        int[] to = {android.R.id.text1};
        receiverAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null, from, to);
        receiverAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        // A null constraint becomes an empty search, and the current location is passed along; the
        // latest cursor is kept so onDestroy can close it.
        receiverAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String s = "";
				if(constraint != null) {
					s = constraint.toString();
				}
				Location coordinates = app.getCurrentLocation();
				receiverSuggestionsCursor	= dbAdapter.receivers.searchReceivers(s, coordinates);

				return receiverSuggestionsCursor;
			}
        });
        // Without this converter, picking a suggestion would not put the receiver text into the
        // field.
        receiverAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor cursor) {
				return cursor.getString(cursor.getColumnIndex("receiver"));
			}
        });
        receiverInput.setAdapter(receiverAdapter);
        receiverInput.setApplication(app);
        receiverInput.setThreshold(0);
        
        // Load accounts
        if(app.useAccounts) {
        	// accountNames is collected from the same cursor, so its indexes match the spinner
        	// positions used in onResume.
        	accountsCursor = dbAdapter.accounts.getNonStartAccounts(false);
        	AccountsCursorAdapter accountsAdapter = new AccountsCursorAdapter(this, android.R.layout.simple_spinner_item, accountsCursor);
        	accountsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	accountSpinner.setAdapter(accountsAdapter);
        	accountNames = AccountsCursorAdapter.collectIds(accountsCursor);
        }
        else {
        	findViewById(R.id.account_wrapper).setVisibility(View.GONE);
        }
        
        // Load envelopes
        envelopesCursor = dbAdapter.envelopes.db.query("envelopes", Envelopes.columns, 
        		"type IN ('ENV_REG', 'ENV_IRR') AND downgraded = 0 AND visible = 1 AND local_visible = 1", null, null, null, 
        		"CASE WHEN period = 'WEK' THEN 1 WHEN period = 'E2W' THEN 2 WHEN period = 'SeM' THEN 3 " +
        		"WHEN period = 'MON' THEN 4 WHEN period = 'E2M' THEN 5 WHEN period = 'E3M' THEN 6 " +
        				"WHEN period = 'E6M' THEN 7 WHEN period = 'ANN' THEN 8 WHEN period = 'OTG' THEN 9 END, " +
        						" local_visible DESC, local_weight");
        EnvelopesCursorAdapter adapter = new EnvelopesCursorAdapter(this, android.R.layout.simple_spinner_item, envelopesCursor);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        envelopeSpinner.setAdapter(adapter);
        envelopeNames = EnvelopesCursorAdapter.collectIds(envelopesCursor, false);
        
        Button confirmButton = (Button) findViewById(R.id.confirm);
        
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every check runs even after one fails, so several toasts can be queued; the form
				// is accepted only if none rejects.
				boolean reject = false;
				
				String amountStr = amountInput.getText().toString();
				String receiverStr = receiverInput.getText().toString();

				// Amount
				if(amountStr.length() == 0) {
					app.showToast(R.string.error_saving_transaction);
					amountInput.requestFocus();
					reject = true;
				}
				else {
					try {
						// The parse result is discarded; this only proves that onPause can parse
						// the same string.
						amountFormat.parse(amountStr);
					} catch (Exception e) {
						app.showToast(R.string.amount_error);
						amountInput.requestFocus();
						reject = true;
					}
				}
				
				// Envelope
				if(envelopeMissing && envelopeSpinner.getSelectedItemPosition() == 0) {
					app.showToast(R.string.choose_envelope);
					reject = true;
				}

				if(receiverStr.length() == 0) {
					app.showToast(R.string.error_saving_transaction);
					receiverInput.requestFocus();
					reject = true;
				}
				
				if(!reject) {
					validated = true;
					setResult(RESULT_OK);
					showToast(ToastType.POSITIVE);
					finish();
				}
			}});
    }

	@Override
	public final void onDestroy() {
		super.onDestroy();
		if(accountsCursor != null) accountsCursor.close();
		if(envelopesCursor != null) envelopesCursor.close();
		if(receiverSuggestionsCursor != null) receiverSuggestionsCursor.close();
	}

	@Override
	public final void onPause() {
		super.onPause();
		String amountString = amountInput.getText().toString();
		String receiverString = receiverInput.getText().toString();
		// Pausing without a confirmed, complete form leaves the stored row unchanged.
		if(!validated || amountString.length() == 0 || receiverString.length() == 0) return;
		try {
			Integer accountId = -1;
			// Account
			if(app.useAccounts) {
				Spinner accountSpinner = (Spinner) findViewById(R.id.account);
				int position = accountSpinner.getSelectedItemPosition();
				// The account id is read from the adapter's cursor at the selected position, not
				// from accountNames.
				Cursor cursor = ((CursorAdapter)accountSpinner.getAdapter()).getCursor();
				cursor.moveToPosition(position);
				accountId = cursor.getInt(cursor.getColumnIndex("_id"));
			}
			double amount = amountFormat.parse(amountString).doubleValue();
			int position = envelopeSpinner.getSelectedItemPosition();
			Spinner envelopeSpinner = (Spinner) findViewById(R.id.envelope);				
			// The id comes from the adapter's current cursor, which may be the merged cursor with
			// the placeholder first.
			Cursor cursor = ((CursorAdapter)envelopeSpinner.getAdapter()).getCursor();
			cursor.moveToPosition(position);
			int envelopeId = cursor.getInt(cursor.getColumnIndex("_id"));
			
			dbAdapter.frequentTransactions.updateById(frequentTransactionId, receiverString, envelopeId, accountId, amount);
			
	        // Update the widget when frequent transactions are modified
    		Intent intent = new Intent(this, EEBAAppWidgetProvider.class);
    		// The widget shows frequent transactions, so it is reset after every saved edit.
    		intent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");  
    		sendBroadcast(intent);
		} catch (ParseException e) {
			// The confirm check already parsed this string with the same format, so a failure here
			// is turned into a runtime exception.
			throw new EEBARuntimeException("Amount parse exception but validation should have caught this.", e);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		if(loaded) return;
		loaded = true;
		frequentTransactionId = getIntent().getLongExtra("FREQUENT_TRANSACTION_ID", -1);
		Cursor cursor = dbAdapter.frequentTransactions.db.query(true, "frequents", FrequentTransactions.columns, "_id = ?", 
				new String[] {Long.toString(frequentTransactionId)}, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}

		receiverInput.setText(cursor.getString(cursor.getColumnIndex("receiver")));
		double amount = cursor.getDouble(cursor.getColumnIndex("last_amount"));
		amountInput.setText(amountFormat.format(amount));
		
		// Envelope
		int position = envelopeNames.indexOf(cursor.getString(cursor.getColumnIndex("envelope")));
		if(position < 0) {
			// The placeholder row is placed before the real envelopes and selected, a dialog is
			// shown, and envelopeMissing makes the confirm check insist on another choice.
			MatrixCursor goneCursor = new MatrixCursor(Envelopes.columns);
			goneCursor.addRow(Envelopes.makeDefaultValues(getString(R.string.removed_or_renamed_envelope), -99));
			MergeCursor mergeCursor = new MergeCursor(new Cursor[] {goneCursor, ((CursorAdapter)envelopeSpinner.getAdapter()).getCursor()});
			EnvelopesCursorAdapter adapter = new EnvelopesCursorAdapter(this, android.R.layout.simple_spinner_item, mergeCursor);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			envelopeSpinner.setAdapter(adapter);
			envelopeSpinner.setSelection(0);
			showDialog(207);
			envelopeMissing = true;
		}
		else {
			envelopeSpinner.setSelection(position);
		}

		if(app.useAccounts) {
			Spinner accountSpinner = (Spinner) findViewById(R.id.account);
			String accountName = cursor.getString(cursor.getColumnIndex("account"));
			// An account that is no longer listed leaves the spinner on its default selection.
			if(accountNames.contains(accountName)) {
				accountSpinner.setSelection(accountNames.indexOf(accountName));
			}
		}
		
		cursor.close();
	}
}
