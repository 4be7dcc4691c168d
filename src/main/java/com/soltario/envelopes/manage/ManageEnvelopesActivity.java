/*
 * Lists the household's envelopes for editing in two sections merged into one list: regular
 * envelopes under the budget period's label, and irregular ones under their own header. The list
 * is rebuilt from fresh cursors on every resume, so edits made in EditEnvelopeActivity show when
 * the user returns. Each section ends with an add button while its envelope count is below the
 * envelope_limit preference, or with an italic limit notice otherwise. Rows open
 * EditEnvelopeActivity with the envelope's ID, and the add buttons open it with ID -1 and the
 * envelope type.
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.soltario.envelopes.EEBAListActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.envelopes.widgets.EditEnvelopeItemView;

public class ManageEnvelopesActivity extends EEBAListActivity {
	protected static final String LOG_TAG = "ManageEnvelopesActivity";
	protected MergeAdapter adapter;
	protected long envelopeId;
	LinearLayout footer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_frequent);
		setTitle(R.string.envelope_manage_title);
		
		LinearLayout header = new LinearLayout(this);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setPadding(0, 0, 0, 5);
		populateHelpText(header, R.array.envelope_manage_header);
		// The help header is added once here, before onResume first sets a list adapter, which
		// older ListView versions require for header views.
		getListView().addHeaderView(header);
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume();
		requery();
	}
	
	private void requery ()
	{
		adapter = new MergeAdapter();
		// Defaults to 5 when unset. The same limit applies to each section separately.
		int envelopeLimit = app.appPreferences.getInt("envelope_limit", 5);
		
		String[] from = new String[] {"name"};
		int[] to = new int[] {R.id.envelope_item_name};
		
		Cursor regEnvelopesCursor = dbAdapter.envelopes.getRegularEnvelopes(true);
		// startManagingCursor ties the cursor to the activity's lifecycle, so it is not closed
		// here.
		startManagingCursor(regEnvelopesCursor);
		EnvelopeCursorAdapter regEnvelopes = new EnvelopeCursorAdapter(this, 
				R.layout.envelope_item, regEnvelopesCursor, from, to);
		
    	// An unset budget period falls back to the code M1, whose label titles the regular section
    	// and its add button.
    	String periodCode = app.appPreferences.getString("budget_period", "M1");
    	String period = PeriodUtil.getLabel(this, periodCode);
    	TextView regEnvelopesHeader = (TextView)getLayoutInflater().inflate(R.layout.list_header, null);
    	regEnvelopesHeader.setText(period);
		adapter.addView(regEnvelopesHeader);
		adapter.addAdapter(regEnvelopes);
		// With the default limit, 4 regular envelopes still show the add button, while 5 show the
		// limit notice instead.
		if (regEnvelopesCursor.getCount() < envelopeLimit) {
			Button addRegEnvelope = new Button(this);
			addRegEnvelope.setText(String.format(getString(R.string.manage_envelopes_add_x_envelope), period));
			View.OnClickListener addRegEnvelopeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ManageEnvelopesActivity.this, EditEnvelopeActivity.class);
					// A new envelope is requested with ID -1 plus the type; row clicks pass a real
					// ID and no type.
					i.putExtra("BUCKET_ID", -1);
					i.putExtra("ENVELOPE_TYPE", "ENV_REG");
					ManageEnvelopesActivity.this.startActivity(i);
				}
			};
			addRegEnvelope.setOnClickListener(addRegEnvelopeListener);
			addRegEnvelope.setPadding(3, 5, 3, 10);
			adapter.addView(addRegEnvelope);
		}
		else {
			String message = String.format(getString(R.string.envelope_limit_reached), envelopeLimit);
			TextView limitReached = new TextView(this);
			limitReached.setText(message);
			limitReached.setPadding(3, 5, 3, 10);
			limitReached.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			adapter.addView(limitReached);
		}
	
        Cursor irrEnvelopesCursor = dbAdapter.envelopes.getIrregularEnvelopes(true);
		startManagingCursor(irrEnvelopesCursor);
		EnvelopeCursorAdapter irrEnvelopes = new EnvelopeCursorAdapter(this, 
				R.layout.envelope_item, irrEnvelopesCursor, from, to);
		
		TextView irrEnvelopesHeader = (TextView)getLayoutInflater().inflate(R.layout.list_header, null);
		irrEnvelopesHeader.setText(R.string.envelopes_irregular_header);
		adapter.addView(irrEnvelopesHeader);
		adapter.addAdapter(irrEnvelopes);
		if (irrEnvelopesCursor.getCount() < envelopeLimit) {
			Button addIrrEnvelope = new Button(this);
			addIrrEnvelope.setText(R.string.manage_envelopes_add_irregular_envelope);
			View.OnClickListener addIrrEnvelopeListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ManageEnvelopesActivity.this, EditEnvelopeActivity.class);
					i.putExtra("BUCKET_ID", -1);
					i.putExtra("ENVELOPE_TYPE", "ENV_IRR");
					ManageEnvelopesActivity.this.startActivity(i);
				}
			};
			addIrrEnvelope.setOnClickListener(addIrrEnvelopeListener);
			addIrrEnvelope.setPadding(3, 5, 3, 10);
			adapter.addView(addIrrEnvelope);
		}
		else {
			String message = String.format(getString(R.string.envelope_limit_reached), envelopeLimit);
			TextView limitReached = new TextView(this);
			limitReached.setText(message);
			limitReached.setPadding(3, 5, 3, 10);
			limitReached.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			adapter.addView(limitReached);
		}

		// Setting a new MergeAdapter on each call replaces the one built on the previous resume.
		setListAdapter(adapter);
	}
	
	/**
	 * Draws each envelope row as an EditEnvelopeItemView. newView and bindView both fill rows
	 * through setValues and do not call the base binding, so the from/to mapping handed to the
	 * base class is not what draws the row.
	 */
	private class EnvelopeCursorAdapter extends SimpleCursorAdapter {
		public EnvelopeCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to)
		{
			super(context, layout, c, from, to);
		}
		
		@Override
		public void bindView(View convertView, Context context, Cursor c) {
			if (convertView == null) {
				new EditEnvelopeItemView(context);
			}
			// A recycled row is reused as is and refilled from the cursor's current row.
			EditEnvelopeItemView view = (EditEnvelopeItemView)convertView;
			setValues(view, c);
		}
		
		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			EditEnvelopeItemView view = new EditEnvelopeItemView(context);
			setValues(view, c);
			return view;
		}
		
		private void setValues(EditEnvelopeItemView view, Cursor c) {
			// id is final so the click listener below can capture it; each row's listener opens
			// the editor for that row's envelope.
			final int id = c.getInt(c.getColumnIndex("_id"));
			String name = c.getString(c.getColumnIndex("name"));
			String type = c.getString(c.getColumnIndex("type"));
			double startAmount = c.getDouble(c.getColumnIndex("start_amount"));
			double annualAmount = c.getDouble(c.getColumnIndex("annual_amount"));
			// local_visible is stored as a number; any value above 0 counts as visible.
			view.setEnvelope(id, name, type, startAmount, annualAmount, c.getInt(c.getColumnIndex("local_visible")) > 0);
			view.setItemClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(ManageEnvelopesActivity.this, EditEnvelopeActivity.class);
					i.putExtra("BUCKET_ID", id);
					ManageEnvelopesActivity.this.startActivity(i);
				}
			});
		}
	}
}
