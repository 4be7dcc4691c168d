/*
 * Edits a list of incomes, with each row built in code inside incomeContainer: a number label, an
 * amount field, a period spinner and a remove button. onResume rebuilds the whole screen, from the
 * incomes table on a fresh start, or from the string lists saved by onSaveInstanceState after a
 * restore. Confirm checks every non-empty row and sets confirmed before finishing. Only when
 * confirmed is set does onPause upsert each filled row by its position and mark every other index
 * as deleted, flagged for sync. Cancel removes all rows first, so that same pass marks every
 * income deleted.
 */
package com.soltario.envelopes.manage;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.EEBARuntimeException;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.widgets.CalculatorDialog;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

public class ManageIncomeActivity extends EEBAActivity {
	public static final int ZERO_VALUE = 0;
	/**
	 * Spinner labels; a label's index in this array is the period number stored and read back, so
	 * the order must stay fixed.
	 */
	public String[] periods;
	/**
	 * Set by Confirm or Cancel; onPause writes to the database only when true.
	 */
	public boolean confirmed = false;
	/**
	 * Number shown on the next row added; it starts at 1.
	 */
	public int nextIndex = 1;
	public boolean useCalculator;
	public LinearLayout incomeContainer;
	public DecimalFormat amountFormat;
	/**
	 * Amount field the calculator dialog writes into; set on touch, before showDialog.
	 */
	public EditText editingField = null;
	/**
	 * When non-null, onResume rebuilds rows from this bundle instead of the database.
	 */
	public Bundle savedState = null;
	public ArrayAdapter periodAdapter;
	
	/**
	 * Raw text of one row: amount is "" when the field is empty, and period is the selected
	 * spinner label.
	 */
	public class IncomeBean {
		public String amount;
		public String period;
	}

	/**
	 * Each ViewGroup child of the container becomes one bean, in screen order, so a bean's list
	 * index is its current position; for example, with rows 1, 2 and 3 shown and row 2 removed,
	 * rows 1 and 3 come back at indexes 0 and 1.
	 */
	public ArrayList collectIncomes() {
		ArrayList<IncomeBean> output = new ArrayList<IncomeBean>();
		int cc = incomeContainer.getChildCount();
		for (int i = 0; i < cc; i++) {
			View view = incomeContainer.getChildAt(i);
			if (view instanceof ViewGroup) {
				ViewGroup row = (ViewGroup) view;
				int rc = row.getChildCount();
				String amount = "";
				String period = "";
 				for (int r = 0; r < rc; r++) {
					View cell = row.getChildAt(r);
					if (cell instanceof EditText) {
						EditText editText = (EditText) cell;
						amount = editText.getText().toString();
						
						Log.d("ManageIncomeActivity", "Found amount = " + editText.getText().toString());
					} else if (cell instanceof Spinner) {
						Spinner spin = (Spinner) cell;
						// The selected item is a label string from periodAdapter, or null if
						// nothing is selected.
						period = (String) spin.getSelectedItem();
					}
				}
 				IncomeBean den = new IncomeBean();
 				den.amount = amount;
				den.period = period;
 				output.add(den);
			}
		}
		return output;
	}
	@Override
	public void onPause() {
		super.onPause();
		if (confirmed) {
			// Positions that upsertPending reported true for; every other idx is marked deleted
			// below.
			HashSet<Integer> used = new HashSet<Integer>();
			ArrayList<IncomeBean> incomes = collectIncomes();
			for (int i = 0, len = incomes.size(); i < len; i++) {
				IncomeBean income = incomes.get(i);
				String amountString = income.amount;
				// Rows with an empty amount are skipped, so their position is not added to used
				// and gets marked deleted.
				if (!"".equals(amountString)) {
					try { 
						Log.d("ManageIncomeActivity", "Saving income: index " + i + ", amount " + amountString );
						
						DecimalFormat df = amountFormat; 
						double amount = df.parse(amountString).doubleValue();
						String period = income.period;
						// Position i is stored as idx, and the period as its index in periods; a
						// label not found gives -1, and for example the second row with periods[1]
						// selected calls upsertPending(amount, 1, 1).
						boolean upInsert = dbAdapter.incomes.upsertPending(amount, i, Arrays.asList(periods).indexOf(period));
						if (upInsert) {
							used.add(i);
						}
					} catch (ParseException pe) {
						// This should not happen because it shouldn't be possible to enter an incorrect
						// number by the time confirm is pressed.
					    throw new EEBARuntimeException("Amount parse exception but validation should have caught this.", pe);
					}
				}
			}
			
			// Mark every income whose index was not saved above as deleted.
			AbstractObject table = dbAdapter.incomes;
			ContentValues initialValues = new ContentValues();
            initialValues.put("status", "DEL");
            
            initialValues.put("need_to_sync", 1);
            
            StringBuffer extra = new StringBuffer();
            // Builds a comma list, so used {0, 2} gives "0, 2" and the clause "idx not in (0, 2)";
            // HashSet order does not matter inside IN.
            for (Integer i : used) {    		
            	if (extra.length() > 0) {
            		extra.append(", ");
            	}
            	extra.append(i.toString());
            }
            String extraString = extra.toString();
            Log.d("Incomes", "Deleting all incomes except: " + extraString);
            
			table.db.update("incomes", initialValues, "idx not in (" + extraString + ")", null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Four periods, in the fixed order the stored period numbers refer to.
		periods = new String[4];
		// Fill in Spinner text
		periods[0] = PeriodUtil.getLabel(this, "MON");
		periods[1] = PeriodUtil.getLabel(this, "WEK");
		periods[2] = PeriodUtil.getLabel(this, "SeM");
		periods[3] = PeriodUtil.getLabel(this, "E2W");
		periodAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, periods);
		periodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		amountFormat = LocaleUtil.createPlainFormat(this);
	}
	
	private static final int DIALOG_CALCULATOR = 408;
 
	@Override
	public void onResume() {
		super.onResume();
		// The calculator setting defaults to on when never set.
		useCalculator = app.defaultPreferences.getBoolean(getString(R.string.calculator_setting), true);
		amountFormat = LocaleUtil.createPlainFormat(this);

		// The layout and every listener are set up again on each resume, replacing any rows built
		// before.
		setContentView(R.layout.manage_income);
		setTitle(R.string.manage_income_label);
		
		incomeContainer = (LinearLayout) findViewById(R.id.container);
		((Button) findViewById(R.id.confirm)).setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Validate all amounts; don't close if there are errors.
				ArrayList incomes = collectIncomes();
				Iterator i = incomes.iterator();
				while (i.hasNext()) {
					IncomeBean amountPair = (IncomeBean) i.next();
					String val = amountPair.amount;
					String per = amountPair.period;
					// Empty rows skip both checks; onPause drops them.
					if (!"".equals(val)) {
						try {
							amountFormat.parse(amountPair.amount);
						} catch (Exception e) {
							// An amount the locale format cannot parse shows a toast and keeps the
							// screen open.
							app.showToast(2131821432);
							confirmed = false;
							return;
						}
						if (per == null || getString(R.string.pick_period).equals(per)) {
							app.showToast(2131821455);
							confirmed = false;
							return;
						}
					}
				}
				
				// Set before finish so the onPause that follows saves the rows.
				confirmed = true;
				setResult(RESULT_OK);
				finish();
			}
		});
		((Button) findViewById(R.id.cancel)).setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// Remove all items from container
				incomeContainer.removeAllViews();
				confirmed = true;
				setResult(RESULT_OK);
				finish();
			}
		});
		((Button) findViewById(R.id.add_income)).setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				addIncomeRow(nextIndex++, null, null);
			}
		});
		// Fresh start: one row per stored income, then one blank row for a new entry.
		if (savedState == null) {
			nextIndex = 1;
			// Fill up the container.
			Cursor cursor = dbAdapter.incomes.getIncomes(false);
			
			if (cursor != null && cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					int idx = cursor.getColumnIndex("amount");
					Double amount = cursor.getDouble(idx);
					idx = cursor.getColumnIndex("period");
					// The stored period number is used directly as the spinner position, matching
					// the order of periods.
					int period = cursor.getInt(idx);
					addIncomeRow(nextIndex++, amount, period);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			addIncomeRow(nextIndex++, null, null);
		} else {
			ArrayList<String> amounts = savedState.getStringArrayList("AMOUNTS");
			ArrayList<String> periods = savedState.getStringArrayList("PERIODS");
			// Restored rows are numbered by position from 1, and nextIndex ends one past the last
			// row; three saved rows give labels 1 to 3 and nextIndex 4.
			for (int i = 0, cc = amounts.size(); i < cc; i++) {
				Double amount = null;
				Integer period = null;
				try { 
					// The period is read before the amount, so a blank amount, whose parse throws,
					// still keeps its period, while amount stays null.
					String per = periods.get(i);
					period = Arrays.asList(this.periods).indexOf(per); 
					amount = amountFormat.parse(amounts.get(i)).doubleValue();
				} catch (Exception ex) {
					// Keep the values read so far.
				}
				addIncomeRow(i + 1, amount, period);
				nextIndex = i + 2;
			}
		}
	}
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CALCULATOR: {
			// The same dialog instance is reused, so its target field is updated each time it is
			// shown.
			CalculatorDialog calc = (CalculatorDialog) dialog;
			calc.setTargetField(editingField);
			break;
		}
		default: {
			super.onPrepareDialog(id, dialog);
			break;
		}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The calculator dialog is removed so it is not carried into the saved state; editingField
		// itself is not saved.
		removeDialogSafely(DIALOG_CALCULATOR);
		
		ArrayList<String> amounts = new ArrayList<String>();
		ArrayList<String> periods = new ArrayList<String>();
		ArrayList<IncomeBean> incomes = collectIncomes();
		for (Iterator i = incomes.iterator(); i.hasNext();) {
			IncomeBean income = (IncomeBean) i.next();
			amounts.add(income.amount);
			periods.add(income.period);
		}
		outState.putStringArrayList("AMOUNTS", amounts);
		outState.putStringArrayList("PERIODS", periods);
		// Kept so the next onResume restores these unconfirmed edits rather than reloading from
		// the database.
		savedState = outState;
		
	}
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		// Store this state and apply it in onResume().
		super.onRestoreInstanceState(savedState);
		this.savedState = savedState;
		
	}

	/**
	 * count is used only for the printed number and the accessibility texts; the index saved for a
	 * row comes from its position in collectIncomes.
	 */
	public void addIncomeRow(int count, Double amount, Integer period) {
		LinearLayout row = new LinearLayout(this);
		row.setContentDescription(String.format(getString(R.string.income_row_accessible), count));
		row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		TextView tv = new TextView(this);
		tv.setTextAppearance(this, R.style.ContentHeader);
		tv.setLayoutParams(new MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT));
		tv.setPadding(0, 0, 5, 0);
		tv.setText(String.valueOf(count) + ".");
		
		final EditText text = new EditText(this);
		// The amount field and the spinner share the row's width in a 2:3 ratio.
		text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
		text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		text.setContentDescription(String.format(getString(R.string.income_amount_accessible), count));
		// A null amount leaves the field empty, and such a row is skipped on save.
		if (amount != null) {
			text.setText(amountFormat.format(amount));
		}
	
		if (useCalculator) {
			// Touching the field opens the calculator dialog for it.
			text.setOnTouchListener(new View.OnTouchListener() {
				@Override public boolean onTouch(View v, MotionEvent event) {
					editingField = text;
					showDialog(DIALOG_CALCULATOR);
					// Returning false lets the touch still reach the EditText.
					return false;
				}
			});
		} 
        
		Spinner spinner = new Spinner(this);
		spinner.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 3));
		spinner.setPrompt(getString(R.string.pick_period));		
		
		spinner.setAdapter(periodAdapter);
		spinner.setContentDescription(String.format(getString(R.string.income_period_accessible), count));

		// A null period leaves the spinner on the adapter's first entry.
		if (period != null) {
			spinner.setSelection(period);
		}
		
		ImageButton remove = new ImageButton(this);
		remove.setImageResource(new ThemeResolver(getTheme()).resolveResourceId(R.attr.ic_action_remove_secondary));
		// The button carries its own row as its tag, so a click removes only that row; later rows
		// keep their printed numbers, but their saved index moves down by one.
		remove.setTag(row);
		remove.setBackgroundColor(Color.TRANSPARENT);
		remove.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Object tag = v.getTag();
				if (tag instanceof View) {
					View viewToRemove = (View) tag;
					incomeContainer.removeView(viewToRemove);
				}
			}
		});
		
		row.addView(tv);
		row.addView(text);
		row.addView(spinner);
		row.addView(remove);
		
		incomeContainer.addView(row);
		incomeContainer.requestLayout();
		// Focus moves to the newest amount field.
		text.requestFocus();
	}
}
