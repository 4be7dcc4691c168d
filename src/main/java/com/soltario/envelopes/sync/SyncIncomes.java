/*
 * Two-way sync of income rows. post sends each row flagged need_to_sync = 1 through sendChange
 * with that row's stored nonce, marks it synced when the status is accepted, and stops at the
 * first failure. pull downloads the full income list, saves each entry with its server nonce, then
 * passes the collected uuids to markDeleted. post reports problems by throwing, while pull logs
 * them and returns false.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.EEBARuntimeException;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.HouseholdIdMissingException;
import com.soltario.envelopes.db.Incomes;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncIncomes extends AbstractSyncObject {

	public SyncIncomes(Context context, EnvelopesDbAdapter dbAdapter, SyncHelper syncHelper) {
		super(context, dbAdapter, syncHelper);
	}

    /**
     * Returns POSTED when at least one row was accepted. It returns NO_TRANSACTIONS when the query
     * yields null or no rows. Rows accepted before a failure stay marked synced, and later rows
     * stay flagged for the next post.
     */
    public final PostStatus post() throws PostFailedException, DeviceBlockedException
    {
        Cursor items = dbAdapter.incomes.db.query("incomes", Incomes.columns, "need_to_sync = 1", null, null, null, null);
        PostStatus status = PostStatus.NO_TRANSACTIONS;
        if(items != null)
        {
            try
            {
                // This early return still runs the finally block, which closes the cursor.
                if(items.getCount() == 0) return status;
                final int uuidInd = items.getColumnIndex("uuid");
                final int idxInd = items.getColumnIndex("idx");
                final int amountInd = items.getColumnIndex("amount");
                final int periodInd = items.getColumnIndex("period");
                final int statusInd = items.getColumnIndex("status");
                final int nonceInd = items.getColumnIndex("nonce");
                int fixedCount = 0;

                while(items.moveToNext())
                {
                    try
                    {                        
                        String uuid = items.getString(uuidInd);
                        int idx = items.getInt(idxInd);
                        double amount = items.getDouble(amountInd);
                        int period = items.getInt(periodInd);
                        String status_ = items.getString(statusInd);
                        String nonce = items.getString(nonceInd);
                        // EEBARuntimeException is unchecked and not caught by the handlers below,
                        // so it leaves post directly; the finally block still closes the cursor.
                        if(uuid == null)
                            throw new EEBARuntimeException("Error saving Income.\nAttempted to use null uuid"
                                                           + " in incomes sync.\n" + "household: "
                                                           + preferences.getString("household_uuid", ""));
                        JSONObject obj = new JSONObject();
                        obj.put("idx", idx);
                        obj.put("amount", amount);
                        obj.put("period", period);
                        obj.put("status", status_);
                        Log.d("SyncIncomes", "Posting: " + obj.toString());

                        // The row's nonce travels with the change so the server can match it
                        // against its own copy.
                        JSONObject json = syncHelper.sendChange("income", uuid, obj, nonce);
                        int returnStatus = json.getInt("status");
                        switch(returnStatus)
                        {
                            case 202:
                            case 204:
                            case 206:
                                // 202, 204 and 206 all count as accepted and clear the row's flag.
                                dbAdapter.incomes.markSynced(uuid);
                                fixedCount++;
                                break;
                            // A 400 with device_blocked becomes DeviceBlockedException; any other
                            // 400 fails with the server's reason.
                            case 400: // Bad Request
                                if(json.has("device_blocked"))
                                {
                                    throw new DeviceBlockedException();
                                }
                                throw new PostFailedException("Bad request: " + json.optString("reason"));
                            default:
                                items.close();
                                // Nulling the cursor makes the finally block skip it after this
                                // close.
                                items = null;
                                throw new PostFailedException("Unknown return status: " + returnStatus);
                        }
                    }
                    catch(JSONException e)
                    {
                        throw new PostFailedException(e);
                    }
                    catch(IOException e)
                    {
                        throw new PostFailedException(e);
                    }
                    catch(HouseholdIdMissingException e)
                    {
                        throw new PostFailedException(e);
                    }
                }
                if(fixedCount > 0)
                {
                    status = PostStatus.POSTED;
                }
            }
            finally
            {
                if(items != null && !items.isClosed()) items.close();
            }
        }
        return status;
    }

    /**
     * Returns false after logging an I/O, JSON or missing-household error. Entries saved before
     * the error stay saved, and markDeleted is skipped.
     */
    public final boolean pull()
    {
        JSONArray incomes;
        ArrayList<String> keepers = new ArrayList<String>();
        try
        {
            JSONObject resp = syncHelper.sendRequest("income");
            incomes = resp.getJSONArray("incomes");
            for(int i = 0, l = incomes.length(); i < l; i++) {
                JSONObject incomeObj = incomes.getJSONObject(i);
                if(EEBAApplication.debuggable) Log.d("SyncIncomes", incomeObj.toString());
                String uuid = incomeObj.getString("uuid");
                int idx = incomeObj.getInt("idx");
                double amount = incomeObj.getDouble("amount");
                int period = incomeObj.getInt("period");
                String status = incomeObj.getString("status");
                // Each entry's nonce is stored so a later post can quote it.
                String nonce = incomeObj.getString("nonce");
                dbAdapter.incomes.saveIncome(uuid, idx, amount, period, status, nonce);
                // Collects every uuid the server still lists; duplicates in the response would
                // simply repeat here.
                keepers.add(uuid);
            }
            // This runs only after the whole array is saved. An empty array passes an empty list.
            dbAdapter.incomes.markDeleted(keepers);
            return true;
        } catch (IOException e) {
            Log.d("SyncIncomes", "Exception", e);
        } catch (JSONException e) {
            Log.d("SyncIncomes", "Exception", e);
        } catch (HouseholdIdMissingException e) {
            Log.d("SyncIncomes", "Exception", e);
        }
        return false;
    }

}
