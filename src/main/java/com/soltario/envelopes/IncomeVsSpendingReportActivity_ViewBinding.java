package com.soltario.envelopes;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.highsoft.highcharts.core.HIChartView;

/**
 * Bar-report binding; the pie report uses the same field names and the same R.id.hc chart ID, but
 * its own table and date IDs.
 */
public class IncomeVsSpendingReportActivity_ViewBinding implements Unbinder {
  private IncomeVsSpendingReportActivity target;

  public IncomeVsSpendingReportActivity_ViewBinding(IncomeVsSpendingReportActivity target,
      View source) {
    this.target = target;

    target.textViewDateRange = Utils.c(source,
        R.id.barDateRange, "field 'textViewDateRange'", TextView.class);
    target.table = Utils.c(source,
        R.id.barGraphTable, "field 'table'", TableLayout.class);
    target.highChartView = Utils.c(source,
        R.id.hc, "field 'highChartView'", HIChartView.class);
  }
}
