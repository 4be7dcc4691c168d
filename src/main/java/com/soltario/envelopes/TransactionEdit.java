/*
 * An Android screen that loads one stored transaction by UUID into the editing form inherited from
 * Transaction, then lets the user save changes or delete it while keeping envelope and account
 * balances consistent. onResume fills the fields from the transactions table, or hands a bundle
 * kept by onRestoreInstanceState to restoreState. addEnvelopeRow and addAccountRow append a single
 * placeholder row to a spinner when the stored envelope or account id is missing from its list.
 * Saving and deleting first call revertBalances to add the stored amounts back, unless the status
 * is PENDING; saving then subtracts the new amounts. Both start SyncService with a force-sync
 * extra. The cursors built for placeholder rows are held in fields so onDestroy can close them.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.helper.AccountsCursorAdapter;
import com.soltario.envelopes.helper.EnvelopesCursorAdapter;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.Util;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class TransactionEdit extends Transaction {

	public static final int DEFAULT_FLAG = 0;
	/**
	 * Single-row cursors built by addEnvelopeRow and addAccountRow for an id missing from a
	 * spinner. Each call replaces the field, and onDestroy closes whatever the fields hold at that
	 * point.
	 */
	public MatrixCursor envelopeRowCursor, accountRowCursor;
	public MergeCursor envelopeMergeCursor, accountMergeCursor2;
	/**
	 * Key for every transaction query on this screen; read from the "uuid" intent extra in
	 * onResume or from "UUID" in a restored bundle.
	 */
	public String transactionUuid;
	
	/**
	 * Set when the stored account is missing from the account list and has type START; such an
	 * account is added without the missing-account dialog.
	 */
	public boolean isStartAccount = false;
    /**
     * Parsed from the stored "created" column; saveTransaction passes it to Util.normalizeDate as
     * the reference for the typed date, and it is kept across recreation as "OLD_DATE".
     */
    public Date originalDate;
    /**
     * From the SYNC_ON_FINISH extra; when true, onPause starts SyncService on every pause, without
     * the force-sync extra.
     */
    public boolean syncOnFinish = false;
    public boolean finishOnPause = false;
    /**
     * Set once dialog 207 has been shown, so the account-missing dialog 208 is not stacked on top
     * of it.
     */
    public boolean missingEnvelopeShown = false;
    /**
     * Bundle kept by onRestoreInstanceState; while non-null, onResume calls restoreState instead
     * of reloading the transaction from the intent.
     */
    public Bundle savedState = null;

    /**
     * Set the current user interface state from the passed in bundle.
     */
    @Override
    public final void restoreState (Bundle savedInstanceState) {
    	super.restoreState(savedInstanceState);
        // does not call onResume
        transactionUuid = savedInstanceState.getString("UUID");
        originalDate = (Date)savedInstanceState.getSerializable("OLD_DATE");
        // The bundle holds only the UUID, date and start flag, so the transaction is queried again
        // to learn which envelope and account ids need placeholder rows.
        Cursor transactionCursor = dbAdapter.transactions.queryByUuid(transactionUuid);
        if (transactionCursor != null) {
            transactionCursor.moveToFirst();
            this.isStartAccount = savedInstanceState.getBoolean("IS_START_ACCOUNT");
            // accountIds holds ids as strings, so the membership test reads the column with
            // getString while the row lookup uses getInt.
            if (app.useAccounts && !accountIds.contains(transactionCursor.getString(transactionCursor.getColumnIndex("account_id")))) {
            	Spinner a = (Spinner)this.findViewById(R.id.account);
                this.addAccountRow(transactionCursor.getInt(transactionCursor.getColumnIndex("account_id")), a);
            }
            
            // For a split transaction each child row at position i is matched to
            // splitSpinners.get(i), so the split spinners must already exist for at least as many
            // children as are stored, or get throws.
            if ("SPL".equals(transactionCursor.getString(transactionCursor.getColumnIndex("type")))) {
            	Cursor c = dbAdapter.transactions.queryByParentId(transactionUuid);
            	
                if (c != null) {
                	while (c.moveToNext()) {
                		int keyCol = c.getColumnIndex("envelope_id");
                		if (!envelopeIds.contains(c.getString(keyCol))) {
                			Spinner s = splitSpinners.get(c.getPosition());
                			this.addEnvelopeRow(c.getInt(keyCol), s);
                		}
                	}
                	c.close();
                }
            } else {
            	// A plain transaction has one envelope, which lives in the main envelope spinner.
            	if (!envelopeIds.contains(transactionCursor.getString(transactionCursor.getColumnIndex("envelope_id")))) {
                    this.addEnvelopeRow(transactionCursor.getInt(transactionCursor.getColumnIndex("envelope_id")), (Spinner)this.findViewById(R.id.envelope));
            	}
            }
            
            transactionCursor.close();
        }
        
    }

	@Override
	public final void saveTransaction() {
		
		ArrayList<EditText> splitAmountFields2 = splitAmountFields;
		
		String amount = amountField.getText().toString();
		
		// Position 1 of the credit spinner stores the amount negated; for example a typed "12.50"
		// becomes the formatted form of -12.50.
		if (creditSpinner.getSelectedItemPosition() == 1) {
			try {
				amount = amountFormat.format(0.0 - amountFormat.parse(amount).doubleValue());
			} catch (ParseException e) {
				// Input checks are expected to have rejected unparsable amounts earlier, so a
				// failure here is rethrown unchecked and stops the save.
				throw new EEBARuntimeException("Amount parse exception on: " + amount + " but validation should have caught this.", e);
			}
		}
		
		String receiver = receiverField.getText().toString();
		
		// Nothing is written unless saved is true and both amount and receiver are non-empty;
		// otherwise the method returns without finishing, leaving the screen open.
		if (saved && amount.length() > 0 && receiver.length() > 0) {
			String date = dateField.getText().toString();
			// Line breaks are turned into CRLF in two passes; CRLF is first collapsed to LF so it
			// is not doubled, e.g. "a\r\nb\nc" becomes "a\r\nb\r\nc".
			String note = noteField.getText().toString().replace("\r\n", "\n").replace("\n", "\r\n");
			
			String checkNum = checkNumField.getText().toString();
            String schedule = this.getSchedulePeriod();
            
            Integer reminder = getReminderDays();
    		
    		try {
                // Normalize the date
                String newdate = Util.normalizeDate(date, originalDate,
                		getDatePattern());
                // The normalized text replaces the typed date for storage, and its parsed form
                // transDate decides below whether a pending entry stays pending.
                date = newdate;
                Date transDate = Util.parseDateTime(date);
    			
    	        // Stays -1 when accounts are turned off and is passed as-is to updateSplit,
    	        // updateDebit and adjustBalance.
    	        Integer accountId = -1;
                if (app.useAccounts) {
                	Spinner a = (Spinner)this.findViewById(R.id.account);
                	int accountPosition = a.getSelectedItemPosition();
                	// The selected position indexes the adapter's cursor, which includes any
                	// placeholder row appended by addAccountRow.
                	Cursor accountCursor = (Cursor) ((CursorAdapter) a.getAdapter())
                			.getCursor();
                	accountCursor.moveToPosition(accountPosition);
                	accountId = accountCursor.getInt(accountCursor
                			.getColumnIndex("_id"));
                }
                // Old amounts must be added back before the new ones are subtracted below, or each
                // save would subtract the transaction twice; a PENDING entry never changed
                // balances, so it has nothing to revert.
                if (!"PENDING".equals(savedText)) {
                	revertBalances();
                } else if (transDate.before(new Date())) {
                	// a pending transaction dated in the past is no longer pending
                	savedText = "";
                }
                
    			// Each non-empty split field yields one envelope id and one amount, with the same
    			// sign rule as the total; empty fields are skipped and their envelopes are not
    			// recorded.
    			if (splitMode) {
    				// The stored total comes from the main amount field, already sign-adjusted
    				// above, not from summing the split fields.
    				double amountInt = amountFormat.parse(amount).doubleValue();
    				ArrayList<Integer> envelopeIds2 = new ArrayList<Integer>();
					ArrayList<Double> amounts = new ArrayList<Double>();
    				for (int i = 0; i < splitAmountFields2.size(); i++) {
    					EditText e = splitAmountFields2.get(i);
    					Spinner s = splitSpinners.get(i);
    					String amt = e.getText().toString();
    					if (!"".equals(amt)) {
    						double amo = amountFormat.parse(amt).doubleValue();
    						if (creditSpinner.getSelectedItemPosition() == 1) {
    							amo = 0.0 - amo;
    						}
    						
    						Cursor c2 = (Cursor) ((CursorAdapter)s.getAdapter()).getCursor();
	                		c2.moveToPosition(s.getSelectedItemPosition());
	                		int envelope = c2.getInt(c2.getColumnIndex("_id"));
	                		envelopeIds2.add(envelope);
	                		amounts.add(amo);
	                		// Subtracting the signed split amount takes a debit of 20 out of the
	                		// envelope (-20) and puts a credit of 20, stored as -20, back in
	                		// (+20).
	                		if (!"PENDING".equals(
	                				savedText)) {
					    		dbAdapter.envelopes.addToCurrentAmount(
					    				envelope, 0.0 - amo);
					    	}
    					}
    				}

    	    		// update the db with values
	                dbAdapter.transactions.updateSplit(transactionUuid, amountInt, receiver,
	                		envelopeIds2, amounts, accountId, checkNum, savedText, note, date, schedule, reminder, locationCheckBox.isChecked());

	                // The account moves once by the whole total, while envelopes moved per split
	                // in the loop above.
	                if (!"PENDING".equals(savedText)) {
	                	dbAdapter.accounts.adjustBalance(accountId, 0.0 - amountInt);
	                }
    			} else {
    				// Same parse as in split mode; the amount already carries the credit sign.
    				double amountInt = amountFormat.parse(amount).doubleValue();
    				
    				int envelopePosition = envelopeSpinner.getSelectedItemPosition();
    				Spinner e = (Spinner)this.findViewById(R.id.envelope);
					Cursor c2 = (Cursor)((CursorAdapter)e.getAdapter()).getCursor();
					c2.moveToPosition(envelopePosition);
					int envelopeId = c2.getInt(c2.getColumnIndex("_id"));
                    // A status of "NTC" is written as "CLR" on a plain save; split saves keep the
                    // status unchanged.
                    if ("NTC".equals(savedText)) {
                    	savedText = "CLR";
                    }
    	    		// update the db with values
	                dbAdapter.transactions.updateDebit(transactionUuid, amountInt, receiver, envelopeId, accountId, checkNum, savedText, note, date, schedule, reminder, locationCheckBox.isChecked());
                	
	                // Mirrors revertBalances: the account and the single envelope both drop by the
	                // signed total, skipped while PENDING.
	                if (!"PENDING".equals(savedText)) {
	                	dbAdapter.accounts.adjustBalance(accountId, 0.0 - amountInt);
	                	dbAdapter.envelopes.addToCurrentAmount(envelopeId, 0.0 - amountInt);
	                }
    			}
				
                // Force a sync of the changes
                Intent i = new Intent(this, SyncService.class);
                // Extra telling SyncService to sync right away.
                i.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
                startService(i);
    		} catch (ParseException e) {
    			// Covers the split and total parses inside the try block; as above, earlier checks
    			// are expected to prevent it.
    			throw new EEBARuntimeException("Amount parse exception but validation should have caught this.", e);
    		}

			// Reached only after a successful write; exceptions above skip it.
			finish();
		}
    }
	
    /**
     * Places a single-row placeholder for account id into spinner a when the id is not already
     * there. The row is named as the start balance for a START-type account, otherwise as a
     * missing account, with balance 0, outgoing and incoming 1, default 0. If the id already
     * exists, that row is used instead of adding one. A spinner that was at position 0 moves to
     * the found or added row; any other selection is kept.
     */
    public final void addAccountRow(int id, Spinner a) {
    	int accountPosition = a.getSelectedItemPosition();
    	
    	String type, uuid;
    	Integer _id, outgoing, incoming, defaultAccount;
    	_id = id;
    	outgoing = 1;
        incoming = 1;
        defaultAccount = 0;
		// When no cursor comes back, type and uuid stay null, so the row gets the missing-account
		// name.
		Cursor c2 = dbAdapter.accounts.getAccountById(true, id);
		if(c2 != null) {
	    	type = c2.getString(c2.getColumnIndex("type"));
	    	uuid = c2.getString(c2.getColumnIndex("uuid"));
	    	c2.close();
		} else {
			type = null;
	    	uuid = null;
		}
		// MatrixCursor.addRow needs exactly one value per entry of Accounts.columns, so the array
		// below must change along with that column list.
		this.accountRowCursor = new MatrixCursor(Accounts.columns);
    	
    	String name = "START".equals(type)?getString(R.string.start_balance):getString(R.string.missing_account); 
    	Double balance = 0.0;
    	this.accountRowCursor.addRow(new Object[] {_id, uuid, name, null, balance, outgoing, incoming, defaultAccount});
    	
    	boolean alreadyInList = false;
    	int positionOfDeleted = -1;
    	AccountsCursorAdapter adapter = (AccountsCursorAdapter)a.getAdapter();
    	Cursor regularEnvelope = adapter.getCursor();
		if (regularEnvelope != null) {
	    	// The scan starts from the cursor's first row. If the id is found, that
	    	// existing row is selected and no row is added.
	    	regularEnvelope.moveToPosition(-1);
	    	while(regularEnvelope.moveToNext()) {
	    		if (regularEnvelope.getInt(regularEnvelope.getColumnIndex("_id")) == id) {
	    			alreadyInList = true;
	    			positionOfDeleted = regularEnvelope.getPosition();
	    			break;
	    		}
	    	}
		}
    	
    	// The merged cursor puts the placeholder after every existing row, so it sits at the last
    	// position, count - 1, of the new adapter.
    	if (!alreadyInList) {
    		Cursor[] cursors = new Cursor[] {
    				adapter.getCursor(), this.accountRowCursor
    		};
    		this.accountMergeCursor2 = new MergeCursor(cursors);
        	int layout = android.R.layout.simple_spinner_item;
        	AccountsCursorAdapter envelopeAdapter = new AccountsCursorAdapter(this, layout, this.accountMergeCursor2);
        	envelopeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	a.setAdapter(envelopeAdapter);
        	positionOfDeleted = envelopeAdapter.getCount() - 1;
        }
    	
    	// Example: with position 3 selected beforehand the spinner stays at 3; with position 0 it
    	// jumps to the found or appended row.
    	if (accountPosition == 0) {
    		a.setSelection(positionOfDeleted);
    	} else {
    		a.setSelection(accountPosition);
    	}
    }
	
	/**
     * Adds a deleted envelope to the env data structures so it can be properly displayed
     * @param envelopeId
     * @param s
     * @return true unless the envelope exists with type ENV_NO_ENV
     */
    public final boolean addEnvelopeRow(int envelopeId, Spinner s) {
    	Log.d("Transaction", "envelopeId = " + envelopeId);
    	// Read before the adapter may be replaced below, because a new adapter resets the
    	// selection.
    	int oldSelection = s.getSelectedItemPosition();
		String uuid;
    	Integer _id;
    	Double currentAmount;
    	_id = envelopeId;
        
    	boolean isDeleted = false;
    	// Defaults to the missing-envelope name and 0; only an existing ENV_NO_ENV envelope keeps
    	// its own name and current_amount and counts as not deleted.
    	String name = getString(R.string.missing_envelope);
    	currentAmount = 0.0;
    	Cursor c2 = dbAdapter.envelopes.getEnvelopeById(envelopeId, true);
    	if(c2 != null) {
	    	if ("ENV_NO_ENV".equals(c2.getString(c2.getColumnIndex("type")))) {
	    		currentAmount = c2.getDouble(c2.getColumnIndex("current_amount"));
	    		name = c2.getString(c2.getColumnIndex("name"));
	    		isDeleted = false;
	    	} else {
	    		isDeleted = true;
	    	}
	    	uuid = c2.getString(c2.getColumnIndex("uuid"));
	    	c2.close();
    	} else {
    		uuid = null;
    		isDeleted = true;
    	}
    	// One value per entry of Envelopes.columns, as addRow requires; most fields are left null.
    	this.envelopeRowCursor = new MatrixCursor(Envelopes.columns);
    	this.envelopeRowCursor.addRow(new Object[] {_id, uuid, name, currentAmount, null, null, null, null, null, null, null, null, null, 0, 0, 1, 0});
    	
    	boolean alreadyInList = false;
    	int positionOfDeleted = -1;
    	EnvelopesCursorAdapter adapter = (EnvelopesCursorAdapter) s.getAdapter();
    	Cursor regularEnvelope = adapter.getCursor();
    	if (regularEnvelope != null) {
	    	// Rewound to -1 so moveToNext begins at the first row wherever earlier code left the
	    	// cursor.
	    	regularEnvelope.moveToPosition(-1);
	    	while(regularEnvelope.moveToNext()) {
	    		if (regularEnvelope.getInt(regularEnvelope.getColumnIndex("_id")) == envelopeId) {
	    			alreadyInList = true;
	    			positionOfDeleted = regularEnvelope.getPosition();
	    			break;
	    		}
	    	}
    	}
    	
    	if (!alreadyInList) {
    		Cursor[] cursors = new Cursor[] {
    				adapter.getCursor(), this.envelopeRowCursor
    		};
    		this.envelopeMergeCursor = new MergeCursor(cursors);
        	int layout = android.R.layout.simple_spinner_item;
        	EnvelopesCursorAdapter envelopeAdapter = new EnvelopesCursorAdapter(this, layout, this.envelopeMergeCursor);
        	envelopeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        	s.setAdapter(envelopeAdapter);
        	positionOfDeleted = envelopeAdapter.getCount() - 1;
        }

    	Log.d("Transaction", "oldSelection = " + oldSelection + ", positionOfDeleted = " + positionOfDeleted);
    	// Unlike addAccountRow, a negative position also moves to the placeholder, as happens in
    	// onResume after setSelection(-1) for a missing split envelope.
    	if (oldSelection <= 0) {
    		s.setSelection(positionOfDeleted);
    	} else {
    		s.setSelection(oldSelection);
    	}

    	return isDeleted;
    }
    
    /**
     * Takes the amount of the transaction and adds it back to each envelope
     * and to the account.
     * Used before saving or deleting the transaction.
     */
    public final void revertBalances() {
        // Uses the amounts still stored in the database, not the form, so it must run before the
        // row is updated or deleted. For example, a stored debit of 30 puts 30 back in its
        // envelope and its account.
        Cursor transactionCursor = dbAdapter.transactions
                .queryByUuid(transactionUuid);
        if (transactionCursor != null) {
            transactionCursor.moveToFirst();
            if ("SPL".equals(
            		transactionCursor.getString(transactionCursor.
            		getColumnIndex("type")))) {
            	Cursor c = dbAdapter.transactions.queryByParentId(transactionUuid);
            	// Each split child returns its own amount to its own envelope; a null cursor
            	// simply skips the loop.
            	while (c != null && c.moveToNext()) {
	        		dbAdapter.envelopes.addToCurrentAmount(c.getInt(c.getColumnIndex("envelope_id")), c.getDouble(c.getColumnIndex("amount")));
            	}
            	if (c != null) {
                	c.close();
                }
            } else {
    	        dbAdapter.envelopes.addToCurrentAmount(
    	                transactionCursor.getInt(transactionCursor
    	                        .getColumnIndex("envelope_id")),
    	                transactionCursor.getDouble(transactionCursor
    	                        .getColumnIndex("amount")));
            }
            // The account gets the parent row's total back for both split and plain transactions.
            dbAdapter.accounts.adjustBalance(
                    transactionCursor.getInt(transactionCursor
                            .getColumnIndex("account_id")),
                    transactionCursor.getDouble(transactionCursor
                            .getColumnIndex("amount")));
            transactionCursor.close();
        }
    }
    
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Set before the inherited onCreate runs, so any use of it there already sees true.
		showHidden = true;
		super.onCreate(savedInstanceState);
        menuItemHandler.helpPage = 5;

        TextView locationText = (TextView)findViewById(R.id.locationText);
        // The location label on the edit screen shows the save-location text.
        locationText.setText(R.string.saveLocation);
	}

    @Override
    public final Dialog onCreateDialog(int id, Bundle args) {
        // Dialog 203 is the delete confirmation opened from the delete menu item; other ids go to
        // the inherited handler, including 207 and 208 shown from onResume.
        if (id == 203) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(R.drawable.ic_settings).setTitle(
                    R.string.delete_transaction_confirm_title).setCancelable(
                    false).setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            // Balances are reverted before the delete because revertBalances reads
                            // the stored row by UUID, which would be gone afterwards.
                            if (!"PENDING".equals(savedText)) {
                            	revertBalances();
                            }
                            dbAdapter.transactions.deleteTransaction(transactionUuid);
                            Intent i = new Intent(TransactionEdit.this, SyncService.class);
                            i.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
                            // As in saveTransaction, a forced sync pushes the deletion.
                            startService(i);
                            TransactionEdit.this.finish();
                        }
                    }).setNegativeButton(R.string.no,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            return builder.create();
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the delete menu item
        MenuInflater inflater = getMenuInflater();
        // The delete item is added after the inherited menu items; selecting it opens dialog 203.
        inflater.inflate(R.menu.delete_button, menu);
        
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Closes only the most recent placeholder cursors held in the fields.
        if (this.envelopeRowCursor != null) {
            this.envelopeRowCursor.close();
        }
        if (this.envelopeMergeCursor != null) {
            this.envelopeMergeCursor.close();
        }
        if (this.accountRowCursor != null) {
            this.accountRowCursor.close();
        }
        if (this.accountMergeCursor2 != null) {
            this.accountMergeCursor2.close();
        }

    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_item_delete:
            showDialog(203);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Runs on each pause, not only when finishing, when the launching intent asked for it.
        if (syncOnFinish) {
            Intent i = new Intent(this, SyncService.class);
            startService(i);
        }
        if (finishOnPause) {
                finish();
        }

    }

    @Override
    public final void onRestoreInstanceState (Bundle savedInstanceState) {
        // The bundle is only stored here; onResume applies it through restoreState after
        // super.onResume has run.
        this.savedState = savedInstanceState;
    }

    @Override
    public final void onResume() {
        super.onResume();
        setTitle(R.string.enter_transaction_label);
        // This path skips the intent extras and the form filling below; restoreState only re-adds
        // placeholder rows.
        if (savedState != null) {
            this.restoreState(savedState);
            return;
        }
        this.transactionUuid = getIntent().getStringExtra("uuid");
        // Is someone else launching us that needs a sync when we're done?
        syncOnFinish = getIntent().getBooleanExtra("SYNC_ON_FINISH", false);
        finishOnPause = getIntent().getBooleanExtra("FINISH_ON_PAUSE", false);
        
        String transactionId = this.transactionUuid;
        Cursor transactionCursor = this.dbAdapter.transactions
                .queryByUuid(transactionId);
        // The form is filled only when the row exists; otherwise the fields stay as the inherited
        // screen left them.
        if (transactionCursor != null && transactionCursor.moveToFirst()) {
        	receiverField.setText(transactionCursor
                            .getString(transactionCursor
                                    .getColumnIndex("receiver")));
        	
            double savedAmount = transactionCursor.getDouble(transactionCursor
                    .getColumnIndex("amount"));
            // The inverse of the save rule: a stored -15 selects position 1 of the credit spinner
            // and shows 15.
            if (savedAmount < 0) {
                this.creditSpinner.setSelection(1);
                savedAmount = 0.0 - savedAmount;
            } else {
                this.creditSpinner.setSelection(0);
            }
            amountField.setText(amountFormat.format(savedAmount));
            
            originalDate = Util.parseDateTime(transactionCursor
                    .getString(transactionCursor
                            .getColumnIndex("created")));
            // The formatted date is split on "-", and its first three pieces become year, month
            // and day; month is made zero-based, so a piece of 3 becomes 2.
            String[] ymd = Util.isoDateTimeFormat.format(this.originalDate).split("-");
            this.year = Integer.parseInt(ymd[0]);
            this.month = Integer.parseInt(ymd[1]) - 1;
            this.day = Integer.parseInt(ymd[2]);
            noteField.setText(transactionCursor.getString(transactionCursor.getColumnIndex("description")));
            
            checkNumField.setText(transactionCursor.getString(transactionCursor.getColumnIndex("check_num")));
            // The stored status drives the PENDING checks in saveTransaction and the delete
            // dialog, and the REC/CLR header below.
            savedText = transactionCursor.getString(transactionCursor.getColumnIndex("status"));
            updateDateField();
            bindSchedule(transactionCursor, savedText, originalDate);
            
            String latString = transactionCursor.getString(transactionCursor.getColumnIndex("latitude"));
            // The location checkbox is checked and visible only when a latitude is stored and the
            // save-location preference is on (default true).
            boolean lat = (latString != null && !latString.equals(""));
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
            boolean saveLoc = p.getBoolean(getString(R.string.pref_save_location), true);
            locationCheckBox.setChecked(lat && saveLoc);
             
            if (!lat || !saveLoc) {
            	findViewById(R.id.locationCheck).setVisibility(View.GONE);
            }
                
            int envelopePosition;
        	if ("SPL".equals(
            		transactionCursor.getString(transactionCursor.
            		getColumnIndex("type")))) {
            	Cursor envelopeCursor2 = this.dbAdapter.transactions.queryByParentId(transactionUuid);
                if (envelopeCursor2 != null) {
                	int count = envelopeCursor2.getCount();
	                	
                	// One spare row beyond the children, capped by the number of envelopes. For
                	// example, 2 children, 10 envelopes and 1 existing split spinner give count 3,
                	// creating rows numbered 2 and 3.
                	count = Math.min(count + 1, this.envelopeCursor.getCount());
                	for (int i = this.splitSpinners.size(); i < count; i++) {
                		LinearLayout l = this.createSplitRow(i + 1);
                		((LinearLayout)this.findViewById(R.id.splits)).addView(l);
                	}

                	((Spinner)this.findViewById(R.id.envelope)).setSelection(1); 
                	// Split mode is entered together with selecting position 1 of the main
                	// envelope spinner and showing the splits layout.
                	this.splitMode = true;
                	((LinearLayout)this.findViewById(R.id.splits)).setVisibility(View.VISIBLE);
            		int i = 0;
            		boolean deletedEnvelopePresent = false;
                	while (envelopeCursor2.moveToNext()) {
                		String envelope = envelopeCursor2.getString(envelopeCursor2.getColumnIndex("envelope_id"));
            			// Split spinners take the envelopeIds index directly as their position; a
            			// missing id gives -1 and a placeholder row.
            			int pos = this.envelopeIds.indexOf(envelope);
            			Spinner s = this.splitSpinners.get(i);
	                	s.setSelection(pos);
	                	
                		if (pos < 0) {
                			// The call is placed before || so every missing envelope still gets
                			// its row, and the flag keeps any earlier true.
                			deletedEnvelopePresent = this.addEnvelopeRow(envelopeCursor2.getInt(envelopeCursor2.getColumnIndex("envelope_id")), s) || deletedEnvelopePresent;
                		}
	                	double amount = envelopeCursor2.getDouble(envelopeCursor2.getColumnIndex("amount"));
	                	// Child amounts are shown with the credit sign removed, matching how the
	                	// total was shown above.
	                	if (this.creditSpinner.getSelectedItemPosition() == 1) {
	                		amount = 0.0d - amount;
	                	}
		                    	
	                	EditText e = this.splitAmountFields.get(i);
	                	e.setText(this.amountFormat.format(amount));
	                	i++;
                	}
                    // A single 207 dialog covers every missing split envelope.
                    if (deletedEnvelopePresent) {
                            this.showDialog(207);
                            this.missingEnvelopeShown = true;
                    }

                	envelopeCursor2.close();
                }
            } else {
            	// The main spinner has two leading entries, so envelopeIds index 0 maps to
            	// position 2, and a missing id (-1) gives 1, which is below 2.
            	int position = this.envelopeIds.indexOf(transactionCursor.getString(transactionCursor.getColumnIndex("envelope_id")));
                envelopePosition = position + 2;
                if (envelopePosition < 2) {
                        int deletedEnvId = transactionCursor.getInt(transactionCursor.getColumnIndex("envelope_id"));
                        // The default envelope id selects position 0 with no dialog; any other
                        // missing id gets a placeholder and dialog 207.
                        if (deletedEnvId == this.defaultId) {
                                envelopeSpinner.setSelection(0);
                        } else { // deleted, add to spinner
                                this.addEnvelopeRow(deletedEnvId, (Spinner)this.findViewById(R.id.envelope));
                                this.showDialog(207);
                                this.missingEnvelopeShown = true;
                        }
                
                } else {
                    envelopeSpinner.setSelection(envelopePosition); 
                }
            }

            if (this.app.useAccounts) {
            	Spinner a = (Spinner)this.findViewById(R.id.account);
                String accountId = transactionCursor
                        .getString(transactionCursor
                                .getColumnIndex("account_id"));
                this.findViewById(R.id.account_wrapper).setVisibility(View.VISIBLE);
                // Account positions are offset by one leading entry, so index 0 maps to position
                // 1.
                if (this.accountIds.contains(accountId)) {
                    a.setSelection(this.accountIds
                            .indexOf(accountId) + 1);
                } else {
            		// A missing account of type START is added quietly; any other missing account
            		// also opens dialog 208 unless 207 is already showing.
            		boolean isStart = false;
                	
                	Cursor c2 = this.dbAdapter.accounts.getAccountById(true, transactionCursor.getInt(transactionCursor
                            .getColumnIndex("account_id")));
                	if (c2 != null) {
                		isStart = "START".equals(c2.getString(c2.getColumnIndex("type")));
                		c2.close();
                	}
                	
                	if (isStart) {
                		this.addAccountRow(transactionCursor.getInt(transactionCursor
                                .getColumnIndex("account_id")), a);
                		this.isStartAccount = true;
                	} else {
                		this.addAccountRow(transactionCursor.getInt(transactionCursor
                                .getColumnIndex("account_id")),
                                a);
                		if (!this.missingEnvelopeShown) {
                			this.showDialog(208);
                		}
                	}
                	
                	
                }
            }

            // Only REC and CLR statuses show the message header, with matching text.
            if ("REC".equals(savedText)
                || "CLR".equals(savedText)) {
                findViewById(R.id.trans_message_header).setVisibility(View.VISIBLE);
                TextView text = (TextView)findViewById(R.id.trans_message_text);
                if ("REC".equals(savedText)) {
                	text.setText(R.string.reconciled);
                } else {
                	text.setText(R.string.cleared);
                }
            }
        }
        
        // Closed whether or not moveToFirst found a row.
        if (transactionCursor != null)
            transactionCursor.close();
    }
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These three values are what restoreState reads back after recreation.
        savedInstanceState.putBoolean("IS_START_ACCOUNT", this.isStartAccount);
        savedInstanceState.putString("UUID", transactionUuid);
        savedInstanceState.putSerializable("OLD_DATE", originalDate);
    }
}
