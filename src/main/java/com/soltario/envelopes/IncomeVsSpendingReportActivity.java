/*
 * Shows income, spending and net balance per month for the chosen date range, as a table and as a
 * column chart. refresh() queries the database adapter for the range held by the base class and
 * rebuilds both views from that one result, so table rows and chart bars line up month by month.
 * onCreate looks up the three views before its first refresh(), because refresh() writes into
 * them. onResume calls refresh() again, so on first launch it runs twice and each run discards
 * what the previous one built.
 */
package com.soltario.envelopes;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.soltario.envelopes.db.IncomeVsSpendingData;
import com.soltario.envelopes.helper.ThemeResolver;
import com.highsoft.highcharts.common.HIColor;
import com.highsoft.highcharts.common.hichartsclasses.HIChart;
import com.highsoft.highcharts.common.hichartsclasses.HIColumn;
import com.highsoft.highcharts.common.hichartsclasses.HICredits;
import com.highsoft.highcharts.common.hichartsclasses.HIDataLabels;
import com.highsoft.highcharts.common.hichartsclasses.HIExporting;
import com.highsoft.highcharts.common.hichartsclasses.HILabels;
import com.highsoft.highcharts.common.hichartsclasses.HILegend;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotOptions;
import com.highsoft.highcharts.common.hichartsclasses.HISubtitle;
import com.highsoft.highcharts.common.hichartsclasses.HITitle;
import com.highsoft.highcharts.common.hichartsclasses.HITooltip;
import com.highsoft.highcharts.common.hichartsclasses.HIXAxis;
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis;
import com.highsoft.highcharts.core.HIChartView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class IncomeVsSpendingReportActivity extends BaseReportsActivity {
    /**
     * Assigned in onCreate; refresh() replaces its options on every call.
     */
    public HIChartView chartView;
    /**
     * Latest query result, replaced on each refresh(); every loop below indexes its items list.
     */
    public IncomeVsSpendingData data;
    public TextView dateRangeView;
    public TableLayout graphTable;

    @Override
    public final void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.income_vs_spending );
        dateRangeView = (TextView) findViewById( R.id.barDateRange );
        graphTable = (TableLayout) findViewById( R.id.barGraphTable );
        chartView = findViewById( R.id.hc );
        refresh();
    }

    @Override
    public final void onResume() {
        super.onResume();
        setTitle( getResources().getString( R.string.menu_income_vs_spending ) );
        refresh();
    }

    @Override
    public final ReportsDateRange.ReportDateRangeOptions getDefaultDateRangeOption() {
        return ReportsDateRange.ReportDateRangeOptions.LAST3MONTHS;
    }

    @Override
    public final String getPreferenceKeyPrefix() {
        return "IncomeVsSpending";
    }

    @Override
    public final void refresh() {
        // The range is passed as formatted start and end strings; the result's items list drives
        // the table rows, the x-axis categories and both chart series.
        data = dbAdapter.transactions.getIncomeVsSpending( dateRange.formatStartDate(), dateRange.formatEndDate() );
        dateRangeView.setText( dateRange.formatRange( getApplicationContext() ) );
        // Clears earlier rows, or every resume would append a second copy of the table.
        graphTable.removeAllViews();
        for (int i = 0; i < data.items.size(); i++) {
            String month = data.items.get( i ).monthName;
            double income = data.items.get( i ).income;
            double spending = data.items.get( i ).spending;
            double balance = data.items.get( i ).balance;
            // Inflated with a null parent; the row is attached by addView below.
            final TableRow row = (TableRow) getLayoutInflater().inflate(
                    R.layout.income_vs_spending_row, null );
            TextView tv = row.findViewById( R.id.reportsMonth );
            tv.setText( month );
            String incomeAmount = numberFormat.format( income );
            tv = row.findViewById( R.id.reportsIncome );
            tv.setText( incomeAmount );
            String spendingAmount = numberFormat.format( spending );
            tv = row.findViewById( R.id.reportsSpending );
            tv.setText( spendingAmount );
            String netAmount = numberFormat.format( balance );
            tv = row.findViewById( R.id.reportsNet );
            tv.setText( netAmount );
            // Only a negative net is recoloured. Rows are freshly inflated on each refresh, so no
            // colour carries over from an earlier run.
            if (balance < 0) {
                tv.setTextColor( getResources().getColor( R.color.bar_red ) );
            }
            graphTable.addView( row );
            // The listener captures the final row. Gaining focus paints the theme's
            // rowSelectHighlight colour, and losing focus returns the row to transparent.
            row.setOnFocusChangeListener( new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange( View v, boolean hasFocus ) {
                    // Add a highlight when the row is in focus
                    if (hasFocus) {
                        row.setBackgroundColor( new ThemeResolver( getTheme() ).resolveData( R.attr.rowSelectHighlight ) );
                    }
                    else {
                        row.setBackgroundColor( Color.TRANSPARENT );
                    }
                }
            } );

            // Adds a 1-pixel-high, full-width separator after every month row, including the last.
            View newView = new View( this );
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams( ActionBar.LayoutParams.MATCH_PARENT, 1 );
            newView.setLayoutParams( lp );
            newView.setBackgroundColor( getResources()
                    .getColor( R.color.separator ) );
            graphTable.addView( newView );
        }
        // The chart is rebuilt from scratch each time, with title, subtitle, exporting, credits,
        // legend, tooltip and data labels all off, leaving only the bars and axes.
        HIOptions options = new HIOptions();

        HIChart chart = new HIChart();
        chart.setType( "column" );
        options.setChart( chart );

        HITitle title = new HITitle();
        title.setText( "" );
        options.setTitle( title );

        HISubtitle subtitle = new HISubtitle();
        subtitle.setText( "" );
        options.setSubtitle( subtitle );

        HIExporting exporting = new HIExporting();
        exporting.setEnabled( false );
        options.setExporting( exporting );

        HICredits credits = new HICredits();
        credits.setEnabled( false );
        options.setCredits( credits );

        HILegend legend = new HILegend();
        legend.setEnabled( false );
        options.setLegend( legend );

        HIXAxis xaxis = new HIXAxis();
        xaxis.setType( "category" );
        // Categories come from items in the same order as the series data below, so index i of
        // each series falls under month i.
        String[] monthList = new String[data.items.size()];
        for (int i = 0; i < data.items.size(); i++) {
            monthList[i] = data.items.get( i ).monthName;
        }
        xaxis.setCategories( new ArrayList<>( Arrays.asList( monthList ) ) );
        xaxis.setLabels( new HILabels() );
        xaxis.getLabels().setEnabled( true );
        // setXAxis takes a list, so the single axis is wrapped in one.
        ArrayList<HIXAxis> xaxis2 = new ArrayList<HIXAxis>() {{
        }};
        xaxis2.add( xaxis );
        options.setXAxis( xaxis2 );

        HIYAxis yaxis = new HIYAxis();
        yaxis.setTitle( new HITitle() );
        yaxis.getTitle().setText( "" );
        ArrayList<HIYAxis> yaxisArrayList = new ArrayList<HIYAxis>() {{
        }};
        yaxisArrayList.add( yaxis );
        options.setYAxis( yaxisArrayList );

        HITooltip tooltip = new HITooltip();
        tooltip.setEnabled( false );
        options.setTooltip( tooltip );

        HIPlotOptions plotOptions = new HIPlotOptions();
        plotOptions.setColumn( new HIColumn() );
        HIDataLabels dataLabels = new HIDataLabels();
        dataLabels.setEnabled( false );
        // Data labels are also given as a one-element list.
        plotOptions.getColumn().setDataLabels( new ArrayList<>( Collections.singletonList( dataLabels ) ) );
        options.setPlotOptions( plotOptions );

        HIColumn incomeRow = new HIColumn();
        incomeRow.setName( "Income" );
        ThemeResolver tr = new ThemeResolver( getTheme() );
        int colorAttr = tr.resolveData( R.attr.colorPrimary );
        // Masking keeps the low 24 bits. For example, 0xFF3F51B5 becomes 0x3F51B5, and "%06x"
        // gives "3f51b5"; the zero padding keeps six digits for small values, so 0xFF0000FF gives
        // "0000ff".
        int colorInt = colorAttr & 0xffffff;  // Lose transparency for HighCharts
        String incomeColor = String.format( "%06x", colorInt );
        incomeRow.setColor( HIColor.initWithHexValue( incomeColor ) );
        // Each double income is autoboxed into the Number array that setData needs.
        Number[] incomeAmounts = new Number[data.items.size()];
        for (int i = 0; i < data.items.size(); i++) {
            incomeAmounts[i] = data.items.get( i ).income;
        }
        incomeRow.setData( new ArrayList<>( Arrays.asList( incomeAmounts ) ) );

        HIColumn spendingRow = new HIColumn();
        spendingRow.setName( "Spending" );
        // Spending uses a fixed colour resource, while income uses the theme's colorPrimary, so
        // only the income colour follows the theme.
        int color = getResources().getColor( R.color.spending_color );
        color = color & 0xffffff;  // Lose transparency for HighCharts
        String spendingColor = String.format( "%06x", color );
        spendingRow.setColor( HIColor.initWithHexValue( spendingColor ) );
        Number[] spendingAmounts = new Number[data.items.size()];
        for (int i = 0; i < data.items.size(); i++) {
            spendingAmounts[i] = data.items.get( i ).spending;
        }
        spendingRow.setData( new ArrayList<>( Arrays.asList( spendingAmounts ) ) );

        // Series order sets bar order within each month group: income first, then spending.
        options.setSeries( new ArrayList<>( Arrays.asList( incomeRow, spendingRow ) ) );

        // reload() comes after setOptions so the view redraws with the new configuration.
        chartView.setOptions( options );
        chartView.reload();
    }
}
