package app.report;

import android.graphics.Color;

import com.soltario.envelopes.R;
import com.soltario.envelopes.SpendingByEnvelopeReportActivity;
import com.soltario.envelopes.helper.ThemeResolver;
import com.highsoft.highcharts.core.HIChartContext;
import com.highsoft.highcharts.core.HIConsumer;

public final class SpendingHighlightConsumer implements HIConsumer<HIChartContext> {
    public final int mode;
    public final SpendingByEnvelopeReportActivity activity;

    public SpendingHighlightConsumer(SpendingByEnvelopeReportActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void accept(HIChartContext pointContext) {
        // Mode 0 highlights the selected point's row; every other mode clears only that row.
        switch (mode) {
            case 0 -> spendingHighlightConsumer(pointContext);
            default -> spendingHightlightResetConsumer(pointContext);
        }
    }

    /**
     * Throws if the point context has no "id" or its value is not a Double.
     */
    private void spendingHighlightConsumer(HIChartContext pointContext) {
        // Clear any table row background color to avoid multiple rows showing highlight color.
        for (int i = 0; i < activity.pieChartTableLayout.getChildCount(); i += 2) {
            // Rows sit at even child indexes, matching the id * 2 lookup below.
            activity.pieChartTableLayout.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }

        ThemeResolver themeResolver = new ThemeResolver(activity.getTheme());

        // The id arrives as a Double in the point context.
        int id = ((Double) pointContext.getProperty("id")).intValue();

        // Highlight the table row of the selected point.
        activity.pieChartTableLayout.getChildAt(id * 2).setBackgroundColor(themeResolver.resolveData(R.attr.rowSelectHighlight));
    }

    private void spendingHightlightResetConsumer(HIChartContext pointContext) {
        // The id arrives as a Double in the point context.
        int id = ((Double) pointContext.getProperty("id")).intValue();

        // Clear background color for table row.
        activity.pieChartTableLayout.getChildAt(id * 2).setBackgroundColor(Color.TRANSPARENT);
    }
}
