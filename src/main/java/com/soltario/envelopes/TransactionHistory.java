/*
 * Shows a transaction list for an envelope, an account or a search, either inside a tab or on its
 * own screen. onResume reads the intent, shows a loading row and starts GetTransactionsTask. That
 * task reads the same intent extras into the search fields and queries the database in the
 * background. Its onPostExecute stores the cursor and calls fillTransactionHistory, which builds a
 * MergeAdapter of optional header views followed by a cursor adapter of TransactionItemView rows.
 * Each row's setContent reads the column indices cached by fillTransactionHistory. A click on a
 * row uses the type, parent and envelope values saved in that row to choose an editor activity.
 */
package com.soltario.envelopes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.soltario.envelopes.widgets.EnvelopeItemView;
import com.soltario.util.LocaleUtil;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Displays list of transactions - in the body of the envelope or account tab view
 * 
 */
public class TransactionHistory extends EEBAListActivity implements IEEBATabComponent {
	public static final String LOG_TAG = "TransactionHistory";
  /**
   * Intent extra keys read by onResume, GetTransactionsTask and onOptionsItemSelected. The
   * envelope and account ids are ints where 0 means none, and the start and end dates are epoch
   * milliseconds where 0 means no bound.
   */
  public static final String HISTORY_PARAM_ENVELOPE = "envelope_id";
  public static final String HISTORY_PARAM_ENVELOPE_NAME = "envelope_name";
  public static final String HISTORY_PARAM_ACCOUNT = "account_id";
  public static final String HISTORY_PARAM_ACCOUNT_NAME = "account_name";
  public static final String HISTORY_PARAM_START_DATE = "start_date";
  public static final String HISTORY_PARAM_END_DATE = "end_date";
  public static final String HISTORY_PARAM_ADVANCED_SEARCH = "adv_search";
  public static final String HISTORY_SEARCH_TEXT = "search_text";
  /**
   * Same key that onResume reads as a literal for the title text.
   */
  public static final String DISPLAY_NAME_KEY = "name";

  /**
   * Replaced on every onResume and again by fillTransactionHistory. It first holds only the
   * loading row, and later the header views plus the transaction rows.
   */
  MergeAdapter adapter;
	/**
	 * Set by GetTransactionsTask.onPostExecute and registered with startManagingCursor in
	 * fillTransactionHistory.
	 */
	Cursor transactions = null;
  private DecimalFormat currencyFormat;
  private Map<Long, String> envelopeNames;
	/**
	 * Text of the search-none string; onListItemClick ignores a clicked row whose date text equals
	 * it.
	 */
	private String none;
  /**
   * Non-null means the intent came from a search. This switches the title, the header rows and the
   * behavior of the add-expense menu item. An empty string is shown as the search-any text.
   */
  private String searchText = null;
  /**
   * Envelope id from the intent, 0 when the list is not for an envelope. When nonzero and there is
   * no search, an envelope summary row heads the list.
   */
  private int envelopeId = 0;
	
	/**
	 * Cursor column positions cached in fillTransactionHistory before the list adapter is set,
	 * because each row's setContent reads them rather than looking up columns per row.
	 */
	private int tColIndexUuid;
	private int tColIndexType;
	private int tColIndexCreated;
	private int tColIndexDescription;
	private int tColIndexReceiver;
	private int tColIndexAmount;
	private int tColIndexCheckNum;
	private int tColIndexParent;
  private int tColIndexJoinParentType;
  private int tColIndexEnvelope;

  // For search results display
  private String searchEnvelopeName;
	private String searchAccountName;
  /**
   * Raw dates from the intent, before they are stretched to whole days. A value of 0 keeps the
   * matching date row hidden.
   */
  private long searchFromDate;
  private long searchToDate;
  /**
   * The envelope, account and date rows are considered only when this is true; a plain search
   * shows just the search text.
   */
  private boolean searchIsAdvanced;

  @Override
  protected void onNewIntent(Intent intent) {
    // Replaces the stored intent so that the following onResume, which always rereads getIntent,
    // loads the new envelope, account or search.
    this.setIntent(intent);
  }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    setContentView(R.layout.transaction_history);
    menuHandler.setHelpPage(6);

    adapter = new MergeAdapter();
	}

  @Override
  protected void onResume() {
    super.onResume();

    // Refreshed on each resume, so a locale or currency setting changed while paused shows on
    // return.
    none = getString(R.string.search_none);
    currencyFormat = LocaleUtil.getCurrencyTransactionFormatter(this);

    Intent receivedIntent = getIntent();
    String displayName = receivedIntent.getStringExtra("name");
    searchText = receivedIntent.getStringExtra(HISTORY_SEARCH_TEXT);

    // Display a loading progress bar
    adapter = new MergeAdapter();
    LinearLayout view = new LinearLayout(getBaseContext());
    view.setOrientation(LinearLayout.HORIZONTAL);
    ProgressBar pb = new ProgressBar(view.getContext());
    pb.setIndeterminate(true);
    view.addView(pb);
    TextView tv = new TextView(view.getContext());
    tv.setText(R.string.dialog_loading_transactions_wait);
    view.addView(tv);
    // The loading row is the adapter's only piece until the task completes and
    // fillTransactionHistory swaps in a new adapter.
    adapter.addView(view);
    setListAdapter(adapter);

    // Set the title bar text
    if(displayName != null){
      // The name extra takes priority over the search title. For example, the name "Groceries"
      // fills the generic title pattern, while a search with no name gets the search title.
      setTitle(String.format(getString(R.string.title_bar_generic_x),displayName));
    }
    else if (searchText != null) {
      setTitle(R.string.title_bar_transaction_search);
    }
    else {
      setTitle(R.string.title_bar_transaction_history);
    }

    // Get the transactions, then display them
    GetTransactionsTask task = new GetTransactionsTask();
    // The query runs off the UI thread, and each resume starts a fresh task against the current
    // intent.
    task.execute(new Intent[]{getIntent()});
  }

  @Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The cast relies on the clicked view being a transaction row. The getters return values
		// saved by setContent when that row was bound.
		TransactionItemView tv = (TransactionItemView)v;
    CharSequence the_uuid;
	  CharSequence uuid = tv.getUuid();
    CharSequence date = tv.mDate.getText();
    CharSequence trans_type = tv.getTransactionType();
    CharSequence parent_trans_id = tv.getParentTransId();
    CharSequence parent_type = tv.getParentType();
    Integer envelope_id = tv.getEnvelopeId();
	  Intent i;
		
		// A row whose date text equals the search-none string is not opened.
		if (! none.equals(date)){
      // open the appropriate activity
      // INC are edited as income;
      // SPL are edited as split transactions; everything else is a transaction
      if ("INC".equals(parent_type) || "INC".equals(trans_type)) {
        // When the parent is an income, the parent's uuid is edited, so clicking any child line of
        // an income opens the whole income record.
        the_uuid = ("INC".equals(parent_type))
            ? parent_trans_id
            : uuid;

        i = new Intent(this, EditIncome.class);
        i.putExtra("uuid", the_uuid);

        // Check to make sure the attached envelopes still exist
        boolean hasMissingEnvelopes = false;
        // Every child line of the income is checked in turn. The first child whose envelope lookup
        // returns no rows ends the loop, and a toast is shown instead of opening EditIncome.
        Cursor children = eDbHelper.transactions.fetchTransactionsForParent(the_uuid.toString());
        if (children != null) {
          while (children.moveToNext()) {
            int child_envelope_id = children.getInt(
                children.getColumnIndex("envelope_id"));
            Cursor env = eDbHelper.envelopes.fetchEnvelope(child_envelope_id);
            boolean missing = (env.getCount() == 0);
            // Each envelope cursor is closed before the missing check can break out of the loop.
            env.close();
            if (missing) {
              hasMissingEnvelopes = true;
              break;
            }
          }
          children.close();
        }

        if (hasMissingEnvelopes) {
          this.eebaApplication.showToast(R.string.toast_cannot_edit_transaction);
        }
        else {
          startActivityForResult(i, 0);
        }

      } else if ("SPL".equals(trans_type)) {
				// Split transactions open in TransactionEdit by their own uuid.
				i = new Intent(this, TransactionEdit.class);
				i.putExtra("uuid", uuid);
				startActivityForResult(i, 0);
			} else if ( ("TFR".equals(parent_type) || "TFR".equals(trans_type)) && (envelope_id == -1)) {
				// Account transfer
        the_uuid = ("TFR".equals(parent_type))
            ? parent_trans_id
            : uuid;

				// An envelope id of -1 routes a transfer to AccountTransfer; a positive id goes to
				// EnvelopeTransfer below. Both use the parent uuid when the parent is a transfer.
				i = new Intent(this, AccountTransfer.class);
				i.putExtra("uuid", the_uuid);
				startActivityForResult(i, 0);
			} else if (("TFR".equals(parent_type) || "TFR".equals(trans_type)) && (envelope_id > 0)) {
				// Envelope transfer
        the_uuid = ("TFR".equals(parent_type))
            ? parent_trans_id
            : uuid;

				i = new Intent(this, EnvelopeTransfer.class);
				i.putExtra("uuid", the_uuid);
				startActivityForResult(i, 0);
			} else {
        // Anything that is not INC, SPL or a matched TFR reaches this branch, and only DEB rows
        // open. For example, a row typed TFR with envelope id 0 gets the cannot-edit toast, and a
        // DEB row with neither uuid nor parent does nothing.
        if (! ("DEB".equals(trans_type))) {
          this.eebaApplication.showToast(R.string.toast_cannot_edit_transaction);
        }
        else if (parent_trans_id != null) {
          // Child of a split transaction -> edit the parent transaction
          i = new Intent(this, TransactionEdit.class);
          i.putExtra("uuid", parent_trans_id);
          startActivityForResult(i, 0);
        }
        else if (uuid != null) {
          // Plain vanilla transaction
          i = new Intent(this, TransactionEdit.class);
          i.putExtra("uuid", uuid);
          startActivityForResult(i, 0);
        }
			}
		} 
	}

	@Override
	public void refreshCursors() {
    // No-op
	}
	
	/**
	 * Empties the list at once. A reload follows only when the household_uuid setting is
	 * non-empty, by calling onResume, which restarts the loading task.
	 */
	@Override
	public void clearDisplay(){
 		adapter.clear();
 		adapter.notifyDataSetChanged();

 		// Check if we should reload the cursor for the transactions 
 		String household_id = eebaApplication.settings.getString("household_uuid", "");
 		if (! "".equals(household_id)){
 			// A household is open, make sure we get the latest transactions
 			onResume();
 		}
	}

	private void fillTransactionHistory() {
    // Runs on the UI thread after the query finishes and replaces the whole adapter. The search
    // header takes priority, so a search that also carries an envelope id shows no envelope
    // summary.
    adapter = new MergeAdapter();

    // Search criteria header row and dates
    if(searchText != null) {
      TableLayout searchTerms = (TableLayout)getLayoutInflater().inflate(R.layout.search_params, null);
      // Criteria dates are always shown month first, independent of the date order preference used
      // for rows.
      DateFormat dfPretty = new SimpleDateFormat("MM/dd/yyyy");

      // Search text
      TextView tmp = (TextView)searchTerms.findViewById(R.id.search_text);
      // An empty search string means any text and is shown with the search-any label.
      tmp.setText("".equals(searchText) ? getString(R.string.search_any) : searchText);
      searchTerms.findViewById(R.id.row_terms).setVisibility(View.VISIBLE);

      if (searchIsAdvanced) {
        // Envelope name
        if (! "".equals(searchEnvelopeName)) {
          tmp = (TextView)searchTerms.findViewById(R.id.search_envelope);
          tmp.setText(searchEnvelopeName);
          searchTerms.findViewById(R.id.row_envelope).setVisibility(View.VISIBLE);
        }

        // Account name
        if (! "".equals(searchAccountName)) {
          tmp = (TextView)searchTerms.findViewById(R.id.search_account);
          tmp.setText(searchAccountName);
          searchTerms.findViewById(R.id.row_account).setVisibility(View.VISIBLE);
        }

        // From date
        if (searchFromDate > 0) {
          tmp = (TextView)searchTerms.findViewById(R.id.search_from_date);
          tmp.setText(dfPretty.format(searchFromDate));
          searchTerms.findViewById(R.id.row_from_date).setVisibility(View.VISIBLE);
        }

        // To date
        if (searchToDate > 0) {
          tmp = (TextView)searchTerms.findViewById(R.id.search_to_date);
          tmp.setText(dfPretty.format(searchToDate));
          searchTerms.findViewById(R.id.row_to_date).setVisibility(View.VISIBLE);
        }
      }
      adapter.addView(searchTerms);

      // Header for search results
      TextView searchResultsHeader = (TextView)getLayoutInflater().inflate(R.layout.list_header, null);
      searchResultsHeader.setText(R.string.search_results_header);
      adapter.addView(searchResultsHeader);
    }
    // Envelope info and history
    else if (envelopeId != 0) {
      // Reads the envelope row for the summary; the cursor is closed before any view is built.
      Cursor env = eDbHelper.envelopes.fetchEnvelope(envelopeId);
      String name = env.getString(env.getColumnIndex("name"));
      Double current = env.getDouble(env.getColumnIndex("current_amount"));
      Double start = env.getDouble(env.getColumnIndex("start_amount"));
      String type = env.getString(env.getColumnIndex("type"));
      String period = env.getString(env.getColumnIndex("period"));
      Double annual = env.getDouble(env.getColumnIndex("annual_amount"));
      env.close();

      // Envelope details are shown unless the preference is turned off; the default when unset is
      // true.
      boolean prefEnvelopeDetails = eebaApplication.prefs.getBoolean(
        getString(R.string.preference_envelope_details_key),
        true);

      // Use the composite EnvelopeItemView to display current info
      EnvelopeItemView eiv = new EnvelopeItemView(this);
      eiv.setProgress(name, type, period, start, current, annual, prefEnvelopeDetails);
      eiv.addSelectedInfo();
      adapter.addView(eiv);

      // Header for envelope history
      TextView header = (TextView)getLayoutInflater().inflate(R.layout.list_header, null);
      header.setText(R.string.envelope_history_header);
      adapter.addView(header);
    }

		// The transaction rows come after whatever header views were added above, so merged list
		// positions count the headers first.
		adapter.addAdapter(new TransactionCursorAdapter(this, transactions));
    startManagingCursor(transactions);

		// Indices are cached after the cursor adapter is added but before setListAdapter, because
		// row binding, which reads them, starts once the list has its adapter.
		tColIndexUuid = transactions.getColumnIndex("uuid");
		tColIndexType = transactions.getColumnIndex("type");
		tColIndexParent = transactions.getColumnIndex("parent_id");
		tColIndexJoinParentType = transactions.getColumnIndex("parent_type");
    tColIndexCreated = transactions.getColumnIndex("created");
    tColIndexDescription = transactions.getColumnIndex("description");
    tColIndexReceiver = transactions.getColumnIndex("receiver");
    tColIndexAmount = transactions.getColumnIndex("amount");
    tColIndexCheckNum = transactions.getColumnIndex("check_num");
    tColIndexEnvelope = transactions.getColumnIndex("envelope_id");
    envelopeNames = eDbHelper.envelopes.fetchEnvelopeNameMap();

		setListAdapter(adapter);
	}
	
  ///////////////////////////////
	// Option / Context Menu
	///////////////////////////////
	@Override
  public boolean onCreateOptionsMenu(Menu menu) {
		// When hosted as a tab inside a parent activity, the parent builds the menu. Standalone,
		// the add-expense item (id 1) and the search item (id 10) are added.
		Activity parent = this.getParent();
		boolean result;

		if (parent == null) {
			super.onCreateOptionsMenu(menu);
			menu.add(0, 1, 1, R.string.menu_record_expense).setIcon(R.drawable.ic_menu_add);
      menu.add(0, 10, 2, R.string.menu_search).setIcon(android.R.drawable.ic_search_category_default);
			result = true;
		} else {
			result = parent.onCreateOptionsMenu(menu);
		}

		return result;
  }

    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean ret;
      switch (item.getItemId()) {
      // Item 1 opens TransactionAdd and passes on the envelope and account ids from this intent
      // when they are nonzero.
      case 1:
        Intent newIntent = new Intent(this, TransactionAdd.class);
        Intent intent = getIntent();

        int envelopeId = intent.getIntExtra(HISTORY_PARAM_ENVELOPE, 0);
        if (envelopeId != 0) {
          // If coming from the envelope view, preselect this envelope
          newIntent.putExtra(HISTORY_PARAM_ENVELOPE, envelopeId);
        }

        int accountId = intent.getIntExtra(HISTORY_PARAM_ACCOUNT, 0);
        if (accountId != 0) {
          newIntent.putExtra(HISTORY_PARAM_ACCOUNT, accountId);
        }

        if (searchText != null) {
          // If coming from the transaction search view, start this as a new activity, not a result,
          // and close the search screen.
          startActivity(newIntent);
          finish();
        }
        else {
          // Outside a search, the add screen is started for a result. Returning from it resumes
          // this activity, which reloads the list.
          startActivityForResult(newIntent, 2);
        }

        ret = true;
        break;


      default:
        // Other items, including search (10), go first to the superclass, then to menuHandler if
        // the superclass did not handle them.
        ret = super.onOptionsItemSelected(item);
        if (!ret)
        	ret = menuHandler.handleOptionSelected(item);
      }

      return ret;
    }

  /* Context Menu */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
  	super.onCreateContextMenu(menu, v, menuInfo);
  }

    /* Handles item selections */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    return super.onContextItemSelected(item);
    }

  /////////////////////////////////////////////////
  // AsyncTask to load the data
  ////////////////////////////////////////////////
	private class GetTransactionsTask extends AsyncTask<Intent, Integer, Cursor> {

		@Override
		protected Cursor doInBackground(Intent... params) {
			Cursor the_transactions;

      // Besides building the query, these extras are copied into the activity's search fields,
      // which fillTransactionHistory later reads on the UI thread.
      Intent intent = params[0];
      searchText = intent.getStringExtra(TransactionHistory.HISTORY_SEARCH_TEXT);
      envelopeId = intent.getIntExtra(HISTORY_PARAM_ENVELOPE, 0);
      String envelopeName = intent.getStringExtra(HISTORY_PARAM_ENVELOPE_NAME);
      int accountId = intent.getIntExtra(HISTORY_PARAM_ACCOUNT, 0);
      String accountName = intent.getStringExtra(HISTORY_PARAM_ACCOUNT_NAME);
      long startDate = intent.getLongExtra(HISTORY_PARAM_START_DATE, 0);
      long endDate = intent.getLongExtra(HISTORY_PARAM_END_DATE, 0);
      boolean isAdvancedSearch = intent.getBooleanExtra(HISTORY_PARAM_ADVANCED_SEARCH, false);
      TransactionHistory.this.searchEnvelopeName = envelopeName;
      TransactionHistory.this.searchAccountName = accountName;
      TransactionHistory.this.searchFromDate = startDate;
      TransactionHistory.this.searchToDate = endDate;
      TransactionHistory.this.searchIsAdvanced = isAdvancedSearch;


      // Stretch the dates to cover the whole start and end days
      if (startDate != 0) {
        // The start moves to midnight local time of its day, so 14:30 becomes 00:00:00; the
        // milliseconds are left as they were.
        Date start = new Date(startDate);
        start.setHours(0);
        start.setMinutes(0);
        start.setSeconds(0);
        startDate = start.getTime();
      }

      if (endDate != 0) {
        Date end = new Date(endDate);
        // Setting seconds to 60 rolls over, so the end becomes 00:00:00 of the next day. Together
        // with the start, the range spans whole days in local time.
        end.setHours(23);
        end.setMinutes(59);
        end.setSeconds(60);
        endDate = end.getTime();
      }

			// Zero ids and zero dates are passed through as they are, along with a null search
			// text when the intent has none.
			the_transactions = eDbHelper.transactions.fetchTransactions(envelopeId,
          accountId, searchText, startDate, endDate);
			return the_transactions;
		}

		protected void onPostExecute(Cursor result) {
			// Runs on the UI thread, so the cursor field and the views can be updated here.
			transactions = result;

			fillTransactionHistory();
    }
	}

  ///////////////////////////////////////////
  // Cursor Adapter
  ///////////////////////////////////////////
	private class TransactionCursorAdapter extends CursorAdapter {

		public TransactionCursorAdapter(Context context, Cursor c) {
			super(context, c);
		}
		
		@Override
    public void bindView(View view, Context context, Cursor cursor) {
			TransactionItemView tiv;
			if(view == null){
				tiv = new TransactionItemView(context);
			}

			tiv = (TransactionItemView)view;
      setValues(tiv, cursor);
    }
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// A new row is filled right away from the cursor as well.
			TransactionItemView tiv = new TransactionItemView(context);
			setValues(tiv, cursor);
			return tiv;
		}
    
		private void setValues(TransactionItemView view, Cursor cursor){
      // Call the view's own initialization method
      view.setContent(cursor);
		}
		
	}

  /////////////////////////////////////////////
  // Custom View for a single transaction
  /////////////////////////////////////////////
	private class TransactionItemView extends LinearLayout {
		private TextView mDate, mReceiver, mAmount;
		private String uuid, transactionType, parentTransId, parentType, checkNum;
		private Integer envelopeId;
		
		public TransactionItemView(Context context) {
			super(context);
			
			// Density converts the fixed widths to pixels; for example, at density 2.0 the date
			// column is 100 px and the receiver column 320 px.
			final float scale = getContext().getResources().getDisplayMetrics().density;
			
			setOrientation(VERTICAL);
			
			// The date, the receiver/description, and the amount
			TableLayout table = new TableLayout(context);
			// Column 1, the receiver, takes the leftover width, which pushes the amount to the
			// right edge.
			table.setColumnStretchable(1, true);
			TableRow row = new TableRow(context);
			
			mDate = new TextView(context);
			mDate.setWidth((int) (50 * scale));
			mDate.setPadding(3, 3, 3, 3);
			row.addView(mDate);

			mReceiver = new TextView(context);
			mReceiver.setWidth((int) (160 * scale));
			// The receiver stays on one line and is cut with an ellipsis at the end.
			mReceiver.setSingleLine();
			mReceiver.setEllipsize(TextUtils.TruncateAt.END);
			mReceiver.setPadding(3, 3, 3, 3);
			mReceiver.setGravity(Gravity.LEFT);
			row.addView(mReceiver, new TableRow.LayoutParams(1));

			mAmount = new TextView(context);
			mAmount.setPadding(3, 3, 8, 3);
			mAmount.setGravity(Gravity.RIGHT | Gravity.TOP);
			row.addView(mAmount);
			
			table.addView((TableRow)row);
			addView((TableLayout)table, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}

		public String getUuid() {
			return uuid;
		}

		public String getTransactionType() {
			return transactionType;
		}

    public String getParentTransId() {
      return parentTransId;
    }

    public String getParentType() {
      return parentType;
    }

    public Integer getEnvelopeId() {
      return envelopeId;
    }

		public void setContent(Cursor cursor) {
      // These values are kept for onListItemClick to choose an editor.
      uuid = cursor.getString(tColIndexUuid);
      transactionType = cursor.getString(tColIndexType);
      parentTransId = cursor.getString(tColIndexParent);
      parentType = cursor.getString(tColIndexJoinParentType);
      envelopeId = cursor.getInt(tColIndexEnvelope);

      // The date order preference defaults to "m/d" when unset and is passed to the converter
      // along with the stored date string.
      String dateOrderPref = eebaApplication.prefs.getString(
          getString(R.string.preference_date_order_key),
          "m/d");
      String utcDate = cursor.getString(tColIndexCreated);
      mDate.setText(Util.convertDBDateToLocalShort(utcDate, dateOrderPref));

      String type = cursor.getString(tColIndexType);
      String parentUuid = cursor.getString(tColIndexParent);
      String parentType = cursor.getString(tColIndexJoinParentType);

      // Adjustment rows with no parent, or whose parent is a transfer, show their description;
      // every other row shows the receiver.
      if (type.equals("ADJ") &&
          ((parentUuid == null) || (parentType.equals("TFR")))) {
        mReceiver.setText(cursor.getString(tColIndexDescription));
      }
      else {
        checkNum = cursor.getString(tColIndexCheckNum);
        // A check number is appended after the receiver, so receiver "Grocer" with check "1042"
        // shows "Grocer #1042". A null or empty check number shows the receiver alone.
        if ((checkNum == null) || ("".equals(checkNum))) {
          mReceiver.setText(cursor.getString(tColIndexReceiver));
        }
        else {
          StringBuilder receiver = new StringBuilder(cursor.getString(tColIndexReceiver));
          receiver.append(" #").append(checkNum);
          mReceiver.setText(receiver);
        }
      }

      try{
        double amount = cursor.getDouble(tColIndexAmount);
        mAmount.setText(currencyFormat.format(amount));
        // Negative amounts are shown green, and all others gray, including zero.
        if(amount < 0.00){
          mAmount.setTextColor(Color.GREEN);
        }
        else {
          mAmount.setTextColor(Color.GRAY);
        }
      }
      catch(NumberFormatException ex){
        // If reading the amount throws NumberFormatException, the row shows zero formatted as
        // currency instead.
        mAmount.setText(currencyFormat.format(0.00d));
      }
		}

		
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
