/*
 * Holds one transaction row, read from a cursor and resolved against id-to-name maps for envelopes
 * and accounts, and decides which edit screen opening it should lead to. For a top-level
 * allocation the constructor replaces the stored amount with the sum of its child splits, and for
 * a pending principal payment it recomputes the amount from the remembered rule set and the debt
 * account. createAction maps type, parent type and envelope to a target activity, and guardIntent
 * blocks targets whose splits point at a deleted envelope. Equality and hashing use the uuid
 * alone.
 */
package com.soltario.envelopes.widgets;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.soltario.envelopes.AccountTransfer;
import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.EditDistribute;
import com.soltario.envelopes.EditIncome;
import com.soltario.envelopes.EnvelopeTransfer;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionEdit;
import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.DebtInfo;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.Transactions;
import com.soltario.envelopes.helper.TransactionItemAction;

import java.util.HashMap;

public class TransactionItem {
	//Variables common to all
	public final Activity activity;
    public final EEBAApplication app;
    public final EnvelopesDbAdapter dbAdapter;
    
	public final String uuid;
	public final String created;
	public final String receiver;
	public final String checkNum;
	public final boolean ofxMissing;
	public final String status;
	public final String type;
	public final String envelopeName;
	/**
	 * Not final because the constructor overwrites it for ALC and pending PRN rows.
	 */
	public double amount;
	public int envelopeId;
	public final String accountName;
	public final int accountId;
	public final String parentId;
	public final String parentType;
	
	/**
	 * The constructor never sets this, so it stays 0.0 until a caller assigns it.
	 */
	public double balance;
	
	/**
	 * columnIds must contain every column name read below; a missing key makes get return null,
	 * and unboxing it for the cursor call throws NullPointerException.
	 */
	public TransactionItem(Cursor transactionCursor, HashMap<String, Integer> columnIds,
			Activity activity, EEBAApplication app, 
			EnvelopesDbAdapter dbAdapter, HashMap<Long, String> envelopeMap,
			HashMap<Long, String> accountMap) {
		this.activity = activity;
		this.app = app;
		this.dbAdapter = dbAdapter;
		uuid = transactionCursor.getString(columnIds.get("uuid"));
		created = transactionCursor.getString(columnIds.get("created"));
		receiver = transactionCursor.getString(columnIds.get("receiver"));
		amount = transactionCursor.getDouble(columnIds.get("amount"));
		envelopeId = transactionCursor.getInt(columnIds.get("envelope_id"));
		// The int id is cast to long because the maps are keyed by Long, and an Integer key would
		// never equal a Long; an id absent from the map leaves the name null.
		envelopeName = (String) envelopeMap.get((long) envelopeId);
		accountId = transactionCursor.getInt(columnIds.get("account_id"));
		accountName = accountMap.get((long)accountId);
        checkNum = transactionCursor.getString(columnIds.get("check_num"));
        transactionCursor.getString(columnIds.get("description"));
        status = transactionCursor.getString(columnIds.get("status"));
        // True when the ofx_id column is SQL NULL, which createAction uses to allow editing
        // pending rows.
        ofxMissing = transactionCursor.isNull(columnIds.get("ofx_id"));
        type = transactionCursor.getString(columnIds.get("type"));
        parentId = transactionCursor.getString(columnIds.get("parent_id"));

        parentType = transactionCursor.getString(columnIds.get("parent_type"));
        
        // A top-level allocation shows the total of its child splits, excluding the income
        // envelope; e.g. children of 50 to envelope 3, 30 to envelope 5 and 20 to the income
        // envelope give 80. A null type throws here.
        if (type.equals("ALC") && parentId == null) {
        	double totalIncomeAmount = 0;
        	int surplusSinkId = dbAdapter.envelopes.getIncomeEnvelopeId();
        	Cursor allocations = dbAdapter.transactions.queryByParentId(uuid);
        	if (allocations != null) {
        		final int envelopeIdIndex = allocations.getColumnIndex("envelope_id");
        		final int amountIndex = allocations.getColumnIndex("amount");
        		while (allocations.moveToNext()) {
        			int id = allocations.getInt(envelopeIdIndex);
        			if (id != surplusSinkId) {
        				totalIncomeAmount += allocations.getDouble(amountIndex);
        			}
        		}
        		allocations.close();
        	}
        	// If the child query returns null, the amount becomes 0.
        	amount = totalIncomeAmount;
        } else if (type.equals("PRN")) {
        	// Only pending principal payments are recomputed; every other PRN row keeps its stored
        	// amount.
        	if ("PENDING".equals(status)) {
		        //Get the Pending Payment's remembered set id
	        	Transactions transactions = dbAdapter.transactions;
	    		Accounts accounts = dbAdapter.accounts;
	    		double accountBalance = 0;
	    		double interestRate = 0;
	    		double feeAmount = 0;
	    		double interestAmount = 0;
	    		double principalAmount = 0;
	    		boolean autoCalc = false;
	    		
		    	Cursor cursor = transactions.queryByUuid(uuid);
		        if (cursor != null) {
		            cursor.moveToNext();
		            int rememberedSetId = cursor.getInt(cursor.getColumnIndex("remembered_set_id"));
		            cursor.close();
		            //Retrieve the remembered rule set
		            Cursor rememberedCursor = dbAdapter.rememberedRules.getRulesForSet(rememberedSetId);
		            if (rememberedCursor != null) {
		                //retrieve the amounts for each type of allocation
		                final int envelopeIndex = rememberedCursor.getColumnIndex("envelope_id");
		                final int amtIndex = rememberedCursor.getColumnIndex("amt_specified");
		                // If a set holds several rules of the same trans_type, the last one read
		                // wins.
		                while (rememberedCursor.moveToNext()) {
		                    String transType = rememberedCursor.getString(rememberedCursor.getColumnIndex("trans_type"));
		                    if ("FEE".equals(transType))
		                        feeAmount = rememberedCursor.getDouble(amtIndex);
		                    else if ("INT".equals(transType)) {
		                        interestAmount = rememberedCursor.getDouble(amtIndex);
		                        String type = rememberedCursor.getString(rememberedCursor.getColumnIndex("type"));
		                        // The auto-calculate flag comes only from the interest rule's type
		                        // column.
		                        autoCalc = "auto_calc".equals(type);
		                    } else if ("PRN".equals(transType)) {
		                        //Look up the debt account's balance and interest rate
		                    	int env_id = rememberedCursor.getInt(envelopeIndex);
		                    	Cursor envelope = dbAdapter.envelopes.getEnvelopeById(env_id, false);
		                    	if (envelope != null) {
		                    		// The debt account comes from the rule's account_id column,
		                    		// not from the envelope row.
		                    		long accountId = rememberedCursor.getInt(rememberedCursor.getColumnIndex("account_id"));
		                        	Cursor accountCursor = accounts.getAccountById(false, accountId);
		                        	if (accountCursor != null) {
		                        		if (accountCursor.getCount() > 0) {
			                        		accountBalance = accountCursor.getDouble(accountCursor.getColumnIndex("balance"));
			                        		SQLiteDatabase db = accounts.adapter.database;
			                        		String[] selectionArgs = {Long.toString(accountId)};
			                        		// The debt_info query is distinct and filtered by
			                        		// account id; with no rows or a null cursor the
			                        		// interest rate stays 0.
			                        		Cursor debtCursor = db.query(true, "debt_info", DebtInfo.debtColumns, "account_id = ?",
			                        				selectionArgs, null, null, null, null);
			                        		if (debtCursor != null) {
			                        			debtCursor.moveToFirst();
			                        		}
			                        		if (debtCursor != null) {
			                        			if (debtCursor.getCount() > 0) {
			                        				interestRate = debtCursor.getDouble(debtCursor.getColumnIndex("interest_rate"));
			                        			} else {
			                        				//no debt info
			                        				interestRate = 0;
			                        			}
			                        			debtCursor.close();
			                        		} else {
			                        			interestRate = 0;
			                        		}
		                        		}
		                        		accountCursor.close();
		                        	}
				                    // The principal is stored negated and is set only when the
				                    // envelope cursor is non-null.
				                    principalAmount = - rememberedCursor.getDouble(amtIndex);
			                		envelope.close();
		                    	}
		                    }
		                }
		                rememberedCursor.close();
		            }
		        }
		        
		        // This local shadows the field and is copied into it below.
		        double amount;
    	        // Example: rate 0.06, balance -1000, rule amounts 200 principal and 5 interest:
    	        // 0.06/12*1000 = 5.00 after rounding to cents, principal is -200, so amount =
    	        // -(-200 + 5 - 5) = 200. Without auto-calc the amount is simply 200.
    	        if (autoCalc)
    	        	//Round the interest to the penny
    	            amount = -(principalAmount + interestAmount + feeAmount - feeAmount -
    	            		Math.round(interestRate / 12.0 * -accountBalance * 100.0)/100.0);
    	        else
    	        	amount = -principalAmount;
    	        this.amount = amount;
	        }
        }

	}
	
	//Returns null and shows an error if any split of the transaction points to an envelope that no longer exists
	public Intent guardIntent(Intent i, String uuid) {
		// Each child split of the given uuid has its envelope looked up; a null lookup cursor is
		// skipped, and an empty one means the envelope is gone.
		Transactions transactions = dbAdapter.transactions;
		Cursor cursor = transactions.queryByParentId(uuid.toString());
		boolean abandon = false;
		if (cursor != null) {
            while (cursor.moveToNext()) {
            	int id = cursor.getInt(cursor.getColumnIndex("envelope_id"));
                Cursor envelopeCursor = dbAdapter.envelopes.getEnvelopeById(id, false);
                if (envelopeCursor == null) 
                	continue;
                
                // The finally block closes the envelope cursor on the break path as well as on the
                // normal path.
                try {
	                if (envelopeCursor.getCount() == 0) {
	                	abandon = true;
	                	break;
	                }
                } finally {
                	envelopeCursor.close();
                }
            }
            cursor.close();
		}
		// On abandon a toast is shown and null is returned, so action.intent becomes null and the
		// caller gets no screen to open.
		if (abandon) {
		   	app.showToast(R.string.abandon_transfer_surplus_error);
		   	return null;
		} else {
			return i;
		}
	}
	
	/**
	 * The returned action keeps a null intent and request code -1 when no branch applies, e.g.
	 * imported rows or pending rows that have an ofx_id.
	 */
	public TransactionItemAction createAction() {
		final TransactionItemAction action = new TransactionItemAction();
		action.intent = null;
		action.requestCode = -1;
    	if (!app.getString(R.string.imported).equals(created) &&
    			(!"PENDING".equals(status) || ofxMissing)) {
    		//Pending imported transactions can't be edited
            if ("ALC".equals(type) || "ALC".equals(parentType)) {
                // A child split opens its parent so the whole distribution is edited together.
                String id = "ALC".equals(parentType) ? parentId : uuid;
                Intent i = new Intent(activity, EditDistribute.class);
                i.putExtra("uuid", id);
                action.intent = guardIntent(i, id);
            } else if ("INC".equals(type) || "INC".equals(parentType)) {
                String id = "INC".equals(parentType) ? parentId : uuid;
                Intent i = new Intent(activity, EditIncome.class);
                i.putExtra("uuid", id);
                action.intent = guardIntent(i, id);
            } else if ("SPL".equals(type)) {
                Intent i = new Intent(activity, TransactionEdit.class);
                i.putExtra("uuid", uuid);
                action.intent = i;
            } else if (("TFR".equals(parentType) || "TFR".equals(type)) && envelopeId == -1) {
                String id = "TFR".equals(parentType) ? parentId : uuid;
                Intent i = new Intent(activity, AccountTransfer.class);
                i.putExtra("uuid", id);
                action.intent = i;
            } else if (("TFR".equals(parentType) || "TFR".equals(type)) && envelopeId > 0) {
                String id = "TFR".equals(parentType) ? parentId : uuid;
                Intent i = new Intent(activity, EnvelopeTransfer.class);
                i.putExtra("uuid", id);
                action.intent = guardIntent(i, id);
            } else if (!"DEB".equals(type)) {
                // This branch sets only request code 211 and extras, with no intent, leaving the
                // caller to act on them.
                action.requestCode = 211;
                Bundle b = new Bundle();
                // For a child row the parent's uuid is put in the bundle only when the parent
                // query returns a cursor; otherwise the bundle has no uuid.
                if (parentId == null) {
                        b.putString("uuid", uuid);
                } else {
                        //look up the parent transaction
                        Transactions transactions = dbAdapter.transactions;
                        Cursor cursor = transactions.queryByUuid(parentId);

                        if (cursor != null) {
                            cursor.moveToNext();
                            b.putString("uuid", parentId);
                            cursor.close();
                        }
                }
                action.extras = b;
            } else if (parentId != null) {
                Intent i = new Intent(activity, TransactionEdit.class);
                i.putExtra("uuid", parentId);
                action.intent = i;
            } else if (uuid != null) {
                Intent i = new Intent(activity, TransactionEdit.class);
                i.putExtra("uuid", uuid);
                action.intent = i;
            }
        }
    	return action;
	}
	
	@Override
    public boolean equals(Object o) {
        // Two items with null uuids compare equal, and hashCode returns 0 for both, so the pair
        // stays consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TransactionItem that = (TransactionItem) o;

        if (uuid != null) {
            return uuid.equals(that.uuid);
        } else {
            return that.uuid == null;
        }

    }

    @Override
    public int hashCode() {
        return uuid != null ? uuid.hashCode() : 0;
    }
}
