/*
 * Recolors the platform action bar's title and back arrow with the color the current theme gives
 * for actionBarTextColor.
 */
package com.soltario.util;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.soltario.envelopes.R;
import com.soltario.envelopes.helper.ThemeResolver;

public abstract class TitleBarThemer {
    @SuppressWarnings({"deprecation"})
    public static void themeActionBar(Activity act) {
        ActionBar bar = act.getActionBar();
        // Activities without an action bar are left alone.
        if (bar != null) {
            ThemeResolver themeResolver = new ThemeResolver(act.getTheme());
            // The attribute is first resolved to a color resource id, and the color is then read
            // through the resources.
            int textColorId = themeResolver.resolveResourceId(R.attr.actionBarTextColor);
            int textColor = act.getResources().getColor(textColorId);

            CharSequence title = bar.getTitle();
            if (title != null) {
                SpannableString spannable = new SpannableString(title);
                // The span covers the whole title; without a title, no title is set.
                spannable.setSpan(new ForegroundColorSpan(textColor), 0, spannable.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                bar.setTitle(spannable);
            }
            Drawable backArrow = act.getResources().getDrawable(R.drawable.abc_ic_ab_back_material, act.getTheme());
            if (backArrow != null) {
                // SRC_ATOP keeps the arrow's shape and alpha but replaces its color with the text
                // color.
                backArrow.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
                bar.setHomeAsUpIndicator(backArrow);
            }
        }
    }
}
