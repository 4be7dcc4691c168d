/*
 * Syncs frequent ("quick") transactions with the server. post sends each flagged frequents row,
 * translating the local envelope and account ids to uuids, and marks the rows the server accepts
 * as synced. pull pages through server changes: each round asks for changes after the highest
 * modified_id stored locally, saves them, and repeats until the server returns an empty page or an
 * error occurs. The locally stored modified_id is the only state that links one round to the next.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.FrequentTransactions;
import com.soltario.envelopes.db.HouseholdIdMissingException;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncQuickTransactions extends AbstractSyncObject {

	public SyncQuickTransactions(Context context, EnvelopesDbAdapter dbAdapter, SyncHelper syncHelper) {
		super(context, dbAdapter, syncHelper);
	}

    /**
     * Synchronized on the instance, so two posts through the same object never overlap. Returns
     * POSTED if any row was accepted. The first failure stops the loop, and rows marked before it
     * stay synced.
     */
    public final synchronized PostStatus post() throws PostFailedException, DeviceBlockedException
    {
        // The first argument requests DISTINCT rows.
        Cursor c = dbAdapter.frequentTransactions.db.query(true, "frequents", FrequentTransactions.columns,
                "need_to_sync = 1", null, null, null, null, null);
        int fixedCount = 0;
        try
        {
            while(c != null && c.moveToNext())
            {
                try
                {                
                    // The indexes are looked up again for every row; they are the same each time.
                    final int uuidInd = c.getColumnIndex("uuid");
                    final int receiverInd = c.getColumnIndex("receiver");
                    final int envelopeInd = c.getColumnIndex("envelope");
                    final int accountInd = c.getColumnIndex("account");
                    final int lastAmountInd = c.getColumnIndex("last_amount");
                    final int latitudeIndex = c.getColumnIndex("latitude");
                    final int longitudeIndex = c.getColumnIndex("longitude");
                    final int maidenheadIndex = c.getColumnIndex("maidenhead");
                    final int visibleInd = c.getColumnIndex("visible");
                    final int nonceInd = c.getColumnIndex("nonce");

                    String uuid = c.getString(uuidInd);
                    String receiver = c.getString(receiverInd);
                    int envelope = c.getInt(envelopeInd);
                    int account = c.getInt(accountInd);
                    double lastAmount = c.getDouble(lastAmountInd);
                    String latitude = c.getString(latitudeIndex);
                    String longitude = c.getString(longitudeIndex);
                    String maidenhead = c.getString(maidenheadIndex);
                    int visible = c.getInt(visibleInd);
                    String nonce = c.getString(nonceInd);
                    // The local account id is mapped to its uuid, and a missing one is sent as "".
                    String accountId = dbAdapter.accounts.getAccountUuid(account);

                    JSONObject obj = new JSONObject();
                    obj.put("uuid", uuid);
                    obj.put("receiver", receiver);
                    String envelopeUuid = null;
                    // The local envelope id is mapped to its uuid. When no envelope row exists,
                    // envelopeUuid stays null, and org.json's put with a null value removes the
                    // key, so envelope_id is left out of the request.
                    Cursor e = dbAdapter.envelopes.getEnvelopeById(envelope, true);
                    if(e != null)
                    {
                        if(e.getCount() != 0)
                        {
                            int env_uuid = e.getColumnIndex("uuid");
                            envelopeUuid = e.getString(env_uuid);
                        }
                    }
                    if(e != null) e.close();
                    obj.put("envelope_id", envelopeUuid);
                    if(accountId == null) accountId = "";
                    obj.put("account_id", accountId);
                    obj.put("last_amount", lastAmount);

                    // Null location fields are sent as empty strings rather than left out.
                    if(latitude == null) latitude = "";
                    obj.put("latitude", latitude);

                    if(longitude == null) longitude = "";
                    obj.put("longitude", longitude);

                    if(maidenhead == null) maidenhead = "";
                    obj.put("maidenhead", maidenhead);

                    obj.put("visible", visible);


                    JSONObject json = syncHelper.sendChange("quick_transaction", uuid, obj, nonce);
                    // 202, 204 and 206 are handled identically: the row is marked synced and
                    // counted.
                    switch(json.getInt("status"))
                    {
                    case 202:
                        dbAdapter.frequentTransactions.markSynced(uuid);
                        fixedCount++;
                        break;
                    case 204:
                        dbAdapter.frequentTransactions.markSynced(uuid);
                        fixedCount++;
                        break;
                    case 206:
                        dbAdapter.frequentTransactions.markSynced(uuid);
                        fixedCount++;
                        break;
                    case 400: // Bad Request
                        // A 400 with device_blocked becomes DeviceBlockedException; any other 400
                        // fails with the server's reason.
                        if(json.has("device_blocked"))
                        {
                            throw new DeviceBlockedException();
                        }
                        throw new PostFailedException("Bad request: " + json.optString("reason"));
                    default:
                        c.close();
                        // Nulling the cursor makes the finally block skip it after this close.
                        c = null;
                        throw new PostFailedException("Unknown return status: " + json.getInt("status"));
                    }
                }
                catch(JSONException e)
                {
                    throw new PostFailedException(e);
                }
                catch(HouseholdIdMissingException e)
                {
                    throw new PostFailedException(e);
                }
                catch(IOException e)
                {
                    throw new PostFailedException(e);
                }
            }
        }
        finally
        {
            if(c != null && !c.isClosed()) c.close();
        }
        return fixedCount > 0 ? PostStatus.POSTED : PostStatus.NO_TRANSACTIONS;
    }

    /**
     * Returns true once the server sends an empty page, and false on any ERROR.
     * DeviceBlockedException is the only failure that leaves by exception.
     */
    public final boolean pull() throws DeviceBlockedException {
        SyncStatus more = SyncStatus.MORE_TO_GO;
        SyncStatus noMore = SyncStatus.NO_MORE;
        SyncStatus result;
        do
        {
            // Fetch changes newer than the most recent modified_id stored locally
            long lastModified = 0;
            // Orders by modified_id descending and limits to one row to get the maximum. An empty
            // table leaves lastModified at 0; for example, a stored maximum of 120 requests
            // changes after "120".
            Cursor c = dbAdapter.frequentTransactions.db.query("frequents", new String[]{"modified_id"}, null, null,
                    null, null, "modified_id DESC", "1");
            if(c != null)
            {
                try
                {
                    if(c.getCount() > 0)
                    {
                        c.moveToFirst();
                        int modified_id_col = c.getColumnIndex("modified_id");
                        lastModified = c.getLong(modified_id_col);
                    }
                }
                finally
                {
                    c.close();
                }
            }
            // Each round starts as MORE_TO_GO, so a page that saves fully triggers another
            // request.
            result = more;
            try
            {
                JSONObject resp = syncHelper.fetchChanges("quick_transaction", Long.toString(lastModified));
                if(resp.has("device_blocked"))
                {
                    throw new DeviceBlockedException();
                }
                JSONArray items = resp.getJSONArray("quick_transactions");
                int itemCount = items.length();
                if(itemCount > 0)
                {
                    for(int i = 0; i < itemCount; i++)
                    {
                        JSONObject item = items.getJSONObject(i);
                        String uuid = item.getString("uuid");
                        String receiver = item.getString("receiver");

                        String envelopeUuid = item.getString("envelope_uuid");
                        String accountUuid = item.getString("account_uuid");
                        double lastAmount = item.getDouble("last_amount");
                        double latitude = item.getDouble("latitude");
                        double longitude = item.getDouble("longitude");
                        String maidenhead = item.getString("maidenhead");
                        String nonce = item.getString("nonce");
                        int visible = item.getInt("visible");
                        long modified = item.getLong("modified_id");

                        // The item's modified_id is stored with it. The next round's request
                        // starts from the largest stored value, so the page is not fetched again
                        // as long as the saved rows raise that maximum.
                        boolean okay = dbAdapter.frequentTransactions.saveFrequent(uuid, receiver, envelopeUuid, accountUuid, lastAmount, latitude, longitude, maidenhead, visible, nonce, modified);
                        // A failed save stops this page; items after it are not saved in this
                        // call.
                        if(!okay)
                        {
                            Log.d("SyncQuickTransactions", "failed to store quick transaction " + uuid + " " + receiver);
                            result = SyncStatus.ERROR;
                            break;
                        }
                    }
                }
                else
                {
                    // No items in this response, we know we're up to date so break out of the loop
                    result = noMore;
                }
            }
            catch(HouseholdIdMissingException e)
            {
                Log.d("SyncQuickTransactions", "HouseholdIdMissingException", e);
                // Every caught exception ends the loop through ERROR, the same as a failed save.
                result = SyncStatus.ERROR;
            }
            catch(IOException e)
            {
                Log.d("SyncQuickTransactions", "IOException", e);
                result = SyncStatus.ERROR;
            }
            catch(JSONException e)
            {
                Log.d("SyncQuickTransactions", "JSONException", e);
                result = SyncStatus.ERROR;
            }
        }
        while(result == more);
        // ERROR from a failed save or a caught exception makes this return false.
        return result == noMore;
    }
}
