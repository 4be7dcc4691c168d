/*
 * Shows the list of frequent transactions, each row with its receiver, envelope name, account name
 * when accounts are in use, and a visibility flag. The cursor is fetched again on each resume, so
 * changes made on the edit screen appear on return. A row's delete button stores that row's id in
 * frequentTransactionId and shows dialog 402. If confirmed, the dialog marks the transaction
 * invisible, broadcasts a widget reset and requeries the list. Tapping a row opens the edit screen
 * with the row id as an extra.
 */
package com.soltario.envelopes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import com.soltario.envelopes.appwidget.EEBAAppWidgetProvider;
import com.soltario.envelopes.widgets.FrequentItemView;

public class ManageFrequentActivity extends EEBAListActivity {

	protected final static String LOG_TAG = "ManageFrequentActivity";
	
	protected SimpleCursorAdapter adapter;


	/**
	 * Written by a row's delete button just before showDialog(402) and read in the dialog's yes
	 * handler; the dialog is built once, so this field carries the id rather than a value captured
	 * at build time.
	 */
	protected long frequentTransactionId;

	/**
     * Called when the activity is first created. Responsible for initializing
     * the UI. 
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.manage_frequent);
		this.setTitle(R.string.frequent_manage_title);

		// The header is added here in onCreate, ahead of setListAdapter in onResume, as older list
		// views require.
		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setPadding(0, 0, 0, 5);
		setTextContent(header, R.array.frequent_manage_header);
		getListView().addHeaderView(header);
	}

	/*
	 * Fetch the db cursor and bind it to the list view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-fetched on every resume so the list reflects edits and visibility changes.
		Cursor c = eDbHelper.frequentTransactions.fetchFrequentTransactions(null, eebaApplication.useAccounts);
		
		// The activity takes over the cursor's lifecycle.
		startManagingCursor(c);
		String[] from = new String[] { "receiver" };
		int[] to = new int[] { R.id.envelope_item_name };
		adapter = new FrequentCursorAdapter(this, R.layout.envelope_item, c, from, to);
		setListAdapter(adapter);
	}

	/**
	 * Callback for dialog creation. The only confirmation dialog is to delete
	 * frequent transactions.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 402:
			AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
			deleteBuilder
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getString(R.string.confirm_delete_frequent_prompt))
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// The transaction is hidden by clearing its visibility flag,
									// not deleted.
									eDbHelper.frequentTransactions.setFrequentTransactionVisibility(frequentTransactionId, false);
									
									// send broadcast to reset appwidget, if it exists
									Intent resetIntent = new Intent(ManageFrequentActivity.this, EEBAAppWidgetProvider.class);
									// Resets the home-screen widget so it stops listing the hidden
									// transaction.
									resetIntent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
									sendBroadcast(resetIntent);
									
									//refresh list
									adapter.getCursor().requery();
									adapter.notifyDataSetChanged();

									dialog.cancel();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
			dialog = deleteBuilder.create();
			break;
		default:
			// Ids other than 402 go to the parent class.
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private class FrequentCursorAdapter extends SimpleCursorAdapter {
		
		public FrequentCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
            super(context, layout, c, from, to);
		}
		
		@Override
		public void bindView(View convertView, Context context, Cursor cursor) {
			FrequentItemView transactionView = null;
			if(convertView == null) {
				transactionView = new FrequentItemView(context);
			}
			// The recycled row view is refilled from the cursor's current position.
			transactionView = (FrequentItemView)convertView;
			setValues(transactionView, cursor);
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			FrequentItemView transactionView = new FrequentItemView(context);
			setValues(transactionView, cursor);
			return transactionView;
		}

		/**
		 * Each bound row runs one envelope query and, when accounts are in use, one account query,
		 * with both cursors closed before returning.
		 */
		private void setValues(FrequentItemView view, Cursor c) {
			// Save this as a final long so the onClick listeners can use it.
			final long id = c.getLong(c.getColumnIndex("_id"));
			
			String receiver = c.getString(c.getColumnIndex("receiver"));
			
			// fetch the envelope
			int envelope_id = c.getInt(c.getColumnIndex("envelope"));
			String envelope = null;
			Cursor cEnvelope = eDbHelper.envelopes.fetchEnvelope(envelope_id);
			// A missing envelope is shown as a bracketed placeholder instead of a name.
			if (cEnvelope.getCount() == 0) {
				envelope = "[" + getString(R.string.manage_frequent_envelope_missing) + "]";
			} else {
				envelope = cEnvelope.getString(cEnvelope.getColumnIndex("name"));
			}
			cEnvelope.close();
			
			String account = null;
			// When accounts are off, account stays null and is passed to the view as such.
			if (eebaApplication.useAccounts) {
				int account_id = c.getInt(c.getColumnIndex("account"));
				Cursor cAccount = eDbHelper.accounts.fetchAccount(account_id);
				if (cAccount.getCount() == 0) {
					account = "[" + getString(R.string.manage_frequent_account_missing) + "]";
				} else {
					account = cAccount.getString(cAccount.getColumnIndex("name"));
				}
				cAccount.close();
			}
						
			// Stored as an integer, where 1 means visible.
			boolean visible = c.getInt(c.getColumnIndex("visible")) == 1;

			view.setFrequent(id, receiver, envelope, account, visible);
			
			view.setDeleteButtonClick(new View.OnClickListener() {
				public void onClick(View v) {
					// set confirmation dialog and show it
					frequentTransactionId = id;
					showDialog(402);
				}
			});
			
			view.setItemClick(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(ManageFrequentActivity.this, EditFrequentTransactionActitivy.class);
					// Passes the row id under FREQUENT_TRANSACTION_ID to the edit screen.
					i.putExtra("FREQUENT_TRANSACTION_ID", id);
					startActivity(i);
					
				}
			});
		}
	}
}
