/*
 * Downloads debt details for accounts (interest rate, maximum balance and two linked envelopes)
 * and stores each entry through dbAdapter.debtInfo.saveDebtInfo. Request failures and malformed
 * JSON abort with PostFailedException. An entry rejected with AccountNotFoundException or
 * EnvelopeNotFoundException is instead passed to DefaultExceptionHandler.a and skipped, which
 * makes the result false.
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

public class SyncDebtInfo extends AbstractSyncObject {
    public SyncDebtInfo(Context context, EnvelopesDbAdapter dbAdapter,
                        SyncHelper syncHelper) {
        super(context, dbAdapter, syncHelper);
    }

    public final boolean applyDebtInfo() throws PostFailedException {
        JSONObject infos;
        boolean success = true;
        try {
            infos = syncHelper.sendRequest("debt_info");
        } catch (IOException e) {
            throw new PostFailedException(e);
        } catch (JSONException e) {
            throw new PostFailedException(e);
        } catch (HouseholdIdMissingException e) {
            throw new PostFailedException(e);
        } // end try
        try {

            JSONArray debtArray = infos.getJSONArray("debt_infos");
            // Entries are independent: with three entries where the second names an unknown
            // account, the first and third are still saved and the method returns false.
            for (int i = 0; i < debtArray.length(); i++) {
                JSONObject obj = debtArray.getJSONObject(i);
    			Log.d("SyncDebtInfo", obj.toString());
                try {
                    // A missing key or wrong-typed value here throws JSONException, which is not
                    // caught per entry and aborts the whole loop.
                    this.dbAdapter.debtInfo.saveDebtInfo(obj.getString("account"), obj.getDouble("interest_rate"), obj.getDouble("maximum_balance"), obj.getString("debt_payment_envelope"), obj.getString("debt_balance_envelope"));
                } catch (AccountNotFoundException e) {
                    DefaultExceptionHandler.a("SyncDebtInfo error saving debt info", e);
                    success = false;
                } catch (EnvelopeNotFoundException e) {
                    DefaultExceptionHandler.a("SyncDebtInfo error saving debt info", e);
                    success = false;
                }
            }
        } catch (JSONException e) {
            throw new PostFailedException(e);
        }

        return success;
    }
}
