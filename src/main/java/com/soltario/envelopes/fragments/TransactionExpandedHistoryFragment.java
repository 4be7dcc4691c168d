/*
 * Shows every transaction in a list that reloads on each resume, and again whenever an
 * "INTENT_TRANSACTIONS_UPDATED" broadcast arrives while the fragment is resumed. onResume()
 * registers the receiver, refreshes four id maps of envelope and account names and visibility, and
 * starts GetTransactionsTask. The task reads rows on a background thread, then on the main thread
 * builds a MergeAdapter with an optional upsell button, an optional "show more pendings" row and
 * the transaction rows. TransactionAdapter binds each row using the same shared maps. Clicks open
 * an activity or a dialog, depending on the action the item creates.
 */
package com.soltario.envelopes.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.PaintDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.commonsware.cwac.merge.MergeAdapter;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionExpandedHistory;
import com.soltario.envelopes.helper.BaseTransactionAdapter;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.helper.TransactionItemAction;
import com.soltario.envelopes.helper.UpsellCreator;
import com.soltario.envelopes.widgets.RecordNowDialogFragment;
import com.soltario.envelopes.widgets.TransactionItem;
import com.soltario.envelopes.widgets.TransactionItemView;

import java.util.ArrayList;
import java.util.HashMap;

public class TransactionExpandedHistoryFragment extends EEBAListFragment implements TransactionItemView.RecordNowIconListener {
    public MergeAdapter mergeAdapter;

    /**
     * Id-to-name and id-to-visibility maps, replaced in onResume() before each load and read by
     * both the background task and row binding.
     */
    public HashMap envelopeNames;
    public HashMap envelopeVisibility;
    public HashMap accountNames;
    public HashMap accountVisibility;

    public class GetTransactionsTask extends AsyncTask<Intent, Void, ArrayList<TransactionItem>> {
        @Override
        public final ArrayList<TransactionItem> doInBackground(Intent... params) {
            // Runs on a pool thread. It reads envelopeNames and accountNames, which onResume() fills
            // before starting the task.
            Cursor cursor = dbAdapter.transactions.queryFiltered(null, null, null, null, null);
            ArrayList<TransactionItem> items = new ArrayList<TransactionItem>();
            if (cursor != null) {
                // column name -> column index, resolved once for all rows
                HashMap<String, Integer> columnMap = new HashMap<>();
                // getColumnIndex returns -1 for a column the cursor lacks, and that -1 is stored
                // as is.
                columnMap.put("uuid", cursor.getColumnIndex("uuid"));
                columnMap.put("type", cursor.getColumnIndex("type"));
                columnMap.put("parent_id", cursor.getColumnIndex("parent_id"));
                columnMap.put("parent_type", cursor.getColumnIndex("parent_type"));
                columnMap.put("created", cursor.getColumnIndex("created"));
                columnMap.put("description", cursor.getColumnIndex("description"));
                columnMap.put("status", cursor.getColumnIndex("status"));
                columnMap.put("receiver", cursor.getColumnIndex("receiver"));
                columnMap.put("amount", cursor.getColumnIndex("amount"));
                columnMap.put("check_num", cursor.getColumnIndex("check_num"));
                columnMap.put("envelope_id", cursor.getColumnIndex("envelope_id"));
                columnMap.put("account_id", cursor.getColumnIndex("account_id"));
                columnMap.put("ofx_id", cursor.getColumnIndex("ofx_id"));
                columnMap.put("need_to_sync", cursor.getColumnIndex("need_to_sync"));

                while(cursor.moveToNext()) {
                    items.add(new TransactionItem(cursor, columnMap, getActivity(), app, dbAdapter, envelopeNames, accountNames));
                }
                // The cursor is closed only on the normal path, after the last row has been read.
                cursor.close();
            }
            return items;
        }

        @Override
        public final void onPostExecute(ArrayList<TransactionItem> items) {
            // When isAdded() is false the loaded items are discarded and no views are touched.
            if (!isAdded()) {
                return;
            }

            // A fresh adapter is built on each load, replacing the previous one, with sections in
            // a fixed order: upsell, then the pending row, then the transactions.
            mergeAdapter = new MergeAdapter();
            UpsellCreator upsellCreator = new UpsellCreator(getActivity());
            // The upsell button is added only when the creator returns a non-null button.
            Button upsell = upsellCreator.createButton(R.string.purchase_nag_expanded, 0, 0);
            if (upsell != null) {
                mergeAdapter.addView(upsell);
            }
            TransactionAdapter transactionAdapter = new TransactionAdapter(getActivity(), items);
            // The "show more pendings" row appears only from three pending items upwards; with
            // exactly 2 it is left out.
            if (transactionAdapter.pendingCount > 2) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                ViewGroup showMorePendings = (ViewGroup) inflater.inflate(R.layout.show_more_pendings, getListView(), false);

                showMorePendings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), TransactionExpandedHistory.class);
                        // The extra asks the opened history screen to list all pending
                        // transactions.
                        i.putExtra("show_all_pendings", true);
                        startActivityForResult(i, 0);
                    }
                });
                mergeAdapter.addView(showMorePendings);
            }
            mergeAdapter.addAdapter(transactionAdapter);

            setListAdapter(mergeAdapter);
        }
    }


    public class TransactionAdapter extends BaseTransactionAdapter {
        public TransactionAdapter(FragmentActivity context, ArrayList<TransactionItem> transactions) {
            super(context, transactions, false);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter creates or reuses the row view; the cast relies on it returning a
            // TransactionItemView.
            TransactionItemView transactionItemView = (TransactionItemView) super.getView(position, convertView, parent);

            TransactionItem transactionItem = (TransactionItem) this.getItem(position);
            transactionItemView.bind(
                    transactionItem,
                    TransactionExpandedHistory.ViewMode.ALL_TRANSACTIONS,
                    null,
                    dbAdapter,
                    TransactionExpandedHistoryFragment.this,
                    envelopeNames,
                    accountNames,
                    envelopeVisibility,
                    accountVisibility,
                    app.useAccounts,
                    app.defaultPreferences.getString(
                            TransactionExpandedHistoryFragment.this.getString(R.string.default_dateformat),
                            "m/d"
                    )
            );

            return transactionItemView;
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mergeAdapter = new MergeAdapter();

        getListView().setSelector(new PaintDrawable(new ThemeResolver(getActivity().getTheme()).resolveData(R.attr.selectedBackgroundColor)));
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (container == null) {
            return null;
        }

        return inflater.inflate(R.layout.transaction_history, container, false);
    }

    @Override
    public final void onListItemClick(ListView l, View v, int position, long id) {
        // The position counts over the whole merged list, so the item is fetched through the
        // list's own adapter.
        TransactionItem transactionItem = (TransactionItem) l.getAdapter().getItem(position);
        TransactionItemAction action = transactionItem.createAction();

        // An intent takes precedence; only without one does a request code other than -1 open an
        // activity dialog with the action's extras.
        if (action.intent != null) {
            startActivityForResult(action.intent, 0);
        }
        else if (action.requestCode != -1) {
            getActivity().showDialog(action.requestCode, action.extras);
        }
    }

    @Override
    public final void onRecordNowClick(String uuid, String type, boolean allowed) {
        RecordNowDialogFragment recordNowDialogFragment = new RecordNowDialogFragment();
        // The dialog reads the transaction's uuid, its type and the allowed flag from these
        // argument keys.
        Bundle args = new Bundle();
        args.putString("uuid", uuid);
        args.putString("type", type);
        args.putBoolean("allowed", allowed);

        recordNowDialogFragment.setArguments(args);
        recordNowDialogFragment.show(getActivity().getFragmentManager(), "RecordNowDialogFragment");
    }


    @Override
    public final void onPause() {
        // Must stay paired with the registration in onResume(). Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(transactionsUpdatedReceiver);
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();

        filter.addAction("INTENT_TRANSACTIONS_UPDATED");
        // From Android 13, a receiver registered at runtime must declare its export state;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(transactionsUpdatedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(transactionsUpdatedReceiver, filter);
        }

        // The maps are refreshed before the task starts, so both the task and row binding see the
        // current names and visibility.
        envelopeNames = dbAdapter.envelopes.getEnvelopeNames();
        accountNames = dbAdapter.accounts.getAccountIdNames();
        envelopeVisibility = dbAdapter.envelopes.getVisibilityMap();
        accountVisibility = dbAdapter.accounts.getAccountVisibility();

        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so a reload triggered by a
        // broadcast waits behind this one, and the last submitted task sets the final adapter.
        new GetTransactionsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getActivity().getIntent());
    }

    public final BroadcastReceiver transactionsUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any other action reaching the receiver is ignored.
            if ("INTENT_TRANSACTIONS_UPDATED".equals(action)) {
                new GetTransactionsTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, getActivity().getIntent());
            }
        }
    };
}
