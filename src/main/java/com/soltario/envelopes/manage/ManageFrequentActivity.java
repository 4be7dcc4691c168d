/*
 * Lists the frequent transactions under a help header, one row each, showing the receiver and the
 * envelope name, plus the account name when accounts are in use. onResume builds a fresh cursor
 * and adapter every time, and it closes the previous cursor only after the new adapter is
 * installed. onDestroy closes the last cursor. Deleting goes through a confirmation dialog: a
 * row's delete button stores its id in selectedId before showing the dialog, and the positive
 * button hides that frequent, flags it for sync, tells the home widget to reset and requeries the
 * list.
 */
package com.soltario.envelopes.manage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.soltario.envelopes.EEBAListActivity;
import com.soltario.envelopes.EditFrequentTransactionActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.appwidget.EEBAAppWidgetProvider;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.widgets.FrequentItemView;

public class ManageFrequentActivity extends EEBAListActivity {
	public static final int ZERO_VALUE = 0;
	/**
	 * Cursor behind the current adapter; it is replaced on each onResume and closed when replaced
	 * or in onDestroy.
	 */
	public Cursor cursor;
	public SimpleCursorAdapter adapter;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_frequent);
        
        // The header is built in code; the 5 px bottom padding separates the help text from the
        // first row.
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setPadding(0, 0, 0, 5);
        populateHelpText(header, R.array.frequent_manage_header);
        
        // The header is added in onCreate, before onResume first calls setListAdapter, which older
        // Android releases require for header views.
        getListView().addHeaderView(header);
    }

	/**
	 * Id of the row whose delete button was pressed last; it must be set before showDialog,
	 * because the dialog's positive button reads it only when pressed.
	 */
	public long selectedId;
	
	private static final int DIALOG_DELETE = 402;
	
	@Override
	public Dialog onCreateDialog (int id, Bundle args) {
		// Every id except DIALOG_DELETE is handed to the shared dialogBuilder.
		if (id != DIALOG_DELETE) { 
			return dialogBuilder.createDialog(id, args);
		} else {
			// Delete confirmation dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Non-cancelable, so only the two buttons close the dialog.
			builder.setIcon(R.drawable.ic_dialog_address)
			       .setTitle(getString(R.string.remove_frequent_dlog))
			       .setCancelable(false)
			       .setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Hide the frequent and mark it for sync.
			        	   AbstractObject table = dbAdapter.frequentTransactions;
			        	   ContentValues values = new ContentValues();
			        	   // The row is hidden rather than removed, and need_to_sync = 1 flags the
			        	   // change for the next sync.
			        	   values.put("visible", Boolean.FALSE);
			        	   values.put("need_to_sync", 1);
			        	   SQLiteDatabase db = table.db;
			        	   // The id is passed as a bound argument to the "_id = ?" clause.
			        	   db.update("frequents", values, "_id = ? ", new String[] { Long.toString(selectedId) });
			        	   
			        	   // Have the home page widget re-query
			        	   Intent intent = new Intent(ManageFrequentActivity.this, EEBAAppWidgetProvider.class);
			        	   intent.setAction("com.soltario.envelopes.appwidget.ACTION_RESET_WIDGET");
			        	   ManageFrequentActivity.this.sendBroadcast(intent);
			   				
			        	   // Requery reloads the adapter's data from the updated table, then
			        	   // notifyDataSetChanged redraws the rows.
			        	   adapter.getCursor().requery();
			        	   adapter.notifyDataSetChanged();
			        	   dialog.cancel();
			           }
			       })
			       .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	    dialog.cancel();
			           }
			       });    
			return builder.create();
        } 
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Null when onResume never ran.
		if (cursor != null) {
			cursor.close();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		setTitle(R.string.manage_frequents_label);
	    // The old cursor stays open until the new adapter replaces it, so the list is never bound
	    // to a closed cursor.
	    Cursor oldCursor = cursor;
	    cursor = dbAdapter.frequentTransactions.getNearby(null, app.useAccounts);
	    // Maps the receiver column to the name view for the base adapter; populateItem sets the
	    // same text itself.
	    String[] from = new String[] { "receiver" };
		int[] to = new int[] { R.id.envelope_item_name };
		adapter = new FrequentCursorAdapter(this, cursor, from, to);
	    setListAdapter(adapter);
	    if (oldCursor != null) {
	    	oldCursor.close();
	    }
	}
	/**
	 * Uses the envelope_item layout, but newView and bindView both fill the row through
	 * populateItem.
	 */
	public class FrequentCursorAdapter extends SimpleCursorAdapter {
		public FrequentCursorAdapter(ManageFrequentActivity context, Cursor cursor, String[] from, int[] to) {
			super(context, R.layout.envelope_item, cursor, from, to);
		}
		/**
		 * Reads the row's id, receiver and envelope id, looks up the envelope name and, with
		 * accounts on, the account name, then wires the delete and edit clicks to this row's id;
		 * for example, envelope "Food" and account "Cash" give the subtitle "Food | Cash".
		 */
		public void populateItem(final FrequentItemView itemView, final Cursor cursor) {
			final long itemId = cursor.getLong(cursor.getColumnIndex("_id"));
			String receiver = cursor.getString(cursor.getColumnIndex("receiver"));
			int envelopeId = cursor.getInt(cursor.getColumnIndex("envelope"));
			
			// Lookup envelope name
			
			String envelopeName;
			Cursor row = dbAdapter.envelopes.getEnvelopeById(envelopeId, false);
            // When the envelope lookup returns no rows, a bracketed text from a string resource
            // stands in for the name.
            if (row == null || row.getCount() == ZERO_VALUE) {
            	envelopeName = "[" + getString(2131820966) + "]";
            } else {
                envelopeName = row.getString(row.getColumnIndex("name"));
            }
            // The lookup cursor is closed on both branches, including the empty one.
            if (row != null) {
                row.close();
            }
            String accountName = null;
            
            // With accounts off, accountName stays null, and the subtitle shows only the envelope
            // name.
            if (app.useAccounts) {
    			int accountId = cursor.getInt(cursor.getColumnIndex("account"));
            	row = dbAdapter.accounts.getAccountById(false, accountId);
            	if (row == null || row.getCount() == ZERO_VALUE) {
            		accountName = "[" + getString(2131820965) + "]";
            	} else {
            		accountName = row.getString(row.getColumnIndex("name"));
            	}
                if (row != null) {
                    row.close();
                }
            }

		    int visible = cursor.getInt(cursor.getColumnIndex("visible"));
		    
			itemView.titleView.setText(receiver);
			
			TextView sub = itemView.subtitleView;
			if (accountName != null) {
				sub.setText(envelopeName + " | " + accountName);
			} else {
				sub.setText(envelopeName);
			}

			// itemId is captured per row, so each row's delete button selects its own frequent.
			itemView.setDeleteButtonClick(new View.OnClickListener() {
	   			@Override public void onClick(View v) {
	   				selectedId = itemId;
	   				showDialog(DIALOG_DELETE);
	   			}
			});
			itemView.setItemClick(new View.OnClickListener() {
	   			@Override public void onClick(View v) {
	   				// The edit screen receives the frequent's id in the FREQUENT_TRANSACTION_ID
	   				// extra.
	   				Intent intent = new Intent(ManageFrequentActivity.this, EditFrequentTransactionActivity.class);
	   				intent.putExtra("FREQUENT_TRANSACTION_ID", itemId);
	   				
	   				startActivity(intent);
	   			}
			});
		}

		@Override
		public void bindView (View view, Context context, Cursor cursor) {
		    FrequentItemView itemView = null;
			if (view == null) {
				new FrequentItemView(context);
			} else {
				itemView = (FrequentItemView) view;
			}
			
			populateItem(itemView, cursor);
		}
		@Override
		public View newView (Context context, Cursor cursor, ViewGroup parent) {
		    // A new view is filled at once with the current cursor row.
		    FrequentItemView itemView = new FrequentItemView(context);
			populateItem(itemView, cursor);
			return itemView;
		}
	}
}
