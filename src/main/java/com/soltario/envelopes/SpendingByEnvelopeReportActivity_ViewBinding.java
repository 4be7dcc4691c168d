package com.soltario.envelopes;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.highsoft.highcharts.core.HIChartView;

/**
 * Pie-report binding; textViewDateRange, table and highChartView match the bar report's fields,
 * while overall and noTransactions are bound only here.
 */
public class SpendingByEnvelopeReportActivity_ViewBinding implements Unbinder {
  private SpendingByEnvelopeReportActivity target;

  public SpendingByEnvelopeReportActivity_ViewBinding(SpendingByEnvelopeReportActivity target,
      View source) {
    this.target = target;

    target.textViewDateRange = Utils.c(source,
        R.id.pieDateRange, "field 'textViewDateRange'", TextView.class);
    target.table = Utils.c(source,
        R.id.pieChartTable, "field 'table'", TableLayout.class);
    target.overall = Utils.c(source,
        R.id.pieSpendings, "field 'overall'", TextView.class);
    target.noTransactions = Utils.c(source,
        R.id.noTransactions, "field 'noTransactions'", TextView.class);
    target.highChartView = Utils.c(source,
        R.id.hc, "field 'highChartView'", HIChartView.class);
  }
}
