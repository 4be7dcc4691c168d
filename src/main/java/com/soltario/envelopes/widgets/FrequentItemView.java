/*
 * Builds a list row entirely in code: a vertical container holding a bold title over a subtitle,
 * both ellipsized at the end, with a delete button on the right. The container gets a 200-pixel
 * base width plus all spare width through weight 1, so the button keeps its natural size. The text
 * container and the button each take their own click listener, through setItemClick and
 * setDeleteButtonClick.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FrequentItemView extends LinearLayout {

    public final TextView titleView;

    public final TextView subtitleView;

    public final LinearLayout itemContainer;

    public final ImageView deleteButton;

    public FrequentItemView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setPadding(0, 3, 0, 0);
        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(VERTICAL);

        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        itemContainer.addView(titleView);

        subtitleView = new TextView(context);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        itemContainer.addView(subtitleView);

        addView(itemContainer, new LayoutParams(200, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        deleteButton = new ImageView(context);
        deleteButton.setBackgroundResource(android.R.drawable.btn_default);
        deleteButton.setImageResource(android.R.drawable.ic_delete);
        addView(deleteButton);
    }

    public void setDeleteButtonClick(OnClickListener listener) {
        deleteButton.setOnClickListener(listener);
    }

    public void setItemClick(OnClickListener listener) {
        itemContainer.setOnClickListener(listener);
    }

}
