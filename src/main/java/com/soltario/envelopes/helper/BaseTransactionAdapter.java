/*
 * Adapts a list of TransactionItem objects for a list view. The constructor counts items whose
 * status is PENDING and, when there are more than two, gathers all but the last two in list order
 * into pendingItems, removing them from the adapter if showPending is false. getView only creates
 * or recycles a TransactionItemView: it lays out a two-row, three-column table and stores the
 * child views and number formats on the view, but sets no text. isEnabled stops pending rows and
 * the pending-more marker row from being clicked.
 */
package com.soltario.envelopes.helper;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltario.envelopes.R;
import com.soltario.envelopes.widgets.TransactionItem;
import com.soltario.envelopes.widgets.TransactionItemView;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter for the list of transactions
 */
public abstract class BaseTransactionAdapter extends ArrayAdapter<TransactionItem> {

	/**
	 * Number of PENDING items in the list given to the constructor, counted before any are
	 * removed.
	 */
	public int pendingCount = 0;
	/**
	 * Older pending items split off by the constructor; this stays null when there are two or
	 * fewer pending items.
	 */
	public ArrayList pendingItems;
	/**
	 * Creates a new adapter around the supplied list
	 * 
	 * @param context
	 *            The current context
	 * @param items
	 *            The list to back the adapter
	 * @param showPending
	 *            Whether to keep the older pending items in the list
	 */
	public BaseTransactionAdapter(final Context context, final List<TransactionItem> items, final boolean showPending) {
		super(context, android.R.layout.simple_list_item_1, items);
		for (TransactionItem item : items) {
			if ("PENDING".equals(item.status)) {
				pendingCount++;
			}
		}

		if (pendingCount > 2) {
			pendingItems = new ArrayList();
			// if more than 2 pending then collect all but the last two pending
			for (TransactionItem item : items) {
				if (!"PENDING".equals(item.status)) {
					continue;
				}
				pendingItems.add(item);
				// Stops once all but the last two pending items are taken: with 5 pending items,
				// the first 3 go in.
				if (pendingItems.size() >= pendingCount - 2) {
					break;
				}
			}
			if (!showPending) {
				this.showPending = false;
				// remove pending transactions
				for (Object rem : pendingItems) {
					// The loop walks the separate pendingItems list, so removing items from the
					// adapter does not change the list being walked.
					remove((TransactionItem) rem);
				}
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so a false set there stands; otherwise
	 * this stays true.
	 */
	public boolean showPending = true;

	@Override
	public View getView(int position, final View convertView, final ViewGroup parent) {
		TransactionItemView view;
		// Recycle the convert view if possible
		if (convertView != null && convertView instanceof TransactionItemView) {
			// A recycled TransactionItemView already holds its table and formats, so it is
			// returned as is.
			view = (TransactionItemView) convertView;
		} else {

			final Context context = getContext();
			view = new TransactionItemView(context);
			view.context = context;

			// set up a table with two rows of three columns
			float scale = view.getContext().getResources().getDisplayMetrics().density;
			final DecimalFormat amountFormat = new DecimalFormat();
			LocaleUtil.applyLocaleFormat(amountFormat, context, "", "+");
			view.amountFormat = amountFormat;
			final DecimalFormat runningTotalFormat = new DecimalFormat();
			LocaleUtil.applyLocaleFormat(runningTotalFormat, context, "-", "");
			view.runningTotalFormat = runningTotalFormat;

			ThemeResolver tr = new ThemeResolver(context.getTheme());
			final int textColor = tr.resolveData(R.attr.listItemTextColor);
			final int helperTextColor = tr.resolveData(R.attr.defaultHelperTextColor);

			view.setOrientation(LinearLayout.VERTICAL);
			// Padding values here and on the cells are raw pixels, not scaled by density.
			view.setPadding(0, 2, 0, 0); // left top right bottom

			TableLayout table = new TableLayout(context);
			// Column 1 holds the title and subtitle; making it stretchable and shrinkable lets
			// that column take up spare row width or give width back.
			table.setColumnStretchable(1, true);
			table.setColumnShrinkable(1, true);

			TableRow row1 = new TableRow(context);
			{
				TextView tv = new TextView(context);
				view.dateView = tv;

				// calc width of date column
				int pixels = (int) (50.0F * scale); // 50 dips
				// Dips times density give pixels: at density 2.0 the date column is 100 pixels
				// wide.
				tv.setWidth(pixels);
				tv.setPadding(3, 3, 3, 2);
				tv.setGravity(Gravity.LEFT | Gravity.TOP);
				tv.setTextColor(helperTextColor);
				row1.addView(tv);
			}
			{
				TextView tv = new TextView(context);
				view.titleView = tv;
				tv.setWidth((int) (scale * 160.0F));
				tv.setSingleLine();
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setPadding(3, 3, 3, 2);
				tv.setGravity(Gravity.LEFT);
				tv.setTextSize((float) 18.0);
				tv.setTextColor(textColor);
				// LayoutParams(1) puts the title in column 1, the column made stretchable above.
				row1.addView(tv, new TableRow.LayoutParams(1));
			}
			{
				TextView tv = new TextView(context);
				view.amountView = tv;
				tv.setPadding(3, 3, 8, 2);
				tv.setGravity(Gravity.RIGHT | Gravity.TOP);
				tv.setTextSize((float) 18.0);
				tv.setTextColor(textColor);
				row1.addView(tv);
			}
			table.addView(row1);

			TableRow row2 = new TableRow(context);
			{
				ImageView iv = new ImageView(context);
				// The icon sits in column 0 of the second row, under the date.
				view.iconView = iv;
				iv.setPadding(20, 0, 0, 0);
				TableRow.LayoutParams lp = new TableRow.LayoutParams();
				lp.gravity = Gravity.LEFT;
				row2.addView(iv, lp);
			}
			{
				TextView tv = new TextView(context);
				view.subtitleView = tv;
				tv.setWidth((int) (scale * 160.0F));
				tv.setSingleLine();
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setPadding(3, 0, 3, 3);
				tv.setGravity(Gravity.LEFT);
				tv.setTextColor(helperTextColor);
				row2.addView(tv, new TableRow.LayoutParams(1));
			}
			{
				TextView tv = new TextView(context);
				view.runningTotalView = tv;
				tv.setPadding(3, 0, 8, 3);
				tv.setGravity(Gravity.RIGHT | Gravity.TOP);
				tv.setTextSize((float) 14.0);
				tv.setTextColor(helperTextColor);
				row2.addView(tv);
			}
			table.addView(row2);

			view.addView(table, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
		}

		return view;
	}

	@Override
	public final boolean isEnabled(int position) {
		// Returns false for a null item, for the pending-more marker row, and for pending items
		// unless ofxMissing is set; all other items are clickable.
		TransactionItem t = getItem(position);
		if (t != null) {
			String created = t.created;
			// not enabled for the "more...pending" line
			if (t.app.getString(R.string.pendingMore).equals(created))
				return false;
			// pending transactions are not clickable unless ofxMissing is set
			if ("PENDING".equals(t.status) && !t.ofxMissing) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
}
