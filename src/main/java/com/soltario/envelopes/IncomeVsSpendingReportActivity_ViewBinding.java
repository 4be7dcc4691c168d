/*
 * Looks up the date-range label, graph table and Highcharts view in the bar report's layout and
 * stores them in the activity's fields; unbind() nulls those fields again.
 */
package com.soltario.envelopes;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.highsoft.highcharts.core.HIChartView;

/**
 * Bar-report binding; the pie report uses the same R.id.hc chart ID, but its own table and date
 * IDs.
 */
public class IncomeVsSpendingReportActivity_ViewBinding implements Unbinder {
  private IncomeVsSpendingReportActivity target;

  public IncomeVsSpendingReportActivity_ViewBinding(IncomeVsSpendingReportActivity target,
      View source) {
    this.target = target;

    // Each lookup throws if its ID is missing or holds another view type, and the quoted field
    // name goes into that error message.
    target.dateRangeView = Utils.findRequiredViewAsType(source,
        R.id.barDateRange, "field 'dateRangeView'", TextView.class);
    target.graphTable = Utils.findRequiredViewAsType(source,
        R.id.barGraphTable, "field 'graphTable'", TableLayout.class);
    target.chartView = Utils.findRequiredViewAsType(source,
        R.id.hc, "field 'chartView'", HIChartView.class);
  }

  @Override
  public void unbind() {
    IncomeVsSpendingReportActivity target = this.target;
    // The first unbind nulled target, so a second call fails here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.dateRangeView = null;
    target.graphTable = null;
    target.chartView = null;
  }
}
