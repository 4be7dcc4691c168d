/*
 * Builds, validates and preserves the shared transaction-entry form: amount, receiver, envelope,
 * date, note, an expense/credit choice, and, when accounts are in use, an account and check
 * number. onCreate binds the spinners to merged cursors whose header rows sit ahead of the real
 * accounts and envelopes. Picking the second envelope header switches on split mode, where
 * createSplitRow adds envelope/amount rows on demand and fillRemainder puts the unallocated part
 * of the total into an empty row. The save menu item collects every validation error into a set
 * and only calls the subclass's saveTransaction when none remain. onSaveInstanceState and
 * restoreState share bundle keys, and restoreState needs the views and cursors that onCreate
 * creates.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.helper.AccountsCursorAdapter;
import com.soltario.envelopes.helper.EnvelopesCursorAdapter;
import com.soltario.envelopes.widgets.CalculatorDialog;
import com.soltario.envelopes.widgets.ReceiverAutoCompleteTextView;
import com.soltario.util.LocaleUtil;
import com.soltario.util.Util;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public abstract class Transaction extends Schedulable {

    /**
     * Set to true only on the success path of the save menu item, just before saveTransaction
     * runs.
     */
    public boolean saved = false;
    public EditText amountField;
    public ReceiverAutoCompleteTextView receiverField;
    public Spinner envelopeSpinner;
    public EditText noteField;
    public Spinner creditSpinner;
    public EditText dateField;
    public EditText checkNumField;
    public Spinner accountSpinner;
    /**
     * True while the envelope spinner sits on position 1; it drives fillRemainder, split
     * validation and whether split rows are saved to the bundle.
     */
    public boolean splitMode = false;
    public CheckBox locationCheckBox;
    /**
     * Date parts in Calendar convention, so month runs 0 to 11; the picker, updateDateField and
     * onPrepareDialog all read these fields.
     */
    public int year;
    public int month;
    public int day;
    public Cursor accountCursor;
    public MatrixCursor accountHeaderCursor;
    public MergeCursor accountMergeCursor;
    public Cursor envelopeCursor;
    public MatrixCursor envelopeHeaderCursor;
    public MergeCursor envelopeSpinnerCursor;
    public Cursor spareCursor;
    public SimpleCursorAdapter spareAdapter;
    public int defaultId = -1;
    public ArrayList<Integer> envelopeIds = new ArrayList<Integer>();
    public ArrayList<Integer> accountIds = new ArrayList<Integer>();
    /**
     * Index i of splitSpinners and index i of splitAmountFields always belong to the same split
     * row, because createSplitRow appends to both lists together; listeners find a row's amount
     * field by its spinner's index.
     */
    public final ArrayList<Spinner> splitSpinners = new ArrayList<Spinner>();
    public final ArrayList<EditText> splitAmountFields = new ArrayList<EditText>();
    public boolean showHidden = false;
    public DecimalFormat amountFormat;
    public boolean calculatorEnabled = true;
    /**
     * Set just before showDialog(408) so onPrepareDialog can hand the calculator the field it
     * should write into.
     */
    public EditText calculatorTarget = null;
    /**
     * Read by createSplitRow, so it must be set before the first split rows are built in onCreate.
     */
    public String amountHint;
    public String savedText;

    /**
     * Starts the form on today's date; updateDateField is not called here because dateField does
     * not exist until onCreate.
     */
    public Transaction() {
        Calendar cal = Calendar.getInstance();
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the text as displayed, whether written by updateDateField or restored from the
     * bundle.
     */
    @Override
    public final String getDateText() {
        return dateField.getText().toString();
    }

    public final DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                // Stores the picked date first so that updateDateField and updateNextDates both
                // run with the new values.
                public void onDateSet(DatePicker view, int yr, int m, int d) {
                    year = yr;
                    month = m;
                    day = d;
                    updateDateField();
                    updateNextDates();
                }
            };

    /**
     * Rebuilds a date from the fields and shows it in the user's chosen pattern.
     */
    public final void updateDateField() {
        // Adds 1 to the zero-based month, so 15 March is built as "2024-3-15" from month 2.
        String dateStr = year + "-" + (month + 1) + "-" + day;
        try {
            Date date = Util.isoDateTimeFormat.parse(dateStr);
            // The "m/d" pattern selects the month-first format; any other pattern falls through to
            // the day-first format.
            if ("m/d".equals(getDatePattern())) {
            	dateField.setText(Util.usDateFormat.format(date));
            } else {
                dateField.setText(Util.dayFirstDateFormat.format(date));
            }
        } catch (ParseException e) {
        	// On a parse failure the field keeps its previous text and the error is only logged.
        	Log.d("Transaction", e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction);

        amountField = (EditText) findViewById(R.id.amount);
        receiverField = (ReceiverAutoCompleteTextView) findViewById(R.id.receiver);
        envelopeSpinner = (Spinner) findViewById(R.id.envelope);
        dateField = (EditText) findViewById(R.id.date);
        noteField = (EditText) findViewById(R.id.note);
        creditSpinner = (Spinner) findViewById(R.id.expense_credit_button);
        checkNumField = (EditText) findViewById(R.id.check_num);
        accountSpinner = (Spinner) findViewById(R.id.account);
        locationCheckBox = (CheckBox) findViewById(R.id.location);

        // Hide location save if location services not enabled
        SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true; when it is off, the location row is hidden and the box
        // is unchecked so its saved state reads false.
        if (! prefs.getBoolean(getString(R.string.pref_location_enabled_key), true)) {
            findViewById(R.id.locationCheck).setVisibility(View.GONE);
            locationCheckBox.setChecked(false);
        }

        LocaleUtil.getCurrencyFormat(this);
        amountHint = getString(R.string.transaction_amount_label);
        amountField.setHint(amountHint);
        amountFormat = LocaleUtil.createPlainFormat(this);
        amountField.setKeyListener(LocaleUtil.createDigitsKeyListener(this));
        // The touch listener that opens the calculator is attached only when this preference is
        // on; split rows check the same flag.
        calculatorEnabled = app.defaultPreferences.getBoolean(getString(R.string.pref_enable_calculator_key), true);
        if (calculatorEnabled) {
            amountField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false afterwards lets the touch still reach the field for its
                    // normal focus and cursor handling.
                    calculatorTarget = amountField;
                    // calculator dialog
                    showDialog(408);
                    return false;
                }
            });
        }
        checkNumField.setKeyListener(LocaleUtil.createDigitsKeyListener(this));

        // Set up accounts spinner
        if (app.useAccounts) {
            // showHidden is false here, so this runs the query with that flag off.
            accountCursor = dbAdapter.accounts.getNonStartAccounts(showHidden);
            accountHeaderCursor = new MatrixCursor(Accounts.columns);
            // Single placeholder row in Accounts.columns order that sits at position 0 ahead of
            // every real account; validation treats position 0 as no account chosen.
            accountHeaderCursor.addRow( new Object[] {
                    -99,
                    "deadbeef-dead-dead-beef-deadbeefbeef",
                    getString(R.string.transfer_entry),
                    null,
                    0.0,
                    1,
                    1,
                    0 });

            Cursor[] accountCursors = {accountHeaderCursor, accountCursor};
            accountMergeCursor = new MergeCursor(accountCursors);
            AccountsCursorAdapter accountAdapter = new AccountsCursorAdapter(this, R.layout.spinner_account, accountMergeCursor);
            accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(accountAdapter);
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Cursor c = ((CursorAdapter) accountSpinner.getAdapter()).getCursor();
                    // Moves the merged cursor to the chosen row so its "type" column can be read.
                    c.moveToPosition(position);
                    // Cannot pay toward debt
                    String type = c.getString(c.getColumnIndex("type"));
                    // A DEBT account is refused: dialog 210 is shown and the spinner goes back to
                    // the placeholder at position 0, which later fails validation.
                    if ("DEBT".equals(type)) {
                        showDialog(210);
                        accountSpinner.setSelection(0);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Collected from accountCursor, not the merged cursor, so the placeholder row is not
            // part of the list.
            accountIds = AccountsCursorAdapter.collectIds(accountCursor);
        } else {
            // Hide accounts and check number fields
            findViewById(R.id.account_wrapper).setVisibility(View.GONE);
            findViewById(R.id.trans_label_check_num).setVisibility(View.GONE);
            checkNumField.setVisibility(View.GONE);
        }

        // Set up credit button
        ArrayAdapter<CharSequence> creditAdapter = ArrayAdapter.createFromResource(
                this, R.array.trans_expense_credit_array, android.R.layout.simple_spinner_item);
        creditAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        creditSpinner.setAdapter(creditAdapter);

        defaultId = dbAdapter.envelopes.getUncategorizedId();
        envelopeCursor = dbAdapter.envelopes.getVisibleEnvelopes(showHidden);

        // Set up a layout to add splits
        final LinearLayout splitsView = (LinearLayout) findViewById(R.id.splits);
        envelopeHeaderCursor = new MatrixCursor(Envelopes.columns);
        // Two header rows go ahead of the envelopes in the main spinner: position 0 fails
        // validation as no envelope, position 1 enters split mode, and real envelopes start at
        // position 2.
        envelopeHeaderCursor.addRow(Envelopes.makeDefaultValues(getString(R.string.split_transaction), -99));
        envelopeHeaderCursor.addRow(Envelopes.makeDefaultValues(getString(R.string.adjust_entry), -1));
        Cursor[] envelopeCursors = {envelopeHeaderCursor, envelopeCursor};
        envelopeSpinnerCursor = new MergeCursor(envelopeCursors);
        // Starts with two split rows whose spinners get ids 1 and 2 and amount fields 101 and 102;
        // more rows are added as the user fills them.
        for (int i = 1; i <= 2; i++ ) {
            LinearLayout splitView = createSplitRow(i);
            splitsView.addView(splitView);
        }
        envelopeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 enables split mode; when no total has been entered yet, dialog 204
                // asks for it first, since remainders cannot be computed without one.
                if (position == 1) {
                    splitMode = true;
                    if ("".equals(amountField.getText().toString())) {
                        showDialog(204);
                    }
                    splitsView.setVisibility(View.VISIBLE);
                } else {
                    splitMode = false;
                    splitsView.setVisibility(View.GONE);
                    // Cannot adjust by debt payment
                    Cursor c = ((CursorAdapter) envelopeSpinner.getAdapter()).getCursor();
                    c.moveToPosition(position);
                    String type = c.getString(c.getColumnIndex("type"));
                    // An envelope of type ENV_DT_PMT is refused with dialog 209 and the selection
                    // is reset to position 0.
                    if ("ENV_DT_PMT".equals(type)) {
                        showDialog(209);
                        envelopeSpinner.setSelection(0);
                    }
                }
                // Split transactions cannot be added as frequent entries, so the checkbox is
                // cleared and disabled in split mode and enabled again on leaving it.
                if (splitMode) {
                    CheckBox addFrequentCheckbox = (CheckBox) findViewById(R.id.add_frequent);
                    addFrequentCheckbox.setChecked(false);
                }
                findViewById(R.id.add_frequent).setEnabled(! splitMode);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EnvelopesCursorAdapter adapter = new EnvelopesCursorAdapter(this, R.layout.spinner_account, envelopeSpinnerCursor);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        envelopeSpinner.setAdapter(adapter);

        // Collect envelope ids in order
        envelopeIds = EnvelopesCursorAdapter.collectIds(envelopeCursor, false);

        // Date selection 
        dateField.setOnClickListener(new View.OnClickListener() {
        	@Override
			public void onClick(View v){
				// Opens the date picker, which onPrepareDialog sets to the current year, month and
				// day each time.
				showDialog(250);	
               }
        });

        initScheduleViews();
    }
    
    /**
     * Inflates one split row, appends its spinner and amount field to the parallel lists, and
     * wires the listeners that fill remainders, open the calculator and grow the list.
     */
    public final LinearLayout createSplitRow(int i) {
        LayoutInflater inflater = getLayoutInflater();
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.transaction_split_item, null);
        final Spinner spinner = (Spinner) layout.findViewWithTag("spinner");

        // Split spinners use envelopeCursor without header rows, so their positions start at the
        // first real envelope and the same position always means the same envelope.
        EnvelopesCursorAdapter splitAdapter = new EnvelopesCursorAdapter(this, R.layout.spinner_account, envelopeCursor);
        splitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Spinner gets id i and the amount field i + 100, so spinner and field ids do not collide
        // while there are fewer than 100 rows.
        spinner.setId(i);
        spinner.setAdapter(splitAdapter);
        splitSpinners.add(spinner);
        EditText amountField = (EditText) layout.findViewWithTag("amount");
        amountField.setId(i + 100);
        
        amountField.setHint(amountHint);
        splitAmountFields.add(amountField);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Cursor c = ((CursorAdapter) spinner.getAdapter()).getCursor();
                c.moveToPosition(position);
                // Cannot adjust by debt payment
                String type = c.getString(c.getColumnIndex("type"));
                // An ENV_DT_PMT envelope is refused and reset to position 0; any other choice
                // fills the row's empty amount with the remainder.
                boolean debtPayment = "ENV_DT_PMT".equals(type);
                if (debtPayment) {
                    showDialog(209);
                    spinner.setSelection(0);
                } else {
                    // Finds the amount field through the parallel-list invariant: the spinner's
                    // index in splitSpinners is its field's index in splitAmountFields.
                    int index = splitSpinners.indexOf(parent);
                    EditText amountField = splitAmountFields.get(index);
                    fillRemainder(amountField);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        amountField.setKeyListener(LocaleUtil.createDigitsKeyListener(this));
        amountField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the editor action to the default handling.
                return false;
            }
        });
        amountField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching a split amount before entering the total shows dialog 204.
                if ("".equals(Transaction.this.amountField.getText().toString())) {
                    showDialog(204);
                }
                EditText amountField = (EditText) v;
                if ("".equals(amountField.getText().toString())) {
                    fillRemainder(amountField);
                }
                if (calculatorEnabled) {
                    calculatorTarget = amountField;
                    showDialog(408);
                }
                // A new row is added only when the touched field is the last one, the row above it
                // holds text, and there are fewer rows than envelopes; with two rows, touching the
                // second row adds row 3 once the first has a value, while touching the first row
                // adds nothing.
                int index = splitAmountFields.indexOf(v);
                int nextindex = index + 1;
                if (nextindex >= splitAmountFields.size()) {
                    if (index != 0) {
                        EditText lastAmountField = splitAmountFields.get(index - 1);
                        if ("".equals(lastAmountField.getText().toString())) {
                            // no more lines unless user enters value into previous field
                            return false;
                        }
                    }
                    int count = envelopeCursor.getCount();
                    if (splitAmountFields.size() < count) {
                        // nextindex equals the current row count and rows are numbered from 1,
                        // so the new spinner gets id nextindex + 1 and its amount field gets
                        // nextindex + 101.
                        LinearLayout layout = createSplitRow(nextindex + 1);
                        ((LinearLayout) findViewById(R.id.splits)).addView(layout);
                    }
                }
                return false;
            }
        });
        // Repeats the total check and remainder fill on gaining focus, so moving into a field
        // without touching it gets the same behaviour.
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if ("".equals(Transaction.this.amountField.getText().toString())) {
                        showDialog(204);
                    }
                    EditText amountField = (EditText) v;
                    if ("".equals(amountField.getText().toString())) {
                        fillRemainder(amountField);
                    }
                }
            }
        });
        return layout;
    }

    /**
     * Puts the part of the total not yet assigned to other split rows into an empty field, only in
     * split mode.
     */
    public final void fillRemainder(EditText amountField) {
        if (splitMode && "".equals(amountField.getText().toString())) {
            if (! "".equals(Transaction.this.amountField.getText().toString())) {
                try {
                    // Starts from the total and subtracts every non-empty split field; the target
                    // field is empty, so it does not count. Example: total 100.00 with rows of
                    // 30.00 and 45.50 leaves 24.50 for the empty field.
                    Double remainder = amountFormat.parse(Transaction.this.amountField.getText().toString()).doubleValue();
                    for (EditText f : splitAmountFields) {
                        if (! "".equals(f.getText().toString())) {
                            double value = amountFormat.parse(f.getText().toString()).doubleValue();
                            remainder = remainder - value;
                        }
                    }
                    // Compares at cent precision, so a remainder that rounds to zero cents leaves
                    // the field empty instead of filling in 0.00.
                    if (Math.round(remainder * 100.0) != 0.0) {
                        amountField.setText(amountFormat.format(remainder));
                    }
                } catch (ParseException e) {
                    // ignore
                }
            } else {
                // In split mode an empty total prompts for it with dialog 204.
                showDialog(204);
            }
        }
    }

    /**
     * Each constant matches one check in the save handler; they are collected in a set, so several
     * duplicate split rows still add SPLIT_UNIQUE only once.
     */
    public enum ValidationError {
        AMOUNT, AMOUNT_INVALID, ENVELOPE, ACCOUNT, SPLIT_UNIQUE, SPLIT_TOTAL, SPLIT_ZERO, SPLIT_AMOUNT_INVALID, RECEIVER
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_button, menu);
        return true;
    }

    @Override
	public Dialog onCreateDialog(int id, Bundle args) {
    	if(id == 250){
    		// Created with the current date parts; later showings are refreshed in onPrepareDialog
    		// because the dialog instance is reused.
    		return new DatePickerDialog(this, dateSetListener, year, month, day);
    	} else if (id == 204) {
            // Ask the user to enter the total first
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable, so the user must press OK, which moves focus back to the total
            // field.
            builder.setIcon(R.drawable.ic_dialog_alert_red)
                    .setTitle(R.string.warning_dialog_title)
                    .setMessage(R.string.please_enter_total)
                    .setCancelable(false)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id){
                            amountField.requestFocus();
                            dialog.cancel();
                        }
                    });
            return builder.create();
        }
    	// Every other id, including the calculator (408) and dialogs 209 and 210, comes from
    	// dialogBuilder.
    	return dialogBuilder.createDialog(id, args);
	}
    
    @Override
    public final void onPrepareDialog(int id, Dialog d) {
    	// Reused dialogs keep their old state, so the picker is reset to the stored date and the
    	// calculator is given the current target field before each showing.
    	if(id == 250) {
    		((DatePickerDialog) d).updateDate(year, month, day);
    	} else if (id == 408) {
            ((CalculatorDialog) d).setTargetField(calculatorTarget);
        } else {
            super.onPrepareDialog(id, d);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemid = item.getItemId();
        // Runs every check, adds each failure to the set, then either saves or reports the errors.
        if (itemid == R.id.menu_item_save) {
            // Validate
            Set<ValidationError> errors = new HashSet<ValidationError>();

            // Amount
            String rawAmount = amountField.getText().toString();
            String receiver = receiverField.getText().toString();
            if (rawAmount.length() == 0) {
                errors.add(ValidationError.AMOUNT);
            } else {
                try {
                    amountFormat.parse(rawAmount);
                } catch (Exception e) {
                    errors.add(ValidationError.AMOUNT_INVALID);
                }
            }

            // Envelopes
            if (envelopeSpinner.getSelectedItemPosition() == 0) {
                errors.add(ValidationError.ENVELOPE);
            }
            // Accounts
            if (app.useAccounts && accountSpinner.getSelectedItemPosition() == 0) {
                errors.add(ValidationError.ACCOUNT);
            }

            // Split amounts
            if (splitMode) {
                try {
                    // Subtracts each non-empty split amount from the total, which must reach zero
                    // at cent precision. Example: total 50 with splits 20 and 25 leaves 5, rounded
                    // to 500, which adds SPLIT_TOTAL; splits 20 and 30 pass.
                    double splitTotal = amountFormat.parse(rawAmount).doubleValue();
                    Set<Integer> ids = new HashSet<Integer>();
                    int nonZero = 0;
                    for (int i = 0; i < splitAmountFields.size(); i++) {
                        EditText splitField = splitAmountFields.get(i);
                        if (! "".equals(splitField.getText().toString())) {
                            double splitAmount = amountFormat.parse(splitField.getText().toString()).doubleValue();
                            splitTotal -= splitAmount;
                            Spinner spinner = splitSpinners.get(i);
                            // Uniqueness is checked on the spinner position, which identifies the
                            // envelope because all split spinners share one cursor.
                            int id = spinner.getSelectedItemPosition();
                            if (ids.contains(id)) {
                                errors.add(ValidationError.SPLIT_UNIQUE);
                            } else {
                                ids.add(id);
                            }
                            // Counts rows with any text, so a row holding 0 still counts toward
                            // the SPLIT_ZERO check.
                            nonZero += 1;
                        }
                    }
                    if (Math.round(splitTotal * 100.0) != 0.0) {
                        errors.add(ValidationError.SPLIT_TOTAL);
                    }
                    if (nonZero == 0) {
                        errors.add(ValidationError.SPLIT_ZERO);
                    }
                } catch ( ParseException e) {
                    errors.add(ValidationError.SPLIT_AMOUNT_INVALID);
                }
            }
            // Transaction - Receiver
            if (receiver.length() == 0) {
                errors.add(ValidationError.RECEIVER);
            }
            // saved and the result code are set before saveTransaction runs.
            if (errors.isEmpty()) {
                // No errors, save the transaction
                saved = true;
                setResult(RESULT_OK);
                saveTransaction();
            } else if (errors.size() > 1) {
                app.showToast(R.string.errors_exist_in_form);
            } else {
                // With exactly one error, a message specific to it is shown and, where a field is
                // to blame, focus moves there; split errors focus the first split field.
                ValidationError error = errors.iterator().next();
                if (error == ValidationError.AMOUNT) {
                    app.showToast(R.string.emtpy_amount);
                    amountField.requestFocus();
                } else if (error == ValidationError.AMOUNT_INVALID) {
                    app.showToast(R.string.amount_not_a_number);
                    amountField.requestFocus();
                } else if (error == ValidationError.RECEIVER) {
                    app.showToast(R.string.empty_receiver);
                    receiverField.requestFocus();
                } else if (error == ValidationError.ENVELOPE) {
                    app.showToast(R.string.emtpy_envelope);
                } else if (error == ValidationError.ACCOUNT) {
                    app.showToast(R.string.emtpy_account);
                } else if (error == ValidationError.SPLIT_AMOUNT_INVALID) {
                    app.showToast(R.string.amount_not_a_number);
                    splitAmountFields.get(0).requestFocus();
                } else if (error == ValidationError.SPLIT_TOTAL) {
                    app.showToast(R.string.split_total_error);
                    splitAmountFields.get(0).requestFocus();
                } else if (error == ValidationError.SPLIT_UNIQUE) {
                    app.showToast(R.string.split_uniqueness_error);
                } else if (error == ValidationError.SPLIT_ZERO) {
                    app.showToast(R.string.split_zero_error);
                    splitAmountFields.get(0).requestFocus();
                } else {
                    // Shouldn't happen
                    app.showToast(R.string.errors_exist_in_form);
                }

            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Called by the save menu item only after every validation check passes.
     */
    public abstract void saveTransaction();
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key written here is read back by restoreState under the same name.
        outState.putInt("ENVELOPE", envelopeSpinner.getSelectedItemPosition());
        outState.putString("RECEIVER", receiverField.getText().toString());
        outState.putString("AMOUNT", amountField.getText().toString());
        outState.putInt("CREDIT", creditSpinner.getSelectedItemPosition());
        outState.putString("DATE", dateField.getText().toString());
        outState.putString("NOTE", noteField.getText().toString());
        // Schedule
        outState.putBoolean("SCHEDULE", scheduleCheckBox.isChecked());
        outState.putInt("SCHEDULE_PERIOD", schedulePeriodSpinner.getSelectedItemPosition());
        outState.putBoolean("REMINDER", reminderCheckBox.isChecked());
        String reminderDays = reminderDaysField.getText().toString();
        // Reminder days are stored only when the field has text, and restoreState checks for the
        // key before using it.
        if (reminderDays.length() > 0) {
            outState.putInt("REMINDER_DAYS", Integer.valueOf(reminderDays));
        }
        // Split mode
        outState.putBoolean("SPLIT_TRANSACTION", splitMode);
        outState.putBoolean("SAVE_LOCATION", locationCheckBox.isChecked());
        // Only rows with an amount are stored, as the spinner position and the raw text, so empty
        // rows are not kept.
        if (splitMode) {
            ArrayList<Integer> envelopes = new ArrayList<Integer>();
            ArrayList<String> amounts = new ArrayList<String>();
            for (int i = 0; i < splitAmountFields.size(); i++) {
                EditText f = splitAmountFields.get(i);
                Spinner s = splitSpinners.get(i);
                if (! "".equals(f.getText().toString())) {
                    envelopes.add(s.getSelectedItemPosition());
                    amounts.add(f.getText().toString());
                }
            }
            outState.putIntegerArrayList("SPLIT_ENVELOPES", envelopes);
            outState.putStringArrayList("SPLIT_AMOUNTS", amounts);
        }
        if (app.useAccounts) {
            Spinner accountSpinner = (Spinner) findViewById(R.id.account);
            outState.putInt("ACCOUNT", accountSpinner.getSelectedItemPosition());
            outState.putString("CHECK_NUM", checkNumField.getText().toString());
        }
    }

    /**
     * Must run after onCreate, since it uses the views, the split lists and envelopeCursor that
     * onCreate sets up.
     */
    public void restoreState(Bundle savedInstanceState) {
        envelopeSpinner.setSelection(savedInstanceState.getInt("ENVELOPE", 0));
        receiverField.setText(savedInstanceState.getString("RECEIVER"));
        amountField.setText(savedInstanceState.getString("AMOUNT"));
        creditSpinner.setSelection(savedInstanceState.getInt("CREDIT", 0));
        dateField.setText(savedInstanceState.getString("DATE"));
        noteField.setText(savedInstanceState.getString("NOTE"));
        // Schedule/Reminder
        scheduleCheckBox.setChecked(savedInstanceState.getBoolean("SCHEDULE"));
        schedulePeriodSpinner.setSelection(savedInstanceState.getInt("SCHEDULE_PERIOD"));
        reminderCheckBox.setChecked(savedInstanceState.getBoolean("REMINDER"));
        if (savedInstanceState.containsKey("REMINDER_DAYS")) {
            reminderDaysField.setText(String.valueOf(savedInstanceState.getInt("REMINDER_DAYS")));
        }
        // Split mode
        splitMode = savedInstanceState.getBoolean("SPLIT_TRANSACTION");
        locationCheckBox.setChecked(savedInstanceState.getBoolean("SAVE_LOCATION"));
        if (splitMode) {
            ArrayList<Integer> envelopes = savedInstanceState.getIntegerArrayList("SPLIT_ENVELOPES");
            ArrayList<String> amounts = savedInstanceState.getStringArrayList("SPLIT_AMOUNTS");
            // Builds one more row than were saved, capped at the envelope count, starting after
            // the rows that already exist. Example: three saved splits and ten envelopes give
            // count 4, so rows 3 and 4 are added to the two from onCreate, leaving an empty fourth
            // row.
            int count = Math.min(envelopes.size() + 1, envelopeCursor.getCount());
            for (int i = splitSpinners.size(); i < count; i++) {
                LinearLayout splitView = createSplitRow(i + 1);
                ((LinearLayout) findViewById(R.id.splits)).addView(splitView);
            }
            // Fills rows in their saved order; the rows built above guarantee an entry for every
            // saved index.
            for (int i = 0; i < envelopes.size(); i++) {
                splitSpinners.get(i).setSelection(envelopes.get(i));
                splitAmountFields.get(i).setText(amounts.get(i));
            }
        }
        if (app.useAccounts) {
            accountSpinner.setSelection(savedInstanceState.getInt("ACCOUNT", 0));
            checkNumField.setText(savedInstanceState.getString("CHECK_NUM"));
        }
        removeDialogSafely(408);  // close the calculator dialog if open
    }
    
    @Override
    public void onResume () {
        super.onResume();

        // Refresh the spinner cursors
        ((CursorAdapter) envelopeSpinner.getAdapter()).getCursor().requery();

        CursorAdapter adapter = (CursorAdapter) accountSpinner.getAdapter();
        // The account spinner has no adapter when accounts are disabled, because onCreate only
        // sets one when they are in use.
        if (adapter != null) {
            adapter.getCursor().requery();
        }
        // Position cursor in first field
        receiverField.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each cursor is checked for null because the account cursors are created only when
        // accounts are in use, and any of these fields may be left unset.
        if (accountCursor != null) {
            accountCursor.close();
        }
        if (accountHeaderCursor != null) {
            accountHeaderCursor.close();
        }
        if (accountMergeCursor != null) {
            accountMergeCursor.close();
        }
        if (envelopeCursor != null) {
            envelopeCursor.close();
        }
        if (envelopeHeaderCursor != null) {
            envelopeHeaderCursor.close();
        }
        if (envelopeSpinnerCursor != null) {
            envelopeSpinnerCursor.close();
        }
        if (spareCursor != null) {
            spareCursor.close();
        }
    }
}
