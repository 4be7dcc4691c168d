/*
 * Pushes locally changed accounts to the server and pulls the server's account list back into the
 * local database. postAccounts reads rows flagged need_to_sync = 1, sends each one through
 * SyncHelper.sendChange and marks each row synced as the server accepts it. applyAccounts fetches
 * the full list with SyncHelper.sendRequest, upserts every entry and then passes the collected
 * uuids to hideAccountsExcept. Request, JSON and missing-household failures become
 * PostFailedException in both, and both use the dbAdapter, syncHelper, preferences and postedCount
 * members inherited from AbstractSyncObject.
 */
package com.soltario.envelopes.sync;

import android.content.Context;
import android.database.Cursor;

import com.soltario.envelopes.EEBARuntimeException;
import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.db.HouseholdIdMissingException;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncAccounts extends AbstractSyncObject {

	public SyncAccounts(Context context, EnvelopesDbAdapter dbAdapter,
			SyncHelper syncHelper) {
		super(context, dbAdapter, syncHelper);
	}

	/**
	 * Returns NO_TRANSACTIONS when no row is pending and POSTED once at least one row was
	 * accepted. Rows are sent one at a time in cursor order, so a failure on the third of five
	 * rows leaves the first two marked synced and the last three still flagged for the next run.
	 */
	public final PostStatus postAccounts() throws PostFailedException, DeviceBlockedException {
		PostStatus status = PostStatus.NO_TRANSACTIONS;
		Cursor accountsCursor = null;
		accountsCursor = dbAdapter.accounts.db.query("accounts",
				Accounts.syncColumns, "need_to_sync = 1", null, null, null, null);
		try {
			if (accountsCursor == null || accountsCursor.getCount() == 0) {// there
																			// are
																			// no
																			// pending
																			// transactions
																			// to
																			// post
				return status;
			}

			// Column indexes are looked up once by name from the syncColumns projection and reused
			// for every row.
			int uuidColumn = accountsCursor.getColumnIndex("uuid");
			int nameColumn = accountsCursor.getColumnIndex("name");
			int typeColumn = accountsCursor.getColumnIndex("type");
			int balanceColumn = accountsCursor.getColumnIndex("balance");
			int nonceColumn = accountsCursor.getColumnIndex("nonce");
			int visibleColumn = accountsCursor.getColumnIndex("visible");
			int localVisibleColumn = accountsCursor
					.getColumnIndex("local_visible");
			int localWeightColumn = accountsCursor
					.getColumnIndex("local_weight");
			postedCount = 0;
			while (accountsCursor.moveToNext()) {
				try {
					String uuid = accountsCursor.getString(uuidColumn);
					String name = accountsCursor.getString(nameColumn);
					double balance = accountsCursor.getDouble(balanceColumn);
					String type = accountsCursor.getString(typeColumn);
					String nonce = accountsCursor.getString(nonceColumn);
					int visible = accountsCursor.getInt(visibleColumn);

					int localVisible = accountsCursor
							.getInt(localVisibleColumn);
					int localWeight = accountsCursor.getInt(localWeightColumn);

					// A null uuid raises an unchecked EEBARuntimeException that the catches below
					// do not wrap, so it leaves the method as is rather than as
					// PostFailedException.
					if (uuid == null) {
						throw new EEBARuntimeException(
								"Error saving Account.\n"
										+ "Attempted to use null uuid in accounts sync.\n"
										+ "name: " + name + "\n" + "household: "
										+ preferences.getString(
												"household_uuid", ""));
					}

					JSONObject data = new JSONObject();
					data.put("name", name);
					data.put("current_balance", balance);
					data.put("account_type", type);
					data.put("visible", visible);

					data.put("local_visible", localVisible);
					data.put("local_weight", localWeight);

					JSONObject json = syncHelper.sendChange("account", uuid,
							data, nonce);
					int resultCode = json.getInt("status");
					// Only 202, 204 and 206 count as accepted and clear the row's sync flag, so
					// any other outcome keeps the row pending.
					if (resultCode == 202 || resultCode == 204
							|| resultCode == 206) {
						dbAdapter.accounts.markAccountSynced(uuid);
					} else if (resultCode == 400) {
						// A 400 carrying a device_blocked key is reported as
						// DeviceBlockedException, apart from an ordinary rejected request, whose
						// reason text goes into the PostFailedException.
						if (json.has("device_blocked")) {
							throw new DeviceBlockedException();
						}
                        String reason = json.optString("reason");
                        throw new PostFailedException("Bad request: " + reason);
					} else {
						accountsCursor.close();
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
				// Reached only when the row was accepted, since every other branch throws.
				postedCount++;
			}

			if (postedCount > 0) {
				status = PostStatus.POSTED;
			}
		} finally {
			// The isClosed check allows for the unknown-status branch, which has already closed
			// the cursor before throwing.
			if (accountsCursor != null && !accountsCursor.isClosed()) {
				accountsCursor.close();
			}
		}
		return status;
	}

	/**
	 * Returns true whenever it completes, and every failure surfaces as PostFailedException
	 * instead. If one entry fails to parse, the entries before it stay upserted and
	 * hideAccountsExcept is never reached on that run.
	 */
	public final boolean applyAccounts() throws PostFailedException {
		ArrayList<String> uuidsToSave = new ArrayList<String>();
		JSONObject accountJson;
		boolean success = true;
		try {
			accountJson = syncHelper.sendRequest("account");
			JSONArray accounts = accountJson.getJSONArray("accounts");
			for (int i = 0, count = accounts.length(); i < count; i++) {
				JSONObject obj = accounts.getJSONObject(i);
				String uuid = obj.getString("uuid");
				String name = obj.getString("name");
				String type = obj.getString("account_type");
				double balance = obj.getDouble("current_balance");
				int visible = obj.getInt("visible");
				String nonce = obj.getString("nonce");

				boolean localVisible = true;
				int localWeight = 0;
				// Both local fields must be present to be used; if either is missing the account
				// gets the defaults true and weight 0, even when the other key was sent.
				if (obj.has("local_visible")
						&& obj.has("local_weight")) {
					localVisible = obj.getBoolean("local_visible");
					localWeight = obj.getInt("local_weight");
				}

				dbAdapter.accounts.upsertAccount(uuid, name, type, balance,
						visible, localVisible, localWeight, nonce,
						0);

				uuidsToSave.add(uuid);
			}

			// Runs only after the loop, so it receives the uuid of every server account, and an
			// empty server list gives it an empty list.
			dbAdapter.accounts.hideAccountsExcept(uuidsToSave);
		} catch (HouseholdIdMissingException e) {
			throw new PostFailedException(e);
		} catch (IOException e) {
			throw new PostFailedException(e);
		} catch (JSONException e) {
			throw new PostFailedException(e);
		}

		return success;
	}

}
