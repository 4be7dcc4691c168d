/*
 * Edits an existing income transaction, found by the "uuid" intent extra. onResume loads the
 * parent row and either its envelope rows or, for a pending income, its remembered rule set into
 * the inherited form, adding the income's account to the list if it is missing. When resultSaved
 * is set, onPause first undoes the old balances for a non-pending income. It then rewrites the
 * parent row, replaces its ADJ child rows inside one database transaction, reapplies balances for
 * a non-pending income and requests a forced sync. The field c holds the parent row from onResume
 * or restoreState until onPause closes it, and revertBalances reads the old account and amount
 * from it.
 */
package com.soltario.envelopes;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.Util;
import com.nullwire.trace.DefaultExceptionHandler;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class EditIncome extends Income {
  /**
   * Bundle keys that onSaveInstanceState writes and restoreState reads back.
   */
  private static final String STATUS = "STATUS";
  
  private static final String UUID = "UUID";
  
  private static final String OLD_DATE = "OLD_DATE";
  
  public String uuid;
  
  /**
   * Cursor on the parent transaction row, opened and positioned by moveToNext in onResume or
   * restoreState; revertBalances reads account_id and amount from it, so it must still sit on that
   * row.
   */
  public Cursor c;
  
  /**
   * Created date parsed from the stored row; onPause passes it to Util.normalizeDate and onResume
   * passes it to bindSchedule.
   */
  public Date oldDate;
  
  /**
   * Rebuilds state after recreation: it reinserts the income's own account, lets the superclass
   * restore its saved fields, then reads status, uuid and old date and reopens c.
   */
  @Override
  public final void restoreState() {
    // The income's own account goes back at index 0 first, where onResume put it, so the saved
    // account position points at the same account again.
    Cursor own = this.dbAdapter.transactions.queryByUuid(this.savedState.getString(UUID));
    // The account is added only when accounts are in use and its id is not already listed;
    // accountIds holds strings, so the id is compared as a string.
    if (own != null && own.moveToNext() && app.useAccounts
        && !accountIds.contains(own.getString(own.getColumnIndex("account_id")))) {
      addAccount(own.getInt(own.getColumnIndex("account_id")));
    }
    if (own != null) {
      own.close();
    }
    super.restoreState();
    this.paymentStatus = this.savedState.getString(STATUS);
    this.uuid = this.savedState.getString(UUID);
    this.oldDate = (Date) this.savedState.getSerializable(OLD_DATE);
    
    // c is reopened here because onPause closed it, and a later onPause or onDiscard needs it on
    // the parent row.
    this.c = this.dbAdapter.transactions.queryByUuid(this.uuid);
    if (this.c != null) {
      this.c.moveToNext();
    }    
  }
  
  /**
   * Deletes the income and requests a forced sync. Balances are reverted first only when the
   * income is not pending, because onPause applies balances only for non-pending incomes.
   */
  @Override
  public final void onDiscard() {
    // Revert the original balances
    if (!"PENDING".equals(this.paymentStatus)) {
      revertBalances();
    }    
    this.dbAdapter.transactions.deleteTransaction(this.uuid);
    
    Intent syncIntent = new Intent(this, SyncService.class);
    syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
    startService(syncIntent);
  }
  
  /**
   * Inserts an account that is not in the selectable list at index 0. It is labelled as the
   * starting balance when its type is START, and as a missing account otherwise, including when
   * the lookup returns null. extraAccountCount is set to 1 on each call.
   */
  public final void addAccount(int id) {
    Cursor acctC = this.dbAdapter.accounts.getAccountById(true, id);
    String type = null;
    if (acctC != null) {
      type = acctC.getString(acctC.getColumnIndex("type"));
      acctC.close();
    }
    String startLabel = null;
    if ("START".equals(type)) {
      startLabel = getString(R.string.starting_balance);
    } else {
      startLabel = getString(R.string.missing_account);
    }
    this.accountNames.add(0, startLabel);
    this.accountIds.add(0, String.valueOf(id));
    this.extraAccountCount = 1;
    return;
  }
  
  /**
   * Undoes what onPause applied: each child row's amount is added back to its envelope, and the
   * parent amount goes to the account. Example: an income of 100 stored as -100 with splits -60
   * and -40. onPause added 60 and 40 to the envelopes and 100 to the account, so here -60, -40 and
   * -100 cancel them.
   */
  public final void revertBalances() {
    Cursor c = this.dbAdapter.transactions.queryByParentId(this.uuid);
    if (c != null) {
      while (c.moveToNext()) {
        final int envId = c.getInt(c.getColumnIndex("envelope_id"));
        final double amount = c.getDouble(c.getColumnIndex("amount"));

        dbAdapter.envelopes.addToCurrentAmount(envId, amount);
      }
      c.close();
    }

    // Revert to original
    dbAdapter.accounts.adjustBalance(
        this.c.getInt(
            this.c.getColumnIndex("account_id")),
            this.c.getDouble(this.c.getColumnIndex("amount"))
                );    
  }
  
  /**
   * The uuid comes from the launching intent; after recreation, restoreState overwrites it with
   * the saved value.
   */
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent i = getIntent();
    this.uuid = i.getStringExtra("uuid");
  }
  
  /**
   * Adds the delete button to the inherited menu; returning true lets the menu be shown.
   */
  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.delete_button, menu);
    
    return true;
  }
  
  /**
   * Writes the edit back only when resultSaved is set; c is closed in every case.
   */
  @Override
  public final void onPause() {
    super.onPause();

    if (resultSaved) {
      // Save changes
      final String receiver = receiverInput.getText().toString();    
      final String created = dateText.getText().toString();

      String note = noteInput.getText().toString();
      
      // Fix unix line endings in notes
      note = note.replace("\r\n", "\n").replace("\n", "\r\n");

      // createdNorm, not the raw field text, is parsed, compared with the current time, and stored
      // on the parent and on every split.
      final String createdNorm = Util.normalizeDate(created, oldDate, getDatePattern());
      final Date createdDate = Util.parseDateTime(createdNorm);        
      final String schedule = getSchedulePeriod();
      final Integer reminder = getReminderDays();

      // -1 stays when accounts are off, or when parsing the selected entry fails; that failure is
      // only logged.
      Integer accountId = -1;
      
      if (app.useAccounts) {
        try {
          accountId = Integer.parseInt(accountIds.get(selectedAccount));
        } catch (Exception e) {
          Log.d("Income", e.getMessage());
        }
      }

      // Parent amount is the sum of the split deltas: splits -60 and -40 give -100, the negative
      // of the income that onResume displays.
      double amount = 0;

      final ArrayList<Integer> envelopeIds;
      final ArrayList<Double> amounts;
      final ArrayList<Double> specifiedAmounts;
      final ArrayList<String> ruleTypes;

      // Deposit-only becomes a single split to the unallocated envelope. An income of 100 gives
      // amounts [-100], specified amounts [100], and a parent amount of -100.
      if (fundMethod.equals(getString(R.string.fund_transfer))) {
        envelopeIds = new ArrayList<Integer>();
        amounts = new ArrayList<Double>();
        specifiedAmounts = new ArrayList<Double>();
        ruleTypes = new ArrayList<String>();

        envelopeIds.add(dbAdapter.envelopes.getIncomeEnvelopeId());
        amounts.add(-this.getAmountValue());        
        specifiedAmounts.add(this.getAmountValue());
        ruleTypes.add("add");
      } else {
        envelopeIds = this.getEnvelopeIdsByMethod();        
        amounts = this.getEnvelopeDeltas();
        specifiedAmounts = this.getEnvelopeAmounts();
        ruleTypes = this.getMethodNames();
        addSweepEntry(envelopeIds, amounts, specifiedAmounts, ruleTypes);
      }

      int j = 0;
      for (; j < envelopeIds.size(); j++) {
        amount += amounts.get(j);
      }

      // A pending income has no applied balances to undo. A pending one whose date has already
      // passed has its status cleared, so the block after the write applies its balances.
      if (!"PENDING".equals(this.paymentStatus)) {
        revertBalances();
      } else {
        if (createdDate.before(new Date())) {
          this.paymentStatus = "";
        }
      }

      AbstractObject transactions = this.dbAdapter.transactions;

      // Remember the receiver as a sender; insert failures are ignored
      try {
        // insertOrThrow raises SQLException when the sender cannot be inserted; it is swallowed so
        // the save goes on.
        ContentValues senderValues = new ContentValues();
        senderValues.put("sender", receiver);
        transactions.adapter.senders.db.insertOrThrow("senders", null, senderValues);
      } catch (SQLException e) {
      }

      // Parent row: envelope_id -1, type INC, marked need_to_sync so the forced sync picks it up.
      ContentValues values = new ContentValues();
      values.put("uuid", this.uuid);
      values.put("amount", amount);
      values.put("receiver", receiver);
      values.put("envelope_id", -1);
      values.put("account_id", accountId);
      values.put("description", note);
      values.put("created", createdNorm);
      values.put("status", paymentStatus);
      values.put("schedule", schedule);
      values.put("reminder", reminder);
      values.put("type", "INC");
      values.put("need_to_sync", 1);
      values.put("modified", Util.nowUtc());

      // The update, the delete of the old children and the inserts share one database transaction;
      // endTransaction in finally rolls everything back unless setTransactionSuccessful was
      // reached. Each save gives the splits new random uuids.
      try {
        transactions.db.beginTransaction();
        transactions.db.update("transactions", values, "uuid = ? ", new String[] { this.uuid });
        // Replace the envelope adjustments belonging to this income
        transactions.db.delete("transactions", "parent_id = ? ", new String[] { this.uuid });
        for (j = 0; j < envelopeIds.size(); j++) {
          ContentValues split = new ContentValues();
          split.put("uuid", java.util.UUID.randomUUID().toString());
          split.put("amount", amounts.get(j));
          split.put("receiver", receiver);
          split.put("envelope_id", envelopeIds.get(j));
          split.put("account_id", accountId);
          split.put("amt_specified", specifiedAmounts.get(j));
          split.put("rule_type", ruleTypes.get(j));
          split.put("description", note);
          split.put("created", createdNorm);
          split.put("status", paymentStatus);
          split.put("parent_id", this.uuid);
          split.put("type", "ADJ");
          split.put("modified", Util.nowUtc());
          transactions.db.insert("transactions", null, split);
        }
        transactions.db.setTransactionSuccessful();
      } finally {
        transactions.db.endTransaction();
      }

      // Balances change only after the rows are written, and only for non-pending incomes. The
      // account gets the new amount that revertBalances took the old one off for.
      if (!"PENDING".equals(this.paymentStatus)) {
        for (j = 0; j < envelopeIds.size(); j++) {
          dbAdapter.envelopes.addToCurrentAmount(envelopeIds.get(j), -amounts.get(j));
        }
        dbAdapter.accounts.adjustBalance(accountId, -amount);
      }            

      Intent syncIntent = new Intent(this, SyncService.class);
      syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
      startService(syncIntent);
    }
    
    // Closing here is why restoreState and onResume reopen c.
    if (c != null && !c.isClosed()) {
      c.close();
    }
  }
  
  /**
   * These values let restoreState rebuild the same edit after the activity is recreated.
   */
  @Override
  public final void onSaveInstanceState(Bundle outState) {
    outState.putString(STATUS, this.paymentStatus);
    outState.putString(UUID, this.uuid);
    outState.putSerializable(OLD_DATE, this.oldDate);
    super.onSaveInstanceState(outState);
  }

  /**
   * With saved state, only restoreState runs; otherwise the form is filled from the database.
   */
  @Override
  public final void onResume() {
    super.onResume();

    if (savedState != null) {
      restoreState();
    } else {
      this.c = this.dbAdapter.transactions.queryByUuid(this.uuid);      
      if (c != null && c.moveToNext()) {
        receiverInput.setText(c.getString(c.getColumnIndex("receiver")));        
        ignoreAmountChanges = false;
        // The stored amount is negative, so it is shown negated: -100 is displayed as 100.
        amountInput.setText(
            amountParser.format(
                -(c.getDouble(c.getColumnIndex("amount")))));
        ignoreAmountChanges = true;
        oldDate = Util.parseDateTime(c.getString(c.getColumnIndex("created")));
        // The stored date seeds the calendar, and the date picker's year, month and day come from
        // it.
        calendar.setTime(oldDate);        
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DATE);

        noteInput.setText(c.getString(c.getColumnIndex("description")));
        paymentStatus = c.getString(c.getColumnIndex("status"));

        final Cursor rows;

        // A pending income's envelopes come from its remembered rule set using amt_specified.
        // Otherwise they come from the child rows using amount.
        if ("PENDING".equals(paymentStatus)) {
          int rsId = c.getInt(c.getColumnIndex("remembered_set_id"));
          rows = dbAdapter.rememberedRules.getRulesForSet(rsId);          
        } else {
          rows = dbAdapter.transactions.queryByParentId(this.uuid);
        }

        if (rows != null) {
          double sweep = 0d;
          boolean hasSweep = false;

          final int env_col;
          final int amt_col;

          if ("PENDING".equals(paymentStatus)) {
            env_col = rows.getColumnIndex("envelope_id");
            amt_col = rows.getColumnIndex("amt_specified");
          } else {
            env_col = rows.getColumnIndex("envelope_id");
            amt_col = rows.getColumnIndex("amount");
          }
          
          // Each row's envelope is looked up; a missing envelope is reported through the exception
          // handler and not loaded.
          while (rows.moveToNext()) {
            int envelopeId = rows.getInt(env_col);

            Cursor envC = dbAdapter.envelopes.getEnvelopeById(envelopeId, false);

            // Check if the envelopes exist.
            if (envC != null && envC.moveToFirst()) {
              String type = envC.getString(envC.getColumnIndex("type"));
              double amt = rows.getDouble(amt_col);

              if ("PENDING".equals(paymentStatus)) {
                this.loadEnvelope(envelopeId, rows.getString(rows.getColumnIndex("type")), amt);
              } else {
                // Load the sweep transaction for later
                if ("ENV_INC".equals(type)) {
                  hasSweep = true;
                  sweep = amt;
                } else { // Load the old values
                  setEnvelopeAction(-amt, R.id.add_specific, envelopeId);
                }
              }
            } else {
              DefaultExceptionHandler.a(
                  "EditIncome error displaying envelope", new Exception(
                      "Envelope with id " + envelopeId + " doesn't exist"));
              ExceptionHandler.c(this);
            }

            if (envC != null) {
              envC.close();
            }
          }

          // A sweep as the only row means the income was saved as a deposit only.
          if (rows.getCount() == 1 && hasSweep) {
            // Pay the envelope in full
            fundMethod = getString(R.string.fund_transfer);
            setFundMethod(fundMethod, true);
            fillEnvelopesHeader.setText(R.string.fill_envelopes_header);
          } else if (hasSweep) {
            Cursor envC = dbAdapter.envelopes.getIncomeEnvelope();
            if (envC != null && envC.moveToFirst()) {
              int envelopeId = envC.getInt(envC.getColumnIndex("_id"));

              View view = getLayoutInflater().inflate(R.layout.add_money_envelope, null);
  
              String envelopeName = envC.getString(envC.getColumnIndex("name"));
  
              TextView textView = (TextView) view.findViewById(R.id.add_money_envelope_name);
              textView.setText(envelopeName);
  
              Bundle b = new Bundle();
              b.putInt("id", envelopeId);
              b.putString("name", envelopeName);
              b.putDouble("amount", 0); // Unfunded by default
              view.setTag(b);
              view.setId(envelopeId);
  
              // Register it
              view.setOnClickListener(new EnvelopeClickListener());
  
              envelopesList.addView(view);

              // Add the envelope action
              double oldBalance = dbAdapter.envelopes.getBalanceSince(envelopeId, getSelectedDate());
              EnvelopeAction action = new EnvelopeAction(0, oldBalance, "ENV_INC");
              envelopeActions.put(envelopeId, action);      
  
              // Load up the sweep amount
              setEnvelopeAction(-sweep, R.id.add_specific, envelopeId);
            }
            if (envC != null) {
              envC.close();
            }
          }

          rows.close();
        }

        // Set up the account name
        if (app.useAccounts) {
          // If the income's account is not listed, addAccount puts it at index 0. Both types are
          // added, but only a non-START account also shows dialog 208. The account is then
          // selected by its index.
          String aid = c.getString(c.getColumnIndex("account_id"));
          accountRow.setVisibility(View.VISIBLE);
          if (!accountIds.contains(aid)) {
            Cursor acctC = this.dbAdapter.accounts.getAccountById(
                true,
                c.getInt(c.getColumnIndex("account_id")));

            String type = null;
            if (acctC != null) {
              type = acctC.getString(acctC.getColumnIndex("type"));
              acctC.close();
            }
            
            if ("START".equals(type)) {
              addAccount(c.getInt(c.getColumnIndex("account_id")));
            } else {
              addAccount(c.getInt(c.getColumnIndex("account_id")));
              showDialog(208);
            }
          }

          setAccount(accountIds.indexOf(aid));
        }

        // The account row stays visible only when the income's account id is in the list.
        if (app.useAccounts) {
          String aid = c.getString(c.getColumnIndex("account_id"));
          if (accountIds.contains(aid)) {
            accountRow.setVisibility(View.VISIBLE);
          } else {
            accountRow.setVisibility(View.GONE);
          }
        }
        
        // REC shows the not-cleared message and CLR shows the not-reconciled message; other
        // statuses leave the header unchanged.
        if ("REC".equals(this.paymentStatus) || "CLR".equals(this.paymentStatus)) {
          findViewById(R.id.trans_message_header).setVisibility(View.VISIBLE);
          TextView messageText = (TextView) findViewById(R.id.trans_message_text);
          if ("REC".equals(this.paymentStatus)) {
            messageText.setText(R.string.message_not_cleared);
          } else {
            messageText.setText(R.string.message_not_rec);
          }
        }

        // bindSchedule receives the parent cursor, status and old date to fill the schedule
        // fields.
        updateDate(true);
        bindSchedule(c, paymentStatus, oldDate);

        detailsContainer.setVisibility(View.VISIBLE);
      }
    }
  }
  
  /**
   * onStart runs before onResume, so the fund method is reset here first. onResume may then switch
   * it to the transfer method for a deposit-only income. Receiver autocomplete is turned off by
   * removing its adapter.
   */
  @Override
  public final void onStart() {
    super.onStart();

    // Editing always uses the method with per-envelope amounts, with the method and toggle rows hidden.
    fundMethod = getString(R.string.fund_unallocated);

    // Disable some features
    methodRow.setVisibility(View.GONE);
    fundToggleWrapper.setVisibility(View.GONE);
    unallocatedToggleWrapper.setVisibility(View.GONE);

    receiverInput.setAdapter(null);    
  }  
}
