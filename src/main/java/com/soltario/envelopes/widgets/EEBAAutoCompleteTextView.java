/*
 * An autocomplete field that keeps its own threshold and uses it in enoughToFilter. With threshold
 * 0, filtering also runs on empty text, and gaining focus runs filtering on the current text.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class EEBAAutoCompleteTextView extends AutoCompleteTextView
{
  public int threshold;

  public EEBAAutoCompleteTextView(Context context, AttributeSet attributeSet)
  {
    super(context, attributeSet);
  }

  @Override
  public final boolean enoughToFilter()
  {
    return (this.getText().length() >= threshold);
  }

  @Override
  public int getThreshold()
  {
    return threshold;
  }

  @Override
  public final void onFocusChanged(boolean focused, int direction,
          Rect previouslyFocusedRect)
  {
    super.onFocusChanged(focused, direction, previouslyFocusedRect);

    if (focused)
      performFiltering(getText(), -1);
  }

  @Override
  public void setThreshold(int threshold)
  {
    // Negative values are clamped to 0, which makes enoughToFilter always true.
    if (threshold < 0)
      threshold = 0;

    this.threshold = threshold;
  }

}
