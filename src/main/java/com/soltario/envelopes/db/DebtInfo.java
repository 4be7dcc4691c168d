/*
 * Keeps per-account debt settings (interest rate, maximum balance and two linked envelopes) in the
 * debt_info table, keyed by the account's row id. saveDebtInfo resolves the account and envelope
 * UUIDs to row ids through the adapter's accounts and envelopes helpers, then updates the
 * account's existing row or inserts a new one. hasRows and deleteAll act on the whole table, using
 * the db and adapter fields this class inherits.
 */
package com.soltario.envelopes.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class DebtInfo extends AbstractObject {
	/**
	 * Columns fetched by the update-or-insert check in saveDebtInfo; only the row count of that
	 * query is used.
	 */
	public static final String debtColumns[] = { 
		"_id", 
		"account_id",
		"interest_rate",
		"maximum_balance",
		"debt_payment_envelope_id",
		"debt_balance_envelope_id"
	};
	
	@Override
	public final boolean hasRows() {
		Long count = DatabaseUtils.queryNumEntries(db, "debt_info");
		return (count > 0);
	}
	
	@Override
	public final int deleteAll() {
		//Clear table
		int retVal = db.delete("debt_info", null, null);
		return retVal;
	}
	
	/**
	 * Lookups run in a fixed order: account, then payment envelope, then balance envelope. The
	 * first one that returns a null or empty cursor throws its exception, and nothing is written.
	 */
	public final void saveDebtInfo(String accountUuid, Double interestRate, 
			Double maximumBalance, String debtPaymentUuid, String debtBalanceUuid) 
					throws AccountNotFoundException, EnvelopeNotFoundException {
		Accounts a = adapter.accounts;
		Envelopes e = adapter.envelopes;
		
		//Look up the acccount ID
		Cursor cursor = a.getAccountByUuid(accountUuid,false);
		if (cursor != null && cursor.getCount() != 0) {
			int accountIdColumn = cursor.getColumnIndex("_id");
			long accountId = cursor.getInt(accountIdColumn);
			cursor.close();
		
			//Look up the debt payment envelope ID
			cursor = e.getEnvelopeByUuid(debtPaymentUuid,false);
			if (cursor != null && cursor.getCount() != 0) {
				int debtPaymentIdColumn = cursor.getColumnIndex("_id");
				long debtPaymentId = cursor.getInt(debtPaymentIdColumn);
				cursor.close();
				
				//Look up the debt balance envelope ID
				cursor = e.getEnvelopeByUuid(debtBalanceUuid, false);
				if (cursor != null && cursor.getCount() != 0) {
					int debtBalanceIdColumn = cursor.getColumnIndex("_id");
					long debtBalanceId = cursor.getInt(debtBalanceIdColumn);
					cursor.close();
					
					//Ready to write the debt info
					ContentValues values = new ContentValues();
					values.put("account_id", accountId);
					values.put("interest_rate", interestRate);
					values.put("maximum_balance", maximumBalance);
					values.put("debt_payment_envelope_id", debtPaymentId);
					values.put("debt_balance_envelope_id", debtBalanceId);
				
					//Check to see if we should update or insert
					Cursor update = db.query(true, "debt_info", debtColumns, 
							"account_id = ?", new String[] { 
								Long.toString(accountId) 
							}, null, null, null, null);
					if (update != null) {
						update.moveToFirst();	
					}
					
					// A match rewrites every row with this account_id. Otherwise one row is
					// inserted, so repeated saves for one account leave a single row.
					if (update != null && update.getCount() != 0) {
						//Existing row found, do an update
						db.update("debt_info", values, "account_id = ?", 
								new String[] { Long.toString(accountId) });
					} else {
						//No existing row found, do an insert
						db.insert("debt_info", null, values);
					}
					if (update != null && !update.isClosed()) {
						update.close();
					}
				} else {
					// The cursor is closed before throwing so the failed lookup does not leave it
					// open.
					if (cursor != null) {
						cursor.close();
					}
					throw new EnvelopeNotFoundException(debtBalanceUuid);				
				}			
			} else {
				if (cursor != null) {
					cursor.close();
				}
				throw new EnvelopeNotFoundException(debtPaymentUuid);
			}

		} else {
			if (cursor != null) {
				cursor.close();
			}
			throw new AccountNotFoundException(accountUuid);
		}
		
	}	
	
	public DebtInfo(EnvelopesDbAdapter adapter) {
		super(adapter);
	}	
}
