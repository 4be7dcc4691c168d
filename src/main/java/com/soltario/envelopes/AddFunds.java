/*
 * Saves added funds as an income transaction once the Income base class reports a saved result. In
 * fund-transfer mode the whole amount goes to the income envelope, and otherwise per-envelope
 * allocations plus a sweep of any leftover are used. Envelope balances change at once only when
 * the entry isn't scheduled for the future, and a sync is then forced. In first-time setup the
 * screen hides the description, offers only two allocation modes, and pre-checks a schedule
 * matching the budget period. After saving, it advances the setup step and opens the main screen.
 */
package com.soltario.envelopes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.Util;

import java.util.ArrayList;
import java.util.Arrays;

public class AddFunds extends Income {

	@Override
    public final void onPause() {
    	super.onPause();

    	// resultSaved is read after super.onPause(), which runs first.
    	if (resultSaved){
 			String description = receiverInput.getText().toString();
            String notes = noteInput.getText().toString().replace("\n", "\r\n");
            String transDateString = Util.normalizeDate(this.dateText.getText().toString(), null, this.getDatePattern());
            String period = getSchedulePeriod();
            Integer numDays = this.getReminderDays();
            boolean futureSched = isScheduledInFuture();
            String status = ( futureSched ) ? "PENDING" : ""; 

			// In first-time setup with a schedule, the description becomes a template filled with
			// the label of the chosen period. The label is found by that period's index in
			// periodValues.
			if (firstTimeSetup && period != null) {
				description = String.format(getString(R.string.scheduled_income_first_template), periodLabels[Arrays.asList(periodValues).indexOf(period)]);
			}

			// Write the financial data to the database.
 			Integer accountId=-1;
 			if (app.useAccounts){
 				try{
 					accountId=Integer.parseInt(accountIds.get(selectedAccount));
 				} catch (Exception e){
 					Log.d("Income",e.getMessage());
 				}
 			}
            double toEnvelope;
            ArrayList<Integer> envelopes;
            ArrayList<Double> fromAmounts;
            ArrayList<Double> toAmounts;
            ArrayList<String> methodNames;
 			if (fundMethod.equals(AddFunds.this.getString(R.string.fund_transfer))){
 				// Create entry representing funding directly to unallocated.
 				envelopes=new ArrayList<Integer>(); //envelope ID collection
 				envelopes.add(dbAdapter.envelopes.getIncomeEnvelopeId());
 				fromAmounts=new ArrayList<Double>(); //amount collection
 				// The delta is the negative of the amount. For an amount of 100 the delta is -100,
 				// the target is 100, and the income envelope later grows by 100.
 				toEnvelope = -getAmountValue();
 				fromAmounts.add(toEnvelope);
 				toAmounts=new ArrayList<Double>(); //amount collection
 				toAmounts.add(getAmountValue());
 				methodNames=new ArrayList<String>(); //method names collection
 				methodNames.add("add");
 			} else {
 				// Save standard envelope allocations.
 				envelopes = getEnvelopeIdsByMethod();
 				fromAmounts = getEnvelopeDeltas();
 				toAmounts = getEnvelopeAmounts();
                methodNames = getMethodNames();
 				// If we have unallocated income, allocate it.
 				addSweepEntry(envelopes, fromAmounts, toAmounts, methodNames);
 			}
 			// The deltas are summed as given, so an addition enters the transaction with a
 			// negative total.
 			double deltaTotal = sumDoubles(fromAmounts);
            dbAdapter.transactions.insertIncome(deltaTotal, description, envelopes, fromAmounts, toAmounts, methodNames, accountId, notes, transDateString, status, period, numDays);
            // Future-scheduled income is stored as PENDING and leaves envelope amounts unchanged
            // for now.
            if (!futureSched) {
                for (int e=0;e<envelopes.size();e++){
                    dbAdapter.envelopes.addToCurrentAmount(envelopes.get(e), 0 - fromAmounts.get(e).doubleValue());
                }
            }
            // Force sync.
			Intent intent = new Intent(this, SyncService.class);
			intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
			startService(intent);
           
			if (firstTimeSetup) {
				SharedPreferences.Editor ed = app.appPreferences.edit();
				ed.putInt("get_started_step", 3);
				ed.commit();
				startActivity(new Intent(this, MainScreenActivity.class));
				setResult(RESULT_OK);
				finish();
			}
	    }
    }

	@Override
    public final void onResume() {
    	super.onResume();
    	// The description field is hidden but filled with a fixed text, so the saved entry still
    	// has a description.
    	if (firstTimeSetup) {
			receiverInput.setVisibility(View.GONE);
    		receiverInput.setText(getString(R.string.add_funds_first_description));
    		for (int i=0; i < envelopesList.getChildCount(); i++) {
    			View row = envelopesList.getChildAt(i);
    			View progress = row.findViewById(R.id.add_money_progress_bar);
    			if (progress != null) progress.setVisibility(View.VISIBLE);
    		}
    		String first_period_of_cycle = PeriodUtil.getOffsetText(app.appPreferences.getString("budget_period", "MON"));
    		// A null offset text leaves the schedule unchecked. Otherwise the checkbox is ticked
    		// and the spinner is set to that period without animation.
    		if (first_period_of_cycle != null) {
	    		scheduleCheckBox.setChecked(true);
	    		schedulePeriodSpinner.setSelection(Arrays.asList(periodValues).indexOf(first_period_of_cycle), false);
    		}
    	}
    	
    	if (savedState != null) {
    		restoreState();
    	}
	}

	@Override
	public final void onStart(){
		super.onStart();
		// In first time setup only the add and difference modes are offered.
		if (firstTimeSetup) {
			// The inherited list is cleared and refilled in place, because allocModes is the same
			// object as methodNames, so anything else holding that list sees only these two modes.
			ArrayList<String> allocModes = methodNames;
			allocModes.clear();
			allocModes.add(getString(R.string.income_method_fill));
			allocModes.add(getString(R.string.fund_until_full));
		} else {
			unallocatedToggleWrapper.setVisibility(View.GONE);
		}
	}
}
