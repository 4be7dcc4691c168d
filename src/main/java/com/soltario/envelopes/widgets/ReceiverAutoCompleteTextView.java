/*
 * An auto-complete field that filters on any input, even empty text, because enoughToFilter
 * returns true. On every focus change, if setApplication has supplied an application that reports
 * a current location, it runs filtering on the present text before the normal focus handling. This
 * refreshes the suggestions without any typing.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import com.soltario.envelopes.EEBAApplication;

public class ReceiverAutoCompleteTextView extends AutoCompleteTextView {

    public ReceiverAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public EEBAApplication application;

    public void setApplication(EEBAApplication application) {
        this.application = application;
    }

    @Override
    public final boolean enoughToFilter() {
        return true;
    }

    @Override
    public final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        if(application != null && application.getCurrentLocation() != null) {
            performFiltering(getText(), 0);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
}
