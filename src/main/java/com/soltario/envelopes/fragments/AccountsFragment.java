/*
 * Shows the user's visible accounts as one list in asset, liability and debt groups, each with a
 * header and a subtotal row, plus a net worth total; when accounts are turned off it shows a setup
 * teaser instead. reloadData closes and reopens the three account cursors and wraps each in an
 * AccountCursorAdapter. When accounts are enabled, it then calls addSubtotals, which joins the
 * adapters with header and subtotal views in a MergeAdapter and sets that as the list adapter.
 * onActivityCreated and onResume both set the two number formats before calling reloadData.
 * reloadData also relies on the dbAdapter and app fields that the base class fills in
 * onActivityCreated. Tapping an account row opens that account's transaction history.
 */
package com.soltario.envelopes.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.commonsware.cwac.merge.MergeAdapter;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionExpandedHistory;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.helper.UpsellCreator;
import com.soltario.envelopes.manage.EditAccountsActivity;
import com.soltario.envelopes.widgets.AccountItemView;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.text.Format;

public class AccountsFragment extends EEBAListFragment {
	
	/**
	 * There is one adapter per account group. All three are replaced on each reloadData, and
	 * addSubtotals places them in asset, liability, debt order.
	 */
	public AccountCursorAdapter assetsAdapter;
	public AccountCursorAdapter liabilitiesAdapter;	
	public AccountCursorAdapter debtAdapter;
	
	/**
	 * The fragment owns these cursors and closes them in reloadData before replacing them, and
	 * again in onDestroy.
	 */
	public Cursor assetsCursor;
	public Cursor liabilitiesCursor;
	public Cursor debtCursor;
	
	public MergeAdapter mergeAdapter;
	
	/**
	 * moneyFormat is used for asset subtotals and net worth, and debtFormat (the signed format)
	 * for liability and debt subtotals. Both must be set before addSubtotals runs.
	 */
	public DecimalFormat moneyFormat;
	public DecimalFormat debtFormat;
	
	/**
	 * This footer is attached when some visible accounts have local_visible = 0. hiddenTotalsShown
	 * records whether it is attached, so it is added or removed only when that state changes.
	 */
	public View hiddenTotalsFooter;
	public boolean hiddenTotalsShown = false;
	
	@Override
	public void onResume() {
		super.onResume();

		// The formats are rebuilt on every resume, ahead of reloadData, so amounts use whatever
		// LocaleUtil returns at that moment.
		moneyFormat = LocaleUtil.getCurrencyFormat(getActivity());
		debtFormat = LocaleUtil.getSignedFormat(getActivity());

		this.reloadData();
	}
	
	@Override
	public void onListItemClick(ListView list, View view, int position, long id) {
		// Headers, subtotal rows and footers in the merged list are not AccountItemViews, so
		// tapping them does nothing.
		if ( !(view instanceof AccountItemView) ) {
			return;
		}
		
		AccountItemView accountItem = (AccountItemView)view;
		
		Intent i = new Intent(getActivity(), TransactionExpandedHistory.class);
		i.putExtra("account_id", accountItem.getAccountId());
		i.putExtra("mode", 2);
		startActivityForResult(i, 0);
	}
	
    public class AccountCursorAdapter extends SimpleCursorAdapter {
    	
        public AccountCursorAdapter(FragmentActivity activity, Cursor cursor) {
        	// The layout is 0 and the column mappings are empty because the base class never
        	// inflates or fills rows itself; newView and bindView build and fill AccountItemViews
        	// directly.
        	super(activity, 0, cursor, new String[] {}, new int[] {});
        }
            
        /**
         * Reads name, balance, type and _id from the cursor's current row. Balances of type ASSET
         * use the currency format; every other type uses the signed format.
         */
        public static void bindAccountItem(AccountItemView view, Cursor cursor) {
            String accountName = cursor.getString(cursor.getColumnIndex("name"));
            Double accountBalance = cursor.getDouble(cursor.getColumnIndex("balance"));
            String accountType = cursor.getString(cursor.getColumnIndex("type"));
            // Holds the row's _id value, not a column index; it becomes the view's account id,
            // which onListItemClick passes on.
            int idColumnIndex = cursor.getInt(cursor.getColumnIndex("_id"));
            
            view.setName(accountName);
            
            Format format = LocaleUtil.getCurrencyFormat(view.getContext());
            Format debtFormat = LocaleUtil.getSignedFormat(view.getContext());
            boolean isAsset = "ASSET".equals(accountType);
            TextView valueView = view.valueView;
            if ( isAsset ) {
            	valueView.setText(format.format(accountBalance));
            } else {
            	valueView.setText(debtFormat.format(accountBalance));
            }
            view.setAccountId(idColumnIndex);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (view == null) {                
                new AccountItemView(context);
            }
            AccountItemView viewToUse = (AccountItemView) view;
            AccountCursorAdapter.bindAccountItem(viewToUse, cursor);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Create a new view
            AccountItemView view = new AccountItemView(context);
            // A new row is filled immediately, so a freshly created view already shows the
            // cursor's current row.
            AccountCursorAdapter.bindAccountItem(view, cursor);
            return view;
        }
    }

    public void addSubtotals() {
    	// A new merge adapter is built on every call, so repeated reloads never stack groups onto
    	// an old one.
    	mergeAdapter = new MergeAdapter();
		
		// Assets subtotal
    	Resources res = getResources();
    	ThemeResolver themeResolver = new ThemeResolver(this.getActivity().getTheme());
    	int textColor = themeResolver.resolveData(R.attr.subtotalTextColor);
    	TextView mBoxingView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.list_header, null);
		mBoxingView.setText(2131820629);
		mergeAdapter.addView(mBoxingView);
		mergeAdapter.addAdapter(assetsAdapter);

		// The constant GROUP BY makes SQLite return no row at all when no visible asset account
		// exists, rather than one row with a NULL sum. The count check then leaves total at 0.
		Cursor c = this.dbAdapter.accounts.db.query("accounts", 
				new String[] { "SUM(balance) as total" }, 
				"visible = 1 AND type = ?", 
				new String[] { "ASSET" }, 
				"'x'", null, null);

		double total = 0;
		if (c != null && c.getCount() > 0) {
			c.moveToFirst();
			total = c.getDouble(c.getColumnIndex("total"));
		}

		if (c != null) {
			c.close();
		}

		TableLayout totalView = (TableLayout) getActivity().getLayoutInflater().inflate(R.layout.account_group_subtotal, null);
    	TextView balanceView = (TextView) totalView.findViewById(R.id.balance);
    	balanceView.setText(moneyFormat.format(total));
    	// A negative asset total, e.g. -12.50, is drawn in red; zero or a positive total uses the
    	// theme's subtotal color.
    	if ( total < 0 ) {
    		balanceView.setTextColor(res.getColor(R.color.bar_red));
    	} else {
    		balanceView.setTextColor(textColor);
    	}
    	mergeAdapter.addView(totalView);
    	
    	// Liabilities subtotal
		TableLayout liabilityTotalView = null;
		// The asset group always gets a header and subtotal, but the liability group is added only
		// when its cursor has rows.
		if ( liabilitiesAdapter.getCount() > 0 ) {
			mBoxingView = (TextView) getActivity().getLayoutInflater().inflate(
					R.layout.list_header, null);
			mBoxingView.setText(2131820928);
			mergeAdapter.addView(mBoxingView);
			mergeAdapter.addAdapter(liabilitiesAdapter);
		
			c = this.dbAdapter.accounts.db.query("accounts",
					new String[] { "SUM(balance) as total" },
					"visible = 1 AND type = ?",
					new String[] { "LIAB" },
					"'x'", null, null);

			total = 0;
			if (c != null && c.getCount() > 0) {
				c.moveToFirst();
				total = c.getDouble(c.getColumnIndex("total"));
			}

			if (c != null) {
				c.close();
			}

			liabilityTotalView = (TableLayout) getActivity().getLayoutInflater().inflate(R.layout.account_group_subtotal, null);
			balanceView = (TextView) liabilityTotalView.findViewById(R.id.balance);
			balanceView.setText(debtFormat.format(total));
			// For liabilities a positive sum is shown in light green, the reverse of the asset
			// colouring; zero or negative uses the theme color.
			if ( total > 0 ) {
				balanceView.setTextColor(res.getColor(R.color.green_light));
			} else {
				balanceView.setTextColor(textColor);
			}
			mergeAdapter.addView(liabilityTotalView);
		}
		
		TableLayout debtTotalView = null;
		// Follows the same steps as the liability block, for accounts of type DEBT, and is
		// likewise skipped when there are none.
		if ( this.debtAdapter.getCount() > 0 ) {
        	// Debts subtotal
        	mBoxingView = (TextView) getActivity().getLayoutInflater().inflate(R.layout.list_header, null);
        	mBoxingView.setText(2131820685);
        	mergeAdapter.addView(mBoxingView);
        	mergeAdapter.addAdapter(debtAdapter);
        	
    		c = this.dbAdapter.accounts.db.query("accounts", 
    				new String[] { "SUM(balance) as total" }, 
    				"visible = 1 AND type = ?", 
    				new String[] { "DEBT" }, 
    				"'x'", null, null);

    		total = 0;
    		if (c != null && c.getCount() > 0) {
    			c.moveToFirst();
    			total = c.getDouble(c.getColumnIndex("total"));
    		}

    		if (c != null) {
    			c.close();
    		}

    		debtTotalView = (TableLayout) getActivity().getLayoutInflater().inflate(R.layout.account_group_subtotal, null);
	    	balanceView = (TextView) debtTotalView.findViewById(R.id.balance);
	    	balanceView.setText(debtFormat.format(total));
	    	if ( total > 0 ) {
	    		balanceView.setTextColor(res.getColor(R.color.green_light));
	    	} else {
	    		balanceView.setTextColor(textColor);
	    	}
	    	
	    	mergeAdapter.addView(debtTotalView);
		}
		
		// The adapter is installed first; the steps below only relabel views already placed in it
		// or in the layout, and manage the footer.
		setListAdapter(mergeAdapter);
		
		// Any visible account with local_visible = 0 means the totals leave something out, which
		// switches the labels and footer below.
		c = dbAdapter.accounts.db.query("accounts", 
				new String[] { "local_visible" }, 
				"visible = 1 and local_visible = 0", 
				null, null, null, null);
		
		boolean hiddenTotals = false;
		if (c != null && c.getCount() > 0) {
			hiddenTotals = true;
			c.close();
		} else {
			if ( c != null ) {
				c.close();
			}
			hiddenTotals = false;
		}

		// Use the totals labels when some accounts are hidden locally
		int messageId = 2131820585;
		int subtotalId = 2131820576;
		if ( !hiddenTotals ) {
			messageId = 2131820584;
			subtotalId = 2131820575;
		}
		TextView footerView = (TextView) getView().findViewById(R.id.acct_balance_label);
    	footerView.setText(messageId);
    	
    	// All group subtotal rows share one label, so the asset, liability and debt views each get
    	// subtotalId.
    	TextView assetSubtotal = (TextView) totalView.findViewById(R.id.account_group_subtotal_label);
		assetSubtotal.setText(subtotalId);
		
		if (liabilityTotalView != null) {
			TextView liabilitySubtotal = (TextView) liabilityTotalView
					.findViewById(R.id.account_group_subtotal_label);
			liabilitySubtotal.setText(subtotalId);
		}
		
		if (debtTotalView != null) {
			TextView debtSubtotal = (TextView) debtTotalView
					.findViewById(R.id.account_group_subtotal_label);
			debtSubtotal.setText(subtotalId);
		}
		
		// Comparing with hiddenTotalsShown means repeated calls never add the footer twice or
		// remove one that was not added.
		if ( hiddenTotals != hiddenTotalsShown ) {
			hiddenTotalsShown = hiddenTotals;
			if ( hiddenTotalsFooter == null ) {
				hiddenTotalsFooter = getActivity().getLayoutInflater().inflate(R.layout.accounts_hidden_totals, null);
			}
			if ( hiddenTotals ) {
				getListView().addFooterView(hiddenTotalsFooter);
			} else {
				getListView().removeFooterView(hiddenTotalsFooter);
			}
		}
	}
    
    public void reloadData() {
    	// Old cursors are closed first because each reload opens fresh ones and drops the previous
    	// adapters.
    	if ( assetsCursor != null ) {
    		assetsCursor.close();
    	}
    	if ( liabilitiesCursor != null ) {
    		liabilitiesCursor.close();
    	}
    	if ( debtCursor != null ) {
    		debtCursor.close();
    	}
    	
    	assetsCursor = dbAdapter.accounts.getAssetAccounts(false);
    	assetsAdapter = new AccountCursorAdapter(getActivity(), assetsCursor);
    	
    	liabilitiesCursor = dbAdapter.accounts.getLiabilityAccounts(false);
    	liabilitiesAdapter = new AccountCursorAdapter(getActivity(), liabilitiesCursor);
    	
    	debtCursor = dbAdapter.accounts.getDebtAccounts();
    	debtAdapter = new AccountCursorAdapter(getActivity(), debtCursor);
    	
    	View view = getView();
    	
    	// Only with accounts turned on are the list, subtotals and net worth shown. Otherwise the
    	// list and balance are hidden and the teaser is shown.
    	if ( app.useAccounts ) {
    		addSubtotals();
    		
    		TextView accountBalance = (TextView) view.findViewById(R.id.acct_balance);
    		// Net worth comes from getTotalBalance, which is a separate query from the per-group
    		// subtotals in addSubtotals.
    		double netWorthOfVisible = dbAdapter.accounts.getTotalBalance();
    		accountBalance.setText(moneyFormat.format(netWorthOfVisible));
    		
    		getListView().setVisibility(View.VISIBLE);
        	view.findViewById(R.id.acct_balance_layout).setVisibility(View.VISIBLE);
        	view.findViewById(R.id.accounts_teaser_wrapper).setVisibility(View.GONE);
    	} else {
    		getListView().setVisibility(View.GONE);
        	view.findViewById(R.id.acct_balance_layout).setVisibility(View.GONE);
        	view.findViewById(R.id.accounts_teaser_wrapper).setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// The base class sets dbAdapter and app in its onActivityCreated, so this super call must
    	// run before reloadData uses them.
    	super.onActivityCreated(savedInstanceState);
    	
    	moneyFormat = LocaleUtil.getCurrencyFormat(getActivity());
    	debtFormat = LocaleUtil.getSignedFormat(getActivity());
    	
    	this.reloadData();
    	
    	mergeAdapter = new MergeAdapter();
    	
    	ListView list = getListView();
    	ThemeResolver themeResolver = new ThemeResolver(this.getActivity().getTheme());
    	// The selector color comes from the current theme's selectedBackgroundColor attribute.
    	list.setSelector(new PaintDrawable(themeResolver.resolveData(R.attr.selectedBackgroundColor)));
    	
    	View view = getView();
    	view.findViewById(R.id.setup_accounts_button).setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			// Account setup begins on the edit screen, whose back press turns accounts on.
    	    	Intent i = new Intent(getActivity(), EditAccountsActivity.class);
    	    	startActivity(i);
    		}
    	});

    	UpsellCreator creator = new UpsellCreator(getActivity());
        // createButton may return null, and in that case no upsell footer is added.
        Button upsellButton = creator.createButton(2131821523, 0, 0);
        if ( upsellButton != null ) {
        	list.addFooterView(upsellButton);
        }
        
        // The footer is inflated once here and reused by addSubtotals, which attaches or detaches
        // this same view.
        if ( hiddenTotalsFooter == null ) {
        	hiddenTotalsFooter = getActivity().getLayoutInflater().inflate(R.layout.accounts_hidden_totals, null);
        }
        
        if ( app.useAccounts ) {
        	addSubtotals();
        } else {
        	getListView().setVisibility(View.GONE);
        	view.findViewById(R.id.acct_balance_layout).setVisibility(View.GONE);
        	view.findViewById(R.id.accounts_teaser_wrapper).setVisibility(View.VISIBLE);
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// With no parent container, no layout is inflated and the fragment has no view.
		if ( container == null ) {
			return null;
		}
		
		View view = inflater.inflate(R.layout.accounts, container, false);
		
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Closes the cursors the adapters still reference when the fragment is destroyed.
		if ( assetsCursor != null ) {
			assetsCursor.close();
		}
		if ( liabilitiesCursor != null ) {
			liabilitiesCursor.close();
		}
		if ( debtCursor != null ) {
			debtCursor.close();
		}
	}
}
