/*
 * An abstract screen that lists buckets in three sections (active, inactive and archived) inside
 * one merged drag-and-drop list, with subclasses supplying the queries, the row beans, the
 * formatting and the weight storage. Each onResume closes the old cursors, queries again, adds a
 * header view and a section adapter for each section, and records in bucketGroups the span of list
 * positions that each type or archive group covers. When a row is dropped, the span of its group
 * clamps the move, the group's bucket ids are reordered and saved through setWeight, and the list
 * positions are converted to positions in that section's adapter. A drop only works after onResume
 * has built bucketGroups and the cursors.
 */
package com.soltario.envelopes.manage;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.soltario.envelopes.EEBAListActivity;
import com.soltario.envelopes.PlansActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.envelopes.helper.UpsellCreator;
import com.soltario.util.DecimalRoundUpFormat;
import com.soltario.util.LocaleUtil;
import com.galsaren.DragNDrop.DragListener;
import com.galsaren.DragNDrop.DragNDropAdapter;
import com.galsaren.DragNDrop.DragNDropListView;
import com.galsaren.DragNDrop.DropListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class EditBucketsActivity extends EEBAListActivity {
	/**
	 * Activity opened by the add button when canAddBucket returns false.
	 */
	public Class bucketEditClass;
	/**
	 * Each section's name is passed to addBucketRows, and onDrop compares it with a bean's
	 * category to pick the adapter to update.
	 */
	public String activeTypeName;
	public String inactiveTypeName;
	public String archivedTypeName;
	public int extraResId;
	public int addBucketDialogId;
	/**
	 * Passed to UpsellCreator to choose the upsell label.
	 */
	public int upsellType;
	public int unlimitedMessageResId;
	/**
	 * How many buckets each section may hold (the household's envelope or account limit).
	 */
	public int bucketLimit;
	
	/**
	 * Each section's rows; onDrop moves an item inside whichever of these matches the dragged
	 * bean.
	 */
	public BucketsDragNDropAdapter activeAdapter;
	public BucketsDragNDropAdapter inactiveAdapter;
	public BucketsDragNDropAdapter archivedAdapter;
	
	/**
	 * Kept open while the screen is shown, replaced on each resume and closed in onDestroy; onDrop
	 * uses their counts to offset list positions.
	 */
	public Cursor activeCursor;
	public Cursor inactiveCursor;
	public Cursor archivedCursor;
	public LinearLayout activeHeader;
	public LinearLayout inactiveHeader;
	public LinearLayout archivedHeader;

	public Button addBucketButton;
	public Button upsellButton;
	public DecimalRoundUpFormat decimalFormat;
	
	/**
	 * Maps a type or archive group id to the BucketGroup that spans it; rebuilt on each resume and
	 * read by onDrop.
	 */
	public HashMap bucketGroups;
	public boolean needsRefresh = false;
	
	public abstract boolean canAddBucket();
	
	public abstract void bindHeaderText(TextView headerText);
	public abstract void onBucketClick(ListView listView, int position);
	
	public abstract Cursor queryActive();
	public abstract Cursor queryInactive();
	public abstract Cursor queryArchived();
	
	public abstract String formatAmount(BucketBean bi);
	
	public abstract HashMap getColumnIndexes(Cursor cursor);
	public abstract void addBucketRows(Cursor cursor, String typeName, ArrayList rowList, HashMap columnIndexes);
	
	public abstract boolean addGroupHeader(String groupId, ArrayList items);
	public abstract String getInactiveTitle();
	public abstract String getArchivedTitle();
	
	public abstract void reloadData();
	
	public abstract void loadBucketIcon(ImageView icon);
	public abstract void setWeight(String bucketId, int weight);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        setContentView(R.layout.edit_buckets);
		this.dbAdapter = DatabaseSingleton.getAdapter(this);
		this.decimalFormat = LocaleUtil.getRoundedFormat(this);
        
        ListView lv = getListView();
        // Drag and drop is only wired up when the layout supplies a DragNDropListView; otherwise
        // rows cannot be reordered.
        if (lv instanceof DragNDropListView) {
			DragNDropListView ndlv = (DragNDropListView)lv;
			ndlv.setDropListener(mDropListener);
			ndlv.setDragListener(mDragListener);
		}
        this.addBucketButton = (Button)findViewById(R.id.add_bucket_button);
        this.upsellButton = (Button)findViewById(R.id.edit_buckets_upsell);
	}
	
	@Override
	public final void onDestroy() {
		super.onDestroy();

		if (this.activeCursor != null)
			this.activeCursor.close();
		if (this.inactiveCursor != null)
			this.inactiveCursor.close();
		if (this.archivedCursor != null)
			this.archivedCursor.close();
	}
	
	public final void updateUpsell() {
		// A null label means no upsell is offered.
		String buttonLabel = new UpsellCreator(this).getUpsellText(this.upsellType);
		
        if (buttonLabel == null) {
        	this.upsellButton.setVisibility(View.GONE);
        	TextView unlimitedMessage = (TextView)findViewById(R.id.unlimited_buckets_message);
        	unlimitedMessage.setVisibility(View.VISIBLE);
        	unlimitedMessage.setText(this.unlimitedMessageResId);
        } else {
        	this.upsellButton.setText(buttonLabel);
        	
        	LinearLayout parentLayout = (LinearLayout)this.upsellButton.getParent();
        	Log.d("EditBucketsActivity", "upsell button width: "+this.upsellButton.getWidth()+", parent layout width: "+
        			parentLayout.getWidth()+", parent layout width / 2: "+parentLayout.getWidth()/2);
        	// Short labels make both buttons share the row equally through weight 1 and zero
        	// width; longer labels keep the layout's own parameters. Both buttons share the one
        	// params object.
        	if (buttonLabel.length() < 19) {
	        	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
	        			LinearLayout.LayoutParams.WRAP_CONTENT, 1);
	        	lp.setMargins(1, 0, 1, 0);
	    		this.addBucketButton.setLayoutParams(lp);
	    		this.upsellButton.setLayoutParams(lp);
        	}
    		this.upsellButton.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				EditBucketsActivity.this.startActivityForResult(new Intent(EditBucketsActivity.this,
    						PlansActivity.class), 0);
    			}
    		});
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Read again on every resume, so amounts follow the current locale settings.
		this.decimalFormat = LocaleUtil.getRoundedFormat(this);
		
		MergeAdapter adapter = new BucketsMergeAdapter();
		
		int typeIdx, uuidIdx;
		// Starts at 1 because list position 0 is the active header; index then advances once per
		// list row so it tracks merged list positions, which holds only while each cursor row adds
		// exactly one item.
		int index = 1;
		ArrayList items;
		HashMap columnIndexes;
		
		// Cursors left from an earlier resume are closed before being replaced.
		if (this.activeCursor != null)
			this.activeCursor.close();
		if (this.inactiveCursor != null)
			this.inactiveCursor.close();
		if (this.archivedCursor != null)
			this.archivedCursor.close();
		this.activeCursor = queryActive();
		this.inactiveCursor = queryInactive();
		this.archivedCursor = queryArchived();
		
		// Normal buckets/envelopes (the active ones)
		this.activeHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_buckets_header, null);
		TextView headerText = (TextView)activeHeader.findViewById(R.id.edit_buckets_header_text);
		bindHeaderText(headerText);
		adapter.addView(this.activeHeader);
		items = new ArrayList(activeCursor.getCount());
		// One map serves all three sections, so a key already seen in an earlier section reuses
		// that group and keeps its first index while sortOrder keeps moving.
		this.bucketGroups = new HashMap();
		
		columnIndexes = getColumnIndexes(activeCursor);
		// Read once from the active cursor and reused in the inactive and archived loops.
		typeIdx = (Integer)columnIndexes.get("typeIdx");
		uuidIdx = (Integer)columnIndexes.get("uuidIdx");
		
		while (activeCursor.moveToNext()) {
			String type = activeCursor.getString(typeIdx);
			String bucketId = activeCursor.getString(uuidIdx);
			addBucketRows(this.activeCursor, this.activeTypeName, items, columnIndexes);
			// A group's index is the list position of its first bucket and sortOrder the position
			// of its last, so together they bound where its rows may be dragged; for example,
			// three rows of one type at positions 1 to 3 give index 1 and sortOrder 3.
			if (!this.bucketGroups.containsKey(type)) {
				BucketGroup newgroup = new BucketGroup();
				newgroup.index = index;
				this.bucketGroups.put(type, newgroup);
			}
			BucketGroup group = (BucketGroup)this.bucketGroups.get(type);
			group.buckets.add(bucketId);
			group.sortOrder = index;
			
			index++;
		}
		this.activeAdapter = new BucketsDragNDropAdapter(this, items);
		adapter.addAdapter(this.activeAdapter);
		
		// Inactive envelopes
		String inactiveTitle = getInactiveTitle();
		if (inactiveTitle != null) {
			this.inactiveHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_buckets_header, null);
			headerText = (TextView)inactiveHeader.findViewById(R.id.edit_buckets_header_text);
			headerText.setText(inactiveTitle);
    		adapter.addView(this.inactiveHeader);
			// The header row takes a list position only when it is shown.
			index++;
		}
		
		items = new ArrayList(inactiveCursor.getCount());
		
		columnIndexes = getColumnIndexes(inactiveCursor);
		
		while (this.inactiveCursor.moveToNext()) {
			String type = inactiveCursor.getString(typeIdx);
			String bucketId = inactiveCursor.getString(uuidIdx);
			addBucketRows(this.inactiveCursor, this.inactiveTypeName, items, columnIndexes);
			if (!this.bucketGroups.containsKey(type)) {
				BucketGroup newgroup = new BucketGroup();
				newgroup.index = index;
				this.bucketGroups.put(type, newgroup);
			}
			BucketGroup group = (BucketGroup)this.bucketGroups.get(type);
			group.buckets.add(bucketId);
			group.sortOrder = index;
			
			index++;
		}
		this.inactiveAdapter = new BucketsDragNDropAdapter(this, items);
		adapter.addAdapter(this.inactiveAdapter);

		// Archived envelopes
		this.archivedHeader = (LinearLayout)getLayoutInflater().inflate(R.layout.edit_buckets_header, null);
		headerText = (TextView)this.archivedHeader.findViewById(R.id.edit_buckets_header_text);
		headerText.setText(getArchivedTitle());
		adapter.addView(this.archivedHeader);
		// Counts the archived header row.
		index++;
		
		items = new ArrayList(this.archivedCursor.getCount());
		String lastGroupId = "";
		
		while (this.archivedCursor.moveToNext()) {
			String groupId = archivedCursor.getString((Integer)columnIndexes.get("groupIdx"));
			// A new group header is offered each time the group id changes from the previous row,
			// so archived rows sorted by group get one header per group; the header counts as a
			// list position only when addGroupHeader reports that it added one.
			if (!lastGroupId.equals(groupId)) {
				if (addGroupHeader(groupId, items)) {
					index++;
				}
				lastGroupId = groupId;
			}

			String bucketId = this.archivedCursor.getString(uuidIdx);
			
			addBucketRows(this.archivedCursor, this.archivedTypeName, items, columnIndexes);
			if (!this.bucketGroups.containsKey(groupId)) {
				BucketGroup newgroup = new BucketGroup();
				newgroup.index = index;
				this.bucketGroups.put(groupId, newgroup);
			}
			BucketGroup group = (BucketGroup)this.bucketGroups.get(groupId);
			group.buckets.add(bucketId);
			group.sortOrder = index;
			
			index++;
		}
		this.archivedAdapter = new BucketsDragNDropAdapter(this, items);
		adapter.addAdapter(this.archivedAdapter);
		
		// Runs after all adapters are rebuilt.
		if (needsRefresh) {
			reloadData();
		}
		
		// When canAddBucket is true the add button shows the add dialog; otherwise it opens
		// bucketEditClass with a BUCKET_ID extra of -1.
		if (canAddBucket())
			this.addBucketButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(addBucketDialogId);
				}
			});
		else
			this.addBucketButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(EditBucketsActivity.this, bucketEditClass);
					i.putExtra("BUCKET_ID", -1);
					EditBucketsActivity.this.startActivity(i);
				}
			});
		
		// Set last, so the list receives the fully built merged adapter.
		setListAdapter(adapter);
	}
	
	@Override
	public final void onListItemClick(ListView listView, final View view, int position, long id) {
		// Only rows that getView tagged as buckets respond; header rows and the section header
		// views are ignored.
		if (!"bucket_item".equals(view.getTag())) {
			return;
		}
		// The position is in the merged list, headers included, not in a section adapter.
		onBucketClick(listView, position);
	}
	
	/**
	 * Each row in one section is either a bucket bean or a header bean, and the matching branch of
	 * getView sets every view it needs.
	 */
	public class BucketsDragNDropAdapter<T> extends DragNDropAdapter<T> {
		public BucketsDragNDropAdapter(EditBucketsActivity activity, ArrayList listData) {
			inflater = LayoutInflater.from(activity);
			layout = R.layout.edit_bucket_item;
			content = listData;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so no settings carry
			// over from a recycled row.
			final View row = inflater.inflate(layout, null);
			final Object o = content.get(position);
			
			RelativeLayout rl = (RelativeLayout)row;
			
			ThemeResolver resolver = new ThemeResolver(EditBucketsActivity.this.getTheme());
			
			if (o instanceof BucketBean) {
				BucketBean bi = (BucketBean)o;
				final String name = bi.title;
				
				rl.setTag("bucket_item");
				rl.setBackgroundColor(resolver.resolveData(R.attr.defaultBackgroundColor));
				rl.findViewById(R.id.edit_buckets_subheader_text).setVisibility(View.GONE);
				rl.findViewById(R.id.edit_bucket_icon).setVisibility(View.VISIBLE);
				rl.findViewById(R.id.edit_bucket_name).setVisibility(View.VISIBLE);
				rl.findViewById(R.id.edit_bucket_amount).setVisibility(View.VISIBLE);
				
				ImageView editIcon = (ImageView)rl.findViewById(R.id.edit_bucket_icon);
				EditBucketsActivity.this.loadBucketIcon(editIcon);
				
				TextView nameText = (TextView)rl.findViewById(R.id.edit_bucket_name);

				nameText.setText(name);
				// Disabled buckets are drawn in italics in the hint color to set them apart from
				// enabled ones.
				if (!bi.isEnabled()) {
					nameText.setTypeface(null, Typeface.ITALIC);
					nameText.setTextColor(resolver.resolveData(R.attr.inputHintTextColor));
				} else {
					nameText.setTypeface(null, Typeface.NORMAL);
					nameText.setTextColor(resolver.resolveData(R.attr.listItemTextColor));
				}
				
				TextView amountText = (TextView)rl.findViewById(R.id.edit_bucket_amount);
				String formattedAmount = EditBucketsActivity.this.formatAmount(bi);
				amountText.setText(formattedAmount);
				
				// The accessibility text combines the name, the group key and the formatted amount
				// through the format string.
				rl.setContentDescription(String.format(EditBucketsActivity.this.getString(R.string.editBucketsDescription),
						name, bi.getGroupKey(), formattedAmount));
			} else if (o instanceof HeaderBean) {
				HeaderBean hb = (HeaderBean)o;
				rl.setTag("header_item");
				rl.setBackgroundColor(resolver.resolveData(R.attr.defaultBackgroundColor));
				rl.findViewById(R.id.edit_bucket_icon).setVisibility(View.GONE);
				rl.findViewById(R.id.edit_bucket_reorder).setVisibility(View.GONE);
				rl.findViewById(R.id.edit_bucket_name).setVisibility(View.GONE);
				rl.findViewById(R.id.edit_bucket_amount).setVisibility(View.GONE);
				// Header rows cannot take focus, so keyboard and accessibility focus skip them.
				rl.setFocusable(false);
				rl.setFocusableInTouchMode(false);
				TextView nameText = (TextView)rl.findViewById(R.id.edit_buckets_subheader_text);
				nameText.setText(hb.title);
				nameText.setVisibility(View.VISIBLE);
			}
			return row;
		}
	}
	
	public final DropListener mDropListener =
		new DropListener() {
		@Override
		public final void onDrop(int from, int to) {
			// The position is in the merged list; dropping a header row does nothing.
			Object o = getListAdapter().getItem(from);
			if (o instanceof BucketBean) {
				BucketBean bi = (BucketBean)o;
				Log.d("EditBucketsActivity", "DROPPED --------- "+bi.getName());
				Log.d("EditBucketsActivity", bi.getGroupKey());
				String type = bi.getCategory();
				BucketGroup group = (BucketGroup)EditBucketsActivity.this.bucketGroups.get(bi.getGroupKey());
				Log.d("EditBucketsActivity", "from "+Integer.toString(from)+" to "+Integer.toString(to));
				
				// enforce bounds by comparing the current position of the
				// entire group with the from/to parameters
				int min = Math.min(group.sortOrder, Math.max(group.index, from));
				int max = Math.min(group.sortOrder, Math.max(group.index, to));
				Log.d("EditBucketsActivity", "adjusted, from "+Integer.toString(min)+" to "+Integer.toString(max));
				
				// adjust with the index to get an index to the group
				int groupFrom = min - group.index;
				int groupTo = max - group.index;
				Log.d("EditBucketsActivity", "adjusted, from "+Integer.toString(groupFrom)+" to "+Integer.toString(groupTo));
				
				LinkedList buckets = group.buckets;
				// Because groupFrom is an int, the index-based remove is chosen, not removal by
				// object.
				String removed = (String)buckets.remove(groupFrom);
				buckets.add(groupTo, removed);
				
				// Weights start at the group's first list position and rise by one, so they follow
				// list order and do not start at 0; after the move above the three ids get 1, 2
				// and 3.
				int order = group.index;
				Iterator<String> bucketIter = buckets.iterator();
				while (bucketIter.hasNext()) {
					String bucketId = bucketIter.next();
					Log.d("EditBucketsActivity", "setting weight "+bucketId+" to "+Integer.toString(order));
					setWeight(bucketId, order);
					order++;
				}
				
				DragNDropAdapter adapter = null;
				// convert the list positions into positions within the section's own
				// adapter (active, inactive, or archived) by removing the header rows
				// and the rows of the sections above it
				if (EditBucketsActivity.this.activeTypeName.equals(type)) {
					adapter = EditBucketsActivity.this.activeAdapter;
					// Only the active header comes before the active rows.
					min--;
					max--;
				} else if (EditBucketsActivity.this.inactiveTypeName.equals(type)) {
					adapter = EditBucketsActivity.this.inactiveAdapter;
					// Takes off the active rows plus the active and inactive headers; with 3
					// active rows, list position 5 becomes position 0 in the inactive adapter.
					min = min - EditBucketsActivity.this.activeCursor.getCount() - 2;
					max = max - EditBucketsActivity.this.activeCursor.getCount() - 2;
				} else {
					adapter = EditBucketsActivity.this.archivedAdapter;
					// Counts the active and archived headers, plus the inactive header only when
					// an inactive title is shown. For example, with 4 active and 0 inactive rows
					// and no inactive title, list position 7 becomes adapter position 1.
					int add = 2;
					int num = EditBucketsActivity.this.inactiveCursor.getCount();
					if (EditBucketsActivity.this.getInactiveTitle() != null)
						add = 3;
					min = min - EditBucketsActivity.this.activeCursor.getCount() - num - add;
					max = max - EditBucketsActivity.this.activeCursor.getCount() - num - add;
				}
				
				Log.d("EditBucketsActivity", "onDrop from "+Integer.toString(min)+
						" to "+Integer.toString(max));
				// Moves the item inside the section's list, and invalidateViews then redraws the
				// visible rows in their new order.
				adapter.onDrop(min, max);
				EditBucketsActivity.this.getListView().invalidateViews();
			}
		}
	};
	
	public final DragListener mDragListener = new DragListener() {
		// Holds the dragged row's background between onStartDrag and onStopDrag; the one listener
		// instance serves every drag, so a start must come before its stop.
		int savedBackground;
		
		// shows the row again and restores its background
		@Override
		public final void onStopDrag(View ev) {
			if (ev != null) {
				ev.setVisibility(View.VISIBLE);
				ev.setBackgroundColor(savedBackground);
				ImageView img = (ImageView)ev.findViewById(R.id.ImageView01);
				if ((img) != null)
					img.setVisibility(View.VISIBLE);
			}
		}
		
		// hides the row and remembers its background
		@Override
		public final void onStartDrag(View ev) {
			// INVISIBLE keeps the row's space in the layout while the drag is under way.
			ev.setVisibility(View.INVISIBLE);
			savedBackground = ev.getDrawingCacheBackgroundColor();
			ev.setBackgroundColor(0xe0bce5d3);
			ImageView img = (ImageView)ev.findViewById(R.id.ImageView01);
			if (img != null)
				img.setVisibility(View.INVISIBLE);
		}
	};
	
}
