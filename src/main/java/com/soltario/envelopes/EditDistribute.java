/*
 * Edits an existing income distribution: a parent "ALC" transaction row plus one child "ADJ" row
 * per envelope, including a balancing row for the income envelope. onStart binds and hides views,
 * and onResume fills the form from the stored rows (or from saved state). refreshEnvelopeRows then
 * shows how much unallocated money remains as the user edits. validateAndSave only sets
 * resultSaved; onPause does the writing. It reverts the old envelope balances, rewrites the parent
 * and children in one database transaction, applies the new balances and forces a sync. onDiscard
 * reverts balances and deletes the transaction instead.
 */
package com.soltario.envelopes;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.UUID;

public class EditDistribute extends Income {
	/**
	 * Envelope allocations as loaded in onResume, excluding the income envelope;
	 * refreshEnvelopeRows compares it with the user's current allocations.
	 */
	public BigDecimal allocatedTotal = BigDecimal.ZERO;
	/**
	 * Unallocated balance read from the envelopes table on every resume; it is the base for the
	 * remaining figure.
	 */
	public BigDecimal unallocatedAmount = BigDecimal.ZERO;
	public TextView unallocatedAmountView;
	public TextView unallocatedAvailableView;
	public TextView unallocatedRemainingView;
	public String transactionUuid;
	public Cursor transactionCursor;
	/**
	 * Creation date of the loaded transaction, kept across state saves and passed to bindSchedule.
	 */
	public Date oldDate;

	@Override
	public final void restoreState() {
		super.restoreState();
		paymentStatus = savedState.getString("STATUS");
		transactionUuid = savedState.getString("UUID");
		oldDate = (Date) savedState.getSerializable("OLD_DATE");
		allocatedTotal = (BigDecimal) savedState.getSerializable("ALLOCATED_TOTAL");
		transactionCursor = dbAdapter.transactions.queryByUuid(transactionUuid);
		if(transactionCursor != null) {
			transactionCursor.moveToNext();
		}
	}
	
	@Override
	public final void onDiscard() {
		// Only non-pending transactions ever had their child amounts applied to envelope balances
		// (see onPause), so only those need reverting before deletion.
		if(!"PENDING".equals(paymentStatus)) {
			// undo envelope changes
			revertAllocations();
		}
		dbAdapter.transactions.deleteTransaction(transactionUuid);
		Intent intentSync = new Intent(this, SyncService.class);
		intentSync.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
		startService(intentSync);
	}
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.delete_button, menu);
		return true;
	}
	@Override
	public final void refreshEnvelopeRows() {
		super.refreshEnvelopeRows();
		if(!"PENDING".equals(paymentStatus)) {
			// When we are editing the income, we disregard the displayed total amount, and compare the allocated envelope amounts with the new ones(including the modifications the user made)
			BigDecimal newAllocation = sumEnvelopeAllocations();
			unallocatedAmountView.setText(amountFormatter.format(newAllocation.doubleValue()));
			// Example: with 100 allocated at load and 120 allocated now, change is -20, so an
			// unallocated balance of 50 leaves 30 (green); allocating 160 would leave -10 (red).
			BigDecimal change = allocatedTotal.subtract(newAllocation);
			BigDecimal remainingUnallocated = unallocatedAmount.add(change);
			unallocatedRemainingView.setText(amountFormatter.format(remainingUnallocated.doubleValue()));
			int color = getResources().getColor((remainingUnallocated.compareTo(BigDecimal.ZERO) < 0 ? R.color.bar_red : R.color.green));
			unallocatedRemainingView.setTextColor(color);			
		}
	}
	@Override
	public final void updateSweepText() {
		// Sweeping does not apply when editing a distribution, so the sweep header and row stay
		// hidden.
		sweepHeader.setVisibility(View.GONE);
		sweepRow.setVisibility(View.GONE);
	}
	@Override
	public final void onPause() {
		super.onPause();
		// -1 fills both envelope_id and account_id on the parent, and account_id on every child.
		Integer noAccountId = -1;
		// resultSaved is set only by a successful validateAndSave, so leaving the screen any other
		// way writes nothing.
		if(resultSaved) {
			// Update income
			String recipient = receiverInput.getText().toString();
			// Existing CRLF pairs are first collapsed to LF so the second replace does not turn
			// them into CR CR LF.
			String description = noteInput.getText().toString().replace("\r\n", "\n").replace("\n", "\r\n");
			String dateString = Util.normalizeDate(dateText.getText().toString(), null, getDatePattern());
			Date enteredDate = Util.parseDateTime(dateString);
			String schedule = getSchedulePeriod();
			Integer reminderDays = getReminderDays();
			
			ArrayList<Integer> inputEnvelopeIds = getEnvelopeIdsByMethod();
			ArrayList<Double> inputCurrentDeltas = getEnvelopeDeltas();
			ArrayList<Double> inputAmountSpecifieds = getEnvelopeAmounts();
			ArrayList<String> methods = getMethodNames();
			// Reverting first lets the new child amounts be applied from a clean balance; a
			// pending income had no balances applied, so there is nothing to undo.
			if(!"PENDING".equals(paymentStatus)) {
				// If the original transaction wasn't PENDING, restore envelope balances so that we can update them with the new amounts
				revertAllocations();
			}
			else if(enteredDate.before(new Date())) {
				// If a pending income was converted to a normal one, we won't pretend that it was linked to a future transaction
				paymentStatus = "";
			}
			// The income envelope gets the negated total so the children net to zero; for example,
			// deltas of 30 and 20 give a total of 50 and an income row of -50 with amt_specified
			// 50.
			double totalAmount = sumDoubles(inputCurrentDeltas);
			inputEnvelopeIds.add(dbAdapter.envelopes.getIncomeEnvelopeId());
			inputCurrentDeltas.add(0.0 - totalAmount);
			inputAmountSpecifieds.add(totalAmount);
			methods.add("add");
			
			// Update the parent income row and recreate its envelope adjustments
			AbstractObject transactions = dbAdapter.transactions;
			ContentValues values = new ContentValues();
			values.put("uuid", transactionUuid);
			values.put("amount", totalAmount);
			values.put("receiver", recipient);
			values.put("envelope_id", noAccountId);
			values.put("account_id", noAccountId);
			values.put("description", description);
			values.put("created", dateString);
			values.put("status", paymentStatus);
			values.put("schedule", schedule);
			values.put("reminder", reminderDays);
			values.put("type", "ALC");
			values.put("need_to_sync", 1);
			values.put("modified", Util.nowUtc());
			// The parent update, deletion of the old children and insertion of fresh ones share
			// one database transaction; if anything throws before setTransactionSuccessful,
			// endTransaction rolls all of it back.
			try {
				transactions.db.beginTransaction();
				transactions.db.update("transactions", values, "uuid = ? ", new String[] {transactionUuid});
				transactions.db.delete("transactions", "parent_id = ? ", new String[] {transactionUuid});
				for(int i = 0; i < inputEnvelopeIds.size(); i++) {
					Integer envelopeId = inputEnvelopeIds.get(i);
					Double currentDelta = inputCurrentDeltas.get(i);
					Double amountSpecified = inputAmountSpecifieds.get(i);
					String method = methods.get(i);
					// Each save gives every child a new UUID because the old child rows were
					// deleted just above.
					String childUuid = UUID.randomUUID().toString();
					ContentValues childValues = new ContentValues();
					childValues.put("uuid", childUuid);
					childValues.put("amount", currentDelta);
					childValues.put("receiver", recipient);
					childValues.put("envelope_id", envelopeId);
					childValues.put("account_id", noAccountId);
					childValues.put("amt_specified", amountSpecified);
					childValues.put("rule_type", method);
					childValues.put("description", description);
					childValues.put("created", dateString);
					childValues.put("status", paymentStatus);
					childValues.put("parent_id", transactionUuid);
					childValues.put("type", "ADJ");
					childValues.put("modified", Util.nowUtc());
					transactions.db.insert("transactions", null, childValues);
				}
				transactions.db.setTransactionSuccessful();
			} finally {
				transactions.db.endTransaction();
			}
			// Subtracting each stored delta here mirrors revertAllocations, which adds the stored
			// child amount back, so a later edit or discard can undo exactly this change.
			if(!"PENDING".equals(paymentStatus)) {
				for(int i = 0; i < inputEnvelopeIds.size(); i++) {
					dbAdapter.envelopes.addToCurrentAmount(inputEnvelopeIds.get(i), 0.0 - inputCurrentDeltas.get(i));
				}
			}
			
			// Sync data with server
			Intent intentSync = new Intent(this, SyncService.class);
			intentSync.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
			startService(intentSync);
		}
		
		// Closed on every pause, saved or not; restoreState and onResume requery it.
		if(transactionCursor != null && !transactionCursor.isClosed()) {
			transactionCursor.close();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		Log.w("Income", "onResume() EditDistribute");
		unallocatedAmount = BigDecimal.valueOf(dbAdapter.envelopes.getUnallocatedTotal());
		unallocatedAmountView.setText(amountFormatter.format(0d));
		unallocatedAvailableView.setText(amountFormatter.format(unallocatedAmount));
		unallocatedRemainingView.setText(amountFormatter.format(unallocatedAmount));
		int color = getResources().getColor((unallocatedAmount.compareTo(BigDecimal.ZERO) < 0 ? R.color.bar_red : R.color.green));
		unallocatedRemainingView.setTextColor(color);
		
		amountWrapper.setVisibility(View.GONE);
		unallocatedAmountWrapper.setVisibility(View.VISIBLE);
		// The funding source is fixed to the unallocated balance.
		setFundMethod(getString(R.string.fund_unallocated), true);
		
		transactionUuid = getIntent().getStringExtra("uuid");
		
		updateDate(false);
		
		// With saved state, the stored rows are not read again; restoreState only recovers the
		// fields and the cursor.
		if(savedState != null) {
			restoreState();
			return;
		}

		transactionCursor = dbAdapter.transactions.queryByUuid(transactionUuid);
		if(transactionCursor != null && transactionCursor.moveToNext()) {
			// Initialize income info
			receiverInput.setText(transactionCursor.getString(transactionCursor.getColumnIndex("receiver")));
			oldDate = Util.parseDateTime(transactionCursor.getString(transactionCursor.getColumnIndex("created")));
			calendar.setTime(oldDate);
			selectedYear = calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH);
			selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
			noteInput.setText(transactionCursor.getString(transactionCursor.getColumnIndex("description")));
			paymentStatus = transactionCursor.getString(transactionCursor.getColumnIndex("status"));
			
			// Prepare data binding
			int incomeId = dbAdapter.envelopes.getIncomeEnvelopeId();
			
			allocatedTotal = BigDecimal.ZERO;
			Cursor envelopesCursor = null;
			// A pending income keeps its split in a remembered rule set, linked by
			// remembered_set_id and stored in amt_specified; otherwise the split is read from the
			// child ADJ rows' signed amounts.
			if("PENDING".equals(paymentStatus)) {
				int remSetId = transactionCursor.getInt(transactionCursor.getColumnIndex("remembered_set_id"));
				envelopesCursor = dbAdapter.rememberedRules.getRulesForSet(remSetId);
			}
			else {
				envelopesCursor = dbAdapter.transactions.queryByParentId(transactionUuid);
			}
			if(envelopesCursor != null) {	// Safe check for SQL queries
				int envIdIndex = -1, amountIndex = -1;
				if("PENDING".equals(paymentStatus)) {
					envIdIndex = envelopesCursor.getColumnIndex("envelope_id");
					amountIndex = envelopesCursor.getColumnIndex("amt_specified");
				}
				else {
					envIdIndex = envelopesCursor.getColumnIndex("envelope_id");
					amountIndex = envelopesCursor.getColumnIndex("amount");
				}
				while(envelopesCursor.moveToNext()) {
					int envId= envelopesCursor.getInt(envIdIndex);
					double amount = envelopesCursor.getDouble(amountIndex);
					// The income envelope row only balances the children, so it is neither shown
					// nor counted.
					if(envId != incomeId) {
						if("PENDING".equals(paymentStatus)) {
							loadEnvelope(envId, envelopesCursor.getString(envelopesCursor.getColumnIndex("type")), amount);
							allocatedTotal = allocatedTotal.add(BigDecimal.valueOf(amount));
						}
						else {
							// Stored child amounts are negated for both the action and the total;
							// children of -30 and -20 give allocatedTotal 50.
							setEnvelopeAction(-amount, R.id.add_specific, envId);
							allocatedTotal = allocatedTotal.subtract(BigDecimal.valueOf(amount));
						}
					}
				}
				envelopesCursor.close();
			}
			
			if(paymentStatus.equals("PENDING")) {
				unallocatedAmountWrapper.setVisibility(View.GONE);			
			}
			else {
				unallocatedAmountView.setText(amountFormatter.format(allocatedTotal.doubleValue()));
			}
			
			// Statuses "REC" and "CLR" each show their own message above the form.
			if("REC".equals(paymentStatus) || "CLR".equals(paymentStatus)) {
				findViewById(R.id.trans_message_header).setVisibility(View.VISIBLE);
				TextView transactionMessage = (TextView) findViewById(R.id.trans_message_text);
				if("REC".equals(paymentStatus)) transactionMessage.setText(R.string.rec_message);
				else transactionMessage.setText(R.string.clr_message);
			}
			
			// Called again now that selectedYear, selectedMonth and selectedDay come from the
			// stored date.
			updateDate(true);
			bindSchedule(transactionCursor, paymentStatus, oldDate);
			
			detailsContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putString("STATUS", paymentStatus);
		outState.putString("UUID", transactionUuid);
		outState.putSerializable("OLD_DATE", oldDate);
		outState.putSerializable("ALLOCATED_TOTAL", allocatedTotal);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// onStart precedes onResume, so the view fields bound here are set before onResume writes
		// to them.
		fillEnvelopesHeader.setText(R.string.add_envelopes_header);
		((TextView) findViewById(R.id.fund_label_from)).setText(R.string.notify_from);
		receiverInput.setHint(2131820757);
		
		unallocatedAmountView = (TextView) findViewById(R.id.unallocated_amount);
		unallocatedAvailableView = (TextView) findViewById(R.id.unallocated_available);
		unallocatedRemainingView = (TextView) findViewById(R.id.unallocated_remaining);
		
		// The total is derived from the envelope rows, so the amount, account, method and funding
		// toggles are hidden.
		amountWrapper.setVisibility(View.GONE);
		accountRow.setVisibility(View.GONE);
		methodRow.setVisibility(View.GONE);
		fundToggleWrapper.setVisibility(View.GONE);
		
		unallocatedToggleWrapper.setVisibility(View.GONE);
	}

	@Override
	public final void validateAndSave() {
		// Only the receiver is checked; the form is saved later, in onPause, once resultSaved is
		// true.
		HashSet<ValidationError> errors = new HashSet<>();
		// Receiver
		if(receiverInput.getText().toString().length() == 0) {
			errors.add(ValidationError.RECEIVER);
		}
		
		if(errors.isEmpty()) {
			resultSaved = true;
			setResult(RESULT_OK);
			showToast(ToastType.POSITIVE);
			finish();
			return;
		}
		else if(errors.size() > 1) {
			app.showToast(R.string.error_saving_transaction);
			return;
		}
		
		ValidationError error = errors.iterator().next();
		switch(error) {
		case RECEIVER:
			app.showToast(R.string.enter_receiver);
			receiverInput.requestFocus();
			break;
		default:
			app.showToast(R.string.error_saving_transaction);
		}
	}
		
	/**
	 * Adds each child's stored amount, income envelope row included, back to its envelope; it must
	 * run while the children still exist, so callers use it before deleting or replacing them.
	 */
	public final void revertAllocations() {
		Cursor children = dbAdapter.transactions.queryByParentId(transactionUuid);
		if(children != null) {
			while(children.moveToNext()) {
				int envId = children.getInt(children.getColumnIndex("envelope_id"));
				double amount = children.getDouble(children.getColumnIndex("amount"));
				dbAdapter.envelopes.addToCurrentAmount(envId, amount);
			}
			children.close();
		}
	}

}
