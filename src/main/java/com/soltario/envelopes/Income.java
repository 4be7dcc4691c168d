/*
 * Runs the shared screen for entering income and spreading it across envelopes; subclasses supply
 * the rest through the inherited Schedulable base. onStart inflates one of two layouts and wires
 * the inputs, and onResume loads the visible envelopes into rows grouped by budget period, putting
 * one EnvelopeAction per envelope in envelopeActions. The dialogs built in onCreateDialog and
 * refreshed in onPrepareDialog change the funding method, account, date, sweep envelope and
 * per-envelope action. Those changes go through setFundMethod, setEnvelopeAction or updateDate,
 * which call refreshEnvelopeRows to redraw the change text and the sweep line. The list getters
 * near the end walk envelopeActions in insertion order and skip NO_CHANGE, so their lists line up
 * index by index, and addSweepEntry appends the leftover amount to them.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.Period.BudgetPeriod;
import com.soltario.envelopes.db.Period.BudgetPeriodFactory;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.envelopes.db.Period.SavingPeriod;
import com.soltario.envelopes.helper.AccountsCursorAdapter;
import com.soltario.envelopes.helper.EnvelopesCursorAdapter;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.widgets.CalculatorDialog;
import com.soltario.envelopes.widgets.FancyProgressBar;
import com.soltario.util.AmountPerPeriod;
import com.soltario.util.LocaleUtil;
import com.soltario.util.Util;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * Keeps its state in public fields so that subclasses, inner listeners and dialogs read and write
 * the same values. Lifecycle order matters: onStart looks up views that onResume uses, Android
 * calls onRestoreInstanceState between them, and onResume builds the envelope rows that
 * recalculateSavingPeriods and refreshEnvelopeRows look up by id.
 */
public abstract class Income extends Schedulable {

    private static final String TAG = "Income";

    /**
     * Holds the id, name and amount of the envelope row last clicked. Dialog 1004 reads it, and an
     * empty bundle makes onPrepareDialog skip the setup.
     */
    public Bundle envelopeBundle = new Bundle();

    /**
     * Display string of the chosen funding method, or null before one is picked. Branches compare
     * it against string resources rather than an enum.
     */
    public String fundMethod = null;

    /**
     * Index into accountNames and accountIds, with -1 meaning no account chosen; validateAndSave
     * reports ACCOUNT for -1 when accounts are in use.
     */
    public int selectedAccount = -1;

    /**
     * Index into sweepNames and sweepIds that receives any unallocated remainder, with -1 meaning
     * none chosen.
     */
    public int selectedSweep = -1;

    /**
     * Maps each envelope id, stored as an Integer key, to its EnvelopeAction. Insertion follows
     * the envelope cursor, and every getter that builds parallel lists relies on this iteration
     * order.
     */
    public LinkedHashMap envelopeActions = new LinkedHashMap();

    /**
     * When true, amountWatcher reacts to edits. Code that writes the amount field itself sets it
     * to false around setText, so its own writes do not switch the funding method.
     */
    public boolean ignoreAmountChanges = true;

    public SimpleCursorAdapter receiverAdapter;

    /**
     * Shared by getSelectedDate, which overwrites its fields on each call; the selected year,
     * month and day start from the current date.
     */
    public final Calendar calendar = Calendar.getInstance();

    public int selectedYear = calendar.get(Calendar.YEAR);

    /**
     * Zero-based month as Calendar and DatePickerDialog use it; updateDate and the DateTime
     * conversions add 1.
     */
    public int selectedMonth = calendar.get(Calendar.MONTH);

    public int selectedDay = calendar.get(Calendar.DAY_OF_MONTH);

    /**
     * Kept open after onResume because recalculateSavingPeriods rewinds and rereads it. It is
     * closed before the next query and in onDestroy.
     */
    public Cursor envelopeCursor;

    /**
     * Last cursor returned by the sender autocomplete query, kept so onDestroy can close it.
     */
    public Cursor filterCursor;

    /**
     * Envelope ids as strings, taken from the same cursor as envelopeNames.
     */
    public ArrayList<String> envelopeIds = new ArrayList<String>();

    public ArrayList<String> envelopeNames = new ArrayList<String>();

    /**
     * Starts as a copy of the envelope choices, and outside first-time setup the income envelope
     * is appended at the end; loadEnvelope looks up a sweep id here by its string form.
     */
    public ArrayList<String> sweepIds = new ArrayList<String>();

    public ArrayList<String> sweepNames = new ArrayList<String>();

    public ArrayList<String> accountNames = new ArrayList<String>();

    public ArrayList<String> accountIds = new ArrayList<String>();

    /**
     * Number of rows from getNonStartAccounts, used with the next two counts to decide which
     * account choices open dialog 210 instead of being selected.
     */
    public int accountCount;

    public int inactiveAccountCount;

    public int extraAccountCount;

    /**
     * Funding-method labels in the order dialog 1002 lists them; onStart rebuilds it.
     */
    public final ArrayList<String> methodNames = new ArrayList<String>();

    /**
     * True when the get_started_step preference equals 2. It picks the first-time layout, relaxes
     * the receiver check and changes the progress bars, dialog options and menu.
     */
    public boolean firstTimeSetup = false;

    /**
     * Compared against "PENDING" to change the sweep text and the options of the envelope dialog.
     */
    public String paymentStatus;

    public AutoCompleteTextView receiverInput;

    public View methodRow;

    public View detailsContainer;

    public View accountRow;

    public View dateRow;

    public TextView dateText;

    public View amountWrapper;

    public EditText amountInput;

    public DecimalFormat amountParser;

    public DecimalFormat amountFormatter;

    public EditText noteInput;

    public View fundToggleWrapper;

    public View unallocatedToggleWrapper;

    public TextView fillEnvelopesHeader;

    public TextView yourEnvelopesHeader;

    public ViewGroup envelopesList;

    public TextView sweepHeader;

    public View sweepRow;

    public View unallocatedAmountWrapper;

    /**
     * Set only after validateAndSave finds no errors, just before the activity finishes with
     * RESULT_OK.
     */
    public boolean resultSaved = false;

    /**
     * Bundle from onCreate or onRestoreInstanceState that restoreState reads back; it stays null
     * on a fresh start.
     */
    public Bundle savedState = null;

    /**
     * Cleared in onResume so that loadEnvelope adds the extra header for hidden envelopes at most
     * once per envelope list.
     */
    public boolean unallocatedHeaderAdded = false;

    /**
     * Field that the calculator dialog 408 writes into, set by whichever amount input was touched
     * last.
     */
    public EditText focusedAmountInput = null;

    /**
     * Adds the values in list order; an empty list gives 0.0, and unboxing fails on a null
     * element.
     */
    public static double sumDoubles(ArrayList<Double> doubles) {
        double result = 0.0;
        for (Double d : doubles) {
            result += d;
        }
        return result;
    }

    /**
     * Problems that validateAndSave collects into a set; how many there are and which ones decide
     * the toast shown.
     */
    public enum ValidationError {
        RECEIVER,
        METHOD,
        AMOUNT,
        ACCOUNT,
        SWEEP,
        DESCRIPTION;
    }

    /**
     * Reacts to typing in the main amount field. An entered total means the income is split by
     * hand, so the method moves into one of the modes that isUnallocatedMethod accepts and the
     * remainder is recomputed.
     */
    public final TextWatcher amountWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            try {
                if (ignoreAmountChanges) {
                    // Skipped when the method already counts as unallocated or equals 2131820870,
                    // the method that hides the envelope list. Otherwise it becomes 2131820869 in
                    // first-time setup and 2131820874 elsewhere, and isUnallocatedMethod accepts
                    // both.
                    if (!isUnallocatedMethod() && !fundMethod.equals(getString(2131820870))) {
                        if (firstTimeSetup) {
                            fundMethod = getString(2131820869);
                        } else {
                            fundMethod = getString(2131820874);
                        }
                        TextView tv = (TextView) methodRow.findViewById(R.id.add_money_input_value);
                        tv.setText(fundMethod);
                    }
                    // Redraws the rows and, through updateSweepText, the remainder that follows
                    // from the new total.
                    refreshEnvelopeRows();
                }
                // Text that fails to parse is only logged here; validateAndSave reports it later
                // as AMOUNT.
                amountParser.parse(s.toString()).doubleValue();
            } catch (NumberFormatException e) {
                Log.d(TAG, e.getMessage());
            } catch (ParseException e) {
                Log.d(TAG, e.getMessage());
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Choice per envelope, stored in EnvelopeAction.method. The allocation sum, the deltas, the
     * row text and the saved method names each switch on it, and every list getter leaves
     * NO_CHANGE envelopes out.
     */
    public enum EnvelopeMethod {
        NO_CHANGE, REFILL, RESET, ADD_SPECIFIC, SET_SPECIFIC
    }

    public final DatePickerDialog.OnDateSetListener dateSetListener =
        new DatePickerDialog.OnDateSetListener() {

            // Stores the picked date, then updateDate(true) refetches each balance as of that day
            // and recomputes saving-period amounts, since both depend on the date.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                selectedYear = year;
                selectedMonth = monthOfYear;
                selectedDay = dayOfMonth;
                updateDate(true);
            }
        };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets the help page, builds the currency formatter used for display and the plain parser
        // used for input, and marks the item as new. The saved bundle is kept for restoreState.
        super.onCreate(savedInstanceState);
        menuItemHandler.helpPage = 12;

        amountFormatter = LocaleUtil.getCurrencyFormat(this);
        amountParser = LocaleUtil.createPlainFormat(this);

        isNewItem = true;
        savedState = savedInstanceState;

    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart and before onResume, so savedState is current by the
        // time restoreState runs against the views onStart looked up.
        super.onRestoreInstanceState(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up again on each resume because onStart may have called setContentView and
        // replaced the previous list.
        envelopesList = (ViewGroup) findViewById(R.id.envelopes_list);

        // Clears the old rows so that a resume without a new onStart does not add each envelope a
        // second time.
        envelopesList.removeAllViews();
        // Stays hidden until setFundMethod receives a non-null method.
        detailsContainer.setVisibility(View.GONE);

        // Closes the previous envelope cursor before replacing it, since the field keeps exactly
        // one open.
        if (envelopeCursor != null) {
            envelopeCursor.close();
        }
        // Both helper calls below read this cursor before the row loop. The loop uses moveToNext
        // from the current position, and recalculateSavingPeriods later rewinds explicitly.
        envelopeCursor = dbAdapter.envelopes.getVisibleEnvelopes(true);
        envelopeNames = EnvelopesCursorAdapter.collectActiveNames(envelopeCursor);
        envelopeIds = EnvelopesCursorAdapter.collectIds(envelopeCursor, true);

        // The sweep choices start with the same envelopes.
        sweepNames = (ArrayList<String>) envelopeNames.clone();
        sweepIds = (ArrayList<String>) envelopeIds.clone();

        // Set the unallocated sweep to the Unallocated envelope, if it exists.
        Cursor cursor = dbAdapter.envelopes.getIncomeEnvelope();
        if (null != cursor) {
            // The income envelope is offered as a sweep target only outside first-time setup and
            // only when the query returned a row.
            if (! firstTimeSetup) {
                if (cursor.getCount() > 0) {
                    sweepNames.add(cursor.getString(cursor.getColumnIndex("name")));
                    sweepIds.add(cursor.getString(cursor.getColumnIndex("_id")));
                }
            }
            cursor.close();
        }

        // A fresh list has no extra header for hidden envelopes yet, so loadEnvelope may add one
        // again.
        unallocatedHeaderAdded = false;
        // Defaults the sweep to the last choice: the income envelope when it was appended,
        // otherwise the last visible envelope. It is -1 when the list is empty, which leaves the
        // label untouched.
        setSweepEnvelope(sweepIds.size() - 1);

        // List the envelopes grouped under a header per budget period.
        final int nameColumnIndex = envelopeCursor.getColumnIndex("name");
        final int idColumnIndex = envelopeCursor.getColumnIndex("_id");
        final int startAmountColumnIndex = envelopeCursor.getColumnIndex("start_amount");
        final int localVisibleColumnIndex = envelopeCursor.getColumnIndex("local_visible");
        final int visibleColumnIndex = envelopeCursor.getColumnIndex("visible");
        final int typeColumnIndex = envelopeCursor.getColumnIndex("type");
        final int annualAmountIndex = envelopeCursor.getColumnIndex("annual_amount");
        final int periodColumnIndex = envelopeCursor.getColumnIndex("period");
        // A header is added whenever a row's period differs from the previous row's, so rows of
        // one period share a header only when the cursor returns them together. Only the first
        // header gets the flag that hides its separator line.
        String lastPeriod = null;
        while (envelopeCursor.moveToNext()) {
            View row;
            String period = envelopeCursor.getString(periodColumnIndex);
            if (! period.equals(lastPeriod)) {
                row = createPeriodHeader(PeriodUtil.getDescription(this, period), lastPeriod == null);
                envelopesList.addView(row);
                lastPeriod = period;
            }
            int envId = envelopeCursor.getInt(idColumnIndex);
            double amount = envelopeCursor.getDouble(startAmountColumnIndex);
            String name = envelopeCursor.getString(nameColumnIndex);
            int localVisible = envelopeCursor.getInt(localVisibleColumnIndex);
            int visible = envelopeCursor.getInt(visibleColumnIndex);
            row = createEnvelopeRow(envId, name, amount, localVisible, visible);
            envelopesList.addView(row);

            String type = envelopeCursor.getString(typeColumnIndex);
            // Each action starts from the envelope's start amount, its balance since the selected
            // date, and its type, which later choices and sums read.
            EnvelopeAction ea = new EnvelopeAction(amount, dbAdapter.envelopes.
                getBalanceSince(envId, getSelectedDate()), type);
            // For these two types newAmount holds the annual amount, which the first-time progress
            // bars divide by.
            if ("ENV_IRR".equals(type) ||
                    "ENV_DT_PMT".equals(type)) {
                ea.newAmount = envelopeCursor.getDouble(annualAmountIndex);
            }
            // put replaces any action kept from an earlier resume for the same envelope id.
            envelopeActions.put(envId, ea);
        }
        // Runs after all rows exist, because it finds each row by envelope id to update the amount
        // in the row's tag.
        recalculateSavingPeriods();

        setTitle(getString(2131821415));
    }

    @Override
    public void onStart() {
        super.onStart();
        firstTimeSetup = false;
        // The preference defaults to 3, so only a stored value of exactly 2 starts first-time
        // setup.
        if (app.appPreferences.getInt("get_started_step", 3) == 2) {
            firstTimeSetup = true;
        }

        // Each start inflates the layout again, so every view field below is looked up fresh.
        if (firstTimeSetup) {
            setContentView(R.layout.add_funds_first_time);
            menuItemHandler.helpPage = 7;
        } else {
            setContentView(R.layout.add_funds);
        }
        // The fill header is looked up only outside first-time setup.
        if (! firstTimeSetup) {
            fillEnvelopesHeader = (TextView) findViewById(R.id.fill_envelopes_header);
            fillEnvelopesHeader.setText(2131820832);
        }
        yourEnvelopesHeader = (TextView) findViewById(R.id.your_envelopes_header);
        yourEnvelopesHeader.setText(2131821554);

        sweepHeader = (TextView) findViewById(R.id.sweep_header);
        sweepHeader.setText(2131821398);

        // Allow user to select sender.
        receiverInput = (AutoCompleteTextView) findViewById(R.id.receiver);

        // Auto-complete
        final String[] from = new String[] {"sender"};
        final int[] to = new int[] {android.R.id.text1};
        receiverAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_dropdown_item_1line,
                null, from, to);
        receiverAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        receiverAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            // Builds a case-insensitive prefix GLOB from the typed text; for example, "ab" becomes
            // "AB*" and matches senders whose upper-cased name starts with AB. Senders equal to
            // string 2131820913 are left out, and results are sorted by name.
            public Cursor runQuery(CharSequence search) {
                String prefix = (search != null) ? search.toString() : "";
                String[] selectionArgs = new String[2];
                AbstractObject senders = dbAdapter.senders;
                String excludedSender = getString(2131820913);
                selectionArgs[0] = prefix.toUpperCase() + "*";
                selectionArgs[1] = excludedSender;
                return filterCursor = senders.db.query("senders",
                    new String[] {"_id", "sender"}, "UPPER(sender) GLOB ? and sender != ?",
                    selectionArgs, null, null, "sender");
            }
        });
        // Picking a suggestion puts its sender column into the field rather than the cursor's
        // default text.
        receiverAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public CharSequence convertToString(Cursor cur) {
                return cur.getString(cur.getColumnIndex("sender"));
            }
        });
        receiverInput.setAdapter(receiverAdapter);
        receiverInput.setHint(2131820875);
        // Suggestions start after the first typed character.
        receiverInput.setThreshold(1);

        methodRow = findViewById(R.id.add_money_method);
        TextView tv = (TextView) methodRow.findViewById(R.id.add_money_input_title);
        tv.setText(2131820903);
        methodRow.setOnClickListener(new View.OnClickListener() {
            // Hides the soft keyboard opened by the receiver field before showing the method
            // chooser, dialog 1002.
            public void onClick(View v) {
                InputMethodManager imm =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(receiverInput.getWindowToken(), 0);
                showDialog(1002);
            }
        });

        detailsContainer = findViewById(R.id.add_money_details_container);
        unallocatedAmountWrapper = findViewById(R.id.unallocated_amount_wrapper);

        // Allow user to enter amount.
        amountInput = (EditText) findViewById(R.id.amount);
        amountInput.addTextChangedListener(amountWatcher);
        // Unless the preference is switched off (it defaults to true), touching the amount field
        // points the calculator dialog 408 at it. The handler returns false so the field still
        // handles the touch normally.
        boolean showCalculator = app.defaultPreferences.
            getBoolean(getString(2131821171), true);
        if (showCalculator) {
            amountInput.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    focusedAmountInput = amountInput;
                    showDialog(408);
                    return false;
                }
            });
        }
        amountWrapper = findViewById(R.id.amount_wrapper);

        dateRow = findViewById(R.id.add_money_date);
        dateText = (TextView) dateRow.findViewById(R.id.add_money_input_value);
        tv = (TextView) dateRow.findViewById(R.id.add_money_input_title);
        tv.setText(2131820604);
        dateRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(1000);
            }
        });
        // Passes false because the envelope rows and envelopeCursor are built later in onResume,
        // and recalculating would need both.
        updateDate(false);

        sweepRow = findViewById(R.id.sweep_envelope_wrapper);
        sweepRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDialog(1006);
            }
        });

        // First-time setup uses footer buttons, while the normal layout uses the menu save action
        // plus two buttons that switch to the other entry screens.
        if (firstTimeSetup) {
            Button confirm = (Button) findViewById(R.id.confirm);
            confirm.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    validateAndSave();
                }
            });

            Button footerBackButton = (Button) findViewById(R.id.footer_back_button);
            footerBackButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            Button incomeButton = (Button) findViewById(R.id.income_button);
            // Opens AddFunds over any copy already in the task (CLEAR_TOP) and finishes this
            // screen, so the two do not stack.
            incomeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(Income.this, AddFunds.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 13);
                    finish();
                }
            });
            Button unallocatedButton = (Button) findViewById(R.id.unallocated_button);
            unallocatedButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ensure that there is at least one envelope.
                    if (dbAdapter.envelopes.countEnvelopes() == 0) {
                        app.showToast(2131821449);
                    } else {
                        Intent intent = new Intent(Income.this, Distribute.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 14);
                        finish();
                    }
                }
            });
        }

        fundToggleWrapper = findViewById(R.id.add_funds_toggle_buttons_wrapper);
        unallocatedToggleWrapper = findViewById(R.id.unallocated_toggle_buttons_wrapper);

        noteInput = (EditText) findViewById(R.id.note);

        // Build the list of funding methods.
        methodNames.clear();
        if (! app.useAccounts) {
            methodNames.add(getString(2131820873));
            methodNames.add(getString(2131820872));
        }
        methodNames.add(getString(2131820874));
        if (dbAdapter.envelopes.countEnvelopes() > 0) {
            methodNames.add(getString(2131820870));
        }

        accountRow = findViewById(R.id.account_wrapper);
        if (app.useAccounts) {
            tv = (TextView) accountRow.findViewById(R.id.add_money_input_title);
            tv.setText(2131821543);
            accountRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showDialog(1003);
                }
            });

            // Counts the accounts offered for selection. Later code keeps the cursor open until
            // the ids and names are collected, then closes it.
            Cursor cursor = dbAdapter.accounts.getNonStartAccounts(true);
            if (null != cursor) {
                accountCount = cursor.getCount();
            }

            // Count the inactive accounts.
            Cursor inactiveCursor = dbAdapter.accounts.getDebtAccounts();
            if (null != inactiveCursor) {
                inactiveAccountCount = inactiveCursor.getCount();
                inactiveCursor.close();
            }

            // With no selectable account, dialog 204 opens, which onCreateDialog leaves to
            // dialogBuilder.
            if (0 == accountCount) {
                showDialog(204);
            } else {
                accountIds = AccountsCursorAdapter.collectIds(cursor);
                accountNames = AccountsCursorAdapter.collectNames(cursor);
                // A single account is selected without asking.
                if (1 == accountIds.size()) {
                    setAccount(0);
                }
            }
            if (null != cursor) {
                cursor.close();
            }
        } else {
            accountRow.setVisibility(View.GONE);
        }

        initScheduleViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Drops the calculator and envelope dialogs, which hold references to focusedAmountInput
        // and envelopeBundle, so they are rebuilt and prepared afresh after a restore.
        removeDialogSafely(408);
        removeDialogSafely(1004);
        // The keys written here are exactly the ones restoreState reads back.
        outState.putString("RECEIVER", receiverInput.getText().toString());
        outState.putString("FUND_METHOD", fundMethod);
        outState.putInt("YEAR", selectedYear);
        outState.putInt("MONTH", selectedMonth);
        outState.putInt("DAY", selectedDay);
        outState.putString("NOTE", noteInput.getText().toString());
        outState.putString("AMOUNT", amountInput.getText().toString());
        outState.putSerializable("ENVELOPE_ACTIONS", envelopeActions);
        outState.putInt("SWEEP", selectedSweep);
        outState.putBundle("ENVELOPE", envelopeBundle);
        if (app.useAccounts) {
            outState.putInt("ACCOUNT", selectedAccount);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Needs a non-null savedState and the views from onStart. It writes the amount before the
     * method so that the per-envelope choices restored from the bundle are not overwritten.
     */
    public void restoreState() {
        receiverInput.setText(savedState.getString("RECEIVER"));

        // Temporarily disable the amount changed listener while restoring data.
        ignoreAmountChanges = false;
        amountInput.setText(savedState.getString("AMOUNT"));
        ignoreAmountChanges = true;

        // The saved map is copied into a LinkedHashMap because the field type and the parallel
        // list getters expect one.
        HashMap ea = (HashMap) savedState.getSerializable("ENVELOPE_ACTIONS");
        envelopeActions = new LinkedHashMap(ea);

        // Passes false so the restored per-envelope methods stay as saved instead of being reset
        // from the funding method; the rows are still redrawn.
        setFundMethod(savedState.getString("FUND_METHOD"), false);
        selectedYear = savedState.getInt("YEAR");
        selectedMonth = savedState.getInt("MONTH");
        selectedDay = savedState.getInt("DAY");
        updateDate(false);
        noteInput.setText(savedState.getString("NOTE"));
        setSweepEnvelope(savedState.getInt("SWEEP"));
        envelopeBundle = savedState.getBundle("ENVELOPE");
        if (app.useAccounts) {
            setAccount(savedState.getInt("ACCOUNT"));
        }
    }

    /**
     * Hook called by the discard confirmation, dialog 203, just before finish; here it does
     * nothing.
     */
    public void onDiscard() {
    }

    /**
     * Stores the index; a negative value records no selection and leaves the shown name unchanged.
     */
    public final void setAccount(int which) {
        selectedAccount = which;
        if (which >= 0) {
            TextView tv = (TextView) accountRow.findViewById(R.id.add_money_input_value);
            tv.setText(accountNames.get(which));
        }
    }

    /**
     * Stores the method, shows it in the method row, and switches which sections are visible. With
     * updateEnvelopes true it also gives every envelope a matching action and writes their total
     * into the amount field.
     */
    public final void setFundMethod(String method, boolean updateEnvelopes) {
        fundMethod = method;
        TextView tv = (TextView) methodRow.findViewById(R.id.add_money_input_value);
        tv.setText(fundMethod);

        // Method 2131820870 keeps the details but hides the envelope list and sweep, so no
        // per-envelope split is shown.
        if (getString(2131820870).equals(fundMethod)) {
            detailsContainer.setVisibility(View.VISIBLE);
            yourEnvelopesHeader.setVisibility(View.GONE);
            envelopesList.setVisibility(View.GONE);
            sweepHeader.setVisibility(View.GONE);
            sweepRow.setVisibility(View.GONE);
        } else if (fundMethod != null) { // Use envelopes.
            detailsContainer.setVisibility(View.VISIBLE);
            yourEnvelopesHeader.setVisibility(View.VISIBLE);
            envelopesList.setVisibility(View.VISIBLE);
            sweepHeader.setVisibility(View.VISIBLE);
            sweepRow.setVisibility(View.VISIBLE);

            // Method mapping: 2131820872 and 2131820868 refill, 2131820873 resets, and any other
            // method makes no change.
            if (updateEnvelopes) {
                EnvelopeMethod envMethod = null;
                if (getString(2131820872).equals(fundMethod) ||
                        getString(2131820868).equals(fundMethod)) {
                    envMethod = EnvelopeMethod.REFILL;
                } else if (getString(2131820873).equals(fundMethod)) {
                    envMethod = EnvelopeMethod.RESET;
                } else {
                    envMethod = EnvelopeMethod.NO_CHANGE;
                }

                for (Object o : envelopeActions.keySet()) {
                    int id = (Integer) o;
                    EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);

                    // When resetting balances, treat irregulars as no change.
                    if (envMethod == EnvelopeMethod.RESET &&
                            "ENV_IRR".equals(ea.type)) {
                        ea.method = EnvelopeMethod.NO_CHANGE;
                    } else {
                        ea.method = envMethod;
                    }
                }
                // The watcher is switched off while the field is filled. For example, two
                // envelopes set to refill 50 and 30 give 80 in the field, and the watcher would
                // otherwise turn the method into an unallocated one.
                double allocation = sumEnvelopeAllocations().doubleValue();
                ignoreAmountChanges = false;
                amountInput.setText(amountParser.format(allocation));
                ignoreAmountChanges = true;
            }
            refreshEnvelopeRows();
        }
    }

    /**
     * A negative index records no sweep and leaves the label as it was.
     */
    public final void setSweepEnvelope(int which) {
        selectedSweep = which;
        if (which >= 0) {
            TextView tv = (TextView) findViewById(R.id.sweep_envelope);
            tv.setText(sweepNames.get(which));
        }
    }

    /**
     * Translates a radio button id from dialog 1004 into an EnvelopeMethod. Only the two
     * specific-amount choices store the amount, in oldAmount, while refill and reset keep using
     * ea.amount. An unknown id, such as -1 for no checked button, leaves the method unchanged, and
     * a missing action makes the call do nothing.
     */
    public final void setEnvelopeAction(double amount, int actionId, int id) {
        EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);
        if (ea != null) {
            if (actionId == R.id.no_change) {
                ea.method = EnvelopeMethod.NO_CHANGE;
            } else if (actionId == R.id.refill) {
                ea.method = EnvelopeMethod.REFILL;
            } else if (actionId == R.id.reset) {
                ea.method = EnvelopeMethod.RESET;
            } else if (actionId == R.id.add_specific) {
                ea.method = EnvelopeMethod.ADD_SPECIFIC;
                ea.oldAmount = amount;
            } else if (actionId == R.id.set_specific) {
                ea.method = EnvelopeMethod.SET_SPECIFIC;
                ea.oldAmount = amount;
            }
            refreshEnvelopeRows();
        }
    }

    /**
     * Update the date text and envelope balances for the selected date.
     */
    public final void updateDate(boolean recalculateBudget) {
        // Month is zero-based in the fields, so month index 0 becomes "1" in the string parsed
        // here.
        String dateField = selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;

        try {
            Date selectedDate = Util.isoDateTimeFormat.parse(dateField);
            // The day order of the shown text follows getDatePattern.
            if ("m/d".equals(getDatePattern())) {
                dateText.setText(Util.usDateFormat.format(selectedDate));
            } else {
                dateText.setText(Util.dayFirstDateFormat.format(selectedDate));
            }
        } catch (ParseException e) {
            Log.d(TAG, "Can't parse date: " + e.getMessage());
        }
        // Calculate new envelope balances for selected date.
        for (Object o : envelopeActions.keySet()) {
            int i = (Integer) o;
            ((EnvelopeAction) envelopeActions.get(i)).balance =
                dbAdapter.envelopes.getBalanceSince(i, getSelectedDate());
        }
        // False is passed only when rows may not yet exist or will be redrawn by the caller.
        if (recalculateBudget) {
            recalculateSavingPeriods();
            refreshEnvelopeRows();
        }
    }

    @Override
    public final String getDateText() {
        return dateText.getText().toString();
    }

    /**
     * Redraws the change text of each envelope row and the sweep line from envelopeActions. Rows
     * become clickable only in unallocated modes. Envelopes without a row are skipped.
     */
    public void refreshEnvelopeRows() {
        final boolean showMethods = isUnallocatedMethod();
        final int indicatorVis = showMethods ? View.VISIBLE : View.INVISIBLE;

        for (Object o : envelopeActions.keySet()) {
            int id = (Integer) o;
            EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);
            // The local oldAmount holds ea.amount, the period amount used by refill and reset,
            // while newAmount holds ea.oldAmount, the specific amount typed by the user.
            final double oldAmount = ea.amount;
            final double newAmount = ea.oldAmount;
            String changeText = "";
            switch (ea.method) {
            case NO_CHANGE:
                changeText = getString(2131820804);
                break;
            case REFILL:
                changeText = String.format(getString(2131820805),
                    amountFormatter.format(oldAmount));
                break;
            case RESET:
                changeText = String.format(getString(2131820806),
                    amountFormatter.format(oldAmount));
                break;
            case ADD_SPECIFIC:
                changeText = String.format(getString(2131820803),
                    amountFormatter.format(newAmount));
                break;
            case SET_SPECIFIC:
                changeText = String.format(getString(2131820807),
                    amountFormatter.format(newAmount));
                break;
            }
            // Found by id because createEnvelopeRow sets each row's view id to the envelope id.
            View row = envelopesList.findViewById(id);
            if (row != null) {
                TextView changeView = (TextView) row.findViewById(
                    R.id.add_money_envelope_change_text);
                changeView.setText(changeText);

                View arrowIcon = row.findViewById(R.id.add_money_input_arrow);
                arrowIcon.setVisibility(indicatorVis);

                // Progress bars are looked up only in first-time setup; rows without one are
                // skipped.
                if (firstTimeSetup) {
                    FancyProgressBar pb = (FancyProgressBar)
                        row.findViewById(R.id.add_money_progress_bar);
                    if (pb != null) {
                        int percentage = 0;
                        switch (ea.method) {
                        case NO_CHANGE:
                            break;
                        case REFILL: case RESET:
                            if ("ENV_REG".equals(ea.type)) {
                                percentage = 100;
                            } else {
                                // Non-regular envelopes show the period amount as a share of
                                // newAmount; for example, 25 of an annual 100 gives 25.
                                percentage = (int) (ea.amount * 100.0 / ea.newAmount);
                            }
                            break;
                        case ADD_SPECIFIC: case SET_SPECIFIC:
                            double total = "ENV_REG".equals(ea.type) ?
                                ea.amount : ea.newAmount;
                            // A specific amount is measured against the period amount for ENV_REG
                            // and against newAmount otherwise; for example, 30 against 60 gives
                            // 50.
                            percentage = (int) (ea.oldAmount * 100.0 / total);
                            break;
                        }
                        pb.setProgress(percentage);
                    }
                }

                // The listener is replaced on each redraw, so clicking a row opens the envelope
                // dialog only while the method counts as unallocated.
                if (showMethods) {
                    row.setOnClickListener(new EnvelopeClickListener());
                } else {
                    row.setOnClickListener(new EnvelopeNoChangeClickListener());
                }
            }
        }

        updateSweepText();
    }

    /**
     * Sums what the chosen actions take from the income using BigDecimal, so repeated addition
     * does not drift. For example, refill 50 adds 50, reset to 50 with a balance of 20 adds 30,
     * and set to 80 with a balance of 20 adds 60, giving 140.
     */
    public final BigDecimal sumEnvelopeAllocations() {
        BigDecimal totalAllocation = BigDecimal.ZERO;
        for (Object o : envelopeActions.keySet()) {
            EnvelopeAction ea = (EnvelopeAction) envelopeActions.get((Integer) o);
            final double balance = ea.balance;
            final double oldAmount = ea.amount;
            final double newAmount = ea.oldAmount;
            switch (ea.method) {
            case NO_CHANGE:
                break;
            case REFILL:
                totalAllocation = totalAllocation.add(BigDecimal.valueOf(oldAmount));
                break;
            case RESET:
                totalAllocation = totalAllocation.add(BigDecimal.valueOf(oldAmount).
                    subtract(BigDecimal.valueOf(balance)));
                break;
            case ADD_SPECIFIC:
                totalAllocation = totalAllocation.add(BigDecimal.valueOf(newAmount));
                break;
            case SET_SPECIFIC:
                totalAllocation = totalAllocation.add(BigDecimal.valueOf(newAmount).
                    subtract(BigDecimal.valueOf(balance)));
                break;
            }
        }

        return totalAllocation;
    }

    /**
     * In unallocated modes, returns the typed total minus the envelope allocations; for example,
     * 100 minus 140 gives -40. An unparsable total counts as 0, and other modes always return
     * zero.
     */
    public final BigDecimal getRemainingAmount() {
        BigDecimal remaining = BigDecimal.ZERO;
        if (isUnallocatedMethod()) {
            try {
                remaining = BigDecimal.valueOf(
                    amountParser.parse(amountInput.getText().toString()).doubleValue());
            } catch (NumberFormatException e) {
                Log.d(TAG, e.getMessage());
            } catch (ParseException e) {
                Log.d(TAG, e.getMessage());
            }
            return remaining.subtract(sumEnvelopeAllocations());
        }
        return remaining;
    }

    /**
     * Shows the sweep header and row only in unallocated modes with a non-zero remainder. The
     * header text depends on the sign of the remainder and the pending status.
     */
    public void updateSweepText() {
        if (isUnallocatedMethod()) {
            BigDecimal remaining = getRemainingAmount();
            String sweepText;
            if (remaining.compareTo(BigDecimal.ZERO) == 0) {
                sweepHeader.setVisibility(View.GONE);
                sweepRow.setVisibility(View.GONE);
                return;   // Abort if there's no unallocated amount.
            } else {
                if ("PENDING".equals(paymentStatus)) {
                    sweepText = getString(2131821397);
                } else {
                    // A positive remainder uses string 2131821398 and a negative one 2131821396,
                    // both formatted with the absolute value; for example, -40 shows as 40.
                    sweepText = String.format(getString((remaining.compareTo(BigDecimal.ZERO) > 0) ?
                        2131821398 :
                        2131821396),
                        amountFormatter.format(remaining.abs().doubleValue()));
                }
            }
            // The string is treated as HTML so that markup in the resource is rendered.
            sweepHeader.setText(Html.fromHtml(sweepText), TextView.BufferType.SPANNABLE);
            sweepHeader.setVisibility(View.VISIBLE);
            sweepRow.setVisibility(View.VISIBLE);
        } else {
            sweepHeader.setVisibility(View.GONE);
            sweepRow.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onPendingMode() {
        View row = findViewById(R.id.unallocated_available_wrapper);
        if (row != null) {
            row.setBackgroundColor(getResources().getColor(R.color.grey));
        }

        // Turn off autocomplete for receivers.
        receiverInput.setAdapter(null);
    }

    /**
     * Check the form entries and, if valid, finish with a positive result.
     */
    public void validateAndSave() {
        Set<ValidationError> validationErrors = new HashSet<ValidationError>();

        String receiver = receiverInput.getText().toString();
        // The receiver may be left empty only in first-time setup.
        if (! firstTimeSetup && receiver.length() == 0) {
            validationErrors.add(ValidationError.RECEIVER);
        }

        if (fundMethod == null) {
            validationErrors.add(ValidationError.METHOD);
        }

        // Only parsing is checked, so an empty field fails. DecimalFormat parses a leading number
        // and ignores trailing text.
        try {
            amountParser.parse(amountInput.getText().toString());
        } catch (NumberFormatException e) {
            validationErrors.add(ValidationError.AMOUNT);
        } catch (ParseException e) {
            validationErrors.add(ValidationError.AMOUNT);
        }

        if (app.useAccounts && selectedAccount == -1) {
            validationErrors.add(ValidationError.ACCOUNT);
        }

        // A sweep envelope is required only when part of the total is left over or over-allocated.
        if (isUnallocatedMethod() && (getRemainingAmount().compareTo(BigDecimal.ZERO) != 0) &&
                (selectedSweep == -1)) {
            validationErrors.add(ValidationError.SWEEP);
        }

        if (validationErrors.isEmpty()) {
            resultSaved = true;
            setResult(RESULT_OK);
            showToast(EEBAActivity.ToastType.POSITIVE);
            finish();
        } else if (validationErrors.size() > 1) {
            // With several errors, a missing method is named specifically only if the receiver is
            // not also missing.
            if (validationErrors.contains(ValidationError.METHOD) &&
                    ! validationErrors.contains(ValidationError.RECEIVER)) {
                app.showToast(2131821447);
            } else {
                app.showToast(2131821442);
            }
        } else {
            ValidationError error = validationErrors.iterator().next();
            if (error == ValidationError.ACCOUNT) {
                app.showToast(2131821430);
            } else if (error == ValidationError.AMOUNT) {
                app.showToast(2131821433);
                amountInput.requestFocus();
            } else if (error == ValidationError.METHOD) {
                app.showToast(2131821447);
            } else if (error == ValidationError.RECEIVER) {
                app.showToast(2131821451);
                receiverInput.requestFocus();
            } else if (error == ValidationError.SWEEP) {
                app.showToast(2131821459);
            } else {
                app.showToast(2131821442);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Any stored step below 3 is moved back to 1 when leaving, and a finished setup (3 or the
        // default) is left alone.
        int getStartedStep = app.appPreferences.getInt("get_started_step", 3);
        if (getStartedStep < 3) {
            SharedPreferences.Editor editor = app.appPreferences.edit();
            editor.putInt("get_started_step", 1);
            editor.commit();
        }
        finish();
    }

    /**
     * Put on rows outside unallocated modes so that taps do nothing.
     */
    public final class EnvelopeNoChangeClickListener implements View.OnClickListener {

        public void onClick(View v) {
            // Ignore clicks when viewing allocations.
        }
    }

    public final class EnvelopeClickListener implements View.OnClickListener {

        /**
         * Takes the row's tag bundle from createEnvelopeRow as the current envelope before showing
         * dialog 1004, which onPrepareDialog fills from it.
         */
        public void onClick(View v) {
            Bundle bundle = (Bundle) v.getTag();
            envelopeBundle = bundle;
            showDialog(1004);
        }
    }

    /**
     * True for exactly the two method strings that amountWatcher can switch to; these are the
     * modes where the user splits a typed total.
     */
    public final boolean isUnallocatedMethod() {
        return getString(2131820874).equals(fundMethod) ||
               getString(2131820869).equals(fundMethod);
    }

    /**
     * Inflates one envelope row. Its view id is the envelope id so later code can find it, and its
     * tag carries the bundle that the envelope dialog reads.
     */
    public final View createEnvelopeRow(int envId, String name, double amount,
                                 int localVisible, int visible) {
        // Inflate the layout and update the view.
        LayoutInflater factory = getLayoutInflater();
        final int layout = R.layout.add_money_envelope;
        View row = factory.inflate(layout, envelopesList, false);

        // A row with visible 0 gets the theme divider colour and a name prefixed by string
        // 2131821533, and the prefixed name is also what the dialog shows.
        if (visible == 0) {
            ThemeResolver tr = new ThemeResolver(getTheme());
            row.setBackgroundColor(tr.resolveData(R.attr.dividerColor));
            name = getString(2131821533) + " " + name;
        }

        TextView nameView = (TextView) row.findViewById(R.id.add_money_envelope_name);
        nameView.setText(name);
        // Italic marks a row with either flag set to 0.
        if (localVisible == 0 || visible == 0) {
            nameView.setTypeface(null, Typeface.ITALIC);
        }
        row.setId(envId);
        row.setOnClickListener(new EnvelopeClickListener());

        Bundle bundle = new Bundle();
        bundle.putInt("id", envId);
        bundle.putString("name", name);
        bundle.putDouble("amount", amount);
        row.setTag(bundle);

        return row;
    }

    /**
     * Inflates a period header without attaching it, so the caller decides where it goes.
     */
    public final ViewGroup createPeriodHeader(String title, boolean first) {
        ViewGroup header = (ViewGroup) getLayoutInflater().inflate(
            R.layout.add_money_period_header, envelopesList, false);
        TextView titleView = (TextView) header.findViewById(R.id.period_header);
        titleView.setText(title);
        // The first header has no separator line above it.
        if (first) {
            header.findViewById(R.id.header_line).setVisibility(View.GONE);
        }
        return header;
    }

    /**
     * Applies a stored method and amount to one envelope, adding a row first when the envelope is
     * hidden and needs one. The method strings are those produced by getMethodNames and
     * addSweepEntry.
     */
    public final void loadEnvelope(int id, String defaultMethod, double defaultAmount) {
        final Cursor cursor = dbAdapter.envelopes.getEnvelopeById(id, true);
        // A missing envelope still goes through setEnvelopeAction, which does nothing when no
        // action exists for the id.
        if (null == cursor) {
            setEnvelopeAction(defaultAmount, R.id.no_change, id);
        } else {
            // Hidden envelopes get a row and action only for a non-zero amount; for refill and
            // reset that amount is recomputed from the envelope's period.
            if (cursor.getInt(cursor.getColumnIndex("visible")) == 0) {
                double amount = 0;
                if ("refill".equals(defaultMethod) || "reset".equals(defaultMethod)) {
                    amount = getPeriodAmount(cursor);
                } else {
                    amount = defaultAmount;
                }
                if (amount != 0) {
                    if (! unallocatedHeaderAdded) {
                        // The extra header for hidden envelopes is added once, before the first
                        // such row, with its separator line shown.
                        View row = createPeriodHeader(getString(2131821125), false);
                        envelopesList.addView(row);
                        unallocatedHeaderAdded = true;
                    }
                    View row = createEnvelopeRow(id,
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getDouble(cursor.getColumnIndex("start_amount")),
                        cursor.getInt(cursor.getColumnIndex("local_visible")),
                        cursor.getInt(cursor.getColumnIndex("visible")));
                    envelopesList.addView(row);
                    EnvelopeAction ea = new EnvelopeAction(
                        cursor.getDouble(cursor.getColumnIndex("start_amount")),
                        dbAdapter.envelopes.getBalanceSince(id, getSelectedDate()),
                        cursor.getString(cursor.getColumnIndex("type")));
                    envelopeActions.put(id, ea);
                }
            }

            // Load default envelope method and amount.
            if ("add".equals(defaultMethod)) {
                setEnvelopeAction(defaultAmount, R.id.add_specific, id);
            } else if ("refill".equals(defaultMethod)) {
                double amount = getPeriodAmount(cursor);
                setEnvelopeAction(amount, R.id.refill, id);
            } else if ("reset".equals(defaultMethod)) {
                double amount = getPeriodAmount(cursor);
                setEnvelopeAction(amount, R.id.reset, id);
            } else if ("set_to".equals(defaultMethod)) {
                setEnvelopeAction(defaultAmount, R.id.set_specific, id);
            } else if ("sweep".equals(defaultMethod)) {
                // Selects the sweep by the envelope id's string form; an id not in sweepIds gives
                // -1 and leaves the sweep as it was.
                setSweepEnvelope(sweepIds.indexOf(String.valueOf(id)));
            } else {
                setEnvelopeAction(defaultAmount, R.id.no_change, id);
            }
            cursor.close();
        }
    }

    @Override
    public final Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        if (id == 1) {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(2131820706));
        } else if (id == 1002) {
            // The chooser starts checked on the current method; indexOf gives -1 when none is set,
            // and then no item is checked.
            final String[] items = methodNames.toArray(new String[methodNames.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(2131230909);
            builder.setTitle(2131820871)
                .setSingleChoiceItems(items, methodNames.indexOf(fundMethod),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,
                                            int item) {
                            setFundMethod(methodNames.get(item), true);
                            dialog.cancel();
                        }
                    })
            ;
            // The list adapter is swapped for one using the add_money_method_item layout, while
            // the item click listener from the builder stays in place.
            dialog = builder.create();
            ((AlertDialog) dialog).getListView().setAdapter(
                new ArrayAdapter(this, R.layout.add_money_method_item, items));
        } else if (id == 1003) {
            final String[] items = accountNames.toArray(new String[accountNames.size()]);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(2131821543)
                .setSingleChoiceItems(items, selectedAccount,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Indexes from accountCount minus inactiveAccountCount plus
                            // extraAccountCount open dialog 210 instead of selecting; for example,
                            // 5 accounts with 2 inactive and no extra send items 3 and 4 there.
                            if (item >= accountCount - inactiveAccountCount + extraAccountCount) {
                                showDialog(210);
                            } else {
                                setAccount(item);
                                dialog.cancel();
                            }
                        }
                    })
                ;
            dialog = builder.create();
        } else if (id == 1000) {
            // Opens on the currently selected date.
            dialog = new DatePickerDialog(this, dateSetListener,
                selectedYear, selectedMonth, selectedDay);
        } else if (id == 1004) {
            final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

            final LayoutInflater inflater = getLayoutInflater();
            final View view =
                inflater.inflate(R.layout.add_money_envelope_dialog, null);

            // The three period-based choices hide the specific-amount field, since they take no
            // typed amount.
            final View.OnClickListener toggleListener = new View.OnClickListener() {

                public void onClick(View v) {
                    view.findViewById(R.id.specific_amount).setVisibility(View.GONE);
                }
            };
            // The two specific-amount choices show the field and point the calculator dialog 408
            // at it.
            final View.OnClickListener addListener = new View.OnClickListener() {

                public void onClick(View v) {
                    final View amountInput = view.findViewById(R.id.specific_amount);
                    amountInput.setVisibility(View.VISIBLE);
                    amountInput.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            focusedAmountInput = (EditText) amountInput;
                            showDialog(408);
                            return false;
                        }
                    });
                }
            };

            // In first-time setup the dialog offers no refill or add-specific choice.
            if (firstTimeSetup) {
                view.findViewById(R.id.refill).setVisibility(View.GONE);
                view.findViewById(R.id.add_specific).setVisibility(View.GONE);
            }
            view.findViewById(R.id.no_change).setOnClickListener(toggleListener);
            view.findViewById(R.id.refill).setOnClickListener(toggleListener);
            view.findViewById(R.id.reset).setOnClickListener(toggleListener);
            view.findViewById(R.id.add_specific).setOnClickListener(addListener);
            view.findViewById(R.id.set_specific).setOnClickListener(addListener);

            final Resources.Theme theme = getTheme();
            final ThemeResolver tr = new ThemeResolver(theme);
            // The builder's OK button only closes the dialog; onPrepareDialog replaces it with one
            // that applies the choice.
            builder.setTitle(2131821554)
                .setIcon(getResources().getDrawable(
                    tr.resolveResourceId(R.attr.ic_envelope_secondary)))
                .setPositiveButton(2131820758,
                    new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setView(view);
            dialog = builder.create();
        } else if (id == 1006) {
            final String[] items = sweepNames.toArray(new String[sweepNames.size()]);
            final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
            builder.setTitle(2131821546)
                .setSingleChoiceItems(items, items.length - 1,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            setSweepEnvelope(item);
                            dialog.cancel();
                        }
                    })
            ;
            dialog = builder.create();
        } else if (id == 203) {
            // Confirmation that cannot be dismissed by tapping outside: the positive button calls
            // onDiscard and finishes, and the negative one just closes.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(2131230851)
                .setTitle(2131820624)
                .setCancelable(false)
                .setPositiveButton(2131821553,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onDiscard();
                            finish();
                        }
                    })
                .setNegativeButton(2131821086,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
            ;
            dialog = builder.create();
        }
        if (null == dialog) {
            return dialogBuilder.createDialog(id, args);
        }
        return dialog;
    }

    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        if (id == 1004) {
            // An empty bundle means no row was clicked yet, so the dialog is shown unchanged.
            if (! envelopeBundle.isEmpty()) {
                final AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.setTitle(envelopeBundle.getString("name"));
                final RadioGroup methodGroup =
                    (RadioGroup) alertDialog.findViewById(R.id.envelope_options);
                final EditText amountInput =
                    (EditText) alertDialog.findViewById(R.id.specific_amount);

                // The id is boxed to match the Integer keys of envelopeActions.
                final EnvelopeAction ea = (EnvelopeAction) envelopeActions.
                    get(Integer.valueOf(envelopeBundle.getInt("id")));

                // Replaced on each preparation; at click time it reads the checked radio button,
                // and an amount that does not parse becomes 0.0.
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getString(2131820758), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        double amount = 0.0;
                        try {
                            amount = amountParser.
                                parse(amountInput.getText().toString()).doubleValue();
                        } catch (NumberFormatException e) {
                        } catch (ParseException e) {
                        }
                        setEnvelopeAction(amount, methodGroup.getCheckedRadioButtonId(),
                            envelopeBundle.getInt("id"));
                        dialog.cancel();
                    }
                });

                // Editing a non-pending income only allows adding a specific amount.
                if (! (this instanceof EditIncome) || "PENDING".equals(paymentStatus)) {
                    String refillText = String.format(getString(2131820810),
                        amountFormatter.format(envelopeBundle.getDouble("amount")));
                    TextView rt = (TextView) methodGroup.findViewById(R.id.refill);
                    rt.setText(refillText);
                    String resetText = String.format(getString(2131820811),
                        amountFormatter.format(envelopeBundle.getDouble("amount")));
                    TextView resetText2 = (TextView) methodGroup.findViewById(R.id.reset);
                    resetText2.setText(resetText);

                    // Checks the button matching the stored method, and shows the amount field
                    // only for the two specific-amount methods.
                    switch (ea.method) {
                    case NO_CHANGE:
                        methodGroup.check(R.id.no_change);
                        amountInput.setVisibility(View.GONE);
                        break;
                    case REFILL:
                        methodGroup.check(R.id.refill);
                        amountInput.setVisibility(View.GONE);
                        break;
                    case RESET:
                        methodGroup.check(R.id.reset);
                        amountInput.setVisibility(View.GONE);
                        break;
                    case ADD_SPECIFIC:
                        methodGroup.check(R.id.add_specific);
                        amountInput.setVisibility(View.VISIBLE);
                        break;
                    case SET_SPECIFIC:
                        methodGroup.check(R.id.set_specific);
                        amountInput.setVisibility(View.VISIBLE);
                        break;
                    }
                } else {
                    methodGroup.findViewById(R.id.no_change).setVisibility(View.GONE);
                    methodGroup.findViewById(R.id.refill).setVisibility(View.GONE);
                    methodGroup.findViewById(R.id.reset).setVisibility(View.GONE);
                    methodGroup.findViewById(R.id.set_specific).setVisibility(View.GONE);
                    methodGroup.check(R.id.add_specific);
                    amountInput.setVisibility(View.VISIBLE);
                    amountInput.setOnTouchListener(new View.OnTouchListener() {
                        public boolean onTouch(View v, MotionEvent event) {
                            focusedAmountInput = amountInput;
                            showDialog(408);
                            return false;
                        }
                    });
                }
                // A stored zero leaves the field empty rather than showing 0.
                double amount = ea.oldAmount;
                if (0.0 != amount) {
                    amountInput.setText(amountParser.format(amount));
                } else {
                    amountInput.setText("");
                }
            }
        } else if (id == 1002) {
            ((AlertDialog) dialog).getListView().setItemChecked(methodNames.indexOf(fundMethod), true);
        } else if (id == 408) {
            // The calculator writes into whichever amount field was touched last.
            CalculatorDialog calculator = (CalculatorDialog) dialog;
            calculator.setTargetField(focusedAmountInput);
        } else {
            super.onPrepareDialog(id, dialog);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The save action appears only outside first-time setup, which uses the footer confirm
        // button instead.
        if (! firstTimeSetup) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.save_button, menu);
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        // Closes both cursors held by fields when the activity is destroyed.
        super.onDestroy();
        if (filterCursor != null) {
            filterCursor.close();
        }
        if (envelopeCursor != null) {
            envelopeCursor.close();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case R.id.menu_item_save:
            // Save runs the same validation as the footer confirm button, and delete asks for
            // confirmation through dialog 203.
            validateAndSave();
            return true;
        case R.id.menu_item_delete:
            showDialog(203);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns the typed total, or 0.0 when it does not parse.
     */
    public final double getAmountValue() {
        double amount = 0.0;
        try {
            amount = amountParser.parse(amountInput.getText().toString()).doubleValue();
        } catch (NumberFormatException e) {
            Log.d(TAG, e.getMessage());
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
        }
        return amount;
    }

    /**
     * Lists the ids of envelopes whose method is not NO_CHANGE, in map order, so entry i matches
     * entry i of getEnvelopeDeltas, getMethodNames and getEnvelopeAmounts.
     */
    public final ArrayList<Integer> getEnvelopeIdsByMethod() {
        ArrayList<Integer> envelopeIdsByMethod = new ArrayList<Integer>();
        for (Object o : envelopeActions.keySet()) {
            int id = (Integer) o;
            EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);
            switch (ea.method) {
            case NO_CHANGE:
                break;
            case REFILL:
                envelopeIdsByMethod.add(id);
                break;
            case RESET:
                envelopeIdsByMethod.add(id);
                break;
            case ADD_SPECIFIC:
                envelopeIdsByMethod.add(id);
                break;
            case SET_SPECIFIC:
                envelopeIdsByMethod.add(id);
                break;
            }
        }
        return envelopeIdsByMethod;
    }

    /**
     * Gives the negated change each action makes. For example, refill 50 gives -50, and set to 80
     * with balance 20 gives -60. The sign is the opposite of sumEnvelopeAllocations.
     */
    public final ArrayList<Double> getEnvelopeDeltas() {
        ArrayList<Double> envelopeDeltas = new ArrayList<Double>();
        for (Object o : envelopeActions.keySet()) {
            int id = (Integer) o;
            EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);
            switch (ea.method) {
            case NO_CHANGE:
                break;
            case REFILL:
                envelopeDeltas.add(-(ea.amount));
                break;
            case RESET:
                envelopeDeltas.add(-(ea.amount - ea.balance));
                break;
            case ADD_SPECIFIC:
                envelopeDeltas.add(-(ea.oldAmount));
                break;
            case SET_SPECIFIC:
                envelopeDeltas.add(-(ea.oldAmount - ea.balance));
                break;
            }
        }
        return envelopeDeltas;
    }

    /**
     * Produces the method strings that loadEnvelope later recognises; "sweep" is added separately
     * by addSweepEntry.
     */
    public final ArrayList<String> getMethodNames() {
        ArrayList<String> methodNames = new ArrayList<String>();
        for (Object o : envelopeActions.keySet()) {
            int id = (Integer) o;
            EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);
            switch (ea.method) {
            case NO_CHANGE:
                break;
            case REFILL:
                methodNames.add("refill");
                break;
            case RESET:
                methodNames.add("reset");
                break;
            case ADD_SPECIFIC:
                methodNames.add("add");
                break;
            case SET_SPECIFIC:
                methodNames.add("set_to");
                break;
            }
        }
        return methodNames;
    }

    /**
     * Refill and reset store null because their amount is recomputed from the envelope period when
     * loaded, while specific methods store the typed amount.
     */
    public final ArrayList<Double> getEnvelopeAmounts() {
        ArrayList<Double> envelopeAmounts = new ArrayList<Double>();
        for (Object o : envelopeActions.keySet()) {
            int id = (Integer) o;
            EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);
            switch (ea.method) {
            case NO_CHANGE:
                break;
            case REFILL:
                envelopeAmounts.add(null);
                break;
            case RESET:
                envelopeAmounts.add(null);
                break;
            case ADD_SPECIFIC:
                envelopeAmounts.add(ea.oldAmount);
                break;
            case SET_SPECIFIC:
                envelopeAmounts.add(ea.oldAmount);
                break;
            }
        }
        return envelopeAmounts;
    }

    /**
     * Sets the shared calendar to midnight of the selected day and returns it as a Date.
     */
    public final Date getSelectedDate() {
        calendar.set(selectedYear, selectedMonth, selectedDay, 0, 0, 0);
        return calendar.getTime();
    }

    /**
     * Adds the remainder to the four parallel lists under the sweep envelope and needs
     * selectedSweep at 0 or above. An envelope already listed has its delta reduced by the
     * remainder and its method renamed to "sweep"; for example, delta -30 with remainder 20
     * becomes -50. Otherwise a new entry is appended with a null amount.
     */
    public final void addSweepEntry(ArrayList<Integer> ids, ArrayList<Double> deltas,
            ArrayList<Double> amounts, ArrayList<String> methods) {
        BigDecimal remaining = getRemainingAmount();
        int id = Integer.valueOf(sweepIds.get(selectedSweep));
        if (ids.contains(id)) {
            // Update existing entry.
            int index = ids.indexOf(id);
            double delta = deltas.get(index);
            delta -= remaining.doubleValue();
            deltas.set(index, delta);
            methods.set(index, "sweep");
        } else {
            // Create entry, id and amount.
            ids.add(id);
            deltas.add(-remaining.doubleValue());
            amounts.add(null);
            methods.add("sweep");
        }
    }

    /**
     * Saving-period envelopes with a non-empty label get a per-period amount from their annual
     * amount, what was spent between the period's next start and end, and the number of budget
     * periods from the saving start to the selected date. All other envelopes use start_amount.
     */
    public final double getPeriodAmount(Cursor cursor) {
        double amount;
        final int id = cursor.getInt(cursor.getColumnIndex("_id"));
        BudgetPeriod period = BudgetPeriodFactory.createParsed(
            cursor.getString(cursor.getColumnIndex("period")),
            cursor.getString(cursor.getColumnIndex("period_extra")));
        if (period instanceof SavingPeriod &&
                !TextUtils.isEmpty(((SavingPeriod)period).label)) {
            double annualAmount = cursor.getDouble(cursor.getColumnIndex("annual_amount"));
            double accumulatedTransactions = dbAdapter.envelopes.getSpentBetween(id,
                    ((SavingPeriod)period).getNextStartDate().toDate(),
                    ((SavingPeriod)period).getEndDate().toDate());
            DateTime date = new DateTime().withDate(selectedYear, selectedMonth + 1, selectedDay);
            // The budget period comes from preferences, defaulting to "MON" with extra "1".
            BudgetPeriod budgetPeriod = BudgetPeriodFactory.createParsed(
                app.appPreferences.getString("budget_period", "MON"),
                app.appPreferences.getString("budget_period_extra", "1"));
            int periods = budgetPeriod.countMatches(date,
                ((SavingPeriod)period).getStartDate());
            amount = AmountPerPeriod.amountPerPeriod(annualAmount, accumulatedTransactions,
                periods);
        } else {
            amount = cursor.getDouble(cursor.getColumnIndex("start_amount"));
        }
        return amount;
    }

    /**
     * Repeats the getPeriodAmount calculation for each labelled saving-period envelope in
     * envelopeCursor. It stores the result both in the row tag, which the envelope dialog formats,
     * and in ea.amount, which refill and reset use.
     */
    public final void recalculateSavingPeriods() {
        BudgetPeriod budgetPeriod = BudgetPeriodFactory.createParsed(
            app.appPreferences.getString("budget_period", "MON"),
            app.appPreferences.getString("budget_period_extra", "1"));
        DateTime date = new DateTime().withDate(selectedYear, selectedMonth + 1, selectedDay);

        final int idColumnIndex = envelopeCursor.getColumnIndex("_id");
        final int periodColumnIndex = envelopeCursor.getColumnIndex("period");
        final int periodExtraColumnIndex = envelopeCursor.getColumnIndex("period_extra");
        final int annualAmountColumnIndex =
            envelopeCursor.getColumnIndex("annual_amount");

        // Rewinds first because the loop in onResume left the cursor past its last row.
        envelopeCursor.moveToPosition(-1);
        while (envelopeCursor.moveToNext()) {
            BudgetPeriod period = BudgetPeriodFactory.createParsed(
                envelopeCursor.getString(periodColumnIndex),
                envelopeCursor.getString(periodExtraColumnIndex));
            if (period instanceof SavingPeriod &&
                    !TextUtils.isEmpty(((SavingPeriod)period).label)) {
                final int id = envelopeCursor.getInt(idColumnIndex);
                double annualAmount = envelopeCursor.getDouble(annualAmountColumnIndex);
                double accumulatedTransactions = dbAdapter.envelopes.getSpentBetween(id,
                        ((SavingPeriod)period).getNextStartDate().toDate(),
                        ((SavingPeriod)period).getEndDate().toDate());
                int periods = budgetPeriod.countMatches(date, ((SavingPeriod)period).getStartDate());
                double amount = AmountPerPeriod.amountPerPeriod(annualAmount,
                        accumulatedTransactions, periods);
                // Needs the row created in onResume for this id, so the method is called only
                // after the rows exist.
                View row = envelopesList.findViewById(id);
                Bundle bundle = (Bundle) row.getTag();
                bundle.putDouble("amount", amount);
                EnvelopeAction ea = (EnvelopeAction) envelopeActions.get(id);
                ea.amount = amount;
            }
        }
    }
}
