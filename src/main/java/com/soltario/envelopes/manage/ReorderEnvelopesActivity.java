/*
 * Lets the user reorder envelopes by dragging, one type at a time: regular envelopes under the
 * budget period label, or irregular ones, with a button switching between them. Names and UUIDs
 * are copied out of a cursor into two index-aligned lists, and the names feed the drag-and-drop
 * adapter. Each drop rewrites the local_weight of every shown envelope to its new position and
 * flags it for sync. Leaving the screen starts SyncService in save-only mode.
 */
package com.soltario.envelopes.manage;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.soltario.envelopes.EEBAListActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.envelopes.sync.SyncService;
import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DragNDropAdapter;
import com.galsaren.DragNDrop.DragNDropListView;
import com.galsaren.DragNDrop.DropListener;

import java.util.ArrayList;

public class ReorderEnvelopesActivity extends EEBAListActivity
{
	protected static final String LOG_TAG = "ReorderEnvelopesActivity";

	/**
	 * Row names and envelope UUIDs at the same index. Both lists are replaced whenever
	 * populateList runs.
	 */
	ArrayList<String> values;
	ArrayList<String> ids;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.reorder_envelopes_title);

        setContentView(R.layout.reorder_envelopes);
        ((TextView)findViewById(R.id.help_text)).setText(R.string.reorder_envelopes_help);

        ListView listView = getListView();
        // Drag and drop is wired only when the layout's list is a DragNDropListView; otherwise
        // rows cannot be moved.
        if (listView instanceof DragNDropListView)
        {
            ((DragNDropListView)listView).setDropListener(mDropListener);
            ((DragNDropListView)listView).setDragListener(mDragListener);
        }
        populateList("ENV_REG");
    }
    
    private void populateList(String envelope_type)
    {
    	Cursor c;
    	TextView header = (TextView)findViewById(R.id.header);
    	Button switcher = (Button)findViewById(R.id.switcher);
    	String periodCode = app.appPreferences.getString("budget_period", "M1");
    	String period = PeriodUtil.getLabel(this, periodCode);
    	// Any type other than ENV_REG shows the irregular envelopes. Each call rebinds the
    	// switcher to load the other type, so repeated presses toggle between the two.
    	if ("ENV_REG".equals(envelope_type))
    	{
    		header.setText(period);
    		c = dbAdapter.envelopes.getRegularEnvelopes(true);
    		switcher.setText(R.string.reorder_envelopes_switch_to_irregular);
    		switcher.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					populateList("ENV_IRR");
				}
    		});
    	}
    	else
    	{
    		header.setText(R.string.reorder_envelopes_header_irregular);
    		c = dbAdapter.envelopes.getIrregularEnvelopes(true);
    		switcher.setText(String.format(getString(R.string.reorder_envelopes_switch_to_x), period));
    		switcher.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					populateList("ENV_REG");
				}
    		});
    	}

    	values = new ArrayList<String>();
    	ids = new ArrayList<String>();
		int idxUUID = c.getColumnIndex("uuid");
		int idxName = c.getColumnIndex("name");
		while (c.moveToNext()) {
			values.add(c.getString(idxName));
			ids.add(c.getString(idxUUID));
		}
		// The cursor is not managed by the activity, so it is closed here once its names and UUIDs
		// are copied.
		c.close();
        setListAdapter(new DragNDropAdapter(this, new int[] {R.layout.reorder_row}, 
        		new int[] {R.id.TextView01}, values));
    }
    
    @Override
    protected void onPause()
    {
        // Runs on every pause, whether or not anything was moved.
        Intent startSync = new Intent(this, SyncService.class);
        startSync.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_SAVE_ONLY", true);
        startService(startSync);
    	super.onPause();
    }

    private DropListener mDropListener = 
        new DropListener() {
            @Override
            public void onDrop(int from, int to) {
                ListAdapter adapter = getListAdapter();
                if (adapter instanceof DragNDropAdapter) {
                    ((DragNDropAdapter)adapter).onDrop(from, to);
                    // ids is moved the same way as the rows. For ids [A, B, C], a drop from 0 to 2
                    // removes A and inserts it at index 2, giving [B, C, A].
                    String temp = ids.get(from);
                    ids.remove(from);
                    ids.add(to, temp);
                    
                    // Every shown envelope gets its index as local_weight, so B, C and A become 0,
                    // 1 and 2, and need_to_sync = 1 flags it for the next sync. Envelopes of the
                    // other type keep their weights. The local ContentValues shadows the values
                    // field.
                    for (int i=0; i<ids.size(); i++) {
                    	ContentValues values = new ContentValues();
                    	values.put("local_weight", i);
                    	values.put("need_to_sync", 1);
                    	dbAdapter.envelopes.db.update("envelopes", values, "uuid = ?", new String[] {ids.get(i)});
                    }
                    
                    getListView().invalidateViews();
                }
            }
    };
    
    private DragListener mDragListener =
    	new DragListener() {

    		// Highlight colour given to the dragged row.
    		int backgroundColor = 0xe0103010;
    		int defaultBackgroundColor;
    		
			@Override
			public void onDrag(int x, int y, ListView listView) {
				
			}

			@Override
			public void onStartDrag(View itemView) {
				itemView.setVisibility(View.INVISIBLE);
				// The row's cached background colour is saved so onStopDrag can restore it.
				defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
				itemView.setBackgroundColor(backgroundColor);
				ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
				if (iv != null) iv.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onStopDrag(View itemView) {
				// The row may be null when the drag stops, in which case nothing is restored.
				if (itemView != null)
				{
					itemView.setVisibility(View.VISIBLE);
					itemView.setBackgroundColor(defaultBackgroundColor);
					ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
					if (iv != null) iv.setVisibility(View.VISIBLE);
				}
			}
    	
    };
}
