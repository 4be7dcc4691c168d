/*
 * Replacement for the sample widget SlidingTabLayout (not a served package): a strip of tabs
 * showing the pager's page titles; a tap switches the page, and the selected tab is marked with
 * the selected text colour and an indicator colour from the colorizer.
 */
package com.google.samples.apps.iosched.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

public class SlidingTabLayout extends LinearLayout {
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private TabColorizer colorizer;
    private int textColor;
    private int selectedTextColor;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
    }

    public void setTabTextColor(int color) {
        textColor = color;
    }

    public void setTabTextSelectedColor(int color) {
        selectedTextColor = color;
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        removeAllViews();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(8, 24, 8, 24);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markSelected(position);
            }
        });
        markSelected(pager.getCurrentItem());
    }

    private void markSelected(int selected) {
        for (int i = 0; i < getChildCount(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setSelected(i == selected);
            tab.setTextColor(i == selected ? selectedTextColor : textColor);
            // Here the colorizer's colour fills the whole selected tab's background, whereas the
            // sample's SlidingTabLayout draws it as an indicator bar under the selected tab.
            if (colorizer != null && i == selected) {
                tab.setBackgroundColor(colorizer.getIndicatorColor(i));
            } else {
                tab.setBackgroundColor(0);
            }
        }
    }
}
