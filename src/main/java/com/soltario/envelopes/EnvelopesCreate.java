/*
 * Runs the setup form where the user creates up to five envelopes and picks a budget period. On a
 * fresh start (no saved state) it wipes the database, then fills five name/amount row pairs and
 * the period spinners. The monthly or weekly day picker shows depending on the chosen period. Save
 * runs validated(), replaces all envelopes, stores the period code in shared preferences, writes
 * one envelope per filled row, then opens UserCreate for a result. A RESULT_OK from there closes
 * this screen, while failed validation shows an alert dialog instead.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.util.LocaleUtil;
import com.soltario.util.StringUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.UUID;

public class EnvelopesCreate extends EEBAActivity {
	private static final String LOG_TAG = "EnvelopesCreate";

	/**
	 * Id passed to showDialog on failed validation and matched in onCreateDialog to build the
	 * alert.
	 */
	protected static final int DIALOG_VALIDATE_ERR = 100;
	
	/**
	 * Suggestion list shared by all five name fields through one adapter; names are free text and
	 * need not come from this list.
	 */
	public static final String[] DEFAULT_ENVELOPES = { "Allowance", "Animals", 
		"Apartment", "Auto Gas", "Auto Insurance", "Auto Loan", "Auto Maintenance", 
		"Auto Repair", "Automobile", "Baby", "Babysitting", "Beauty", "Bills",
		"Birthdays", "Blow Money", "Books", "Bus", "Cable & Internet", "Car", 
		"Car: Gas", "Car Insurance", "Car Loan", "Car Maintenance", "Car Repair", 
		"Cell Phone", "Charity", "Chase", "Childcare", "Christmas Gifts", "Church", 
		"Cigarettes", "Clothing", "Clothing/Accessories", "Coffee", "Comida Afuera", 
		"Convenience", "Credit Card", "Date Nights", "Daycare", "Debt Repayment",
		"Dental", "Diapers", "Dining Out", "Dinner", "Discover", "Dog", "Donations", 
		"Dry Cleaning", "Eating Out", "Education", "Electricity", "Electronics", 
		"Emergency Fund", "Entertainment", "Everything Else", "Family", "Fast Food", 
		"Fixed Expenses", "Food", "Fuel", "Fun Money", "Furniture", "Games", 
		"Garbage", "Gas", "Geico", "General", "Gifts", "Giving", "Going Out", "Groceries", 
		"Gym", "Hair", "Haircuts", "Health", "Health & Beauty", "Health & Fitness", "Health Insurance", 
		"Hobbies", "Holidays", "Home Improvement", "Home Insurance", "Home Mainteance", 
		"House", "House Cleaning", "House Payment", "Household", "Incidentals", 
		"Insurance", "Internet", "Kids", "Kids Activities", "Kids Clothing", "Laundry", 
		"Leftover", "Life Insurance", "Loan Payments", "Lunch", "Maintenance", 
		"Meals Out", "Medical", "Miscellaneous", "Mom", "Dad", "Monthly Bills", "Mortgage", "Movies", 
		"Music", "Music Lessons", "Necessities", "Offering", "Other", "Out to Eat", "Parking", 
		"Personal", "Personal Bills", "Personal Care", "Petrol", "Pets", "Phone", "Phone Bills", 
		"Play Money", "Power", "Prescriptions", "Presents", "Property Taxes", "Recreation", 
		"Recurring Bills", "Rent", "Renters Insurance", "Restaurants", "Retirement", 
		"Satellite TV", "Savings", "School", "Sewer", "Shopping", "Smokes", "Spending", 
		"Student Loans", "Sundries", "Telephone", "Tithe", "Tithing & Offerings", 
		"Toiletries", "Tolls", "Transportation", "Travel", "Tuition", "Television", 
		"Unexpected Items", "Utilities", "Vacation", "Vehicle", "Vehicle Maintenance", 
		"Verizon", "Visa", "Wants", "Water", "Wedding", "Weekly Expenses", "Wells Fargo", 
		"Work" };

	/**
	 * The same locale formatter is used by both(), bothOrNone() and saveEnvelope(), so an amount
	 * that passes validation also parses when saved.
	 */
	protected DecimalFormat amountFormat;

    /**
     * Five fixed rows: name field n pairs with amount field n, and n becomes the envelope ordinal
     * in save().
     */
    private EditText mEnvelopeName01;
    private EditText mEnvelopeName02;
    private EditText mEnvelopeName03;
    private EditText mEnvelopeName04;
    private EditText mEnvelopeName05;
    private EditText mEnvelopeAmount01;
    private EditText mEnvelopeAmount02;
    private EditText mEnvelopeAmount03;
    private EditText mEnvelopeAmount04;
    private EditText mEnvelopeAmount05;
    
    Spinner period;
    Spinner weeklyDay;
    Spinner monthlyDay;
    
    /**
     * Index order of periodOptions (0 monthly, 1 weekly, 2 semi-monthly, 3 two weeks) must match
     * the switch cases in the period listener, validated() and saveBudgetPeriod().
     */
    String[] periodOptions;
    String[] weeklyOptions;
    String[] monthlyOptions;
    
    /**
     * Only one of these is shown at a time, toggled by the period spinner listener.
     */
    View monthlyDetail;
    View weeklyDetail;
    
    /**
     * Called when the activity is first created. 
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.envelopes_create);
		setTitle(R.string.title_bar_envelopes_create);
		// This runs only on the first creation of the activity, not on re-creation after a
		// configuration change, and before anything on the form is saved.
		if(savedInstanceState == null) {
			eDbHelper.wipeDatabase();
		}
		
		menuHandler.setHelpPage(1);
        
    	// Set before any validation runs; both(), bothOrNone() and saveEnvelope() dereference it.
    	amountFormat = LocaleUtil.getCalculatorFormatter(this);
    	
    	TextView amountHeader = (TextView)findViewById(R.id.EnvelopesCreateAmountHeader);
    	amountHeader.setText(this.getString(R.string.envelopes_create_amount_header));
		
        
        mEnvelopeName01 = (EditText)findViewById(R.id.EnvelopesCreateText01);
        mEnvelopeName02 = (EditText)findViewById(R.id.EnvelopesCreateText02);
        mEnvelopeName03 = (EditText)findViewById(R.id.EnvelopesCreateText03);
        mEnvelopeName04 = (EditText)findViewById(R.id.EnvelopesCreateText04);
        mEnvelopeName05 = (EditText)findViewById(R.id.EnvelopesCreateText05);
        
        mEnvelopeAmount01 = (EditText)findViewById(R.id.EnvelopesCreateAmt01);
        mEnvelopeAmount02 = (EditText)findViewById(R.id.EnvelopesCreateAmt02);
        mEnvelopeAmount03 = (EditText)findViewById(R.id.EnvelopesCreateAmt03);
        mEnvelopeAmount04 = (EditText)findViewById(R.id.EnvelopesCreateAmt04);
        mEnvelopeAmount05 = (EditText)findViewById(R.id.EnvelopesCreateAmt05);
        
        mEnvelopeAmount01.setKeyListener(LocaleUtil.getLocaleDecimalKeyListener(this));
        mEnvelopeAmount01.setHint(this.getString(R.string.envelopes_create_amount_hint));
        mEnvelopeAmount02.setKeyListener(LocaleUtil.getLocaleDecimalKeyListener(this));
        mEnvelopeAmount02.setHint(this.getString(R.string.envelopes_create_amount_hint));
        mEnvelopeAmount03.setKeyListener(LocaleUtil.getLocaleDecimalKeyListener(this));
        mEnvelopeAmount03.setHint(this.getString(R.string.envelopes_create_amount_hint));
        mEnvelopeAmount04.setKeyListener(LocaleUtil.getLocaleDecimalKeyListener(this));
        mEnvelopeAmount04.setHint(this.getString(R.string.envelopes_create_amount_hint));
        mEnvelopeAmount05.setKeyListener(LocaleUtil.getLocaleDecimalKeyListener(this));
        mEnvelopeAmount05.setHint(this.getString(R.string.envelopes_create_amount_hint));
        
        // One adapter serves all five name fields.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_dropdown_item_1line, DEFAULT_ENVELOPES);
        applyAutoComplete(R.id.EnvelopesCreateText01, adapter);
        applyAutoComplete(R.id.EnvelopesCreateText02, adapter);
        applyAutoComplete(R.id.EnvelopesCreateText03, adapter);
        applyAutoComplete(R.id.EnvelopesCreateText04, adapter);
        applyAutoComplete(R.id.EnvelopesCreateText05, adapter);
        
        //  set up period options
        periodOptions = new String[4];
        // Positions here are the codes the rest of the class switches on; reordering these lines
        // changes which period is saved.
        periodOptions[0] = this.getString(R.string.period_option_monthly);
        periodOptions[1] = this.getString(R.string.period_option_weekly);
        periodOptions[2] = this.getString(R.string.period_option_semi_monthly);
        periodOptions[3] = this.getString(R.string.period_option_two_weeks);
        
        period = (Spinner) findViewById(R.id.period);
        monthlyDetail = findViewById(R.id.monthly_detail);
        weeklyDetail = findViewById(R.id.weekly_detail);
        
        monthlyDay = (Spinner) findViewById(R.id.monthly_day);
        weeklyDay = (Spinner) findViewById(R.id.weekly_day);
        
        ArrayAdapter<String> periodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                android.R.id.text1, periodOptions);
        periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        period.setAdapter(periodAdapter);
        
        period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Both panels are hidden first, so positions 2 and 3 (semi-monthly, two weeks)
				// leave neither day picker visible.
				monthlyDetail.setVisibility(View.GONE);
				weeklyDetail.setVisibility(View.GONE);
				switch(position) {
				case 0:
					//monthly
					monthlyDetail.setVisibility(View.VISIBLE);
					break;
				case 1:
					// weekly
					weeklyDetail.setVisibility(View.VISIBLE);
					break;
				}
			}
			// With no selection neither day picker is shown.
			public void onNothingSelected(AdapterView<?> parent) {
				monthlyDetail.setVisibility(View.GONE);
				weeklyDetail.setVisibility(View.GONE);
			}
		});
        
        // set up monthly day
        monthlyOptions = new String[31];
        // Position i is labelled with the ordinal of i+1, so positions 0..30 stand for days 1..31;
        // saveBudgetPeriod adds the 1 back, e.g. position 14 gives code M15.
        for(int i = 0; i < 31; i++) {
        	monthlyOptions[i] = String.format(this.getString(R.string.period_monthly_on_x), StringUtils.ordinal(i+1));
        }
        ArrayAdapter<String> monthlyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                android.R.id.text1, monthlyOptions);
        monthlyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthlyDay.setAdapter(monthlyAdapter);
        
        weeklyOptions = new String[7];
        // Sunday-first order matches the weekly codes in saveBudgetPeriod, where position 0 maps
        // to WeS and 6 to WeA.
        weeklyOptions[0] = this.getString(R.string.sunday);
        weeklyOptions[1] = this.getString(R.string.monday);
        weeklyOptions[2] = this.getString(R.string.tuesday);
        weeklyOptions[3] = this.getString(R.string.wednesday);
        weeklyOptions[4] = this.getString(R.string.thursday);
        weeklyOptions[5] = this.getString(R.string.friday);
        weeklyOptions[6] = this.getString(R.string.saturday);
        ArrayAdapter<String> weeklyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                android.R.id.text1, weeklyOptions);
        weeklyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        weeklyDay.setAdapter(weeklyAdapter);

        
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// On success save() has already started UserCreate; this sets the result this
        		// activity hands back to its own caller.
        		if(save(v)) {
        			setResult(RESULT_OK, null);   
        		} else {
        			showDialog(DIALOG_VALIDATE_ERR);
        		}
        	}
        });

    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode is not checked, so any child returning RESULT_OK, here UserCreate started
		// with request 11, closes this screen.
		if(resultCode == RESULT_OK) {
			finish();
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog; 
		switch(id) {
			// Built once for this id by the platform's managed-dialog mechanism and reused on
			// later showDialog calls.
			case DIALOG_VALIDATE_ERR:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setIcon(R.drawable.alert_dialog_icon)
		            .setTitle(R.string.incomplete_data)
		            .setMessage(R.string.complete_envelopes_form)
		            .setCancelable(false)
		            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                     dialog.cancel();
		                }
		            });
		        AlertDialog alert = builder.create();
		        dialog = alert;
		        break;
		    // Unknown ids give null, so no dialog is shown for them.
		    default: 
				dialog = null;
		}
        return dialog;
	}
    private void applyAutoComplete(int viewid, ArrayAdapter<String> adapter) {
    	AutoCompleteTextView v = (AutoCompleteTextView)findViewById(viewid);
		// Threshold 1 makes suggestions appear after the first typed character.
		v.setThreshold(1);
    	v.setAdapter(adapter);
    }
    
	protected boolean save(View view) {
		// Nothing is written unless the whole form passes; then the steps run in order, since the
		// period code must exist before envelopes that store it are created.
		if(this.validated()) {
			// All existing envelopes are removed first, so saving the form twice does not leave
			// duplicates.
			eDbHelper.envelopes.deleteAllEnvelopes();
			String budgetPeriod = this.saveBudgetPeriod();
			// Rows with an empty name or amount are skipped inside saveEnvelope; the ordinal is
			// the row position 1..5.
			saveEnvelope(mEnvelopeName01, mEnvelopeAmount01, 1, budgetPeriod);
			saveEnvelope(mEnvelopeName02, mEnvelopeAmount02, 2, budgetPeriod);
			saveEnvelope(mEnvelopeName03, mEnvelopeAmount03, 3, budgetPeriod);
			saveEnvelope(mEnvelopeName04, mEnvelopeAmount04, 4, budgetPeriod);
			saveEnvelope(mEnvelopeName05, mEnvelopeAmount05, 5, budgetPeriod);

		 	/* Hide keyboard */
		 	View v = getWindow().peekDecorView();
		    // The decor view or its token can be null if the window is not attached yet, in which
		    // case the keyboard step is skipped.
		    if (v != null && v.getWindowToken() != null) {
		        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		    }
		    eebaApplication.showToast(R.string.toast_envelopes_saved);
		    Intent intent = new Intent();
			intent.setClass(this, UserCreate.class);
			startActivityForResult(intent, 11);
			return true;
		}
		return false;
	}
	
	@Override
	public boolean onSearchRequested() {
		// Returning false stops the search request from being handled on this screen.
		return false;
	}
	
	protected boolean validated() {
		// Every check runs without an early return, so several required-field toasts can show at
		// once.
		boolean validated = true;
		
		// validate envelope fields
		if(!this.bothOrNone(mEnvelopeName01, mEnvelopeAmount01)) { validated = false; }
		if(!this.bothOrNone(mEnvelopeName02, mEnvelopeAmount02)) { validated = false; }
		if(!this.bothOrNone(mEnvelopeName03, mEnvelopeAmount03)) { validated = false; }
		if(!this.bothOrNone(mEnvelopeName04, mEnvelopeAmount04)) { validated = false; }
		if(!this.bothOrNone(mEnvelopeName05, mEnvelopeAmount05)) { validated = false; }
		
		// Separately requires at least one complete row, so an all-empty form fails even though
		// every row passes bothOrNone.
		boolean atLeastOne = false;
		if(this.both(mEnvelopeName01, mEnvelopeAmount01)) { atLeastOne = true;}
		if(this.both(mEnvelopeName02, mEnvelopeAmount02)) { atLeastOne = true;}
		if(this.both(mEnvelopeName03, mEnvelopeAmount03)) { atLeastOne = true;}
		if(this.both(mEnvelopeName04, mEnvelopeAmount04)) { atLeastOne = true;}
		if(this.both(mEnvelopeName05, mEnvelopeAmount05)) { atLeastOne = true;}
		
		int selectedPeriod = period.getSelectedItemPosition();
		// A negative position means nothing is selected; any such case fails and shows a toast.
		if(selectedPeriod < 0 || selectedPeriod >= periodOptions.length) {
			validated = false;
			eebaApplication.showToast(R.string.toast_fields_required);
		}
		// Only monthly and weekly need a day selection; semi-monthly and two weeks fall through
		// with no further check.
		switch(selectedPeriod) {
		case 0: //monthly
			int selectedMonth = monthlyDay.getSelectedItemPosition();
			if(selectedMonth < 0 || selectedMonth >= monthlyOptions.length) {
				validated = false;
				eebaApplication.showToast(R.string.toast_fields_required);
			}
			break;
		case 1: // weekly
			int selectedWeek = weeklyDay.getSelectedItemPosition();
			if(selectedWeek < 0 || selectedWeek >= weeklyOptions.length) {
				validated = false;
				eebaApplication.showToast(R.string.toast_fields_required);
			}
			break;
		}
		
		// Example: row 1 complete and row 2 with a name but no amount gives validated false, so
		// the result is false even though atLeastOne is true.
		return validated && atLeastOne;
	}
	

	/**
	 * Verify that this field pair has both a label and a parseable amount.
	 */
	protected boolean both(EditText nameField, EditText amountField) {
		boolean both = false;
		// The text and isNumeric checks only set a provisional true.
		if(Validate.hasText(nameField) && Validate.hasText(amountField)) {
			if(Validate.isNumeric(amountField, true)) {
				both = true;
			}
		}
		// The parse always runs afterwards, so an amount isNumeric accepts but amountFormat cannot
		// parse still ends as false, and an empty amount throws ParseException here too.
		try {
			String amountStr = amountField.getText().toString().trim();
			amountFormat.parse(amountStr).doubleValue();
		} catch (ParseException e) {
			both = false;
		}
		return both;
	}
	
	protected boolean bothOrNone(EditText nameField, EditText amountField) {
		// Starts true, so a row with both fields empty passes.
		boolean bothOrNone = true;
		// A named row needs an amount that amountFormat can parse, as saveEnvelope does.
		if(Validate.hasText(nameField)) {
			if(!Validate.hasText(amountField)) {
				bothOrNone = false;
			} else {
				try {
					amountFormat.parse(amountField.getText().toString().trim());
				} catch (ParseException e) {
					bothOrNone = false;
				}
			}
		}
		// An amount with no name fails, e.g. an empty name and amount 20 returns false.
		if(!Validate.hasText(nameField)) {
			if(Validate.hasText(amountField)) {
				bothOrNone = false;
			}
		}
		return bothOrNone;
	}
	
	/**
	 * Saves the budget period from this screen in the app settings.
	 */
	protected String saveBudgetPeriod() {
		// Default used if the period position matches no case below.
		String periodCode = "M1";
		int selectedPeriod = period.getSelectedItemPosition();
		switch(selectedPeriod) {
		case 0: //monthly
			int selectedMonth = monthlyDay.getSelectedItemPosition();
			// Day position plus one: position 0 gives M1, position 30 gives M31.
			periodCode = "M" + (selectedMonth + 1);
			break;
		case 1: // weekly
			int selectedWeek = weeklyDay.getSelectedItemPosition();
			// No default case, so a day position outside 0..6 would keep M1; validated() keeps the
			// position in range before save() calls here.
			switch (selectedWeek) {
			case 0: // sunday
				periodCode = "WeS";
				break;
			case 1: // monday
				periodCode = "WeM";
				break;
			case 2: // tuesday
				periodCode = "WeT";
				break;
			case 3: // wednesday
				periodCode = "WeW";
				break;
			case 4: // thursday
				periodCode = "WeR";
				break;
			case 5: // friday
				periodCode = "WeF";
				break;
			case 6: // saturday
				periodCode = "WeA";
				break;
			}
			break;
		case 2: // semi-monthly
			periodCode = "SeM";
			break;
		case 3: // bi-weekly
			periodCode = "E2W";
			break;
		}
		
		// commit() writes synchronously, so the stored period is in place before saveEnvelope
		// runs.
		SharedPreferences.Editor edit = eebaApplication.settings.edit();
		edit.putString("budget_period", periodCode);
        // Raised on every period save, together with budget_period.
        edit.putBoolean("household_need_to_sync", true);
        edit.commit();
        // Returned so save() can pass the same code to each envelope it creates.
        return periodCode;
	}

	/**
	 * Creates an envelope with the given nameField and amountField.
	 */
	protected void saveEnvelope(EditText nameField, EditText amountField, int ordinal, String period) {
		// Trimmed, so a row of only spaces counts as empty and is skipped.
		String name = nameField.getText().toString().trim();
		String amount = amountField.getText().toString().trim();
		if(!"".equals(name) && !"".equals(amount)) {
			try {
				// Each new envelope starts with zero accumulated amount, zero goal, goal currency
				// ENV_REG and a recurring amount, with the row ordinal passed in two argument
				// positions.
				double initialAccumulatedAmount = 0d;
				double parsedAmount = this.amountFormat.parse(amount).doubleValue();
				// A fresh random id on every save, which fits because save() deleted all envelopes
				// first.
				String guid = UUID.randomUUID().toString();
				double goal = 0;
				String goalCurrency = "ENV_REG";
				boolean isGoalRecurringAmount = true;
				Long accountGuid = null;
				
				eDbHelper.envelopes.createOrUpdateEnvelope(guid, name, initialAccumulatedAmount, ordinal, parsedAmount, goal, goalCurrency, period, isGoalRecurringAmount, ordinal, accountGuid, 0, "", 1);
			} catch (ParseException e) {
				throw new EEBARuntimeException("Amount parse exception on: " + amount
						+ " but validation should have caught this.", e);
			}
		}
	}
	
	
}
