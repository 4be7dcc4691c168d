/*
 * Replacement for the DragNDrop library's DragNDropListView (com.galsaren.DragNDrop, not served).
 * A ListView whose rows are dragged with the finger: a drag starts where canStartDrag allows
 * it, the row's picture follows the finger, and on release the DragListener and DropListener
 * hear the list positions it was dragged from and dropped at.
 */
package com.galsaren.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    private DropListener dropListener;
    private DragListener dragListener;
    private View dragView;
    private Bitmap dragImage;
    private int dragFrom;
    private int dragY;
    private int dragOffset;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    /**
     * Whether the touch event (action at x, y) starts a drag: here a touch-down on a row's left
     * sixth, where the rows keep their drag handle; elsewhere the list scrolls and clicks.
     */
    public boolean canStartDrag(int action, int x, int y) {
        return action == MotionEvent.ACTION_DOWN && x < getWidth() / 6 && pointToPosition(x, y) != INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canStartDrag(ev.getAction(), (int) ev.getX(), (int) ev.getY()) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (dragView == null) {
            View row = canStartDrag(action, x, y) ? getChildAt(pointToPosition(x, y) - getFirstVisiblePosition()) : null;
            if (row == null) {
                return super.onTouchEvent(ev);
            }
            dragFrom = pointToPosition(x, y);
            dragOffset = y - row.getTop();
            row.setDrawingCacheEnabled(true);
            Bitmap cache = row.getDrawingCache();
            dragImage = cache == null ? null : Bitmap.createBitmap(cache);
            row.setDrawingCacheEnabled(false);
            dragView = row;
            if (dragListener != null) {
                dragListener.onStartDrag(row);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (dragListener != null) {
                dragListener.onDrag(x, y, this);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            int to = pointToPosition(x, y);
            if (to == INVALID_POSITION) {
                to = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
            }
            View row = dragView;
            dragView = null;
            dragImage = null;
            if (dragListener != null) {
                dragListener.onStopDrag(row);
            }
            if (dropListener != null && action == MotionEvent.ACTION_UP) {
                dropListener.onDrop(dragFrom, to);
            }
        }
        dragY = y;
        invalidate();
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragImage != null) {
            canvas.drawBitmap(dragImage, 0, dragY - dragOffset, null);
        }
    }
}
