/*
 * Pulls the server's remembered sets and writes each one, with its rules, into the local database.
 * One request fetches every set. For each set the row is saved, the set's stored rules are deleted
 * and the rules from the response are inserted again. Missing envelopes or accounts are logged and
 * reported but do not stop the loop; they only turn the result false. Network, JSON and
 * household-id failures abort the whole pass as PostFailedException.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.util.Log;

import com.soltario.envelopes.db.AccountNotFoundException;
import com.soltario.envelopes.db.EnvelopeNotFoundException;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.nullwire.trace.DefaultExceptionHandler;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRememberedSets extends AbstractSyncObject {

	public SyncRememberedSets(Context context, EnvelopesDbAdapter dbAdapter, SyncHelper syncHelper) {
		super(context, dbAdapter, syncHelper);
	}
	
	/**
	 * Returns true only when every set and rule saved; false still means all remaining sets were
	 * processed.
	 */
	public final boolean applyRememberedSets() throws PostFailedException {
		EnvelopesDbAdapter db = dbAdapter;
		try {
			JSONObject jsonObj = syncHelper.sendRequest("remembered_set");
			JSONArray array = jsonObj.getJSONArray("remembered_sets");

			boolean retVal = true;
			for(int i=0; i<array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Log.d("SyncRememberedSets", object.toString());
				int rsetId = object.getInt("refill_set_id");
				try {
					// optString and optInt turn an absent account, sweep envelope or reminder into
					// an empty string or 0, while a missing required field throws JSONException
					// and ends the whole pass.
					db.rememberedSets.saveSet(rsetId, 
							object.getString("uuid"), object.getString("set_type"), 
							object.getString("description"), object.getInt("visible"),
							object.optString("account"), object.getString("schedule"), 
							object.optInt("reminder"), object.getString("start_date"),
							object.getString("receiver"), object.getString("notes"),
							object.optString("sweep_envelope"), object.getString("action"));
				} catch(EnvelopeNotFoundException ex) {
					Log.e("SyncRememberedSets", "EnvelopeNotFoundException", ex);
					DefaultExceptionHandler.a("SyncRememberedSets error saving remembered set", ex);
					retVal = false;
				}
				
				// Ensure we delete all rules for this set
				db.rememberedRules.deleteBySet(rsetId);
				// Rules are deleted and re-inserted even when saveSet threw, because that catch
				// only records the failure.
				JSONArray rules = object.getJSONArray("remembered_rules");
				for(int j=0; j<rules.length(); j++) {
					JSONObject obj = rules.getJSONObject(j);
					try {
						// An absent amt_specified comes through optDouble as NaN.
						db.rememberedRules.insertRule(rsetId, 
							obj.optString("envelope"), obj.optString("account"),
							obj.getString("type"), obj.optString("trans_type"), 
							obj.optDouble("amt_specified"));
					} catch(AccountNotFoundException ex) {
						Log.e("SyncRememberedSets", "AccountNotFoundException", ex);
						DefaultExceptionHandler.a("SyncRememberedSets error saving remembered rule", ex);
						retVal = false;
					} catch(EnvelopeNotFoundException ex) {
						Log.e("SyncRememberedSets", "EnvelopeNotFoundException", ex);
						DefaultExceptionHandler.a("SyncRememberedSets error saving remembered rule 2", ex);
						retVal = false;
					}
				}
			}
			return retVal;
		} catch(IOException ex) {
			Log.d("SyncRememberedSets", "Exception", ex);
			throw new PostFailedException(ex);
		} catch(JSONException ex) {
			Log.d("SyncRememberedSets", "Exception", ex);
			throw new PostFailedException(ex);
		} catch(HouseholdIdMissingException ex) {
			Log.d("SyncRememberedSets", "Exception", ex);
			throw new PostFailedException(ex);
		}
	}
}
