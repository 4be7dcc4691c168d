/*
 * Shows a list of budget transactions for one envelope, one account, a search, or all
 * transactions, with a summary header above the list. onResume registers a refresh receiver, loads
 * the name and visibility maps, picks the view mode from the intent's "mode" extra and starts
 * GetTransactionsTask on the serial executor. The same task runs again whenever an
 * "INTENT_TRANSACTIONS_UPDATED" broadcast arrives. Its background step copies the intent's filter
 * extras into the activity's public fields, turns the query rows into TransactionItem objects and,
 * for envelope or account views, adds running balances. Its UI step builds a MergeAdapter from
 * header views, an optional pending toggle and a TransactionAdapter. Record-now and pending-toggle
 * actions keep their state in the intent, so a restart or refresh rebuilds the same view.
 */
package com.soltario.envelopes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.commonsware.cwac.merge.MergeAdapter;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.Period.BudgetPeriod;
import com.soltario.envelopes.db.Period.BudgetPeriodFactory;
import com.soltario.envelopes.db.Period.SavingPeriod;
import com.soltario.envelopes.helper.BaseTransactionAdapter;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.helper.TransactionItemAction;
import com.soltario.envelopes.sync.PostNowTask;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.envelopes.widgets.EnvelopeItemView;
import com.soltario.envelopes.widgets.RecordNowDialogFragment;
import com.soltario.envelopes.widgets.TransactionItem;
import com.soltario.envelopes.widgets.TransactionItemView;
import com.soltario.util.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class TransactionExpandedHistory extends EEBAListActivity 
implements RecordNowDialogFragment.RecordNowDialogListener, TransactionItemView.RecordNowIconListener {
	
	public static final int START_INDEX = 0;
	
	/**
	 * Set by GetTransactionsTask from the "search_text" extra and stays null when the intent has
	 * none. The add button uses null to choose between waiting for a result and finishing this
	 * screen. This field and the filter fields below are written on the task's background thread.
	 */
	public String searchText = null;
	public String envelopeName;
	public String accountName;
	public long startDate;
	public long endDate;
	public boolean advancedSearch;
	/**
	 * Id-to-name maps, filled in onResume before the task starts. They are passed to every
	 * TransactionItem and item view. The title lookups in onResume widen the int id to long, so
	 * the map is queried with a boxed Long key.
	 */
	public HashMap envelopeNames;
	public HashMap accountNames;
	public HashMap envelopeVisibility;
	public HashMap accountVisibility;
	/**
	 * Replaced in onCreate, in onResume and on every onPostExecute; the list shows whichever
	 * instance was set last through setListAdapter.
	 */
	public MergeAdapter adapter;
	/**
	 * Set in onResume before the task is launched; the task reads it to decide on running balances
	 * and which header to build.
	 */
	public ViewMode viewMode;
	
	public enum ViewMode {
		ALL_TRANSACTIONS,
		ENVELOPE,
		ACCOUNT,
		SEARCH
	};
	
	/**
	 * Registered only between onResume and onPause. Each matching broadcast re-runs the load with
	 * the current intent. The serial executor makes loads run one after another instead of
	 * overlapping.
	 */
	public final BroadcastReceiver transactionsUpdatedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();
			if ("INTENT_TRANSACTIONS_UPDATED".equals(intentAction)) {
				new GetTransactionsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getIntent());
			}
		}
	};

	@Override
	public void onRecordNowClick(String uuid, String type, boolean allowed) {
		final RecordNowDialogFragment dialogFragment = new RecordNowDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("uuid", uuid);
		arguments.putString("type", type);
		arguments.putBoolean("allowed", allowed);
		dialogFragment.setArguments(arguments);
		dialogFragment.show(getFragmentManager(), "RecordNowDialogFragment");
	}
	
	@Override
	public void onRecordNow(String uuid, String type) {
		
		// These four type codes are posted at once through PostNowTask. Any other type is marked
		// pending in the database, and then a forced transaction sync is started.
		if ("ALC".equals(type) ||
			"INC".equals(type) ||
			"DPT".equals(type) ||
			"PRN".equals(type) 
		) {
			// record the txn now
			new PostNowTask(this).execute(uuid);
		} else {
			// change txn to pending (unsynced)
			Toast toast = Toast.makeText(this, getText(R.string.info_record_now_change_to_pending), Toast.LENGTH_SHORT);
			toast.show();
			dbAdapter.transactions.markPending(uuid);
			Intent syncIntent = new Intent(this, SyncService.class);
			syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FORCE_SYNC", true);
			syncIntent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_TRANSACTION_SYNC", true);
			startService(syncIntent);
		}
		
		// BEGIN refreshing the list
		finish();
		// Restarting with the same intent rebuilds the list and keeps its extras, such as the
		// search filters and show_all_pendings.
		startActivity(getIntent());
		// END refreshing the list
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.transaction_expanded_history);
		this.menuItemHandler.helpPage = 6;
		
		adapter = new MergeAdapter();
		
		ListView listView = getListView();
		ThemeResolver themeResolver = new ThemeResolver(getTheme());
		// The selection highlight uses the colour resolved from the theme's
		// selectedBackgroundColor attribute.
		listView.setSelector(new PaintDrawable(themeResolver.resolveData(R.attr.selectedBackgroundColor)));
		
		FloatingActionButton fabAdd = (FloatingActionButton) findViewById(R.id.fab_add);
		fabAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TransactionExpandedHistory.this, TransactionAdd.class);
				Intent incomingIntent = TransactionExpandedHistory.this.getIntent();
				// set envelop id to select it
				int envelopeId = incomingIntent.getIntExtra("envelope_id", 0);
				// Missing extras read as 0. Neither a zero id nor the uncategorized envelope is
				// passed on for preselection; only a real envelope or account id is.
				int defaultEnvelopeId = TransactionExpandedHistory.this.dbAdapter.envelopes.getUncategorizedId();
				if (envelopeId != 0 && envelopeId != defaultEnvelopeId)
					intent.putExtra("envelope_id", envelopeId);
				// set account id to select it
				int accountId = incomingIntent.getIntExtra("account_id", 0);
				if (accountId != 0)
					intent.putExtra("account_id", accountId);
				// check if we came from a search, if so, don't bother with the onActivityResult call
				if (TransactionExpandedHistory.this.searchText != null) {
					// When this screen shows search results it is finished right after the add
					// screen opens, so no result comes back here. Otherwise the add screen starts
					// with request code 2.
					TransactionExpandedHistory.this.startActivity(intent);
					TransactionExpandedHistory.this.finish();
				} else
					TransactionExpandedHistory.this.startActivityForResult(intent, 2);
			}
		});
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
        TransactionItem item = (TransactionItem) l.getAdapter().getItem(position);
        // The item builds its own action. An intent is started with request code 0; otherwise a
        // dialog is shown if requestCode is not -1; otherwise the click does nothing.
        TransactionItemAction action = item.createAction();
        if (action.intent != null) {
        	startActivityForResult(action.intent, 0);
        } else if (action.requestCode != -1) {
        	showDialog(action.requestCode, action.extras);
        }
	}
	
	/**
	 * Only replaces the stored intent. The reload happens in onResume, which runs after a new
	 * intent reaches an existing activity, so the new search extras are picked up there.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent so that we check for new search params
		setIntent(intent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.menu_item_search:
	        onSearchRequested();
	        return true;
	    }
	    // Short-circuit order: menuItemHandler is asked only when the superclass returns false.
	    return super.onOptionsItemSelected(item) || menuItemHandler.handleMenuItem(item);
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so the receiver never stays registered while
		// the screen is paused.
		unregisterReceiver(transactionsUpdatedReceiver);
		super.onPause();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// The menu is cleared before inflating so that repeated calls do not stack duplicate
		// search and clear-pendings items. The clear-pendings item gets id 5 and order 2.
		menu.clear();
		getMenuInflater().inflate(R.menu.search_button, menu);
		menu.add(Menu.NONE, 5, 2, R.string.menu_item_clear_pendings);
		return result;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("INTENT_TRANSACTIONS_UPDATED");
		// On Android 13 and later the receiver is registered as not exported, so only broadcasts
		// from inside the app reach it; older versions use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(transactionsUpdatedReceiver, intentFilter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(transactionsUpdatedReceiver, intentFilter);
		
		// A loading row with a spinner is shown until onPostExecute swaps in the finished adapter.
		adapter = new MergeAdapter();
		LinearLayout progressLayout = new LinearLayout(this.getBaseContext());
		progressLayout.setOrientation(LinearLayout.HORIZONTAL);
        ProgressBar progressBar = new ProgressBar(progressLayout.getContext());
        progressBar.setIndeterminate(true);
        progressLayout.addView(progressBar);
        TextView progressTextView = new TextView(progressLayout.getContext());
        progressTextView.setText(R.string.loading_data);
        progressLayout.addView(progressTextView);
        adapter.addView(progressLayout);
        this.setListAdapter(adapter);
		
    	// Loaded on the main thread before the task starts, because doInBackground, the items and
    	// getView all read these maps.
    	envelopeNames = dbAdapter.envelopes.getEnvelopeNames();
    	accountNames = dbAdapter.accounts.getAccountIdNames();
    	envelopeVisibility = dbAdapter.envelopes.getVisibilityMap();
    	accountVisibility = dbAdapter.accounts.getAccountVisibility();
    	
    	Intent intent = getIntent();
		int modeIndex = intent.getIntExtra("mode", ViewMode.ALL_TRANSACTIONS.ordinal());
		// The "mode" extra must be a valid ViewMode ordinal; without it the default is
		// ALL_TRANSACTIONS, and an out-of-range value makes the array index throw.
		ViewMode mode = ViewMode.values()[modeIndex];
    	if (mode == ViewMode.ENVELOPE) {
    		int envelopeId = intent.getIntExtra("envelope_id", -1);
    		// A missing envelope id becomes -1. If the map has no entry, String.format renders the
    		// name as "null".
    		setTitle(String.format(getString(R.string.title_transaction_history), envelopeNames.get((long)envelopeId)));
    		viewMode = ViewMode.ENVELOPE;
    	} else if (ViewMode.values()[modeIndex] == ViewMode.ACCOUNT) {
    		int accountId = intent.getIntExtra("account_id", -1);
			setTitle(String.format(getString(R.string.title_transaction_history), accountNames.get((long)accountId)));
			viewMode = ViewMode.ACCOUNT;
    	} else if (ViewMode.values()[modeIndex] == ViewMode.SEARCH) {
    		setTitle(R.string.title_search_results);
    		viewMode = ViewMode.SEARCH;
    	} else {
    		setTitle(R.string.title_all_transactions);
    		viewMode = ViewMode.ALL_TRANSACTIONS;
    	}
    	
    	// Uses getIntent so that extras replaced by onNewIntent are the ones read.
    	new GetTransactionsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getIntent());
	}
	
	/**
	 * Reuses the base adapter's row creation and pending handling, and only adds the binding of
	 * each row to this screen's current state.
	 */
	public class TransactionAdapter extends BaseTransactionAdapter {
		
		public TransactionAdapter(Context context, ArrayList items, boolean showPending) {
			super(context, items, showPending);
		}
		
		@Override
		public View getView(int position, View itemView, ViewGroup parent) {
			// do what the super does so all we have to do is set the data values
			TransactionItemView transactionView = (TransactionItemView) super.getView(position, itemView, parent);
			// Position counts only this adapter's own items; the merged headers above are not part
			// of its numbering.
			TransactionItem item = (TransactionItem) getItem(position);
			
			// The date format preference defaults to "m/d", the same default the search header
			// uses.
			transactionView.bind(item,
				viewMode, 
				getIntent(), 
				dbAdapter, 
				TransactionExpandedHistory.this, 
				envelopeNames, 
				accountNames, 
				envelopeVisibility, 
				accountVisibility, 
				app.useAccounts, 
				app.defaultPreferences.getString(getString(R.string.key_default_date_format), "m/d"));
			
			return transactionView;
		}
    }
	
	/**
	 * Intent in, list of TransactionItem out. The query and the balance pass run off the main
	 * thread; the header building and adapter swap run on it.
	 */
	public class GetTransactionsTask extends AsyncTask<Intent, Void, ArrayList> {
		
		@Override
		public ArrayList doInBackground(Intent ...params) {
			Intent intent = params[0];
			
			int envelopeId;
			int accountId;
			
			// Missing extras give null strings, zero ids and zero dates. These values stay in the
			// activity fields for onPostExecute and the add button.
			searchText = intent.getStringExtra("search_text");
			envelopeId = intent.getIntExtra("envelope_id", 0);
			envelopeName = intent.getStringExtra("envelope_name");
			accountId = intent.getIntExtra("account_id", 0);
			accountName = intent.getStringExtra("account_name");
			startDate = intent.getLongExtra("start_date", 0);
			endDate = intent.getLongExtra("end_date", 0);
			advancedSearch = intent.getBooleanExtra("adv_search", false);
			
			long startDate0 = startDate;
			long endDate0 = endDate;
			
			// Zero means no date bound and is passed through unchanged. A nonzero start has its
			// hour, minute and second set to zero, so the whole start day is included.
			if (startDate != 0) {
				Date start = new Date(startDate);
				start.setHours(0);
				start.setMinutes(0);
				start.setSeconds(0);
				startDate0 = start.getTime();
			}
			
			if (endDate != 0) {
				Date end = new Date(endDate);
				end.setHours(23);
				end.setMinutes(59);
				// A lenient Date rolls 60 seconds into the next minute, so 23:59:60 becomes
				// 00:00:00 of the following day. For example, an end date on the 5th gives a bound
				// at the midnight that starts the 6th.
				end.setSeconds(60);
				endDate0 = end.getTime();
			}
			
			// The result may be null; in that case the list stays empty and the running balance
			// pass does nothing.
			Cursor transactions = dbAdapter.transactions.queryFiltered(envelopeId, accountId, searchText, startDate0, endDate0);
			
			ArrayList data = new ArrayList();

			if (transactions != null) {
				
				// create columnIndexMap
				final HashMap columnIndexMap = new HashMap();
				// Column positions are looked up once here and shared by every TransactionItem,
				// instead of being resolved again for each row.
				columnIndexMap.put("uuid", transactions.getColumnIndex("uuid"));
				columnIndexMap.put("type", transactions.getColumnIndex("type"));
				columnIndexMap.put("parent_id", transactions.getColumnIndex("parent_id"));
				columnIndexMap.put("parent_type", transactions.getColumnIndex("parent_type"));
				columnIndexMap.put("created", transactions.getColumnIndex("created"));
				columnIndexMap.put("description", transactions.getColumnIndex("description"));
				columnIndexMap.put("status", transactions.getColumnIndex("status"));
				columnIndexMap.put("receiver", transactions.getColumnIndex("receiver"));
				columnIndexMap.put("amount", transactions.getColumnIndex("amount"));
				columnIndexMap.put("check_num", transactions.getColumnIndex("check_num"));
				columnIndexMap.put("envelope_id", transactions.getColumnIndex("envelope_id"));
				columnIndexMap.put("account_id", transactions.getColumnIndex("account_id"));
				columnIndexMap.put("ofx_id", transactions.getColumnIndex("ofx_id"));
				columnIndexMap.put("need_to_sync", transactions.getColumnIndex("need_to_sync"));
				
				while (transactions.moveToNext()) {	
					// Each row is turned into an item while the cursor is open; the cursor is
					// closed after the loop.
					data.add(new TransactionItem(transactions, columnIndexMap, TransactionExpandedHistory.this, app, dbAdapter, envelopeNames, accountNames));
				}
				transactions.close();
			}
			
			// add the running balance
			if (viewMode == ViewMode.ENVELOPE || viewMode == ViewMode.ACCOUNT) {

				// modifies data
				double runningBalance = 0;
				// Balances accumulate from the last item up to the first, and the list is then
				// restored to query order. For example, amounts [5, -2, 10] reversed give [10, -2,
				// 5] and balances 10, 8, 13, so in list order the balances are 13, 8, 10.
				Collections.reverse(data);
				for (int i = 0, size = data.size(); i < size; i++) {
					TransactionItem item = (TransactionItem)data.get(i);
					runningBalance += item.amount;
					item.balance = runningBalance;
				}
				Collections.reverse(data);
			}
			
			return data;
		}
		
		@Override
		public void onPostExecute(ArrayList data) {
			// A fresh adapter on each run keeps a refresh from stacking a second copy of the
			// headers.
			adapter = new MergeAdapter();
			int index = START_INDEX;
			
			if (ViewMode.SEARCH == viewMode) {
				
				TableLayout searchClauseTable = (TableLayout)getLayoutInflater().inflate(R.layout.search_params, getListView(), false);
				
				// formate the date without time
				Format sdf;
				// The "m/d" preference picks month-day formatting; any other value picks
				// day-month.
				if ("m/d".equals(app.defaultPreferences.getString(getString(R.string.key_default_date_format), "m/d"))) {
					sdf = Util.monthDayFormat;
				} else {
					sdf = Util.dayMonthFormat; 
				}
				
				TextView searchTextView = (TextView) searchClauseTable.findViewById(R.id.search_text);
				// An empty search string shows the "none" label instead of a blank term.
				searchTextView.setText(("".equals(searchText)) ? getString(R.string.text_filter_none) : searchText);
				searchClauseTable.findViewById(R.id.row_terms).setVisibility(View.VISIBLE);
				
				if (advancedSearch) {
					// In advanced searches, each filter row is made visible only when its value is
					// non-empty, or for dates, positive.
					if (!"".equals(envelopeName)) {
						TextView envTextView = (TextView) searchClauseTable.findViewById(R.id.search_envelope);
						envTextView.setText(envelopeName);
						searchClauseTable.findViewById(R.id.row_envelope).setVisibility(View.VISIBLE);
					}
					if (!"".equals(accountName)) {
						TextView accountTextView = (TextView) searchClauseTable.findViewById(R.id.search_account);
						accountTextView.setText(accountName);
						searchClauseTable.findViewById(R.id.row_account).setVisibility(View.VISIBLE);
					}
					if (startDate > 0) {
						TextView startDateTextView = (TextView) searchClauseTable.findViewById(R.id.search_from_date);
						startDateTextView.setText(sdf.format(startDate));
						searchClauseTable.findViewById(R.id.row_from_date).setVisibility(View.VISIBLE);
					}
					if (endDate > 0) {
						TextView endDateTextView = (TextView) searchClauseTable.findViewById(R.id.search_to_date);
						endDateTextView.setText(sdf.format(endDate));
						searchClauseTable.findViewById(R.id.row_to_date).setVisibility(View.VISIBLE);
					}
				}
				
				adapter.addView(searchClauseTable);
				
				TextView searchResultsHeaderView = (TextView) getLayoutInflater().inflate(R.layout.list_header, getListView(), false);
				searchResultsHeaderView.setText(R.string.header_search_results);
				adapter.addView(searchResultsHeaderView);
				
			} else if (ViewMode.ENVELOPE == viewMode) {
				
				EnvelopeItemView envelopeItemView = null;
				// Builds the envelope summary card. If there is no cursor, no first row, or an
				// error, the card is left out, but the transactions header below is still added.
				int envelopeId = getIntent().getIntExtra("envelope_id", -1);
				Cursor envelope = dbAdapter.envelopes.getEnvelopeById(envelopeId, false);
				if (envelope != null) {
					if (envelope.moveToFirst()) {
						try {
							String envelopeType = envelope.getString(envelope.getColumnIndex("type"));
							String period = envelope.getString(envelope.getColumnIndex("period"));
							String periodExtra = envelope.getString(envelope.getColumnIndex("period_extra"));
							Double startAmount = envelope.getDouble(envelope.getColumnIndex("start_amount"));
							Double annualAmount = envelope.getDouble(envelope.getColumnIndex("annual_amount"));
							// For any type other than ENV_REG, the annual amount is shown in place
							// of the start amount.
							if (!envelopeType.equals("ENV_REG"))
								startAmount = annualAmount;
							Double balance = envelope.getDouble(envelope.getColumnIndex("current_amount"));
							String name = envelope.getString(envelope.getColumnIndex("name"));
							
							double carried = 0;
							double spent = 0;
							BudgetPeriod budgetPeriod = BudgetPeriodFactory.createParsed(period, periodExtra);
							// carried and spent stay 0 unless the envelope's period parses to a
							// SavingPeriod.
							if (budgetPeriod instanceof SavingPeriod) {
								SavingPeriod savingPeriod = (SavingPeriod) budgetPeriod;
								int savingEnvelopeId = envelope.getInt(envelope.getColumnIndex("_id"));
								carried = dbAdapter.envelopes.getSpentBetween(savingEnvelopeId, savingPeriod.getStartDate().toDate(), savingPeriod.getEndDate().toDate());
								
								// sum of the debits in the saving period
								AbstractObject envelopesTable = dbAdapter.envelopes;
								Date periodStart = savingPeriod.getStartDate().toDate();
								Date periodEnd = savingPeriod.getEndDate().toDate();
								SQLiteDatabase db = envelopesTable.db;
								DateFormat dbDateFormat = Util.dateTimeFormat;
								String[] spentArgs = new String[3];
								spentArgs[0] = dbDateFormat.format(periodStart);
								spentArgs[1] = dbDateFormat.format(periodEnd);
								spentArgs[2] = String.valueOf(savingEnvelopeId);
								// Sums DEB amounts for this envelope whose created time lies
								// between the period bounds, both inclusive. Rows with status DEL,
								// PENDING or any status starting with MAT are left out. The bounds
								// are passed as strings formatted with Util.dateTimeFormat.
								Cursor spentCursor = db.rawQuery("select sum(ifnull(t.amount, 0)) from transactions t  where t.status != 'DEL' and t.status != 'PENDING' and t.status NOT LIKE 'MAT%'and t.created >= ? and t.created <= ? and t.type = 'DEB' and t.envelope_id = ? ",
										spentArgs);
								if (spentCursor != null) {
									spent = spentCursor.moveToFirst() ? spentCursor.getDouble(0) : 0.0;
									spentCursor.close();
								}
							}
							envelope.close();
							
							envelopeItemView = (EnvelopeItemView) LayoutInflater.from(TransactionExpandedHistory.this).inflate(R.layout.envelope_item, getListView(), false);
							envelopeItemView.bindBudgetItem(name, envelopeType, period, periodExtra, startAmount, balance);
							envelopeItemView.bindEnvelope(envelopeType, period, periodExtra, startAmount, balance, carried, spent);
						} catch (Exception e) {
							// Any exception while reading the envelope or building the card drops
							// the card only; the list still loads.
							envelopeItemView = null; // do nothing
						}
					}
					envelope.close();
				}
				
				if (envelopeItemView != null)
					adapter.addView(envelopeItemView);
				
				TextView textView = (TextView) getLayoutInflater().inflate(R.layout.list_header, getListView(), false);
				textView.setText(R.string.title_transactions);
				adapter.addView(textView);
			}
			
			// The toggle handler below writes this extra, so a rebuilt list opens with the same
			// pending state.
			boolean show_all_pendings = getIntent().getBooleanExtra("show_all_pendings", false);
			
			final TransactionAdapter transactionAdapter = new TransactionAdapter(TransactionExpandedHistory.this, data, show_all_pendings);
			
			// add toggle view for pending, unsynced transactions if there are 3 or more
			if (transactionAdapter.pendingCount > 2) {
				View showMorePendings = getLayoutInflater().inflate(R.layout.show_more_pendings, getListView(), false);
				if (show_all_pendings) {
					showMorePendings.findViewById(R.id.see_more).setVisibility(View.GONE);
					showMorePendings.findViewById(R.id.see_less).setVisibility(View.VISIBLE);
				}
				final View finalPendingView = showMorePendings;
				showMorePendings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Hiding removes every pending item. Showing inserts them again at
						// positions 0, 1, 2 and so on, so they return to the top in their stored
						// order.
						if (transactionAdapter.showPending) {
							transactionAdapter.showPending = false;
							for (Object ti : transactionAdapter.pendingItems) {
								transactionAdapter.remove((TransactionItem) ti);
							}
						} else {
							transactionAdapter.showPending = true;
							int i = 0;
							for (Object ti : transactionAdapter.pendingItems) {
								transactionAdapter.insert((TransactionItem) ti, i++);
							}
						}
						// put this value in the intent, for subsequent calls to recreate the view
						getIntent().putExtra("show_all_pendings", transactionAdapter.showPending);
						// change the icon
						if (transactionAdapter.showPending) {
							finalPendingView.findViewById(R.id.see_more).setVisibility(View.GONE);
							finalPendingView.findViewById(R.id.see_less).setVisibility(View.VISIBLE);
						} else {
							finalPendingView.findViewById(R.id.see_less).setVisibility(View.GONE);
							finalPendingView.findViewById(R.id.see_more).setVisibility(View.VISIBLE);
						}
					}
				});
				adapter.addView(showMorePendings);
			}
			
			// The transaction rows are appended last, after the headers and the toggle row.
			adapter.addAdapter(transactionAdapter);
			TransactionExpandedHistory.this.setListAdapter(adapter);
		}
	}
	
}
