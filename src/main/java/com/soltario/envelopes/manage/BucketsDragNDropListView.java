/*
 * List view that permits a drag only when a touch-down lands on the right sixth of a row tagged
 * "bucket_item".
 */
package com.soltario.envelopes.manage;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.galsaren.DragNDrop.DragNDropListView;

public class BucketsDragNDropListView extends DragNDropListView {
	public BucketsDragNDropListView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}
	@Override
	public final boolean canStartDrag(int dragAction, int x, int y) {
		int itemnum = pointToPosition(x, y);
		// pointToPosition gives an adapter position; subtracting the first visible position turns
		// it into an index among the on-screen child views.
		int relativePosition = itemnum - getFirstVisiblePosition();
		if (itemnum == AdapterView.INVALID_POSITION) {
			return false;
		}
		else {
			View item = getChildAt(relativePosition);
			if (item == null) return false;
			Object tag = item.getTag();
			boolean isBucketItem = "bucket_item".equals(tag);
			boolean isDragAction = dragAction == MotionEvent.ACTION_DOWN;
			// For a width of 600, x must exceed 500, which is the right sixth of the row.
			boolean isRightSide = x > (getWidth()*5/6);
			boolean result = isBucketItem && isDragAction && isRightSide;
			return result;
		}
	}
}
