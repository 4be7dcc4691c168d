/*
 * Draws a row of fixed 10-pixel segments whose colors show a signed percent set by setProgress,
 * plus an optional vertical marker at the percent set by setToday. Non-negative progress fills
 * green from the left with grey after it, and negative progress fills red from the right. Both
 * setters invalidate the view only when the value changes, and onDraw reads the fields fresh on
 * every pass.
 */
package com.soltario.envelopes.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.soltario.envelopes.R;
import com.soltario.envelopes.helper.ThemeResolver;

public class FancyProgressBar extends View {
    public final int minWidth;
    public final int minHeight;
    public int max = 100;
    public int progress = -1;
    public int todayOffset = -1;
    public final int segmentHeight;
    private static final int segmentWidth = 10;
    public final int barTop = 4;
    public boolean showTodayMarker = false;

    /**
     * The minimum size and segment height are in dp, scaled by density. segmentWidth and barTop
     * stay plain pixels.
     */
    public FancyProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float d = getContext().getResources().getDisplayMetrics().density;
        minWidth = (int) (48 * d);
        minHeight = (int) (8 * d);
        segmentHeight = (int) (5 * d);
    }

    @Override
    public final synchronized void onMeasure(
            int widthMeasureSpec, int heightMeasureSpec) {

        int dw = minWidth;
        int dh = minHeight;

        // resolveSize gives the minimum under an unspecified spec, the spec size under an exact
        // one, and the smaller of the two under an at-most spec.
        int w = resolveSize(dw, widthMeasureSpec);
        int h = resolveSize(dh, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getMeasuredWidth();
        final Resources res = getResources();
        final Paint greenPaint = new Paint();
        greenPaint.setColor(res.getColor(R.color.bar_green));
        final Paint greyPaint = new Paint();
        greyPaint.setColor(res.getColor(R.color.grey_lighter));
        final Paint redPaint = new Paint();
        redPaint.setColor(res.getColor(R.color.bar_red));
        double percent = (double) progress / max;
        // A 205-pixel width gives 20 whole segments and leaves 5 pixels empty. Progress 45 of 100
        // gives 0.45 * 20 = 9 green segments, and anything above max is capped at all green.
        int fullSegmentCount = w / segmentWidth;
        int nGreenSegments = (int) (percent * fullSegmentCount);
        if(nGreenSegments>fullSegmentCount) {
            nGreenSegments = fullSegmentCount;
        }
        if(nGreenSegments >= 0) {
            int i = 0;
            for(; i<nGreenSegments; i++) {
                drawSegment(canvas, i, greenPaint);
            }
            for(; i < fullSegmentCount; i++) {
                drawSegment(canvas, i, greyPaint);
            }
        } else {
            // Progress -25 gives -5, so 15 grey segments come first and the last 5 are red. At or
            // below -max, every segment is red.
            int nRedSegments = nGreenSegments + fullSegmentCount;
            if(nRedSegments<0) {
                nRedSegments = 0;
            }
            int i = 0;
            for(; i<nRedSegments; i++) {
                drawSegment(canvas, i, greyPaint);
            }
            for(; i < fullSegmentCount; i++) {
                drawSegment(canvas, i, redPaint);
            }
        }
        // The marker is skipped for any negative progress, including the initial -1. It spans only
        // whole segments, so todayOffset 50 on 20 segments lands at pixel 100. It extends barTop
        // past the bar top and bottom, and at offset zero its stroke doubles to 8 because a line
        // at x 0 is centered on the left edge.
        if(showTodayMarker && progress >= 0) {
            //draw a line for today (representing the pro-rated budget progress)
            double todayBar = (double) todayOffset / max;
            final int lineOffset = (int) (segmentWidth * fullSegmentCount * todayBar);
            ThemeResolver themeResolver = new ThemeResolver(getContext().getTheme());
            int todayMarkerColor = themeResolver.resolveData(R.attr.todayMarkerColor);
            final Paint linePaint = new Paint();
            linePaint.setColor(todayMarkerColor);
            linePaint.setStrokeWidth(todayBar == 0 ? 8 : 4);
            canvas.drawLine(lineOffset, 0, lineOffset, segmentHeight + 2 * barTop, linePaint);
        }
    }

    public final void drawSegment(Canvas canvas, int segment, Paint paint) {
        int left = segment * segmentWidth;
        int top = barTop;
        int right = left + segmentWidth;
        int bottom = segmentHeight + top;
        final Rect rect = new Rect(left, top, right, bottom);
        canvas.drawRect(rect, paint);
    }

    public void setProgress(int value) {
        if(this.progress != value) {
            invalidate();
        }
        this.progress = value;
    }

    public void setMax(int value) {
        // No invalidate here, so a new max shows only on the next redraw.
        this.max = value;
    }

    public void setToday(int todayOffset) {
        if(this.todayOffset != todayOffset) {
            invalidate();
        }
        this.todayOffset = todayOffset;
    }

    public void setDisplayTodayMarker(boolean displayTodayMarker) {
        this.showTodayMarker = displayTodayMarker;
    }

}
