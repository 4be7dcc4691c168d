/*
 * Runs a background sync between the local envelope database and the server as an Android started
 * service. onStartCommand refuses to start while a previous task is unfinished, or within 60
 * seconds of the last attempted sync unless forced. Otherwise it copies the intent extras into a
 * SyncParams and runs an EEBASyncTask on the thread pool. Under a partial wake lock the task
 * creates a household if needed, runs one-time upgrades, posts local household, envelope, account
 * and transaction changes, then pulls server data. It reports each stage to the UI thread as
 * SyncProgress objects, which become broadcasts and toasts. Services and task share the static
 * syncTask and the "EnvelopesPreferences" preferences.
 */
package com.soltario.envelopes.sync;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.util.RESTClient;
import com.nullwire.trace.DefaultExceptionHandler;
import com.nullwire.trace.ExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncService extends Service {
	public final static String EXTRA_FORCE_SYNC = "com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC";
	public final static String EXTRA_SAVE_ONLY = "com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_ONLY";
	public final static String EXTRA_SAVE_HOUSEHOLD_ONLY = "com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_HOUSEHOLD_ONLY";
	public final static String EXTRA_TOAST_ON_SUCCESS = "com.soltario.envelopes.sync.SyncService.EXTRA_TOAST_ON_SUCCESS";
	public final static String EXTRA_FIRST_SYNC = "com.soltario.envelopes.sync.SyncService.EXTRA_FIRST_SYNC";
	public final static String EXTRA_TRANSACTION_SYNC = "com.soltario.envelopes.sync.SyncService.EXTRA_TRANSACTION_SYNC";
	private final static String WAKE_LOCK = "com.soltario.envelopes.sync.SyncService.WAKE_LOCK";
	public final static String EXTRA_CHECK_SUBSCRIPTION = "com.soltario.envelopes.sync.SyncService.EXTRA_CHECK_SUBSCRIPTION";
	/**
	 * Assigned on every start; the task uses it for preferences, toasts and broadcasts.
	 */
	public EEBAApplication app;
	/**
	 * Static so that every start of the service can see whether a sync is still in progress; set
	 * in onStartCommand and cleared to null in onPostExecute.
	 */
	public static AsyncTask syncTask;

	@Override
	public final IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		app = (EEBAApplication)this.getApplication();
		SharedPreferences prefs = getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE);

		// A task that is pending or running blocks a second one; stopSelf(startId) only ends this
		// start, and the running task's own stopSelf() ends the service later.
		if (syncTask != null && syncTask.getStatus() != AsyncTask.Status.FINISHED) {
			Log.i("SyncService", "SyncService already running, stopping this service");
			stopSelf(startId);
			return super.onStartCommand(intent, flags, startId);
		}

		boolean forceSync = false;
		if (intent != null) {
			forceSync = intent.getBooleanExtra(EXTRA_FORCE_SYNC, false);
		}
		// A missing key reads as 0, so the first ever start passes the throttle.
		long lastSync = prefs.getLong("last_attempt_sync",0);
		// last_attempt_sync is written by doInBackground before the data steps, so a start 30,000
		// ms after an attempt is dropped (30,000 <= 60,000), while one at 61,000 ms proceeds.
		if (!forceSync && System.currentTimeMillis()-lastSync <= 60000) {
			Log.i("SyncService", "SyncService was last run within 60 seconds");
			stopSelf(startId);
			return super.onStartCommand(intent, flags, startId);
		}

		syncTask = new EEBASyncTask();
		// Every flag defaults to false, so a null intent, as on a system restart, yields a plain
		// full sync.
		SyncParams params = new SyncParams();
		params.context = app.getApplicationContext();
		params.saveOnly = false;
		params.saveHouseholdOnly = false;
		params.toastOnSuccess = false;
		params.firstSync = false;
		params.transactionSync = false;
		params.checkSubscriptionFlag = false;
		if (intent != null) {
			params.saveOnly = intent.getBooleanExtra(EXTRA_SAVE_ONLY, false);
			params.saveHouseholdOnly = intent.getBooleanExtra(EXTRA_SAVE_HOUSEHOLD_ONLY, false);
			params.toastOnSuccess = intent.getBooleanExtra(EXTRA_TOAST_ON_SUCCESS, false);
			params.firstSync = intent.getBooleanExtra(EXTRA_FIRST_SYNC, false);
			params.transactionSync = intent.getBooleanExtra(EXTRA_TRANSACTION_SYNC, false);
			params.checkSubscriptionFlag = intent.getBooleanExtra(EXTRA_CHECK_SUBSCRIPTION, false);
		}
		((EEBASyncTask) syncTask).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * saveOnly stops after local changes are posted, saveHouseholdOnly after the household post,
	 * transactionSync silences the failure and not-connected toasts, and firstSync is only passed
	 * on to the timing report.
	 */
	public class SyncParams {
		public Context context;
		public boolean saveOnly;
		public boolean saveHouseholdOnly;
		public boolean toastOnSuccess;
		public boolean firstSync;
		public boolean transactionSync;
		public boolean checkSubscriptionFlag;
	}

	/**
	 * Marker types for publishProgress; onProgressUpdate picks its action by instanceof, and only
	 * the toast message carries data.
	 */
	public abstract class SyncProgress {}
	public class SyncProgressFailed extends SyncProgress {}
	public class SyncProgressEnvelopesAccountsUpdated extends SyncProgress {}
	public class SyncProgressTransactionsUpdated extends SyncProgress {}
	public class SyncProgressDeviceBlocked extends SyncProgress {}
	public class SyncProgressNotConnected extends SyncProgress {}
	public class SyncProgressToastMessage extends SyncProgress {
		public ArrayList<String> messages;
	}

	public class EEBASyncTask extends AsyncTask<SyncParams,SyncProgress,Boolean> {
		public SyncParams params;

		@Override
		public final Boolean doInBackground(SyncParams... arg) {
			// Only the first argument is used; it is kept in the params field for the UI-thread
			// callbacks.
			SyncParams p = arg[0];
			params = p;
			Context context = p.context;
			EnvelopesDbAdapter db = DatabaseSingleton.getAdapter(context);

			SharedPreferences appPreferences = context.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);

			// The online check comes before the wake lock is created, so this early return holds
			// no lock.
			if (!RESTClient.isOnline(context)) {
				publishProgress(new SyncProgressNotConnected());
				return false;
			}

			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK);
			// The finally block releases the lock on every exit from here, including the early
			// true and false returns.
			try {
				wakeLock.acquire();

				// "PENDING" is both the default and the placeholder, so a missing household_uuid
				// also triggers household creation.
				if ("PENDING".equals(app.appPreferences.getString("household_uuid", "PENDING"))) {
					//Need to create the household
					String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
					CreateHousehold createHousehold = new CreateHousehold(context, androidId);
					createHousehold.createHousehold();
				}

				//Check for existing upgrades
				if (!appPreferences.getBoolean("upgraded_to_api26", false)) {
					// Each upgrade is retried on every sync until its flag is stored; a failure
					// aborts the sync through the PostFailedException handler.
					if (!upgradeToApi26(context, db)) {
						throw new PostFailedException("failed upgradeToApi26");
					}
				}
				if (!appPreferences.getBoolean("upgraded_to_api29", false)) {
					if (!upgradeToApi29(context)) {
						throw new PostFailedException("failed upgradeToApi29");
					}
				}

				SyncHelper syncHelper;
				// A SyncHelper construction failure returns false without publishing progress, so
				// no failure toast or broadcast follows, though the finally block still releases
				// the lock.
				try {
					syncHelper = new SyncHelper(context);
				} catch (Exception e) {
					return false;
				}

				// Registration is requested only when the preference enables it and no
				// registration id is stored yet.
				if (app.defaultPreferences.getBoolean(getString(R.string.enable_c2dm), false)
						&& "".equals(app.appPreferences.getString("c2dm_registration_id", ""))) {
					//Need to register for C2DM
					Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
					registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
					registrationIntent.putExtra("sender", "c2dm-sender@example.com");
					startService(registrationIntent);
				}

				// Recorded after household creation and upgrades but before any data step, so the
				// 60-second throttle counts attempts that fail later.
				SharedPreferences.Editor pe = appPreferences.edit();
				pe.putLong("last_attempt_sync", System.currentTimeMillis());
				pe.commit();

				SyncEnvelopes syncEnvelopes = new SyncEnvelopes(context, db, syncHelper);
				SyncAccounts syncAccounts = new SyncAccounts(context,db,syncHelper);
				SyncDebtInfo syncDebtInfo = new SyncDebtInfo(context,db,syncHelper);
				SyncTransactions syncTransactions = new SyncTransactions(context, db, syncHelper);
				// The list is read only after postTransactions, so whatever it holds then is shown
				// as toasts.
				ArrayList<String> pendingItems = syncTransactions.pendingItems;
				SyncQuickTransactions syncQuickTransactions = new SyncQuickTransactions(context,db,syncHelper);
				SyncHouseholdInfo syncHouseholdInfo = new SyncHouseholdInfo(context,db,syncHelper);
				SyncIncomes syncIncomes = new SyncIncomes(context, db, syncHelper);
				SyncRememberedSets syncRememberedSets = new SyncRememberedSets(context, db, syncHelper);

				// Each step's finishing time is captured below and passed to the timing report.
				long syncStartTime = System.currentTimeMillis();

				//Check the subscription information
				if (this.params.checkSubscriptionFlag) {
					try {
						checkSubscription(context);
					} catch (Exception e) {
						Log.d("SyncService", "checkSubscription() error, ignoring", e);
					}
				}

				//Start with household data
				long householdPostedTime = System.currentTimeMillis();
				try {
					syncHouseholdInfo.post();
					householdPostedTime = System.currentTimeMillis();
				} catch (PostFailedException e) {
					Log.d("SyncService", "syncHousehold.post() error, ignoring", e);
				}
				// Returns before any pull; last_sync is left unchanged.
				if (params.saveHouseholdOnly) {
					return true;
				}

				syncHouseholdInfo.pull();
				long householdPulledTime = System.currentTimeMillis();
				syncEnvelopes.postEnvelopes();
				long envelopesPostedTime = System.currentTimeMillis();
				syncAccounts.postAccounts();
				long accountsPostedTime = System.currentTimeMillis();
				syncTransactions.postTransactions();
				long transactionsPostedTime = System.currentTimeMillis();
				// Toasts must be shown on the UI thread, so the messages go through
				// publishProgress.
				if (pendingItems.size() > 0) {
					SyncProgressToastMessage toastMessage = new SyncProgressToastMessage();
					toastMessage.messages = pendingItems;
					publishProgress(toastMessage);
				}
				// Local changes are posted but no server data is applied; last_sync is left
				// unchanged.
				if (params.saveOnly) {
					return true;
				}

				// Envelopes, accounts and debt info are applied before the broadcast, so receivers
				// see all three updated.
				syncEnvelopes.applyEnvelopes();
				long envelopesPulledTime = System.currentTimeMillis();
				syncAccounts.applyAccounts();
				syncDebtInfo.applyDebtInfo();
				long debtInfoPulledTime = System.currentTimeMillis();

				SyncProgressEnvelopesAccountsUpdated p2 = new SyncProgressEnvelopesAccountsUpdated();
				publishProgress(p2);

				syncTransactions.fetchTransactions();
				boolean rs = syncRememberedSets.applyRememberedSets();
				// A remembered-sets failure is treated like a failed post: the sync reports
				// failure and last_sync is not written.
				if (!rs) {
					throw new PostFailedException("syncRememberedSets.applyRememberedSets() failed");
				}
				long rememberedSetsSyncedTime = System.currentTimeMillis();
				SyncProgressTransactionsUpdated p4 = new SyncProgressTransactionsUpdated();
				publishProgress(p4);

				SharedPreferences.Editor editor = appPreferences.edit();
				// Written after transactions and remembered sets succeed but before incomes and
				// quick transactions are synced.
				editor.putLong("last_sync", System.currentTimeMillis());
				editor.commit();

				syncIncomes.post();
				long incomesPostedTime = System.currentTimeMillis();
				syncIncomes.pull();
				long incomesPulledTime = System.currentTimeMillis();
				syncQuickTransactions.post();
				syncQuickTransactions.pull();

				//Report how long each sync step took; a failure here doesn't fail the sync
				try {
					ReportSyncTiming.reportSyncTiming(context, syncStartTime,
							householdPostedTime, householdPulledTime,
							envelopesPostedTime, accountsPostedTime,
							transactionsPostedTime, envelopesPulledTime,
							debtInfoPulledTime, rememberedSetsSyncedTime,
							incomesPostedTime, incomesPulledTime, params.firstSync,
							syncEnvelopes.postedCount, syncAccounts.postedCount,
							syncTransactions.postedCount, syncTransactions.syncedCount);
				} catch (Exception e) {
				}
			} catch (DeviceBlockedException e) {
				// A blocked device gets only the INTENT_DEVICE_BLOCKED broadcast, not the failure
				// toast.
				Log.d("SyncService", "Device blocked");
				publishProgress(new SyncProgressDeviceBlocked());
				return false;
			} catch (PostFailedException e) {
				Log.d("SyncService", "Post failed", e);
				publishProgress(new SyncProgressFailed());
				// Besides the failure progress, the error is handed to the exception handlers for
				// reporting.
				DefaultExceptionHandler.a("SyncService error syncing", e);
				ExceptionHandler.c(context);
				return false;
			} finally {
				wakeLock.release();
			}

			return true;
		}

		@Override
		public final void onPostExecute(Boolean result) {
			// Sent on both success and failure so that listeners can end any waiting state.
			Intent i = new Intent();
			i.setAction("INTENT_SYNC_COMPLETE");
			app.sendBroadcast(i);
			
			if (result && params.toastOnSuccess) {
				app.showToast(R.string.syncfinished);
			}
			
			// Clearing the shared task lets the next onStartCommand start a sync; stopSelf()
			// without an id ends the service whatever starts are pending.
			syncTask = null;
			SyncService.this.stopSelf();
		}
		
		@Override
		public final void onProgressUpdate(SyncProgress... updates) {
			SyncProgress p = updates[0];
			Log.d("SyncService", "transactionSync = "+(params.transactionSync?"true":"false"));
			if (p instanceof SyncProgressFailed) {
				// For transaction syncs the toast is skipped, but the failure broadcast is still
				// sent.
				if (!params.transactionSync) app.showToast(R.string.couldnotsync);
				// can't talk to server
				Log.d("SyncService", "Sync failed");
				Intent i = new Intent();
				i.setAction("INTENT_SYNC_FAILED");
				app.sendBroadcast(i);
			} else if (p instanceof SyncProgressEnvelopesAccountsUpdated) {
				Intent i = new Intent();
				i.setAction("INTENT_ENVELOPES_ACCOUNTS_UPDATED");
				app.sendBroadcast(i);
			} else if (p instanceof SyncProgressTransactionsUpdated) {
				Intent i = new Intent();
				i.setAction("INTENT_TRANSACTIONS_UPDATED");
				app.sendBroadcast(i);
			} else if (p instanceof SyncProgressDeviceBlocked) {
				Intent i = new Intent();
				i.setAction("INTENT_DEVICE_BLOCKED");
				app.sendBroadcast(i);
			} else if (p instanceof SyncProgressNotConnected) {
				//Only toast this once every 10 minutes
				SharedPreferences p2 = SyncService.this.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);
				long lastNotDeliveredTime = p2.getLong("last_not_connected_toast",0);
				// With 600,000 ms, a toast at time t blocks another until after t+600,000;
				// transaction syncs neither toast nor move this timestamp.
				if (System.currentTimeMillis() - lastNotDeliveredTime > 600000) {
					//Only toast and update preference if this isn't a transaction sync
					if (!params.transactionSync) {
						app.showToast(R.string.not_connected);
						SharedPreferences.Editor e = p2.edit();
						e.putLong("last_not_connected_toast", System.currentTimeMillis());
						e.commit();
					}
				}
			} else if (p instanceof SyncProgressToastMessage) {
				// Each pending item becomes its own short, centred toast.
				for (String message : ((SyncProgressToastMessage)p).messages) {
					Toast m = Toast.makeText(app.getApplicationContext(), message, Toast.LENGTH_SHORT);
					m.setGravity(Gravity.CENTER, 0, 0);
					m.show();
				}
			}
		}

		/**
		 * Sends the household and device identifiers to the server and stores the subscription
		 * fields of the JSON reply under keys taken from string resources. Any missing field
		 * throws before commit, so nothing is stored from a partial reply, and the caller logs and
		 * ignores the exception.
		 */
		public static void checkSubscription(Context context) throws Exception {
			SharedPreferences appPreferences = context.getSharedPreferences("EnvelopesPreferences", Context.MODE_PRIVATE);

			// The URL is built from resource strings plus a fixed client-version query parameter.
			String reportSyncURL = context.getString(R.string.server) + context.getString(R.string.api_root) + context.getString(2131820907)+"?cltVersion=180";
			// Values sent with the request
			HashMap<String,String> postValues = new HashMap<>();
			postValues.put("household_id", appPreferences.getString("household_uuid", ""));
			postValues.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			postValues.put("android_model", Build.MODEL);
			postValues.put("android_version", Build.VERSION.RELEASE);
			// A blocking network call, which is why it runs only from doInBackground.
			String response = RESTClient.post(reportSyncURL, postValues);
			JSONObject jsonObject = new JSONObject(response);
			Log.d("SyncService","Response: "+jsonObject.toString());
			SharedPreferences.Editor e = appPreferences.edit();
			e.putInt(context.getString(R.string.subscription_level), jsonObject.getInt("level_id"));
			e.putString(context.getString(R.string.subscription_level_name), jsonObject.getString("name"));
			e.putBoolean(context.getString(R.string.subscription_active), jsonObject.getBoolean("is_active"));
			e.putBoolean(context.getString(R.string.subscription_long_term), jsonObject.getBoolean("is_long_term"));
			e.putBoolean(context.getString(R.string.subscription_current), jsonObject.getBoolean("is_current"));
			e.putBoolean(context.getString(R.string.subscription_ever_paid), jsonObject.getBoolean("has_ever_paid"));
			e.putString(context.getString(R.string.subscription_type), jsonObject.getString("type"));
			e.putString(context.getString(R.string.subscription_first_renew_date), jsonObject.getString("first_renew_date"));
			e.putString(context.getString(R.string.subscription_end_date), jsonObject.getString("end_date"));
			e.putString(context.getString(R.string.subscription_eligibility), jsonObject.getString("eligibility"));
			e.commit();
		}
	}

	/**
	 * Fills in local envelope and account uuids from the server's id-to-uuid lists, matching rows
	 * by local _id. It sets upgraded_to_api26 and returns true only when no visible envelope and
	 * no non-start account is left without a uuid. Any exception, network or JSON included,
	 * returns false, and the caller then fails the sync.
	 */
	public static boolean upgradeToApi26(Context context, EnvelopesDbAdapter db) {
		/*
		Check if we need to populate UUIDs for envelopes or accounts.
		We do this by writing the UUIDs the server reports and then
		getting a count of envelopes/accounts that still have no UUID.
		*/
		try {
			int noUUIDEnvelopes = 0;
			boolean envelopesUpgraded = false;

			int noUUIDAccounts = 0;
			boolean accountsUpgraded = false;

			SyncHelper syncHelper = new SyncHelper(context);

			Envelopes e = db.envelopes;
			Accounts a = db.accounts;

			//Check envelopes
			Cursor cursor = e.getVisibleEnvelopes(false);
			if (cursor != null) {
				int uuidColIndex = cursor.getColumnIndex("uuid");
				while (cursor.moveToNext()) {
					String uuid = cursor.getString(uuidColIndex);
					if (uuid == null || uuid.length() == 0) {
						noUUIDEnvelopes++;
					}
				}
				cursor.close();
			}

			//Now find out what the envelope IDs to UUID mapping is on the server
			String getEnvelopeUrl = "envelope";
			JSONObject result = syncHelper.sendRequest(getEnvelopeUrl);
			JSONArray envelopes = result.getJSONArray("envelopes");
			for (int i=0; i<envelopes.length(); i++) {
				JSONObject env = envelopes.getJSONObject(i);
				int id = env.getInt("id");
				String uuid = env.getString("uuid");
				ContentValues values = new ContentValues();
				values.put("uuid", uuid);
				// Every local row the server id matches gets its uuid; the visible envelopes still
				// lacking one are counted again after this loop.
				if (db.envelopes.db.update("envelopes", values, "_id=" + id, null) > 0) {
					noUUIDEnvelopes--;
				}
			}

			// The recount replaces the running total, so only the rows as stored now decide: 3
			// blank envelopes with 2 server matches leave 1, and the upgrade is retried on the
			// next sync.
			noUUIDEnvelopes = countNoUUID(e.getVisibleEnvelopes(false));

			if (noUUIDEnvelopes == 0) envelopesUpgraded = true;

			//Check accounts
			cursor = a.getNonStartAccounts(false);
			if (cursor != null) {
				int uuidColIndex = cursor.getColumnIndex("uuid");
				while (cursor.moveToNext()) {
					String uuid = cursor.getString(uuidColIndex);
					if (uuid == null || uuid.length() == 0) {
						noUUIDAccounts++;
					}
				}
				cursor.close();
			}

			//Now find out what the account IDs to UUID mapping is on the server
			String getAccountUrl = "account";
			result = syncHelper.sendRequest(getAccountUrl);
			JSONArray accounts = result.getJSONArray("accounts");
			for (int i=0; i<accounts.length(); i++) {
				JSONObject env = accounts.getJSONObject(i);
				int id = env.getInt("id");
				String uuid = env.getString("uuid");
				ContentValues values = new ContentValues();
				values.put("uuid", uuid);
				// A server id with no matching local row updates nothing and leaves the count
				// unchanged.
				if (a.db.update("accounts", values, "_id=" + id, null) > 0) {
					noUUIDAccounts--;
				}
			}

			// As with envelopes, only this recount decides whether accounts are done.
			noUUIDAccounts = countNoUUID(a.getNonStartAccounts(false));

			if (noUUIDAccounts == 0) accountsUpgraded = true;

			// The flag is set only when both counts reach zero, so a partial result repeats the
			// whole upgrade next time.
			if (envelopesUpgraded && accountsUpgraded) {
				//Mark that we've done the upgrade
				SharedPreferences p = context.getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE);
				SharedPreferences.Editor e2 = p.edit();
				e2.putBoolean("upgraded_to_api26",true);
				e2.commit();
				return true;
			} else {
				//Upgrade did not complete
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Counts rows with a null or empty uuid and closes the cursor; a null cursor counts as 0.
	 */
	private static int countNoUUID(Cursor cursor) {
		int count = 0;
		if (cursor != null) {
			int uuidColIndex = cursor.getColumnIndex("uuid");
			while (cursor.moveToNext()) {
				String uuid = cursor.getString(uuidColIndex);
				if (uuid == null || uuid.length() == 0) count++;
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * Sets the upgrade flag in the same commit that resets last_sync_trans to 0 and marks the
	 * household for sync, so the reset happens only once. It returns the commit result, and false
	 * fails the sync.
	 */
	public static boolean upgradeToApi29(Context context) {
		//Sets last_sync_trans to zero and flags the household for sync
		try {
			SharedPreferences p = context.getSharedPreferences("EnvelopesPreferences", MODE_PRIVATE);
			SharedPreferences.Editor e = p.edit();
			e.putBoolean("upgraded_to_api29", true);
			e.putLong("last_sync_trans", 0L);
			e.putBoolean("household_need_to_sync", true);
			return e.commit();
		} catch (Exception e) {
			return false;
		}
	}
}
