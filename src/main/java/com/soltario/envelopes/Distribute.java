/*
 * Moves unallocated money into envelopes by reusing the Income screen and hiding its amount,
 * account, method, fund-toggle and sweep rows. onStart relabels the form and finds the three
 * unallocated text views. onResume loads the available unallocated total and resets the display,
 * and each envelope-row refresh shows the allocated sum and what would remain. validateAndSave
 * checks only for a receiver, then marks the result saved and finishes. onPause, which follows,
 * writes the allocation and its per-envelope adjustments, updates balances and requests a sync.
 */
package com.soltario.envelopes;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.Util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Distribute extends Income {
	
	
	public TextView unallocatedAmount;
	public TextView unallocatedAvailable;
	public TextView unallocatedRemaining;
	/**
	 * Holds the unallocated total loaded in onResume; it stays zero until then.
	 */
	public BigDecimal availableBalance = BigDecimal.ZERO;
	
	@Override
	public final void refreshEnvelopeRows() {
		super.refreshEnvelopeRows();
		
		BigDecimal unallocated = sumEnvelopeAllocations();
		unallocatedAmount.setText(amountFormatter.format(unallocated.doubleValue()));

		// Example: 200 available with allocations summing to 250 leaves -50, shown in red;
		// allocations of 150 leave 50, shown in green.
		BigDecimal unallocatedRemainingAmount = availableBalance.subtract(unallocated);
		unallocatedRemaining.setText(amountFormatter.format(unallocatedRemainingAmount.doubleValue()));
		// Set the color green or red depending on whether the value is negative
		int remainingColor = getResources().getColor(
				unallocatedRemainingAmount.compareTo(BigDecimal.ZERO) < 0 ? R.color.bar_red : R.color.green);
		unallocatedRemaining.setTextColor(remainingColor);
	}

	@Override
	public final void updateSweepText(){
		// Sweeping does not apply here, so both its header and its row stay hidden.
		sweepHeader.setVisibility(View.GONE);
		sweepRow.setVisibility(View.GONE);
	}
	
	
	@Override
	public final void validateAndSave(){
		final Set<ValidationError> errors = new HashSet<>();

		// The receiver is the only field checked on this screen.
		if (receiverInput.getText().toString().length() == 0) {
			errors.add(ValidationError.RECEIVER);
		}

		if (!errors.isEmpty()) {

			if (errors.size() > 1) {
				app.showToast(R.string.validate_multiple_errors);
			} else {
				switch (errors.iterator().next()) {
				case RECEIVER:
					app.showToast(R.string.validate_no_receiver_error);
					receiverInput.requestFocus();
					break;
				default:
					// Should never get here
					app.showToast(R.string.validate_multiple_errors);
					break;
				}
			}
		} else {
			// No errors.

			resultSaved = true;
			// -1 is Activity.RESULT_OK.
			this.setResult(-1);

			this.showToast(ToastType.POSITIVE);

			// Finishing leads to onPause, where the data is written because resultSaved is now
			// true.
			this.finish();

		}
	}
	

	@Override
	public final void onPause() {
		super.onPause();
		final Integer noId = -1;
		// Nothing is written when the screen is left without a successful validateAndSave.
		if(this.resultSaved){
			final String receiver = receiverInput.getText().toString();
			String note = noteInput.getText().toString();
			// Notes are stored with carriage returns before line breaks
			note = note.replace("\n","\r\n");
			
			final String date = Util.normalizeDate(dateText.getText().toString(), null,
					getDatePattern());

			String schedule = this.getSchedulePeriod();
			Integer reminder = this.getReminderDays();
			final boolean futureIncome = this.isScheduledInFuture();
			// Entries dated in the future are stored as PENDING; the rest get an empty status.
			final String updatedStatus;
			if(futureIncome){
				updatedStatus = "PENDING";
			}
			else{
				updatedStatus = "";
			}
			ArrayList<Integer> envelopes = getEnvelopeIdsByMethod();
			ArrayList<Double> deltas = getEnvelopeDeltas();
			ArrayList<Double> specified = getEnvelopeAmounts();
			ArrayList<String> methods = getMethodNames();
			
			// Total of all envelope deltas
			double accountGain = sumDoubles(deltas);

			// take the distributed total out of the unallocated envelope
			envelopes.add(dbAdapter.envelopes.getIncomeEnvelopeId());
			// The income envelope gets one extra entry that offsets the total. Deltas of 30 and 20
			// give accountGain 50, so it receives delta -50, specified amount 50 and method "add".
			deltas.add(0-accountGain);
			specified.add(accountGain);
			methods.add("add");

			final AbstractObject transactionDao = dbAdapter.transactions;
			final Integer needToSync = 1;
			final String parentUuid = UUID.randomUUID().toString();
			final ContentValues allocationValues = new ContentValues();
			// The parent allocation row carries the total, with envelope and account set to -1.
			// Each adjustment points back to it through parent_id.
			allocationValues.put("uuid", parentUuid);
			allocationValues.put("amount", accountGain);
			allocationValues.put("receiver", receiver);
			allocationValues.put("envelope_id", noId);
			allocationValues.put("account_id", noId);
			allocationValues.put("description", note);
			allocationValues.put("created", date);
			allocationValues.put("status", updatedStatus);
			allocationValues.put("schedule", schedule);
			allocationValues.put("reminder", reminder);
			allocationValues.put("type", "ALC");
			allocationValues.put("need_to_sync", needToSync);
			allocationValues.put("modified", Util.nowUtc());
			allocationValues.put("need_to_sync", needToSync);
			try {
				// All inserts share one database transaction. If any insert throws before
				// setTransactionSuccessful, endTransaction rolls them all back.
				transactionDao.db.beginTransaction();
				transactionDao.db.insert("transactions", null, allocationValues);
				// One adjustment per envelope, linked to the allocation by its uuid
				for (int i = 0; i < envelopes.size(); i++) {
					final Integer envelopeId = envelopes.get(i);
					final Double delta = deltas.get(i);
					final Double amountSpecified = specified.get(i);
					final String ruleType = methods.get(i);
					final ContentValues adjustmentValues = new ContentValues();
					adjustmentValues.put("uuid", UUID.randomUUID().toString());
					adjustmentValues.put("amount", delta);
					adjustmentValues.put("receiver", receiver);
					adjustmentValues.put("envelope_id", envelopeId);
					adjustmentValues.put("account_id", noId);
					adjustmentValues.put("amt_specified", amountSpecified);
					adjustmentValues.put("rule_type", ruleType);
					adjustmentValues.put("description", note);
					adjustmentValues.put("created", date);
					adjustmentValues.put("status", updatedStatus);
					adjustmentValues.put("type", "ADJ");
					adjustmentValues.put("parent_id", parentUuid);
					adjustmentValues.put("modified", Util.nowUtc());
					transactionDao.db.insert("transactions", null, adjustmentValues);
				}
				transactionDao.db.setTransactionSuccessful();
			} finally {
				transactionDao.db.endTransaction();
			}

			// Pending entries leave envelope balances untouched. Otherwise each envelope, the
			// income one included, changes by its negated delta, and these updates run after the
			// transaction, outside it.
			if (!futureIncome) {
				for(int i=0;i < envelopes.size();i++){
					dbAdapter.envelopes.addToCurrentAmount(envelopes.get(i), 0-deltas.get(i));
				}
			}

			// Call SyncService to initiate a synchronization.
			final Intent intent = new Intent(this, SyncService.class);
			// The extra asks the sync service for a forced run.
			intent.putExtra(
					"com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC",
					true);
			startService(intent);
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Remaining starts equal to the full available balance, because nothing has been allocated
		// yet.
		availableBalance = BigDecimal.valueOf(dbAdapter.envelopes.getUnallocatedTotal());
		
		unallocatedAmount.setText(amountFormatter.format(0.0));
		unallocatedAvailable.setText(amountFormatter.format(availableBalance));
		unallocatedRemaining.setText(amountFormatter.format(availableBalance));
		int remainingColor = getResources().getColor(
				availableBalance.compareTo(BigDecimal.ZERO) < 0 ? R.color.bar_red : R.color.green);
		unallocatedRemaining.setTextColor(remainingColor);

		// Amount field is always hidden on this view
		amountWrapper.setVisibility(View.GONE);
		// The unallocated amount row is shown instead
		unallocatedAmountWrapper.setVisibility(View.VISIBLE);
		
		// Method field is always the one with per-envelope amounts
		setFundMethod(getString(R.string.fund_unallocated), true);

		updateDate(false);
		
		// Override defaults if views were saved from previous input
		if (savedState != null) {
			// restoreState runs last, so saved input overrides the defaults set above.
			restoreState();
		}
	
	}

	@Override
	public final void onStart() {
		super.onStart();

		// Label the "allocated" heading appropriately
		fillEnvelopesHeader.setText(R.string.distribute_envelopes_allocated);

		// Find and label the account text field appropriately
		final TextView amountLabel = (TextView) findViewById(R.id.fund_label_from);
		amountLabel.setText(R.string.string_from);
		
		// Set the hint of the receiver text field
		receiverInput.setHint(R.string.distribute_from_hint);

		// Get text handles of the unallocated amount rows
		unallocatedAmount = (TextView) findViewById(R.id.unallocated_amount);
		// These views are found in onStart, which runs before onResume, where they are first
		// written.
		unallocatedAvailable = (TextView) findViewById(R.id.unallocated_available);
		unallocatedRemaining = (TextView) findViewById(R.id.unallocated_remaining);
		
		amountWrapper.setVisibility(View.GONE);
		accountRow.setVisibility(View.GONE);
		methodRow.setVisibility(View.GONE);
		fundToggleWrapper.setVisibility(View.GONE);
	}

}
