/*
 * Records a new transaction entered on this screen and then closes it. onCreate sets up receiver
 * suggestions that filter on the typed text and the current location, fills in today's date, and
 * decides whether the location checkbox starts checked. onResume pre-selects the envelope and
 * account from intent extras, or from the receiver's most recent debit once the receiver field
 * loses focus. saveTransaction validates the input and negates credits. It then writes a single or
 * split transaction, adjusts balances unless the transaction is pending, picks a toast from any
 * negative balance, forces a sync and finishes. If location is wanted but not permitted,
 * saveTransaction sets locationRequestState to retry, asks for permission and stops;
 * onRequestPermissionsResult then calls it again.
 */
package com.soltario.envelopes;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltario.envelopes.appwidget.EEBAAppWidgetProvider;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.LocationPermissionUtil;
import com.soltario.util.Util;
import com.soltario.util.dialogs.LocationPermissionDeniedDialogFragment;
import com.soltario.util.dialogs.RequestLocationPermissionDialogFragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Adds the add-specific flow to the shared Transaction screen and handles the callbacks of the two
 * location permission dialogs.
 */
public class TransactionAdd extends Transaction implements RequestLocationPermissionDialogFragment.RequestLocationDialogListener, LocationPermissionDeniedDialogFragment.LocationPermissionDeniedDialogListener {

    /**
     * Holds the state passed to onRestoreInstanceState so that onResume can apply it after its own
     * setup; null means a fresh start, in which case focus goes to the receiver field instead.
     */
    public Bundle restoredState;
    public LocationPermissionUtil locationPermissionUtil;
    /**
     * Either LOCATION_REQUEST_CHECKED or LOCATION_REQUEST_RETRY, set just before a permission
     * request. Only RETRY makes onRequestPermissionsResult run saveTransaction again. It starts at
     * 0, the same value as CHECKED.
     */
    public int locationRequestState;

    public TransactionAdd() {
        super();
        restoredState = null;
    }

    /**
     * Writes the transaction and its balance changes to the database, shows a positive or negative
     * toast, starts a forced sync and closes the screen. Nothing is written when the inherited
     * saved flag is false or when the amount or receiver is empty.
     */
    @Override
    public final void saveTransaction() {
        Cursor cursor;
        ArrayList<EditText> amountEdits = splitAmountFields;
        // Inputs
        String amountStr = amountField.getText().toString();
        String receiver = receiverField.getText().toString();
        // Validate at minimum, enough inputs
        if(!saved || amountStr.length() <= 0 || receiver.length() <= 0) {
            return;
        }
        String dateStr = dateField.getText().toString();
        String note = noteField.getText().toString();
        note = note.replace("\n", "\r\n"); // store notes with CRLF line endings
        String type = checkNumField.getText().toString();
        String schedule = getSchedulePeriod();
        Integer reminder = getReminderDays();
        // A date scheduled in the future is stored with status PENDING, and every balance
        // adjustment below is skipped for it.
        boolean pending = isScheduledInFuture();
        String status = pending ? "PENDING" : "";

        double envelopeDelta;

        // Spinner position 1 means credit. The text is negated and reformatted so that every later
        // parse of amountStr gives the signed value. For example "12.50" becomes -12.50, and the
        // account adjustment 0 - amount then adds 12.50.
        if(creditSpinner.getSelectedItemPosition() == 1) { // Credit
            try {
                double credit = 0 - amountFormat.parse(amountStr).doubleValue();
                amountStr = amountFormat.format(credit);
            } catch(ParseException e) {
                throw new EEBARuntimeException("Amount parse exception on: " + amountStr + " but validation should have caught this.", e);
            }
        }

        boolean envelopeOk = true;
        boolean accountOk = true;

        try {
            // Generate normalized date string with timezone
            String normalizedDate = Util.normalizeDate(dateStr, null, getDatePattern());

            // Stays -1 when accounts are turned off, and that value is still passed to the insert
            // and to adjustBalance.
            Integer accountId = -1;
            if(app.useAccounts) {
                int position = accountSpinner.getSelectedItemPosition();
                CursorAdapter adapter = (CursorAdapter)accountSpinner.getAdapter();
                cursor = adapter.getCursor();
                // The spinner position is used directly as the cursor row, so the spinner rows and
                // the adapter cursor must stay in the same order.
                cursor.moveToPosition(position);
                accountId = cursor.getInt(cursor.getColumnIndex("_id"));
            }

            Location loc = null;
            if(locationCheckBox.isChecked()) {
                if(locationPermissionUtil.hasCoarseLocation()) {
                    // We have a location to save
                    app.updateLocationSettings();
                    loc = app.getCurrentLocation();
                } else {
                    // Ask for location permissions and call again
                    locationRequestState = LOCATION_REQUEST_RETRY;
                    requestLocationPermission();
                    return;
                }

            }

            // Parsed after the credit negation, so credits are negative here. Only debits, amount
            // > 0, trigger the negative balance checks below.
            double amount = amountFormat.parse(amountStr).doubleValue();
            if(!splitMode) {
                int position = envelopeSpinner.getSelectedItemPosition();
                CursorAdapter adapter = (CursorAdapter)envelopeSpinner.getAdapter();
                cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                int envelopeId = cursor.getInt(cursor.getColumnIndex("_id"));
                // Single mode uses one envelope, taken from the envelope spinner's selected row.
                dbAdapter.transactions.insertTransaction(amount, receiver,
                        envelopeId, accountId, loc, note, type, status, normalizedDate, schedule,
                        reminder);

                if(!pending) {
                    // Adjust the account balance
                    dbAdapter.accounts.adjustBalance(accountId, 0 - amount);

                    // Debits re-read the account after the adjustment. A negative balance counts
                    // as a problem only for accounts of type ASSET. A failed lookup is only logged
                    // and leaves accountOk true.
                    if(amount > 0) {
                        // check the account
                        cursor = null;
                        try {
                            cursor = dbAdapter.accounts.getAccountById(false, accountId);
                            if(cursor != null && cursor.getCount() > 0) {
                                double accountBal = cursor.getDouble(cursor.getColumnIndex("balance"));
                                String accountType = cursor.getString(cursor.getColumnIndex("type"));
                                Log.d("Transaction", "saveState() splitTransaction account balance = " + accountBal);
                                if(accountBal < 0 && "ASSET".equals(accountType))
                                    accountOk = false;
                            }
                        } catch(Exception e) {
                            Log.d("Transaction", "saveState() not splitTransaction account doesn't exist...?!?!");
                        } finally {
                            if(cursor != null)
                                cursor.close();
                        }
                    }

                    // Adjust the envelope balance
                    double actualEnvelopeDelta = 0 - amount;
                    dbAdapter.envelopes.addToCurrentAmount(envelopeId, actualEnvelopeDelta);
                }

                // The envelope is checked only when the account check passed, so a negative
                // account alone decides the negative toast. The check also runs for pending
                // debits, against the unadjusted balance.
                if(amount > 0 && accountOk) {
                    // check the envelope
                    try {
                        double envBal = dbAdapter.envelopes.getCurrentAmount(envelopeId);
                        Log.d("Transaction", "saveState() not splitTransaction envelope balance = " + envBal);
                        if(envBal < 0)
                            envelopeOk = false;
                    } catch(Exception e) {
                        Log.d("Transaction", "saveState() not splitTransaction envelope doesn't exist...?!?!");
                    }
                }
                // Only single-mode saves update the frequent receivers list and ask the home
                // screen widget to reset.
                if (((CheckBox)findViewById(R.id.add_frequent)).isChecked()) {
                    // Update the fav receivers table
                    dbAdapter.frequentTransactions.recordFrequent(receiver, envelopeId, accountId, amount, loc);

                    // Also request widget update
                    Intent intent = new Intent(this, EEBAAppWidgetProvider.class);
                    intent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
                    sendBroadcast(intent);
                }
            } else {
                // Split mode walks amountEdits and splitSpinners by the same index, so the two
                // lists must be parallel. Rows with an empty amount are skipped and add nothing to
                // envIds or amounts.
                ArrayList<Integer> envIds = new ArrayList<Integer>();
                ArrayList<Double> amounts = new ArrayList<Double>();
                for(int i=0;i<amountEdits.size();i++) {
                    EditText edit = amountEdits.get(i);
                    Spinner spin = splitSpinners.get(i);
                    Editable text = edit.getText();
                    String value = text.toString();
                    if(!"".equals(value.toString())) {
                        double splitAmt = amountFormat.parse(edit.getText().toString()).doubleValue();
                        // Fix new credit stuff
                        if(creditSpinner.getSelectedItemPosition() == 1) { // Credit
                            // Each split amount is negated on its own for credits, matching the
                            // sign given to the total.
                            splitAmt = 0 - splitAmt;
                        }
                        int position = spin.getSelectedItemPosition();
                        CursorAdapter adapter = (CursorAdapter)spin.getAdapter();
                        cursor = adapter.getCursor();
                        cursor.moveToPosition(position);
                        int envelopeId = cursor.getInt(cursor.getColumnIndex("_id"));
                        envIds.add(envelopeId);
                        amounts.add(splitAmt);
                        // Adjust the envelope balance
                        if(!pending) {
                            envelopeDelta = 0 - splitAmt;
                            dbAdapter.envelopes.addToCurrentAmount(envelopeId, envelopeDelta);
                        }
                        // Uses the sign of the total, not of the split. After the first envelope
                        // found negative, later envelopes are no longer checked.
                        if(amount > 0 && envelopeOk) {
                            // check the envelope
                            try {
                                double envBal = dbAdapter.envelopes.getCurrentAmount(envelopeId);
                                Log.d("Transaction", "saveState() splitTransaction envelope balance = " + envBal);
                                if(envBal < 0)
                                    envelopeOk = false;
                            } catch(Exception e) {
                                Log.d("Transaction", "saveState() splitTransaction envelope doesn't exist...?!?!");
                            }
                        }
                    }
                }
                // And save the split trans
                dbAdapter.transactions.insertSplit(amount, receiver, envIds, amounts, accountId, loc, note, type, status, normalizedDate, schedule, reminder);

                if(!pending) {
                    // Adjust the account balance
                    dbAdapter.accounts.adjustBalance(accountId, 0 - amount);
                }

                // In split mode the order is reversed: the account is checked only when no
                // envelope went negative.
                if(amount > 0 && envelopeOk) {
                    // check the account
                    cursor = null;
                    try {
                        cursor = dbAdapter.accounts.getAccountById(false, accountId);
                        if(cursor != null && cursor.getCount() > 0) {
                            double accountBal = cursor.getDouble(cursor.getColumnIndex("balance"));
                            String accountType = cursor.getString(cursor.getColumnIndex("type"));
                            Log.d("Transaction", "saveState() splitTransaction account balance = " + accountBal);
                            if(accountBal < 0 && "ASSET".equals(accountType))
                                accountOk = false;
                        }
                    } catch(Exception e) {
                        Log.d("Transaction", "saveState() splitTransaction account doesn't exist...?!?!");
                    } finally {
                        if(cursor != null)
                            cursor.close();
                    }
                }
            }
        } catch(ParseException pe) {
            throw new EEBARuntimeException("Amount parse exception but validation should have caught this.", pe);
        }

        if(accountOk && envelopeOk) {
            showToast(EEBAActivity.ToastType.POSITIVE);
        } else {
            showToast(EEBAActivity.ToastType.NEGATIVE);
        }

        // Force sync
        Intent intent = new Intent(this, SyncService.class);
        intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
        intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_TRANSACTION_SYNC", true);
        startService(intent);

        // Closes the screen after each completed save, including the save re-run after a
        // permission answer.
        finish();
    }
    
    /**
     * Shows the rationale dialog when shouldShowRationale is true and the permission denied dialog
     * otherwise. The answer comes back through the dialog listener callbacks or
     * onRequestPermissionsResult.
     */
    public final void requestLocationPermission() {
        if(locationPermissionUtil.shouldShowRationale()) {
            // Prompt for location access
            new RequestLocationPermissionDialogFragment().show(getSupportFragmentManager(), "RequestLocationPermissionDialogFragment");
        } else {
            new LocationPermissionDeniedDialogFragment().show(getSupportFragmentManager(), "LocationPermissionDeniedDialogFragment");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Must be set before super.onCreate, because the base class sets up the schedule views
        // from it.
        isNewItem = true; // before the base class sets up the schedule views
        super.onCreate(savedInstanceState);
        // Must exist before saveTransaction or the checkbox listener runs, since both call it.
        locationPermissionUtil = new LocationPermissionUtil(this, app.appPreferences);
        String[] from = { "receiver" };
        int[] to = { android.R.id.text1 };
        // Starts with no cursor; each filter query below supplies a new one.
        spareAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, null, from, to);

        if (locationPermissionUtil.hasCoarseLocation()) {
            app.updateLocationSettings();
        }

        spareAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spareAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            // A null constraint searches with an empty filter. Results are ranked with the app's
            // current location and also kept in spareCursor.
            public Cursor runQuery(CharSequence input) {
                String filter = "";
                if(input != null) {
                    filter = input.toString();
                }
                Location location = app.getCurrentLocation();
                spareCursor = dbAdapter.receivers.searchReceivers(filter, location);
                return spareCursor;
            }
        });
        spareAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public CharSequence convertToString(Cursor cursor) {
                // The text put into the field when a suggestion is picked is the row's receiver
                // column.
                return cursor.getString(cursor.getColumnIndex("receiver"));
            }
        });
        receiverField.setAdapter(spareAdapter);
        receiverField.setApplication(app);
        receiverField.setThreshold(0);
        menuItemHandler.helpPage = 4;
        // The date defaults to today, taken from the device calendar.
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
        updateDateField();
        // The box starts unchecked unless the default location setting is on, which it is when
        // unset. With that setting on, it is checked when coarse location is granted. Without the
        // permission, it is checked only when no deferral is stored or the stored deferral time
        // has passed.
        boolean locCheck = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if(prefs.getBoolean(this.getString(R.string.settings_default_location), true)) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Pre-check only while the permission prompt is not deferred
                String deferUntil = locationPermissionUtil.prefs.getString(locationPermissionUtil.activity.getString(2131821197), null);
                boolean deferred;
                if(deferUntil != null) {
                    Date now = new Date();
                    Date deferDate;
                    try {
                        deferDate = Util.dateTimeFormat.parse(deferUntil);
                    } catch(ParseException e) {
                        // An unreadable stored time is replaced by a new delay and treated as
                        // deferred until delayDays from now. With delayDays of 7, the box stays
                        // unchecked for a week.
                        locationPermissionUtil.delayUtil.storeDelayDate(locationPermissionUtil.activity.getString(2131821197), locationPermissionUtil.delayDays);
                        Calendar deferCal = Calendar.getInstance();
                        deferCal.add(Calendar.DAY_OF_MONTH, locationPermissionUtil.delayDays);
                        deferDate = deferCal.getTime();
                    }
                    deferred = now.before(deferDate);
                } else {
                    deferred = false;
                }
                if(!deferred) {
                    locCheck = true;
                }
            } else {
                locCheck = true;
            }
        }
        locationCheckBox.setChecked(locCheck);

        // Checking the box without permission records CHECKED and asks for permission. Unchecking
        // does nothing.
        locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!locationPermissionUtil.hasCoarseLocation()) {
                        locationRequestState = LOCATION_REQUEST_CHECKED;
                        requestLocationPermission();
                    }
                }
            }
        });

    }

    /**
     * resumeCount lives on the application object. Location updates stop only once the count drops
     * to zero or below.
     */
    @Override
    public final void onPause() {
        super.onPause();
        EEBAApplication eebaApplication = app;
        if (--eebaApplication.resumeCount <= 0) {
            LocationManager locationManager = eebaApplication.locationManager;
            if (locationManager != null) {
                locationManager.removeUpdates(eebaApplication.locationListener);
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when there is exactly one result and it is granted. Any other
        // answer defers future prompts and unchecks the box. The request code is not looked at.
        if((grantResults.length == 1) &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            app.updateLocationSettings();
        } else {
            // Deny permissions, set location false
            locationPermissionUtil.deferPrompt();
            locationCheckBox.setChecked(false);
        }
        // Re-runs the save only when it was the save itself that asked for permission.
        if (locationRequestState == LOCATION_REQUEST_RETRY) {
            saveTransaction();
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        // Applying the state waits until onResume, after the spinners and fields are set up there.
        restoredState = savedInstanceState;
    }

    @Override
    public final void onResume() {
        super.onResume();

        setTitle(R.string.transaction_add);
        if(app.useAccounts) {
            // A cursor with one row holds only the leading entry, with no real account, and shows
            // dialog 204. A cursor with two rows selects the only real account.
            Cursor cursor = ((CursorAdapter)accountSpinner.getAdapter()).getCursor();
            int numAccts = cursor.getCount();
            if (numAccts == 1) {
                showDialog(204);
            } else if (numAccts == 2) {
                /* Pre-select the only real account since there are only two rows */
                accountSpinner.setSelection(1);
            }
        }
        Intent intent = getIntent();

        // 0 in either extra means nothing to pre-select.
        final int presetEnvelope = intent.getIntExtra("envelope_id", 0);
        final int presetAccount = intent.getIntExtra("account_id", 0);
        if (intent.getBooleanExtra("EXTRA_REQUEST_WIDGET_RESET", false)) {
            Intent widgetIntent = new Intent(this, EEBAAppWidgetProvider.class);
            widgetIntent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
            sendBroadcast(widgetIntent);
        }

        if (presetEnvelope != 0) {
            int idOffset = 2; // offset past the spinner's leading entries
            // Adds 2 to the index in envelopeIds. An id at index 3 selects position 5, and an id
            // not in the list gives indexOf -1, which selects position 1.
            envelopeSpinner.setSelection(idOffset + envelopeIds.indexOf(String.valueOf(presetEnvelope)));
        }

        if (app.useAccounts) {
            if (presetAccount != 0) {
                // Adds 1 to the index in accountIds. An id not in the list gives -1, which selects
                // position 0.
                accountSpinner.setSelection(1 + accountIds.indexOf(String.valueOf(presetAccount))); // offset past the spinner's leading entry
            }
        }
        View frequentsToggle = findViewById(R.id.add_frequent_section);
        frequentsToggle.setVisibility(View.VISIBLE);
        // Without restored state, the amount field and then the receiver field request focus, so
        // the receiver field ends up focused.
        if(restoredState != null) {
            restoreState(restoredState);
        } else {
            amountField.requestFocus();
            receiverField.requestFocus();
        }
        // When the receiver field loses focus, its text is looked up in the single newest debit to
        // that receiver. Child rows (parent_id set), rows with status DEL and statuses starting
        // with MAT are left out. Envelope and account are filled only when their spinners are
        // still at position 0, so a choice the user made is kept.
        receiverField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String receiver = ((TextView)v).getText().toString();
                    // Most recent debit to this receiver
                    Cursor cursor = dbAdapter.receivers.db.query("transactions", new String[]{"envelope_id", "account_id"},
                            "receiver = ? AND parent_id IS NULL AND status != 'DEL' AND status NOT LIKE 'MAT%' AND type = 'DEB'",
                            new String[]{receiver}, null, null, "created desc", "1");
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            if (envelopeSpinner.getSelectedItemPosition() == 0) {
                                int envelopeId = cursor.getInt(cursor.getColumnIndex("envelope_id"));
                                // Only positive envelope ids are applied. The account below has no
                                // such check, so an id not in accountIds selects position 0.
                                if (envelopeId > 0) {
                                    int idOffset = 2; // offset past the spinner's leading entries
                                    envelopeSpinner.setSelection(idOffset + envelopeIds.indexOf(String.valueOf(envelopeId)));
                                }
                            }
                            if (accountSpinner.getSelectedItemPosition() == 0) {
                                int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
                                int idOffset = 1; // offset past the spinner's leading entry
                                accountSpinner.setSelection(idOffset + accountIds.indexOf(String.valueOf(accountId)));
                            }
                        }
                        cursor.close();
                    }
                }
            }

        });
    }

    /**
     * Values for locationRequestState: CHECKED when the request came from ticking the box, RETRY
     * when it came from saveTransaction.
     */
    private static final int LOCATION_REQUEST_CHECKED = 0;
    private static final int LOCATION_REQUEST_RETRY = 1;
}
