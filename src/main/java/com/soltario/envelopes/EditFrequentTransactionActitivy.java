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
import com.soltario.envelopes.helper.AccountsCursorAdapter;
import com.soltario.envelopes.helper.EnvelopesCursorAdapter;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Edits one frequent transaction, whose id comes in through FREQUENT_TRANSACTION_ID. The form is
 * only written back from onPause, and only after the confirm button has passed validation.
 */
public class EditFrequentTransactionActitivy extends EEBAActivity {
	
	// Logging
	protected static final String LOG_TAG = "EditFrequentTransaction";

	// Used to pass in the frequent to the activity.
	public final static String FREQUENT_TRANSACTION_ID = "FREQUENT_TRANSACTION_ID";
	
    protected ReceiverAutoCompleteTextView mReceiverText;
    protected EditText mAmountText;
    protected Spinner mEnvelopeText;
    protected Spinner mAccountText;
    
    // Used for formatting the amount text before sending out to the user.
    protected DecimalFormat currencyFormat;
    /**
     * The same formatter writes the amount in onResume and parses it back later, so its format has
     * to round-trip.
     */
    protected DecimalFormat amountFormat;
    
    // Used by the envelope select spinner to store the ids and names of the envelopes.
    Cursor envelopesCursor;
    protected ArrayList<String> envelopes;
    
	/**
	 * Used to determine if we need to force the user to update the default/original envelope
     * for this frequent transaction.
     * 
     * This will be true if the original envelope has been deleted.
     */
    protected boolean isEditOriginalEnvelopeMissing = false;
    
    // Used to determine whether or not to save the form. True once the confirm button passed validation.
    protected boolean wasButtonClicked = false;
    
    protected long frequentId;

    // Cursor adapter for the receivers.
    SimpleCursorAdapter receiversCursorAdapter;
    // Account ids shown in the account spinner.
    protected ArrayList<String> accounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_frequent_transaction);
		setTitle(R.string.edit_frequent_transaction_title);

        mAmountText = (EditText) findViewById(R.id.amount);
        mReceiverText = (ReceiverAutoCompleteTextView) findViewById(R.id.receiver);
        mEnvelopeText = (Spinner) findViewById(R.id.envelope);
        mAccountText = (Spinner) findViewById(R.id.account);
        
        // Setup to format the amounts properly.
        currencyFormat = LocaleUtil.getCurrencyFormatter(this);
        mAmountText.setHint("(" + LocaleUtil.getCurrencyDisplay(this) + ")");	    
        amountFormat = LocaleUtil.getCalculatorFormatter(this);
	    
        // Receiver autocomplete set up.
	    String[] fromReceivers = new String[] {"receiver"};
	    int[] toReceivers = new int[] {android.R.id.text1};
        // create the adapter using the cursor pointing to the desired data
		receiversCursorAdapter = new SimpleCursorAdapter(this,
		        android.R.layout.simple_dropdown_item_1line, null,
		        fromReceivers, toReceivers);
		receiversCursorAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
	    receiversCursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {
			Cursor managed;

			// A null constraint becomes an empty name, so the lookup still runs when nothing has
			// been typed.
			public Cursor runQuery(CharSequence constraint) {
				String name = "";
				if (constraint != null) {
					name = constraint.toString();
				}
				
				Location loc = eebaApplication.getCurrentLocation();
				Cursor c = eDbHelper.receivers.getNearbyReceivers(name, loc);
				// The activity manages the latest filter cursor, so it is released with its
				// lifecycle. The adapter closes the one this replaces, so the activity lets go of
				// it first, or a restart would requery a closed cursor.
				if (managed != null) {
					stopManagingCursor(managed);
				}
				startManagingCursor(c);
				return managed = c;
			}
	    });
	    receiversCursorAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			public CharSequence convertToString(Cursor theCursor) {
				// This supplies the text that goes into the field when a suggestion is picked.
				return theCursor.getString(theCursor.getColumnIndex("receiver"));
			}
	    });
	    mReceiverText.setAdapter(receiversCursorAdapter);
	    mReceiverText.setApplication(eebaApplication);
	    // 0 shows all results.
	    mReceiverText.setThreshold(0);
	    
	    // Account setup.
	    if (eebaApplication.useAccounts) {
		    Cursor accountsCursor = eDbHelper.accounts.fetchAllAccounts();
			startManagingCursor(accountsCursor);
			AccountsCursorAdapter accountsCursorAdapter = new AccountsCursorAdapter(
					this, android.R.layout.simple_spinner_item,
					accountsCursor);
			accountsCursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mAccountText.setAdapter(accountsCursorAdapter);
		    
			// Extract the accounts for later.
			accounts = AccountsCursorAdapter.getAccounts(accountsCursor);
	    } else {
	    	findViewById(R.id.account_wrapper).setVisibility(View.GONE);
	    }    
	    
		// Setup the envelope spinner
		
	    // Fetch a list of envelope names.
	    envelopesCursor = eDbHelper.envelopes.fetchAllEnvelopes();
	    startManagingCursor(envelopesCursor);

		EnvelopesCursorAdapter sca = new EnvelopesCursorAdapter(this,
				android.R.layout.simple_spinner_item, envelopesCursor);
		// Specify the layout to use when the list of choices appears
		sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mEnvelopeText.setAdapter(sca);
		envelopes = EnvelopesCursorAdapter.getEnvelopes(envelopesCursor);
        
        Button confirmButton = (Button) findViewById(R.id.confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
        	  // Validate form, return to parent if no errors.
        	  validateForm();        	  
          }
        });
        
    }
    
    /**
     * This runs on every resume and reloads all fields from the database, replacing whatever the
     * form showed before.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // This is -1 when the extra is absent.
        frequentId = this.getIntent().getLongExtra(FREQUENT_TRANSACTION_ID, -1);
	  	Cursor c = eDbHelper.frequentTransactions.fetchFrequentTransaction(frequentId);
        mReceiverText.setText(c.getString(c.getColumnIndex("receiver")));    
        double amount = c.getDouble(c.getColumnIndex("last_amount"));
        mAmountText.setText(amountFormat.format(amount));
        
        // The list was built from the same cursor as the spinner, so its index can be used
        // directly as a spinner position. A value that is not in the list gives -1.
        int idx = envelopes.indexOf(c.getString(c.getColumnIndex("envelope")));
	    if (idx < 0) {
	    	// This shouldn't happen, but it could if an envelope is being edited elsewhere,
	    	// update its name. It will also happen if the default envelope is deleted.
	    	// In which case on exit right before "confirm" they
	    	// will be prompted to select a valid envelope.
	    	
	    	// Create a new cursor with a row indicating the user
	    	// must select an envelope. Merge the cursors and reset
	    	// the text control adapter.
	    	MatrixCursor selectOne = new MatrixCursor(Envelopes.fetchAllCols);
	    	
	    	// MatrixCursor.addRow needs exactly one value per column of Envelopes.fetchAllCols, so
	    	// this length must follow that array. Slots left unset stay null.
	    	Object[] row1 = new Object[13];
	    	// This row only prompts the user to choose. Its id must never be saved, which is why
	    	// validateForm rejects position 0 while isEditOriginalEnvelopeMissing is set.
	    	row1[0] = -99;
	    	row1[1] = "uuid";
	    	row1[2] = getString(R.string.envelope_select_one);
	    	row1[3] = 0.0;
	    	row1[11] = 0;
	    	row1[12] = 0;
			selectOne.addRow(row1);
			// The prompt row comes first, so every real envelope moves down one position.
			// saveState reads from this merged cursor, so spinner positions and cursor rows still
			// line up. It merges with the plain envelope cursor, as a later resume would otherwise
			// stack a second prompt row onto the merged one.
			Cursor newEnvelopesCursor = new MergeCursor(new Cursor[] {
					selectOne, envelopesCursor });
			EnvelopesCursorAdapter sca = new EnvelopesCursorAdapter(this,
					android.R.layout.simple_spinner_item, newEnvelopesCursor);
			// Specify the layout to use when the list of choices appears
			sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner/
			mEnvelopeText.setAdapter(sca);
			mEnvelopeText.setSelection(0);
			showDialog(206);
			isEditOriginalEnvelopeMissing = true;
	    } else {
	    	mEnvelopeText.setSelection(idx);
	    }

        if (eebaApplication.useAccounts) {
            Spinner s = (Spinner) findViewById(R.id.account);
            String accountId = c.getString(c.getColumnIndex("account"));
	        // If the stored account is not in the list, the spinner keeps its current selection.
	        if (accounts.contains(accountId)) {
		    	s.setSelection(accounts.indexOf(accountId));
	        }
        }
        
        // This cursor is not managed by the activity, so it has to be closed here.
        c.close();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Saving happens here rather than in the click handler. It therefore runs on every pause,
    	// but the guard in saveState skips it until validation has passed.
    	saveState();
    }
	
	private void validateForm() {
		String amount = mAmountText.getText().toString();
		String receiver = mReceiverText.getText().toString();
		boolean hasError = false;

		// Validate amount, show a Toast if not valid. 
		if (amount.length() == 0) {
			hasError = true;
            eebaApplication.showToast(R.string.toast_fields_required);
    	    mAmountText.requestFocus();
        } else {
			try {
				// The parsed value is thrown away. This only checks that saveState will be able to
				// parse the same text.
				amountFormat.parse(amount);
			} catch (Exception e) {
				hasError = true;
	            eebaApplication.showToast(R.string.toast_amount_currency);
	    	    mAmountText.requestFocus();
			}
        }
		
		// Alert user why they must pick a new envelope.
		if (isEditOriginalEnvelopeMissing && mEnvelopeText.getSelectedItemPosition() == 0) {
			hasError = true;
            eebaApplication.showToast(R.string.toast_select_new_envelope);
		}
		
		if (receiver.length() == 0) {
			hasError = true;
            eebaApplication.showToast(R.string.toast_fields_required);
    	    mReceiverText.requestFocus();
		}
		if (!hasError) {
			// Set this before finish(). The onPause that follows finish() saves only when the flag
			// is true.
			wasButtonClicked = true;
			setResult(RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Saves the form if the confirm button was pushed and the form passed validation. 
	 */
	private void saveState() {
		String amount = mAmountText.getText().toString();
		String receiver = mReceiverText.getText().toString();
		// Without a validated confirm, a pause writes nothing.
		if (!wasButtonClicked || amount.length() == 0) {
			return;
		}

		try {
	        if (receiver.length() > 0) {
	        	// Get the account id. If accounts aren't used, set to -1.
	        	Integer account_id = -1;
	            if (eebaApplication.useAccounts) {
		            Spinner s = (Spinner) findViewById(R.id.account);
		        	int pos = s.getSelectedItemPosition();
		            CursorAdapter sca = (CursorAdapter) s.getAdapter();
		            Cursor c = sca.getCursor();
		            // Set cursor to row of selected item.
		            c.moveToPosition(pos);
		            account_id = c.getInt(c.getColumnIndex("_id"));
	            } 
	            
    	        double totalAmount = amountFormat.parse(amount).doubleValue();
	        	// Get the envelope id.
	        	int pos = mEnvelopeText.getSelectedItemPosition();
	            Spinner s = (Spinner) findViewById(R.id.envelope);
	            CursorAdapter sca = (CursorAdapter) s.getAdapter();
	            Cursor c = sca.getCursor();
	            // Set cursor to row of selected item.
	            c.moveToPosition(pos);            
	            int envelope_id = c.getInt(c.getColumnIndex("_id"));

	            // Update the frequent transaction.
	            eDbHelper.frequentTransactions.editFrequentTransaction(frequentId, receiver, envelope_id, account_id, totalAmount);
	            
	            // Update the widget.
                Intent resetIntent = new Intent(this, EEBAAppWidgetProvider.class);
                // After the transaction changes, the app widget is told to refresh.
                resetIntent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
                sendBroadcast(resetIntent);   
	        }
		} catch (ParseException e) {
	        // If the number fails to parse something has gone wrong with validation.
	           throw new EEBARuntimeException("Amount parse exception but validation should have caught this.", e);
		}
	}

}
