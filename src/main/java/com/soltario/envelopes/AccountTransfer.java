/*
 * Creates or edits a transfer of money between two accounts, stored as a parent transaction with a
 * positive and a negative child row. onCreate puts both account spinners on one merged cursor
 * whose first row is a placeholder with id -99. onResume either seeds today's date or loads the
 * transfer named by the intent's "uuid" extra. Save validates the form, sets saveRequested and
 * finishes, and onPause then writes the rows, moves account balances unless the transfer is
 * pending, and forces a sync. Editing and deleting first reverse the balance effect held in
 * fromAccountId, toAccountId and fromAmount, which onResume fills from the stored rows.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.helper.AccountsCursorAdapter;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.envelopes.widgets.CalculatorDialog;
import com.soltario.util.LocaleUtil;
import com.soltario.util.Util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class AccountTransfer extends Schedulable {

    //General state variables
    public Spinner accountFromSpinner, accountToSpinner;
    public EditText amountField;
    public EditText dateField;
    public EditText descriptionField;
    public EditText notesField;

    /**
     * The picker's date, with month zero-based (0 to 11). The date listener and onResume set
     * these, and updateDateText formats them into dateField.
     */
    public int year, month, day;
    public ArrayList<String> accountIds;
    /**
     * transactionUuid is null for a new transfer. It decides whether Save inserts or updates and
     * whether a delete item appears. positiveUuid and negativeUuid name the two child rows, and
     * status holds the stored status of the parent row.
     */
    public String transactionUuid, negativeUuid, positiveUuid, status;
    public enum ValidationError {
        AMOUNT,
        AMOUNT_INVALID,
        ACCOUNT_FROM,
        ACCOUNT_TO,
        ACCOUNT_FROM_TO_SAME,
        TRANS_DESC_TEXT;
    }
    /**
     * These are the accounts and amount the stored transfer had when loaded, not the current
     * spinner choices. Edit and delete use them to undo the old balance change.
     */
    public Integer fromAccountId, toAccountId;
    public Double fromAmount;

    public DecimalFormat amountFormat;

    public MatrixCursor accountListCursor;
    public Cursor accountsCursor;
    public Cursor transferCursor;
    public EditText calculatorTarget;

    /**
     * Set only by a Save that passes validation. onPause writes nothing unless it is true, so
     * leaving the screen any other way discards the edits.
     */
    public boolean saveRequested = false;
    /**
     * The stored creation time of an edited transfer. It stays null for a new one and is passed to
     * Util.normalizeDate as the reference date.
     */
    public Date createdDate = null;
    /**
     * Becomes true after the first onResume, so later resumes don't overwrite what the user has
     * typed with fresh or stored values.
     */
    private boolean loaded = false;

    public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            //Need to track both our date variable and the text view in question.

            AccountTransfer.this.year = year;
            month = monthOfYear;
            day = dayOfMonth;

            updateDateText();
        }
    };

	@Override
	public final String getDateText(){
		return dateField.getText().toString();
	}
	
	/**
	 * Placeholder row followed by the non-start accounts. Both spinners share one adapter over
	 * this cursor.
	 */
	public MergeCursor mergedCursor;

    /** Get the account ID selected in the given spinner */
    public final Integer getSelectedAccountId(int spinnerId){

        // Both spinners use the same adapter, so this moves the shared merged cursor to the
        // selection and reads its _id. Position 0 gives the placeholder id -99.
        Spinner accountSpinner=(Spinner)findViewById(spinnerId);
        int selectedPosition = accountSpinner.getSelectedItemPosition();
		CursorAdapter adapter=(CursorAdapter) accountSpinner.getAdapter();
		Cursor accountsCursor=adapter.getCursor();
		accountsCursor.moveToPosition(selectedPosition);
		return accountsCursor.getInt(
				accountsCursor.getColumnIndex("_id"));
    }

    /** Set our date text field to the user's preferred
     * date format. The month number must be zero-indexed as it is
     * for date entry, but normalized for actual date display.
     * A parse error is logged.
     */
    public final void updateDateText(){

        // Months are zero-indexed in the picker, so add one before parsing.
        String dateString = String.valueOf(year) + "-" + (month + 1) + "-" + day;
        Date dateDate=null;
        try{
            dateDate=Util.isoDateTimeFormat.parse(dateString);
            // Any date pattern other than "m/d" is shown day-first.
            if("m/d".equals(getDatePattern())){
                dateField.setText(Util.usDateFormat.format(dateDate));
            }
            else{
                dateField.setText(Util.dayFirstDateFormat.format(dateDate));
            }
        } catch (ParseException e){
            Log.d("AccountTransfer",e.getMessage());
        }
        
    }

    /** Called when creating the Account Transfer window for the first time. Sets up all internal
     * and external variables.
     *
     */
    @Override
    public final void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        menuItemHandler.helpPage = 10;

        setContentView(R.layout.account_transfer);
        
        amountField=(EditText)findViewById(R.id.amount);
        accountFromSpinner=(Spinner)findViewById(R.id.account_from);
        accountToSpinner=(Spinner)findViewById(R.id.account_to);
        dateField=(EditText)findViewById(R.id.date);
        descriptionField=(EditText)findViewById(R.id.transfer_desc_text);
        notesField = (EditText) findViewById(R.id.notes);

        LocaleUtil.getCurrencyFormat(this);
        String hintText = getString(R.string.amount_hint);
        amountField.setHint(hintText);
        amountFormat=LocaleUtil.createPlainFormat(this);
        amountField.setKeyListener(LocaleUtil.createDigitsKeyListener(this));

        // The calculator dialog opens on touch unless the preference turns it off. The preference
        // defaults to on. The touched field is remembered so onPrepareDialog can hand it to dialog
        // 408.
        if (app.defaultPreferences.getBoolean(getString(R.string.default_pref_calculator_dlg), true)) {
	        amountField.setOnTouchListener(new View.OnTouchListener(){
				
				@Override
				public boolean onTouch(View v,MotionEvent m){
					calculatorTarget=amountField;
					AccountTransfer.this.showDialog(408);
					return false;
				}
			});
        }
        /*
         * Set up a placeholder row for the unfunded "account"; the ID -99 marks
         * that no account has been chosen.
         */

        accountListCursor = new MatrixCursor(Accounts.columns);
        accountListCursor.addRow(new Object[]{-99,"uuid",getString(R.string.account_unfunded),null, 0.00, 1, 1, 0});
        accountsCursor = dbAdapter.accounts.getNonStartAccounts(true);
        // The spinner listeners capture these two counts once, when the activity is created.
        int accountsWithoutDebt=accountsCursor.getCount();
        Cursor debtCursor=dbAdapter.accounts.getDebtAccounts();
        int debtAccountCount=debtCursor.getCount();
        debtCursor.close();

        Cursor[] tempCursors = {accountListCursor,accountsCursor};
        mergedCursor = new MergeCursor(tempCursors);

        ResourceCursorAdapter cursorAdapter=new AccountsCursorAdapter(this, android.R.layout.simple_spinner_item, mergedCursor);
        cursorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountFromSpinner.setAdapter(cursorAdapter);
        accountToSpinner.setAdapter(cursorAdapter);
        accountFromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int position,
                    long arg3) {
                // Position 0 is the placeholder, so accounts sit at positions 1 to N. For example,
                // with 5 accounts and 2 debt accounts the limit is 3, so picking position 4 or 5
                // shows dialog 210 and resets the spinner to the placeholder.
                if (position>accountsWithoutDebt-debtAccountCount) {
                    showDialog(210);
                    accountFromSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
                // Do nothing.
            }
          });
        accountToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView arg0, View arg1, int position,
                    long arg3) {
                if (position>accountsWithoutDebt-debtAccountCount) {
                    showDialog(210);
                    accountToSpinner.setSelection(0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView arg0) {
                // Do nothing.
            }
          });

        // Ids in cursor order. onResume adds one to an index from this list to allow for the
        // placeholder row at spinner position 0.
        this.accountIds=AccountsCursorAdapter.collectIds(accountsCursor);
        dateField.setOnClickListener(new View.OnClickListener(){
 		   public void onClick(View v) {  
 	              showDialog(0);
 	           }
 		 });
        
        
        // Sets up the schedule views inherited from Schedulable. onResume later fills them with
        // bindSchedule and onPause reads them back.
        initScheduleViews();
    }
  //------------------------Dialogs----------------------------------
    @Override
    public final Dialog onCreateDialog(int id, Bundle args){
     switch (id){
     case 0:
         // Opens on the current year, month and day fields each time this dialog is first created.
         return new DatePickerDialog(this,            
     		   dateSetListener,            
     		   year, month, day);     
     case 203:
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 builder.setIcon(2131230851);
    	 builder.setTitle(R.string.delete_trans_q);
    	 builder.setCancelable(false);
    	 // Deleting reverses the balance change that onPause made. For example, a 50 transfer from
    	 // A to B gave A -50 and B +50, and this gives them back +50 and -50. A pending transfer
    	 // never moved balances, so it is only deleted.
    	 builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Only increment account if already completed
                    if (!"PENDING".equals(status)) {
						dbAdapter.accounts.adjustBalance(fromAccountId, fromAmount);
						dbAdapter.accounts.adjustBalance(toAccountId, 0.0 - fromAmount);
                    }
					dbAdapter.transactions.deleteTransaction(transactionUuid);
                    
					Intent intent = new Intent(AccountTransfer.this, SyncService.class);
        			intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
        			startService(intent);

                    AccountTransfer.this.finish();
               }
           });
    	 builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
    	 return builder.create();
     default:
   	  // Other ids, including the calculator 408 and the notice 210, are built by the shared
   	  // dialogBuilder.
   	  return dialogBuilder.createDialog(id, args);
     }
    }
    
	//----------------Save/Delete Menu ---------------------------
    /**Construct the persistent menu.*/
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
       super.onCreateOptionsMenu(menu);
       MenuInflater menuFlater=getMenuInflater();
       menuFlater.inflate(R.menu.save_button, menu);
       // The delete item is offered only for a stored transfer, that is, when the intent supplied
       // a uuid.
       if (transactionUuid!=null) {
    	   menuFlater.inflate(R.menu.delete_button, menu);
       }
       return true;
	}
	
	/**Set up behavior for menu events.*/
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.menu_item_save:
            // All problems are gathered first. One problem gets a specific toast and focus, and
            // two or more get a generic toast.
            Set<ValidationError> errorSet = new HashSet<ValidationError>();
            String amount=amountField.getText().toString();
            String transDesc=descriptionField.getText().toString();

            Integer fromAccountId=this.getSelectedAccountId(R.id.account_from);
            if (fromAccountId==-99) {
            	errorSet.add(ValidationError.ACCOUNT_FROM);
            }
            Integer toAccountId=this.getSelectedAccountId(R.id.account_to);
            if (toAccountId==-99) {
            	errorSet.add(ValidationError.ACCOUNT_TO);
            }
            
            // If both spinners still show the placeholder, both ids are -99 and equal. That adds
            // ACCOUNT_FROM, ACCOUNT_TO and ACCOUNT_FROM_TO_SAME, so the generic multiple-errors
            // toast appears.
            if (getSelectedAccountId(R.id.account_from).equals(getSelectedAccountId(R.id.account_to))){
            	errorSet.add(ValidationError.ACCOUNT_FROM_TO_SAME);
            }
            
            if (transDesc.length()==0){
            	errorSet.add(ValidationError.TRANS_DESC_TEXT);
            } 


            if (amount.length()==0){
            	errorSet.add(ValidationError.AMOUNT);
            } else {
            	//Try parsing the number in the amount field
            	try {
            		// The amount is parsed with the locale's plain format. A parse failure or a
            		// value below 0.01, such as 0 or a negative number, counts as invalid.
            		double amountAsDouble=amountFormat.parse(amount).doubleValue();
            		if (amountAsDouble<0.01){
                    	errorSet.add(ValidationError.AMOUNT_INVALID);
            		}
            	} catch (Exception e){
                	errorSet.add(ValidationError.AMOUNT_INVALID);

            	}
            }

            // Finishing sends the activity through onPause, which does the actual write because
            // saveRequested is now true.
            if (errorSet.isEmpty()) {
                saveRequested=true;
				setResult(RESULT_OK);
				showToast(ToastType.POSITIVE);
				finish();
			} else {
				if (errorSet.size()>1){
					app.showToast(R.string.toast_multiple_errors);
				} else {
					ValidationError error=errorSet.iterator().next();
					if (error==ValidationError.AMOUNT){
						app.showToast(R.string.null_amount);
						amountField.requestFocus();
					} else if (error==ValidationError.AMOUNT_INVALID){
						app.showToast(R.string.amount_invalid);
						amountField.requestFocus();
					} else if (error==ValidationError.ACCOUNT_FROM||error==ValidationError.ACCOUNT_TO){
						app.showToast(R.string.null_account);
					} else if (error==ValidationError.ACCOUNT_FROM_TO_SAME) {
						app.showToast(R.string.account_xfer_same);
					} else if (error==ValidationError.TRANS_DESC_TEXT) {
						app.showToast(R.string.desc_text_empty);
						descriptionField.requestFocus();
					} else {
						app.showToast(R.string.toast_multiple_errors);
					}
				}
			}
			return true;
		case R.id.menu_item_delete:
			showDialog(203);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
    
    /**Handle activity lifecycle*/
    @Override
    public final void onResume(){
    	super.onResume();
       ((CursorAdapter) accountFromSpinner.getAdapter()).getCursor().requery();
       ((CursorAdapter) accountToSpinner.getAdapter()).getCursor().requery();

    	Intent accountTransferIntent=this.getIntent();
    	transactionUuid=accountTransferIntent.getStringExtra("uuid");
    	// This branch is left empty on purpose, so that on later resumes the fields keep the
    	// user's edits.
    	if (loaded){
    		// Keep what the user has entered since the first load.
    	} else if (transactionUuid==null){
    		amountField.setHint(getString(R.string.amount_hint));
	        final Calendar calendar = Calendar.getInstance();
		    year = calendar.get(Calendar.YEAR);        
		    month = calendar.get(Calendar.MONTH);
		    day = calendar.get(Calendar.DAY_OF_MONTH);
    	} else {
    		transferCursor=dbAdapter.transactions.queryByUuid(this.transactionUuid);
    		if (transferCursor != null && transferCursor.moveToNext()){
                String created=transferCursor.getString(transferCursor.getColumnIndex("created"));
                this.createdDate = Util.parseDateTime(created);
                dateField.setText(Util.usDateFormat.format(createdDate));
                // The creation time is split on '-' to refill the picker fields, and the month is
                // decremented back to the picker's zero-based form.
                String[] ymd = Util.isoDateTimeFormat.format(createdDate).split("-");
                this.year = Integer.parseInt(ymd[0]);
                this.month = Integer.parseInt(ymd[1]) - 1;
                this.day = Integer.parseInt(ymd[2]);
	            // The stored "receiver" column holds the transfer's description, and "description"
	            // holds the notes.
	            descriptionField.setText(transferCursor.getString(transferCursor.getColumnIndex("receiver")));
	            notesField.setText(transferCursor.getString(transferCursor.getColumnIndex("description")));
	            status = transferCursor.getString(transferCursor.getColumnIndex("status"));
	            
	    		Cursor transactionCursor=dbAdapter.transactions.queryByParentId(this.transactionUuid);
	    		
	    		String posStatus = null;
	    		String negStatus = null;
	    		
	    		if (transactionCursor!=null){
	    			while (transactionCursor.moveToNext()){
	    				double amount=transactionCursor.getDouble(transactionCursor.getColumnIndex("amount"));
	    				// The child row with the positive amount is shown as the "from" side and
	    				// supplies the displayed amount. The other row sets the "to" side. An
	    				// account missing from accountIds keeps its id for reversal but leaves the
	    				// spinner unchanged.
	    				if (amount>0){
	    					String accountId=transactionCursor.getString(transactionCursor.getColumnIndex("account_id"));
	    					this.fromAccountId = Integer.valueOf(accountId);
	    					if (accountIds.contains(accountId)){
	    						accountFromSpinner.setSelection(accountIds.indexOf(accountId) + 1);
	    					}
	    					amountField.setText(amountFormat.format(amount));
	    					this.fromAmount = amount;
	    					this.positiveUuid=transactionCursor.getString(transactionCursor.getColumnIndex("uuid"));
	    					posStatus = transactionCursor.getString(transactionCursor.getColumnIndex("status"));
	    				} else {
	    					String accountId=transactionCursor.getString(transactionCursor.getColumnIndex("account_id"));
	    					this.toAccountId = Integer.valueOf(accountId);
	    					if (accountIds.contains(accountId)){
	    						accountToSpinner.setSelection(accountIds.indexOf(accountId) + 1);
	    					}
	    					this.negativeUuid=transactionCursor.getString(transactionCursor.getColumnIndex("uuid"));
	    					negStatus = transactionCursor.getString(transactionCursor.getColumnIndex("status"));
	    				}
	    			} // end while
	    			transactionCursor.close();
	    		}
	    		
	    		// A child row with status REC or CLR makes the screen show the cannot-edit
	    		// message. It is only a notice, and saving is still possible.
	    		boolean posLocked = "REC".equals(posStatus) || "CLR".equals(posStatus);
	    		boolean negLocked = "REC".equals(negStatus) || "CLR".equals(negStatus);
	    		
	    		if ( posLocked || negLocked ) {
	    			findViewById(R.id.trans_message_header).setVisibility(View.VISIBLE);
	    			TextView msgText = (TextView) findViewById(R.id.trans_message_text);
	    			msgText.setText(R.string.cannot_edit_transfer);
	    		}
	            
	            bindSchedule(transferCursor, status, createdDate);
	            updateDateText();
    		}
    	}
    	loaded=true;
    	// Runs in every branch so dateField always matches year, month and day, including today's
    	// date for a new transfer.
    	updateDateText();
    	this.setTitle(R.string.title_account_transfer);
    }

    /**Handle activity lifecycle*/
    @Override
    public final void onPause(){
    	super.onPause();
    	
        String amount=amountField.getText().toString();
        String transDateString=dateField.getText().toString();
        // Descriptions get CRLF line endings. Notes are first collapsed to LF so that existing
        // CRLF pairs are not doubled into CR CR LF.
        String transDesc=descriptionField.getText().toString().replace("\n", "\r\n");
        String notes = notesField.getText().toString().replace("\r\n", "\n").replace("\n", "\r\n");
        String period = this.getSchedulePeriod();
        Integer numDays = this.getReminderDays();
        boolean futureSched = this.isScheduledInFuture();

        // The empty checks only guard the write. validation in onOptionsItemSelected has already
        // rejected empty input before saveRequested is set.
        if (this.saveRequested && amount.length() > 0 && transDesc.length() > 0){
        	try {
        		//Normalize the date from whatever is in the date field.
        		transDateString = Util.normalizeDate(transDateString, this.createdDate, this.getDatePattern());
        		Date transDateDate = Util.parseDateTime(transDateString);
        		
        		Integer fromAccountId=this.getSelectedAccountId(R.id.account_from);
                Integer toAccountId=this.getSelectedAccountId(R.id.account_to);
                double amountValue=amountFormat.parse(amount).doubleValue();
				// When editing, the old effect is undone first and the new one applied below. For
				// example, an old 50 from A to B gives A +50 and B -50, and a new 30 then gives A
				// -30 and B +30, for a net change of +20 for A and -20 for B.
				if (this.transactionUuid!=null){
					// Adjust the balance only if the previous transfer was not pending
					if (!"PENDING".equals(this.status)) {
						dbAdapter.accounts.adjustBalance(this.fromAccountId, fromAmount);
						dbAdapter.accounts.adjustBalance(this.toAccountId, 0.0 - fromAmount);
					} else if (transDateDate.before( new Date()) ) {
						// active transfers erase the pending state
						this.status = "";
					}

					dbAdapter.transactions.updateAccountTransfer(amountValue, 0 - amountValue, fromAccountId, toAccountId, transDesc, transDateString, transactionUuid, this.positiveUuid, this.negativeUuid, this.status, period, numDays, notes);
				} else {
					// A new transfer is pending only when its schedule places it in the future.
					this.status = (futureSched) ? "PENDING" : "";
					dbAdapter.transactions.insertAccountTransfer(amountValue, 0 - amountValue, fromAccountId, toAccountId, transDesc, transDateString, this.status, period, numDays, notes);
				}

				// Adjust the balance only if not a pending transfer
				if (! "PENDING".equals(this.status) ){
					dbAdapter.accounts.adjustBalance(fromAccountId, 0 - amountValue);
					dbAdapter.accounts.adjustBalance(toAccountId, amountValue);
				}
				Intent intent = new Intent(this, SyncService.class);
    			intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
    			startService(intent);
        	} catch (ParseException e){
        		// A parse failure here is wrapped as a runtime exception, because validation is
        		// expected to have rejected unparsable amounts.
        		throw new EEBARuntimeException("Amount parse exception but validation should have caught this.",e);
        	}
        } // end if save requested
    }
    
    /**Handle activity lifecycle*/
    @Override
    public final void onDestroy(){
       super.onDestroy();
       // The placeholder cursor, the accounts cursor, the merged cursor over both, and the loaded
       // transfer cursor are all closed here.
       if (accountsCursor!=null) accountsCursor.close();
       if (accountListCursor!=null) accountListCursor.close();
       if (mergedCursor!=null) mergedCursor.close();
       if (transferCursor!=null) transferCursor.close();
    }

    @Override
	public final void onPrepareDialog(int id, Dialog dialog){
		// Each time dialog 408 is shown it is pointed at the field that was touched last.
		if (id==408){
			CalculatorDialog cd = (CalculatorDialog) dialog;
			cd.setTargetField(calculatorTarget);
		} else {
			super.onPrepareDialog(id, dialog);
		}
	}
    
    /**Drop the calculator dialog, if any, before saving state.*/
    @Override
    public final void onSaveInstanceState(Bundle outState){
    	removeDialogSafely(408);
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public final void onRestoreInstanceState(Bundle bs){
    	super.onRestoreInstanceState(bs);
    }

}
