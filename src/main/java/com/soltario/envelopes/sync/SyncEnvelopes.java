/*
 * Keeps envelopes in step between the local database and the server in both directions.
 * postEnvelopes sends each row flagged need_to_sync = 1 through SyncHelper.sendChange and marks it
 * synced as the server accepts it. applyEnvelopes fetches the server's list and upserts each
 * envelope unless a pending local edit with the same nonce is waiting, then calls hideExcept with
 * every uuid the server returned. Failures from requests, JSON parsing or a missing household id
 * become PostFailedException.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.soltario.envelopes.EEBARuntimeException;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.HouseholdIdMissingException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEnvelopes extends AbstractSyncObject {

	public SyncEnvelopes(Context context, EnvelopesDbAdapter dbAdapter,
			SyncHelper syncHelper) {
		super(context, dbAdapter, syncHelper);
	}

	/**
	 * Returns NO_TRANSACTIONS when nothing is pending and POSTED once any row is accepted; rows go
	 * out one by one, so a failure partway leaves earlier rows synced and later ones still
	 * flagged.
	 */
	public final PostStatus postEnvelopes() throws PostFailedException, DeviceBlockedException {
		PostStatus status = PostStatus.NO_TRANSACTIONS;
		Cursor envelopesCursor = null;
		envelopesCursor = dbAdapter.envelopes.db.query("envelopes",
				Envelopes.columns, "need_to_sync = 1", null, null, null, null);
		try {
			if (envelopesCursor == null || envelopesCursor.getCount() == 0) {// there
																				// are
																				// no
																				// pending
																				// transactions
																				// to
																				// post
				return status;
			}

			int uuidColumn = envelopesCursor.getColumnIndex("uuid");
			int nameColumn = envelopesCursor.getColumnIndex("name");
			int startAmountColumn = envelopesCursor.getColumnIndex("start_amount");
			int annualAmountColumn = envelopesCursor.getColumnIndex("annual_amount");
			int typeColumn = envelopesCursor.getColumnIndex("type");
			int periodColumn = envelopesCursor.getColumnIndex("period");
			int periodExtraColumn = envelopesCursor
					.getColumnIndex("period_extra");
			int nonceColumn = envelopesCursor.getColumnIndex("nonce");
			int visibleColumn = envelopesCursor
					.getColumnIndex("visible");
			int localVisibleColumn = envelopesCursor
					.getColumnIndex("local_visible");
			int localWeightColumn = envelopesCursor
					.getColumnIndex("local_weight");
			int weightColumn = envelopesCursor.getColumnIndex("weight");
			postedCount = 0;
			while (envelopesCursor.moveToNext()) {
				try {
					String uuid = envelopesCursor.getString(uuidColumn);
					String name = envelopesCursor.getString(nameColumn);
					double startAmount = envelopesCursor
							.getDouble(startAmountColumn);
					double annualAmount = envelopesCursor
							.getDouble(annualAmountColumn);
					String type = envelopesCursor.getString(typeColumn);
					String period = envelopesCursor.getString(periodColumn);
					String periodExtra = envelopesCursor
							.getString(periodExtraColumn);
					String nonce = envelopesCursor.getString(nonceColumn);
					int visible = envelopesCursor.getInt(visibleColumn);

					int localVisible = envelopesCursor
							.getInt(localVisibleColumn);
					int localWeight = envelopesCursor.getInt(localWeightColumn);
					int weight = envelopesCursor.getInt(weightColumn);

					// A null uuid throws the unchecked EEBARuntimeException, which bypasses the
					// catches below.
					if (uuid == null) {
						throw new EEBARuntimeException(
								"Error saving Envelope.\n"
										+ "Attempted to use null uuid in envelopes sync.\n"
										+ "name: " + name + "\n" + "household: "
										+ preferences.getString(
												"household_uuid", ""));
					}

					// The payload covers the envelope settings; the current amount, reset date and
					// downgraded flag read in applyEnvelopes are not sent.
					JSONObject data = new JSONObject();
					data.put("name", name);
					data.put("start_amount", startAmount);
					data.put("annual_amount", annualAmount);
					data.put("type", type);
					data.put("period", period);
					data.put("period_extra", periodExtra);
					data.put("visible", visible);

					data.put("local_visible", localVisible);
					data.put("local_weight", localWeight);

					data.put("weight", weight);

					Log.d("SyncEnvelopes", data.toString());
					JSONObject json = syncHelper.sendChange("envelope", uuid,
							data, nonce);
					int resultCode = json.getInt("status");
					// Only 202, 204 and 206 clear the sync flag. A 400 with device_blocked becomes
					// DeviceBlockedException and other 400s carry the server's reason, while any
					// other status closes the cursor before throwing, which the isClosed check in
					// finally allows for.
					if (resultCode == 202 || resultCode == 204
							|| resultCode == 206) {
						dbAdapter.envelopes.markSynced(uuid);
					} else if (resultCode == 400) {
						if (json.has("device_blocked")) {
							throw new DeviceBlockedException();
						}
                        String reason = json.optString("reason");
                        throw new PostFailedException("Bad request: " + reason);
					} else {
						envelopesCursor.close();
						throw new PostFailedException("Unknown return status: "
								+ resultCode);
					}
				} catch (JSONException e) {
					throw new PostFailedException(e);
				} catch (HouseholdIdMissingException e) {
					throw new PostFailedException(e);
				} catch (IOException e) {
					throw new PostFailedException(e);
				}
				postedCount++;
			}

			if (postedCount > 0) {
				status = PostStatus.POSTED;
			}
		} finally {
			if (envelopesCursor != null && !envelopesCursor.isClosed()) {
				envelopesCursor.close();
			}
		}
		return status;
	}

	/**
	 * Returns true whenever it completes. Unlike applyAccounts, local_weight and local_visible are
	 * read unconditionally, so a server entry missing either aborts the run with
	 * PostFailedException before hideExcept runs.
	 */
	public final boolean applyEnvelopes() throws PostFailedException {
		JSONObject envelopeJson;
		ArrayList<String> uuidsToSave = new ArrayList<String>();
		boolean success = true;
		try {
			envelopeJson = syncHelper.sendRequest("envelope");
			JSONArray envelopes = envelopeJson.getJSONArray("envelopes");
			Log.d("SyncEnvelopes", "Updating envelopes...");
			for (int i = 0, count = envelopes.length(); i < count; i++) {
				JSONObject obj = envelopes.getJSONObject(i);
				Log.d("SyncEnvelopes", obj.toString());
				String uuid = obj.getString("uuid");
				String name = obj.getString("name");
				double amount = obj.getDouble("amount");
				int weight = obj.getInt("weight");
				double start = obj.getDouble("start_amount");
				double annual = obj.getDouble("annual_amount");
				String type = obj.getString("envelope_type");
				String period = obj.getString("period");
				String periodExtra = obj.getString("period_extra");
				String lastReset = obj.getString("reset_date");
				int downgraded = obj.getInt("downgraded");
				String nonce = obj.getString("nonce");

				int localWeight = obj.getInt("local_weight");
				boolean localVisible = obj.getBoolean("local_visible");
				int visible = obj.getInt("visible");
				// The local row is looked up by uuid to decide whether the server copy may
				// overwrite it; a null or zero-row cursor leaves update true.
				Cursor e = dbAdapter.envelopes.getEnvelopeByUuid(uuid, true);
				boolean update = true;
				if (e != null) {
					if (e.getCount() > 0) {
						int needToSync = e.getInt(e
								.getColumnIndex("need_to_sync"));
						// local changes with the same nonce are still waiting to be posted
						if (needToSync == 1
								&& nonce.equals(e.getString(e
										.getColumnIndex("nonce")))) {
							// For example, a local row with need_to_sync 1 and nonce n1 is kept
							// when the server also reports n1, but overwritten when the server
							// reports n2.
							update = false;
							Log.d("SyncEnvelopes",
									"Not updating envelope '"+name+"' because it needs to be synced.");
						}
					}
				}
				// The lookup cursor is closed every iteration, whether or not it had a row.
				if (e != null) {
					e.close();
				}

				if (update) {
					// regular update
					dbAdapter.envelopes.upsertEnvelope(uuid, name, amount,
							weight, start, annual, type, period, periodExtra,
							localVisible, localWeight, lastReset, downgraded,
							visible, nonce, 0);
				}

				// The uuid is kept even when the upsert was skipped, so a pending local envelope
				// is still in the list given to hideExcept.
				uuidsToSave.add(uuid);
			}

			dbAdapter.envelopes.hideExcept(uuidsToSave);
		} catch (IOException e) {
			throw new PostFailedException(e);
		} catch (JSONException e) {
			throw new PostFailedException(e);
		} catch (HouseholdIdMissingException e) {
			throw new PostFailedException(e);
		}
		return success;
	}
}
