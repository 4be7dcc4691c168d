/*
 * Binds five views of the spending-by-envelope report to the activity when constructed: date
 * range, table, spending total, no-transactions label and chart. unbind() nulls all five.
 */
package com.soltario.envelopes;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.highsoft.highcharts.core.HIChartView;

/**
 * Pie-report binding; the date range, table and chart are bound like the bar report's, while the
 * spending total and the no-transactions label are bound only here.
 */
public class SpendingByEnvelopeReportActivity_ViewBinding implements Unbinder {
  private SpendingByEnvelopeReportActivity target;

  public SpendingByEnvelopeReportActivity_ViewBinding(SpendingByEnvelopeReportActivity target,
      View source) {
    this.target = target;

    // Lookups run in order, so the first missing ID throws before any later field is set.
    target.dateRangeLabel = Utils.findRequiredViewAsType(source,
        R.id.pieDateRange, "field 'dateRangeLabel'", TextView.class);
    target.pieChartTableLayout = Utils.findRequiredViewAsType(source,
        R.id.pieChartTable, "field 'pieChartTableLayout'", TableLayout.class);
    target.pieSpendingsLabel = Utils.findRequiredViewAsType(source,
        R.id.pieSpendings, "field 'pieSpendingsLabel'", TextView.class);
    target.noTransactionsLabel = Utils.findRequiredViewAsType(source,
        R.id.noTransactions, "field 'noTransactionsLabel'", TextView.class);
    // The found view is cast, so R.id.hc must be an HIChartView in this layout, not merely
    // present.
    target.chartView = Utils.findRequiredViewAsType(source,
        R.id.hc, "field 'chartView'", HIChartView.class);
  }

  @Override
  public void unbind() {
    SpendingByEnvelopeReportActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so any later unbind fails at the check above.
    this.target = null;

    target.dateRangeLabel = null;
    target.pieChartTableLayout = null;
    target.pieSpendingsLabel = null;
    target.noTransactionsLabel = null;
    target.chartView = null;
  }
}
