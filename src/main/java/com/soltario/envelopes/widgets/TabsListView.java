/*
 * Chooses which row to select when the list gains focus through directional navigation: moving
 * down selects the top visible row, moving up selects the bottom one, and any other focus change
 * only requests a new layout.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List view that selects the first or last visible row when focus enters from above or below
 */
public class TabsListView extends ListView {
	public TabsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onTouchModeChanged(boolean isInTouchMode) {
		
	}
	
    @Override
    public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        int indexToSelect = -1;
        
        if (gainFocus && previouslyFocusedRect != null) {
            final int listCount = getChildCount();
            
            if (direction == FOCUS_DOWN) {
                indexToSelect = 0;
            } else if (direction == FOCUS_UP) {
                indexToSelect = listCount - 1;
            }
        }
        
        if (indexToSelect >= 0) {
            // getChildCount counts only the rows currently laid out, so the child index is offset
            // by the first visible adapter position; e.g. first visible 10 with 6 children, moving
            // up selects 15.
            setSelection(getFirstVisiblePosition() + indexToSelect);
        } else {
            requestLayout();
        }
    }
	
}
