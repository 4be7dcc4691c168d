/*
 * Moves transactions between the local database and the server in both directions. toJson turns a
 * transaction row into JSON, resolving envelope and account ids to UUIDs and recursing into child
 * rows. postTransactions sends each unsynced top-level row through toJson and marks it synced
 * according to the status code in the response. fetchTransactions pages through server changes
 * since a stored checkpoint, upserting each one and advancing the checkpoint after every batch.
 * Both methods update counters and pending items held by the base class, and report failures as
 * PostFailedException or DeviceBlockedException.
 */
package com.soltario.envelopes.sync;

import helpers.ErrorHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.AccountNotFoundException;
import com.soltario.envelopes.db.EnvelopeNotFoundException;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.envelopes.db.Transactions;
import com.nullwire.trace.DefaultExceptionHandler;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncTransactions extends AbstractSyncObject {

	public SyncTransactions(Context context, EnvelopesDbAdapter dbAdapter, SyncHelper syncHelper) {
		super(context, dbAdapter, syncHelper);
	}
	
	/**
	 * Builds the JSON representation of a transaction row, including its children.
	 * Returns null if the envelope of the transaction or of one of its children is missing.
	 */
	public static JSONObject toJson(EnvelopesDbAdapter dbAdapter, Cursor cursor) throws JSONException {
		String uuid, receiver, envelopeUuid = null, latitude, longitude, note,
			status, schedule, checkNum, nonce, createdStr, type, ruleType, account = null;
		double amount;
		int envelopeId, reminder, ofxId;
		Double amtSpecified;
		uuid = cursor.getString(cursor.getColumnIndex("uuid"));
		amount = cursor.getDouble(cursor.getColumnIndex("amount"));
		receiver = cursor.getString(cursor.getColumnIndex("receiver"));
		
		// Get the UUID for the transaction's envelope
		envelopeId = cursor.getInt(cursor.getColumnIndex("envelope_id"));
		// An id of zero or less means no envelope and is sent as an empty string; a positive id
		// whose lookup finds no row leaves envelopeUuid null, which is rejected below.
		if(envelopeId > 0) {
			Cursor envCursor = dbAdapter.envelopes.getEnvelopeById(envelopeId, true);
			if(envCursor != null && envCursor.getCount() != 0) {
				envelopeUuid = envCursor.getString(envCursor.getColumnIndex("uuid"));
			}
			if(envCursor != null)
				envCursor.close();
		} else {
			envelopeUuid = "";
		}
		
		latitude = cursor.getString(cursor.getColumnIndex("latitude"));
		longitude = cursor.getString(cursor.getColumnIndex("longitude"));
		note = cursor.getString(cursor.getColumnIndex("description"));
		createdStr = cursor.getString(cursor.getColumnIndex("created"));
		status = cursor.getString(cursor.getColumnIndex("status"));
		type = cursor.getString(cursor.getColumnIndex("type"));
		int accountId = cursor.getInt(cursor.getColumnIndex("account_id"));
		if(accountId > 0) {
			account = dbAdapter.accounts.getAccountUuid(accountId);
		}
		checkNum = cursor.getString(cursor.getColumnIndex("check_num"));
		schedule = cursor.getString(cursor.getColumnIndex("schedule"));
		reminder = cursor.getInt(cursor.getColumnIndex("reminder"));
		amtSpecified = cursor.getDouble(cursor.getColumnIndex("amt_specified"));
		ruleType = cursor.getString(cursor.getColumnIndex("rule_type"));
		nonce = cursor.getString(cursor.getColumnIndex("nonce"));
		ofxId = cursor.getInt(cursor.getColumnIndex("ofx_id"));
		// Returning null makes postTransactions skip the row without marking it synced, so it is
		// retried on every later post.
		if(envelopeId > 0 && envelopeUuid == null) {
			ErrorHelper.w("Missing envelope for transaction "+uuid+
					"\nThis transaction is likely to never save. Consider adding to ignore list.");
			return null;
		}
		
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("uuid", uuid);
		jsonObj.put("amount", amount);
		jsonObj.put("receiver", receiver);
		jsonObj.put("envelope", envelopeUuid);
		
		jsonObj.put("latitude", latitude);
		jsonObj.put("longitude", longitude);
		jsonObj.put("note", note);
		jsonObj.put("created", createdStr);
		jsonObj.put("status", status);
		jsonObj.put("type", type);
		
		jsonObj.put("check_num", checkNum);
		jsonObj.put("schedule", schedule);
		jsonObj.put("reminder", reminder);
		jsonObj.put("amtSpecified", amtSpecified);
		jsonObj.put("ruleType", ruleType);
		jsonObj.put("nonce", nonce);
		jsonObj.put("ofxId", ofxId);
		
		// The account key is added only when resolved, whereas envelope is always present,
		// possibly as an empty string.
		if(account != null) {
			jsonObj.put("account", account);
		}
		
		if("INC".equals(type)) {
			// An income transaction whose single child goes to an income envelope
			// is reported as unallocated.
			boolean hasIncEnv = false;
			Transactions transactions = dbAdapter.transactions;
			Cursor childCursor = transactions.queryByParentId(uuid);
			if(childCursor != null) {
				int envelopeCol = childCursor.getColumnIndex("envelope_id");
				// Only exactly one child qualifies; with zero or several children hasIncEnv stays
				// false and the action is specify.
				if(childCursor.getCount() == 1) {
					while(childCursor.moveToNext()) {
						int envId = childCursor.getInt(envelopeCol);
						Cursor envCursor = transactions.adapter.envelopes.getEnvelopeById(envId, false);
						if(envCursor != null) {
							String envType = envCursor.getString(
									envCursor.getColumnIndex("type"));
							if("ENV_INC".equals(envType)) {
								hasIncEnv = true;
							}
							envCursor.close();
						}
					}
				}
				childCursor.close();
			}
			// For example, an INC row whose one child sits in an ENV_INC envelope sends
			// unallocated; two children send specify.
			jsonObj.put("action", hasIncEnv? "unallocated" : "specify");
		}
		
		JSONArray array = new JSONArray();
		// Children are queried again and serialized recursively, so a missing envelope anywhere in
		// the tree makes the whole parent null.
		Cursor childCursor = dbAdapter.transactions.queryByParentId(uuid);
		if(childCursor != null) {
			if(childCursor.getCount() > 0) {
				while(childCursor.moveToNext()) {
					JSONObject childObj = toJson(dbAdapter, childCursor);
					if(childObj == null) {
						childCursor.close();
						return null;
					}
					array.put(childObj);
				}
				// The children key is left out entirely when there are no child rows, rather than
				// sent as an empty array.
				jsonObj.put("children", array);					
			}
			childCursor.close();
		}
		
		return jsonObj;
	}
	
	/**
	 * Calls on the same instance run one at a time. Returns POSTED when at least one row got a
	 * 202, 204 or 206, otherwise NO_TRANSACTIONS.
	 */
	public final synchronized PostStatus postTransactions() throws PostFailedException, DeviceBlockedException {
		// Only top-level rows are selected; child rows travel inside their parent's JSON.
		Cursor cursor = dbAdapter.transactions.db.query("transactions", 
				Transactions.columns, "parent_id is null AND need_to_sync > 0", null, 
				null, null, "created");  // Sort by date created with oldest transactions first.
		
		int retCode;
		// Reset per call, and counted only for rows the server accepted, since skipped rows
		// continue and error statuses throw before the increment.
		postedCount = 0;
		try {
			while(cursor != null && cursor.moveToNext()) {
				String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
				JSONObject jsonObj = toJson(dbAdapter, cursor);
				if(jsonObj == null) {
					continue;
				}
				Log.d("SyncTransactions", "post() transaction = "+jsonObj.toString(2));


                JSONObject response = syncHelper.sendChange("transaction", uuid, jsonObj, null);
                // The HTTP-like status is read from the response body, not from the transport.
                retCode = response.getInt("status");
                switch(retCode) {
                    case 202:
                    case 204:
                        dbAdapter.transactions.markSynced(uuid);
                        break;
                    // 206 is handled as a duplicate: the row is still marked synced, and a line
                    // naming it is queued in pendingItems for the user.
                    case 206:
                        dbAdapter.transactions.markSynced(uuid);

                        // Transfers are labelled by their description, all other types by
                        // receiver.
                        String transType = cursor.getString(cursor.getColumnIndex("type"));
                        String txStr;
                        if("TFR".equals(transType)) {
                            txStr = cursor.getString(cursor.getColumnIndex("description"));
                        } else {
                            txStr = cursor.getString(cursor.getColumnIndex("receiver"));
                        }

                        String item = String.format(context.getString(R.string.sync_duplicate_transaction_fmt), txStr);
                        pendingItems.add(item);
                        break;

                    case 400:
                        // Rows before this one were already marked synced, so an error status
                        // stops the loop without undoing them.
                        if(response.has("device_blocked")) {
                            throw new DeviceBlockedException();
                        }

                        throw new PostFailedException("Bad request: "+response.optString("reason"));

                    default:
                        // --- unknown status code ---
                        cursor.close();
                        // Nulling the cursor after closing it stops the finally block from closing
                        // it again.
                        cursor = null;
                        throw new PostFailedException("Unknown return status: "+retCode);
				}
				
				// Track how many transactions we are posting
				postedCount++;
			}
		} catch(JSONException ex) {
			throw new PostFailedException(ex);
		} catch(IOException ex) {
			throw new PostFailedException(ex);
		} catch(HouseholdIdMissingException e) {
			DefaultExceptionHandler.a("SyncTransactions error posting transactions", e);
			throw new PostFailedException(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
			    cursor.close();
			}			
		}
		return postedCount > 0? PostStatus.POSTED : PostStatus.NO_TRANSACTIONS;
	}
	
	/**
	 * Keeps fetching batches until the server returns an empty one; it returns true whenever it
	 * finishes and throws on any failure.
	 */
	public final boolean fetchTransactions() throws PostFailedException, DeviceBlockedException {
		
		int batches = 0;
		
		while (true) {
			// Get the list of changes since the last time we synced
			
			SharedPreferences settings = preferences;
			SyncStatus moreToGo = SyncStatus.MORE_TO_GO;
			
			SharedPreferences.Editor editor = settings.edit();

			try {
				// With no stored checkpoint the value is 0, so the first sync asks for changes
				// from the start.
				JSONObject response = syncHelper.fetchChanges("transaction", 
                        Long.toString(settings.getLong("last_sync_trans", 0))
                );
                if(response.has("device_blocked")) {
                    throw new DeviceBlockedException();
                }
                JSONArray array = response.getJSONArray("transactions");
				int len = array.length();
				if(len <= 0) {
					moreToGo = SyncStatus.NO_MORE;
				} else {
					for(int i=0; i<len; i++) {
						JSONObject obj = array.getJSONObject(i);
						if(EEBAApplication.debuggable)
							Log.d("SyncTransactions", obj.toString());
						// A non-positive upsert result aborts the whole fetch; the checkpoint for
						// this batch is not written, so the batch is requested again next time.
						if(dbAdapter.transactions.upsertFromJson(obj) <= 0) {
							PostFailedException ex = new PostFailedException(
									"Error saving transaction "+obj.getString("uuid"));
							Log.e("SyncTransactions", "Error saving transaction", ex);
							throw new PostFailedException(ex);
						}
						syncedCount++;
					}

					// Save the checkpoint after each batch
					editor.putLong("last_sync_trans", dbAdapter.transactions.getMaxModifiedId());
					// commit writes synchronously, so the checkpoint is stored before the next
					// request goes out.
					editor.commit();
				}
			}
			catch(JSONException ex) {
				Log.e("SyncTransactions", "Exception", ex);
				throw new PostFailedException(ex);
			}
			catch(IOException ex) {
				Log.e("SyncTransactions", "Exception", ex);
				throw new PostFailedException(ex);
			} catch (HouseholdIdMissingException ex) {
				Log.e("SyncTransactions", "Exception", ex);
                throw new PostFailedException(ex);
			} catch (EnvelopeNotFoundException ex) {
				Log.e("SyncTransactions", "Exception", ex);
				throw new PostFailedException(ex);
			} catch (AccountNotFoundException ex) {
				Log.e("SyncTransactions", "Exception", ex);
				throw new PostFailedException(ex);
			}
			
			// After the second batch we tell the activity a batch is done
			if (++batches == 2) {
				Intent intent = new Intent();
				intent.setAction("LOAD_TRANSACTIONS_BATCH_DONE");
				context.sendBroadcast(intent);
			}
			
			// If we're done, come out of the loop
			if(moreToGo != SyncStatus.MORE_TO_GO)
				break;
		}
		
		return true;
	}

}
