/*
 * Edits or creates a transfer of money between two envelopes, then writes it to the database and
 * adjusts both envelopes' current amounts. onCreate builds two spinners over one shared cursor: a
 * "select" header row with id -99, followed by the visible envelopes. onResume fills the form
 * once, either with today's date or from a stored transaction and its child amount rows. The save
 * menu item validates the form and sets valid before calling finish(). onPause then does the write
 * only when valid is true: it reverses the old amounts, updates or inserts the record, applies the
 * new amounts unless the transfer is pending, and forces a sync.
 */
package com.soltario.envelopes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;

import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.helper.EnvelopesCursorAdapter;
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

public class EnvelopeTransfer extends Schedulable
{
   public EditText amountField;
   public Spinner fromSpinner;
   public Spinner toSpinner;
   public EditText dateField;
   public EditText descriptionField;
   public EditText notesField;

   /**
    * Set only when the save action passes validation; onPause writes to the database only while
    * this is true.
    */
   public boolean valid = false;

   /**
    * Date picked for the transfer. selectedMonth is zero-based, as with Calendar and DatePicker,
    * so 0 is January.
    */
   public int selectedYear;
   public int selectedMonth;
   public int selectedDay;

   // List of envelope ids corresponding to spinner entries
	public ArrayList envelopeIds = new ArrayList();

   // original transaction date should it be necessary if user doesn't specify
   public Date transactionDate = null;
   /**
    * Set at the end of the first onResume so that later resumes keep the user's edits instead of
    * reloading the form.
    */
   private boolean loaded = false;

   // To temporarily hold original transaction values when updating
   public Integer fromEnvelopeId;
   public Integer toEnvelopeId;
   /**
    * The positive child amount read in onResume. Adding it back to fromEnvelopeId and subtracting
    * it from toEnvelopeId undoes the stored transfer.
    */
   public Double fromAmount;
   public String transactionUuid;
   public String fromUuid;
   public String toUuid;

   /**
    * Either "PENDING" or empty. A pending transfer never changes envelope amounts.
    */
   public String status;

   /**
    * Cursor on the edited transaction. It is kept open because bindSchedule reads it, and
    * onDestroy closes it.
    */
   public Cursor transactionCursor;

   /**
    * The single placeholder row, with id -99, that appears as spinner position 0.
    */
   public MatrixCursor headerCursor;
   public Cursor envelopeCursor;
   public MergeCursor mergedCursor;
   public DecimalFormat amountFormat;

   // Field that receives the calculator result
   public EditText calculatorTarget = null;

   /**
    * Rebuilds the date text from selectedYear/Month/Day, formatted for the user's date pattern.
    * Both the picker callback and onResume call it.
    */
   public final void updateDateField()
   {
      // Adds 1 because selectedMonth is zero-based. For example, month 0 with day 5 becomes
      // year-1-5.
      String isoDateString = "" + this.selectedYear + "-" +
         (this.selectedMonth + 1) + "-" + this.selectedDay;
      try {
         Date d = Util.isoDateTimeFormat.parse(isoDateString);
         // Month-first display when the pattern is "m/d", day-first for any other pattern.
         if ("m/d".equals(getDatePattern()))
            this.dateField.setText(Util.usDateFormat.format(d));
         else
            this.dateField.setText(Util.dayFirstDateFormat.format(d));
      } catch (ParseException e) {
         // leave the date field unchanged
      }
   }

   @Override
   public final void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      // Help page for this screen
      menuItemHandler.helpPage = 11;
      setContentView(R.layout.envelope_transfer);
      amountField = (EditText)findViewById(R.id.amount);
      fromSpinner = (Spinner)findViewById(R.id.envelope_from);
      toSpinner = (Spinner)findViewById(R.id.envelope_to);
      dateField = (EditText)findViewById(R.id.date);
      descriptionField =  (EditText)findViewById(R.id.trans_desc_text);
      notesField =  (EditText)findViewById(R.id.notes);

      LocaleUtil.getCurrencyFormat(this);
      amountField.setHint(getString(R.string.default_null_amount));

		this.amountFormat = LocaleUtil.createPlainFormat(this);
      amountField.setKeyListener(LocaleUtil.createDigitsKeyListener(this));
      // The calculator opens on touch unless the preference is turned off; it defaults to on.
      boolean useCalc = this.app.defaultPreferences.getBoolean(
            this.getString(R.string.use_calculator_key), true);
      if (useCalc) {
         amountField.setOnTouchListener(new View.OnTouchListener() {
               public boolean onTouch(View v, MotionEvent me) {
                  calculatorTarget = amountField;
                  showDialog(408);
                  // Returning false lets the touch reach the EditText as well, so the field still
                  // gets focus.
                  return false;
               }
               });
      }

      final String[] envelopeColumns = Envelopes.columns;
      // Header row built from default envelope values with id -99. getSelectedEnvelopeId returns
      // this id when nothing has been chosen.
      headerCursor = new MatrixCursor(envelopeColumns);
      headerCursor.addRow(Envelopes.makeDefaultValues(
               getString(R.string.select_dot_dot_dot), -99));

      final SQLiteDatabase db = dbAdapter.envelopes.db;
      // Excludes envelopes of type ENV_DT_BAL, downgraded envelopes and hidden ones.
      String where = "type != 'ENV_DT_BAL' AND downgraded = 0 AND visible = 1";
      // Lists the income and no-envelope types first. The rest are ranked by period from weekly
      // (1) to OTG (9), then by local_visible descending and local_weight.
      String orderBy = 
			"CASE WHEN type IN ('ENV_INC', 'ENV_NO_ENV') THEN 0 ELSE 1 END, " +
			"CASE " +
				"WHEN period = 'WEK' THEN 1 " +
				"WHEN period = 'E2W' THEN 2 " +
				"WHEN period = 'SeM' THEN 3 " + 
				"WHEN period = 'MON' THEN 4 " +
				"WHEN period = 'E2M' THEN 5 " +
				"WHEN period = 'E3M' THEN 6 " +
				"WHEN period = 'E6M' THEN 7 " +
				"WHEN period = 'ANN' THEN 8 " +
				"WHEN period = 'OTG' THEN 9 " +
			"END, " +
      	"local_visible DESC, local_weight";
      envelopeCursor = db.query("envelopes",
            envelopeColumns, where, null, null, null, orderBy);

      // The header comes first, so envelope row n of envelopeCursor sits at spinner position n+1.
      Cursor[] cursors = {headerCursor, envelopeCursor};
      mergedCursor = new MergeCursor(cursors);

      EnvelopesCursorAdapter adapter = new EnvelopesCursorAdapter(
            this, android.R.layout.simple_spinner_item, mergedCursor);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      // Both spinners share one adapter and so one cursor. getSelectedEnvelopeId moves that cursor
      // each time it reads an id.
      fromSpinner.setAdapter(adapter);
      toSpinner.setAdapter(adapter);

      // Ids come from envelopeCursor alone, without the header, which is why onResume adds 1 to an
      // index here to get a spinner position.
      envelopeIds = EnvelopesCursorAdapter.collectIds(envelopeCursor, false);

      dateField.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            showDialog(0);
         }});

      initScheduleViews();
   }

   @Override
   public final String getDateText()
   {
      return dateField.getText().toString();
   }

   // The callback received when the user "sets" the date in the dialog
	public final DatePickerDialog.OnDateSetListener dateSetListener = 
		new DatePickerDialog.OnDateSetListener() {
			// Stores the picked date and refreshes the text field. The picker month stays
			// zero-based.
			public void onDateSet(DatePicker view, int year, int month, int day) {
				selectedYear = year;
				selectedMonth = month;
				selectedDay = day;
            updateDateField();
			}
		};

   @Override
   public final Dialog onCreateDialog(int id, Bundle bundle)
   {
		// Dialog ids: 0 is the date picker and 203 is the delete confirmation. Every other id,
		// including the calculator 408, goes to dialogBuilder.
		if (id == 0) {
			// Opens the picker on the current selection, which onResume sets to today or to the
			// stored date.
			return new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
      }
      if (id == 203) {
         final EnvelopeTransfer envelopeTransfer = this;
         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         // Delete confirmation. On yes, it undoes the stored amounts unless the transfer is
         // pending, deletes the transaction by uuid, forces a sync and closes the screen.
         AlertDialog dialog = builder.setIcon(2131230851)
            .setTitle(R.string.are_you_sure_delete_transfer)
            .setCancelable(false)
            .setPositiveButton(R.string.yes_delete,
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        dialog.cancel();
                        // A pending transfer never touched envelope amounts, so there is nothing
                        // to reverse.
                        if (!"PENDING".equals(status)) {
                           // Give the original transfer amount back to the "from" envelope
                           dbAdapter.envelopes.addToCurrentAmount(fromEnvelopeId, fromAmount);
                           // Take the original transfer amount back from the "to" envelope
                           dbAdapter.envelopes.addToCurrentAmount(toEnvelopeId, 0 - fromAmount);
                        }
                        dbAdapter.transactions.deleteTransaction(transactionUuid);
                        // force sync service
                        Intent syncIntent = new Intent(envelopeTransfer, 
                              SyncService.class);
                        syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
                        startService(syncIntent);
                        // valid is still false here, so the onPause triggered by finish writes
                        // nothing after the delete.
                        finish();
                     }
                  })
            .setNegativeButton(R.string.never_mind,
                  new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int id)
                     {
                        dialog.cancel();
                     }
                  }).create();
         return dialog;
      } else {
         return dialogBuilder.createDialog(id, bundle);
      }	
   }

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.save_button, menu);
      // The delete item is added only when an existing transaction uuid is known at the time the
      // menu is built.
      if (transactionUuid != null) {
         inflater.inflate(R.menu.delete_button, menu);
      }
      return true;
   }

   @Override
   public final void onDestroy()
   {
      super.onDestroy();
      // Closes every cursor this screen opened. Each one is null-checked because onCreate or
      // onResume may not have reached it.
      if (transactionCursor != null)
         transactionCursor.close();
      if (headerCursor != null)
         headerCursor.close();
      if (envelopeCursor != null)
         envelopeCursor.close();
      if (mergedCursor != null)
         mergedCursor.close();
   }

	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
      int id = menuItem.getItemId();
      if (id == R.id.menu_item_save) {
         Set<ValidationError> validationErrors = new HashSet<ValidationError>();
         String amountStr = this.amountField.getText().toString();
         String transDesc = descriptionField.getText().toString();

         // -99 is the header row's id, meaning no envelope was picked.
         if (getSelectedEnvelopeId(R.id.envelope_from).equals(-99)) {
            validationErrors.add(ValidationError.ENVELOPE_FROM);
         }
         if (getSelectedEnvelopeId(R.id.envelope_to).equals(-99)) {
            validationErrors.add(ValidationError.ENVELOPE_TO);
         }
         // If both spinners are still on the header, -99 equals -99, so this error is added too.
         // Three errors then lead to the generic "fill out fields" toast.
         if (getSelectedEnvelopeId(R.id.envelope_from).equals(
                  getSelectedEnvelopeId(R.id.envelope_to))) {
            validationErrors.add(ValidationError.ENVELOPE_FROM_TO_SAME);
         }
         
         if (transDesc.length() == 0) {
            validationErrors.add(ValidationError.TRANS_DESC_TEXT);
         }

         if (amountStr.length() == 0) {
            validationErrors.add(ValidationError.AMOUNT);
         } else {
            try {
               Number amount = this.amountFormat.parse(amountStr);
               // Rejects amounts below one cent. For example, "0" parses to 0 and is flagged as
               // AMOUNT_INVALID.
               if (amount.doubleValue() < 0.01)
                  validationErrors.add(ValidationError.AMOUNT_INVALID);
            } catch (Exception e) {
               validationErrors.add(ValidationError.AMOUNT_INVALID);
            }
         }

         // finish() starts onPause, which does the actual save because valid is now true.
         if (validationErrors.isEmpty()) {
            valid = true;
            this.setResult(Activity.RESULT_OK);
            this.showToast(EEBAActivity.ToastType.POSITIVE);
            finish();
         } else {
            // A specific message and focus change are given only when exactly one error is found.
            if (validationErrors.size() > 1) {
               app.showToast(R.string.please_fill_out_fields);
            } else {
               ValidationError validationError = 
                  validationErrors.iterator().next();
               if (validationError == ValidationError.AMOUNT) {
                  app.showToast(R.string.please_add_an_amount);
                  amountField.requestFocus();
               } else if (validationError == ValidationError.AMOUNT_INVALID) {
                  app.showToast(R.string.amount_cant_be_zero);
                  amountField.requestFocus();
               } else if (validationError == ValidationError.ENVELOPE_FROM || 
                     validationError == ValidationError.ENVELOPE_TO) {
                  app.showToast(R.string.please_select_account);
               } else if (validationError == ValidationError.ENVELOPE_FROM_TO_SAME) {
                  app.showToast(R.string.from_and_to_may_not_be_same);
               } else if (validationError == ValidationError.TRANS_DESC_TEXT) {
                  app.showToast(R.string.please_enter_receiver);
                  descriptionField.requestFocus();
               } else {
                  app.showToast(R.string.please_fill_out_fields);
               }
            }
         }
         return true;
      } else if (id == R.id.menu_item_delete) {
         showDialog(203);
         return true;
      }
      return super.onOptionsItemSelected(menuItem);
	}

   // Get the selected envelope's (or envelope summary) id
   public final Integer getSelectedEnvelopeId(int id)
   {
      // Reads the _id of the row at the spinner's selected position in the shared adapter cursor.
      // Position 0 gives -99.
      Spinner spinner = (Spinner)this.findViewById(id);
      int index = spinner.getSelectedItemPosition();
      ResourceCursorAdapter adapter = 
         (ResourceCursorAdapter)spinner.getAdapter();
      Cursor cursor = adapter.getCursor();
      // Moves the shared cursor, so any caller reading it afterwards sees this row.
      cursor.moveToPosition(index);
      int cursorColumnIndex = cursor.getColumnIndex("_id"); 
      return cursor.getInt(cursorColumnIndex);
   }

   public enum ValidationError
   {
      AMOUNT, AMOUNT_INVALID,
      ENVELOPE_FROM, ENVELOPE_TO, ENVELOPE_FROM_TO_SAME,
      TRANS_DESC_TEXT;
   }

   @Override
   public final void onPrepareDialog(int id, Dialog dialog)
   {
      // Points the calculator dialog at the field that opened it before each showing.
      if (id == 408) {
         ((CalculatorDialog)dialog).setTargetField(calculatorTarget);
      } else {
         super.onPrepareDialog(id, dialog);
      }
   }

   @Override
   public final void onPause()
   {
      super.onPause();

		// Reads every field before checking valid. The schedule values come from the Schedulable
		// base.
		String amountStr = this.amountField.getText().toString();
      String dateStr = dateField.getText().toString();
      String desc = descriptionField.getText().toString().replace("\n", "\r\n");
      // Notes are first reduced to \n and then expanded to \r\n, so existing \r\n pairs are not
      // doubled. For example, "a\r\nb" becomes "a\nb" and then "a\r\nb" again.
      String notes = notesField.getText().toString().replace("\r\n", "\n").replace("\n", "\r\n");
      String period = getSchedulePeriod();
      Integer daysBefore = getReminderDays();
      // A new transfer scheduled in the future is stored as PENDING and leaves the envelopes
      // unchanged.
      boolean pending = this.isScheduledInFuture();

      // Saves only after validation passed and the amount and description are non-empty.
      if (this.valid && amountStr.length() > 0 && desc.length() > 0) {
         try {
            // Empty or partial date text is completed using the original transactionDate and the
            // locale's date pattern.
            dateStr = Util.normalizeDate(dateStr, this.transactionDate,
                  getDatePattern());
            Date date = Util.parseDateTime(dateStr);
            Number amount = amountFormat.parse(amountStr);
            Integer envelopeFrom = getSelectedEnvelopeId(R.id.envelope_from);
            Integer envelopeTo = getSelectedEnvelopeId(R.id.envelope_to);
            // The from side is stored as the negative amount. For example, a transfer of 25 gives
            // amountFrom -25 and amountTo 25.
            double amountFrom = 0 - amount.doubleValue();
            double amountTo = amount.doubleValue();
            // Edit path. For example, changing a stored transfer of 10 to 15 first adds 10 back to
            // the old from envelope and takes 10 from the old to envelope, then applies -15 and
            // +15 below.
            if (transactionUuid != null) {
               // Edit mode. Have to reverse the original amounts unless PENDING
               if (!"PENDING".equals(this.status)) {
                  // Give the original transfer amount back to the "from" envelope
                  dbAdapter.envelopes.addToCurrentAmount(fromEnvelopeId, fromAmount);
                  // Take the original transfer amount back from the "to" envelope
                  dbAdapter.envelopes.addToCurrentAmount(toEnvelopeId, 0 - fromAmount);
               } else {
                  // A pending transfer whose date has passed becomes a completed one
                  if (date.before(new Date()))
                     this.status = "";
               }
               // Keeps the existing transaction, child uuids and status, which may have just
               // turned from pending to empty.
               dbAdapter.transactions.updateEnvelopeTransfer(amountTo, amountFrom, envelopeFrom, 
                     envelopeTo, desc, dateStr, transactionUuid, 
                     fromUuid, toUuid, this.status,
                     period, daysBefore, notes);
            } else { 
               // Not edit mode. Create new transaction
               this.status = pending ? "PENDING" : "";
               // Inserts a new transfer with the status chosen just above.
               dbAdapter.transactions.insertEnvelopeTransfer(amountTo, 
                     amountFrom, envelopeFrom, envelopeTo, 
                     desc, dateStr, this.status, period, daysBefore, notes);
            }
            // Applies the new amounts unless the transfer is still pending.
            if (!"PENDING".equals(this.status)) {
               // Update the envelopes summary amount
               dbAdapter.envelopes.addToCurrentAmount(envelopeFrom, amountFrom);
               dbAdapter.envelopes.addToCurrentAmount(envelopeTo, amountTo);
            }
            // force sync service
            Intent syncIntent = new Intent(this, SyncService.class);
            // The extra asks the sync service to run now.
            syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
            startService(syncIntent);
         } catch (ParseException e) {
            // The validation should have caught this
            throw new EEBARuntimeException("Amount parse exception but " +
                  "validation should have caught this.", e);
         }
      }
   }

   @Override
   public final void onResume()
   {
      super.onResume();

      ResourceCursorAdapter adapter;
      adapter = (ResourceCursorAdapter)fromSpinner.getAdapter();
      // Requeries the shared cursor so envelopes changed elsewhere appear. Both adapters are the
      // same, so it runs twice.
      adapter.getCursor().requery();
      adapter = (ResourceCursorAdapter)toSpinner.getAdapter();
      adapter.getCursor().requery();
      // A non-null uuid means an existing transfer is being edited.
      this.transactionUuid = this.getIntent().getStringExtra("uuid");
      // Populate
      if (loaded) {
         // Keep what the user has entered since the first load.
      } else if (this.transactionUuid == null) {
         // New transfer: the date defaults to today, and the other fields keep their layout
         // defaults.
         this.amountField.setHint(this.getString(R.string.default_null_amount));
         Calendar now = Calendar.getInstance();
         selectedYear = now.get(Calendar.YEAR);
         selectedMonth = now.get(Calendar.MONTH);
         selectedDay = now.get(Calendar.DAY_OF_MONTH);
      } else {
         // Closes any earlier cursor before replacing it.
         if (transactionCursor != null)
            transactionCursor.close();
         transactionCursor = dbAdapter.transactions.queryByUuid(this.transactionUuid);
         if (transactionCursor != null && transactionCursor.moveToNext()) {
            String dateStr = transactionCursor.getString(transactionCursor.
                  getColumnIndex("created"));
            // Also kept as the fallback date for normalizeDate in onPause.
            transactionDate = Util.parseDateTime(dateStr);
				this.dateField.setText(Util.usDateFormat.format(transactionDate));
            // Split up date and set the values for the date pickers...
            String[] dateParts = Util.isoDateTimeFormat.format(
                  transactionDate).split("-");
            selectedYear = Integer.parseInt(dateParts[0]);
            // The second part is a one-based month, so 1 is subtracted for the zero-based picker.
            selectedMonth = Integer.parseInt(dateParts[1]) - 1;
            selectedDay = Integer.parseInt(dateParts[2]);

				// Set the description
				this.descriptionField.setText(
                  transactionCursor.getString(transactionCursor.
                     getColumnIndex("receiver")));

				// Set the notes
				this.notesField.setText(
                  transactionCursor.getString(transactionCursor.
                     getColumnIndex("description")));

            // Status decides whether saving or deleting reverses the stored amounts.
            status = transactionCursor.getString(transactionCursor.
                  getColumnIndex("status"));            

            
            // Get the associated transfer amounts...
            Cursor transactionAmounts = 
               dbAdapter.transactions.queryByParentId(transactionUuid);
            if (transactionAmounts != null) {
               while (transactionAmounts.moveToNext()) {
                  double amount = transactionAmounts.getDouble(transactionAmounts.
                        getColumnIndex("amount"));
                  // The row with the positive amount fills the from spinner, the amount field and
                  // fromAmount. Every other row fills the to side.
                  if (amount > 0) {
                     String envId = transactionAmounts.getString(
                           transactionAmounts.getColumnIndex("envelope_id"));
                     fromEnvelopeId = Integer.valueOf(envId); 
                     if (this.envelopeIds.contains(envId)) {
                        // The +1 skips the header row. For example, index 2 in envelopeIds is
                        // spinner position 3. An envelope that is not listed leaves the spinner
                        // unchanged.
                        fromSpinner.setSelection(this.envelopeIds.indexOf(envId)+1);
                     }
                     amountField.setText(this.amountFormat.format(amount));
                     fromAmount = amount;
                     fromUuid = transactionAmounts.getString(transactionAmounts.getColumnIndex("uuid"));
                  } else {
                     String envId = transactionAmounts.getString(
                           transactionAmounts.getColumnIndex("envelope_id"));
                     toEnvelopeId = Integer.valueOf(envId); 
                     if (this.envelopeIds.contains(envId)) {
                        toSpinner.setSelection(this.envelopeIds.indexOf(envId)+1);
                     }
                     toUuid = transactionAmounts.getString(transactionAmounts.getColumnIndex("uuid"));
                  }
               }
               transactionAmounts.close();
            }
            // Passes the transaction row, status and date to the Schedulable base to fill the
            // schedule views.
            this.bindSchedule(this.transactionCursor, status, transactionDate);
            updateDateField();
         }
      }
      loaded = true;
      // Reformats the date text from the selection for the user's pattern, replacing the
      // month-first text set above.
      updateDateField();
      this.setTitle(R.string.title_envelope_transfer_screen);
   }

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
      // Removes the calculator dialog before state is saved, so it is not restored without its
      // target field.
      removeDialogSafely(408);
	}
}
