package com.soltario.envelopes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;

/**
 * After a downgrade, lists the buckets the plan no longer allows: tapping one asks to delete it,
 * and each delete checks the limit again. Continue checks the limit with continueRequested set.
 * Subclasses supply the cursor, the amounts, the delete and the limit rule.
 */
public abstract class DowngradedBucketListActivity extends EEBAListActivity {
	public int bucketLimit;
	public Cursor bucketCursor;
	public String idColumn, nameColumn;
	public DecimalFormat amountFormat;
	public boolean continueRequested = false;
	public int selectTitleRes, selectTextRes, selectDropdownRes, deleteRes;

	/** Sets bucketLimit, bucketCursor, idColumn and nameColumn. */
	public abstract void setupBucketListData();
	public abstract String generateAmountText(Cursor cursor);
	public abstract void deleteItem(long itemId);
	public abstract void checkLimit();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downgraded_bucket_list);
		amountFormat = LocaleUtil.getCurrencyFormat(this);
		findViewById(R.id.downgraded_continue_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				continueRequested = true;
				checkLimit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		showBuckets();
	}

	public void showBuckets() {
		setupBucketListData();
		manageCursor(bucketCursor);
		setListAdapter(new ResourceCursorAdapter(this, android.R.layout.simple_list_item_2, bucketCursor) {
			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndexOrThrow(nameColumn)));
				((TextView) view.findViewById(android.R.id.text2)).setText(generateAmountText(cursor));
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final Cursor c = (Cursor) l.getItemAtPosition(position);
		final long itemId = c.getLong(c.getColumnIndexOrThrow(idColumn));
		new AlertDialog.Builder(this).setTitle(deleteRes)
				.setMessage(c.getString(c.getColumnIndexOrThrow(nameColumn)))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteItem(itemId);
						showBuckets();
						checkLimit();
					}
				})
				.setNegativeButton(R.string.no, null).show();
	}

	/** Continue was pressed while still over the limit: this screen closes. */
	public void completeDowngrade() {
		finish();
	}
}
