/*
 * Builds the two summary cards of the reports screen: a column chart of monthly income against
 * spending, and a pie chart of spending per envelope, each from a database query over its own date
 * range. Android calls onCreateView() first, which inflates the layout into the static rootView
 * and creates the amount formatter. onActivityCreated() then sets both ranges to the current month
 * and makes each card open its full report activity. onResume() then queries the data and fills
 * the charts and text views. Each chart is built at most once per fragment instance, guarded by
 * its chart view being null.
 */
package com.soltario.envelopes.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.soltario.envelopes.IncomeVsSpendingReportActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.ReportsDateRange;
import com.soltario.envelopes.SpendingByEnvelopeReportActivity;
import com.soltario.envelopes.db.IncomeVsSpendingData;
import com.soltario.envelopes.db.SpendingByEnvelopesData;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.util.DecimalRoundUpFormat;
import com.soltario.util.LocaleUtil;
import com.highsoft.highcharts.common.HIColor;
import com.highsoft.highcharts.common.hichartsclasses.HIChart;
import com.highsoft.highcharts.common.hichartsclasses.HIColumn;
import com.highsoft.highcharts.common.hichartsclasses.HICredits;
import com.highsoft.highcharts.common.hichartsclasses.HIDataLabels;
import com.highsoft.highcharts.common.hichartsclasses.HIExporting;
import com.highsoft.highcharts.common.hichartsclasses.HILabels;
import com.highsoft.highcharts.common.hichartsclasses.HILegend;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPie;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotOptions;
import com.highsoft.highcharts.common.hichartsclasses.HISeries;
import com.highsoft.highcharts.common.hichartsclasses.HISubtitle;
import com.highsoft.highcharts.common.hichartsclasses.HITitle;
import com.highsoft.highcharts.common.hichartsclasses.HITooltip;
import com.highsoft.highcharts.common.hichartsclasses.HIXAxis;
import com.highsoft.highcharts.common.hichartsclasses.HIYAxis;
import com.highsoft.highcharts.core.HIChartView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class ReportsFragment extends EEBAListFragment {
    /**
     * Static, so it holds the view from the most recent inflation of any instance; every summary
     * text view below is looked up through it rather than through getView().
     */
    public static View rootView;
    public IncomeVsSpendingData incomeData;
    public SpendingByEnvelopesData spendingData;
    public HIChartView pieChartView;
    public HIChartView barChartView;
    public ReportsDateRange pieDateRange;
    public ReportsDateRange barDateRange;
    public DecimalRoundUpFormat formatter;

    public ReportsFragment() {
        super();

        // A null chart view means "not built yet". onResume() builds each chart only while its view
        // is null, so a chart is built once per instance and later calls do not refresh its data.
        pieChartView = null;
        barChartView = null;
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (barChartView == null) {
            // Needs barDateRange from onActivityCreated() and formatter from onCreateView() to be set
            // already; both are dereferenced below.
            incomeData = dbAdapter.transactions.getIncomeVsSpending(barDateRange.formatStartDate(), barDateRange.formatEndDate());
            // The chart views are found through the activity, while the text views further down
            // are found through rootView.
            barChartView = (HIChartView) getActivity().findViewById(R.id.hiBarChart);
            HIOptions options = new HIOptions();
            HIChart chart = new HIChart();
            // The "column" type draws vertical bars, so the income and spending series stand side
            // by side within each month category.
            chart.setType("column");
            options.setChart(chart);
            // An empty title and subtitle, plus disabled exporting, credits and legend, leave only
            // the plot area and its axes.
            HITitle title = new HITitle();
            title.setText("");
            options.setTitle(title);
            HISubtitle subTitle = new HISubtitle();
            subTitle.setText("");
            options.setSubtitle(subTitle);
            HIExporting exporting = new HIExporting();
            exporting.setEnabled(false);
            options.setExporting(exporting);
            HICredits credits = new HICredits();
            credits.setEnabled(false);
            options.setCredits(credits);
            HILegend legend = new HILegend();
            legend.setEnabled(false);
            options.setLegend(legend);
            HIXAxis xAxis = new HIXAxis();
            xAxis.setType("category");
            // One category label is made per MonthlyStatement in query order, and the income and
            // spending arrays below use the same indexes, so three months give three label, income
            // and spending triples that line up.
            String[] labels = new String[incomeData.items.size()];
            for (int i = 0; i < incomeData.items.size(); i++) {
                labels[i] = ((IncomeVsSpendingData.MonthlyStatement) incomeData.items.get(i)).monthName;
            }
            xAxis.setCategories(new ArrayList<>(Arrays.asList(labels)));
            xAxis.setLabels(new HILabels());
            xAxis.getLabels().setEnabled(true);
            // Double-brace initialisation makes an anonymous ArrayList subclass whose initializer
            // adds the single axis; xAxis is effectively final, so the initializer can capture it.
            ArrayList<HIXAxis> xAxes = new ArrayList<HIXAxis>() {{
                add(xAxis);
            }};
            options.setXAxis(xAxes);
            HIYAxis yAxis = new HIYAxis();
            yAxis.setTitle(new HITitle());
            yAxis.getTitle().setText("");
            ArrayList<HIYAxis> yAxes = new ArrayList<HIYAxis>() {{
                add(yAxis);
            }};
            options.setYAxis(yAxes);
            HITooltip tooltip = new HITooltip();
            tooltip.setEnabled(false);
            options.setTooltip(tooltip);
            HIPlotOptions plotOptions = new HIPlotOptions();
            plotOptions.setColumn(new HIColumn());
            HIDataLabels dataLabels = new HIDataLabels();
            dataLabels.setEnabled(false);
            plotOptions.getColumn().setDataLabels(new ArrayList<>(Collections.singletonList(dataLabels)));
            options.setPlotOptions(plotOptions);
            HIColumn incomeSeries = new HIColumn();
            incomeSeries.setName("Income");
                ThemeResolver themeResolver = new ThemeResolver(getActivity().getTheme());
                // Masking with 0xffffff drops the alpha byte, and %06x pads the rest to six
                // lowercase hex digits with no '#', so 0xFF3366CC becomes "3366cc". The spending
                // series below gets the same conversion from a color resource.
                incomeSeries.setColor(HIColor.initWithHexValue(String.format("%06x", themeResolver.resolveData(R.attr.colorPrimary) & 0xffffff)));

            Number[] incomeNumbers = new Number[incomeData.items.size()];
            for (int i = 0; i < incomeData.items.size(); i++) {
                incomeNumbers[i] = ((IncomeVsSpendingData.MonthlyStatement) incomeData.items.get(i)).income;
            }
            incomeSeries.setData(new ArrayList<>(Arrays.asList(incomeNumbers)));
            HIColumn spendingSeries = new HIColumn();
            spendingSeries.setName("Spending");
            spendingSeries.setColor(HIColor.initWithHexValue(String.format("%06x", getResources().getColor(R.color.spending_color) & 0xffffff)));
            Number[] spendingNumbers = new Number[incomeData.items.size()];
            for (int i = 0; i < incomeData.items.size(); i++) {
                spendingNumbers[i] = ((IncomeVsSpendingData.MonthlyStatement) incomeData.items.get(i)).spending;
            }
            spendingSeries.setData(new ArrayList<>(Arrays.asList(spendingNumbers)));
            options.setSeries(new ArrayList<>(Arrays.asList(incomeSeries, spendingSeries)));
            barChartView.setOptions(options);
            TextView incomeView = rootView.findViewById(R.id.income);
            TextView spendingView = rootView.findViewById(R.id.spending);
            TextView netView = rootView.findViewById(R.id.netTotal);
            TextView barGraphDateRangeView = rootView.findViewById(R.id.barGraphCardDateRange);
            barGraphDateRangeView.setText(barDateRange.formatRange(getActivity().getApplicationContext()));
            // Totals are summed as doubles over every month in the range and rounded once
            // afterwards, so 100.4 + 100.4 = 200.8 shows as 201, where rounding each month first
            // would give 200.
            double totalIncome = 0;
            double totalSpending = 0;
            double monthlyBalance = 0;
            for (int i = 0; i < incomeData.items.size(); i++) {
                totalIncome += ((IncomeVsSpendingData.MonthlyStatement) incomeData.items.get(i)).income;
                totalSpending += ((IncomeVsSpendingData.MonthlyStatement) incomeData.items.get(i)).spending;
                monthlyBalance += ((IncomeVsSpendingData.MonthlyStatement) incomeData.items.get(i)).balance;
            }

            // With no months in the range, the three text views keep whatever text the layout
            // gives them.
            if (incomeData.items.size() > 0) {
                int monthlyIncome = (int) Math.round(totalIncome);
                int monthlySpending = (int) Math.round(totalSpending);
                int balance = (int) Math.round(monthlyBalance);

                String incomeString = formatter.format(monthlyIncome);
                String spendingString = formatter.format(monthlySpending);
                String balanceString = formatter.format(balance);
                incomeView.setText(incomeString);
                spendingView.setText(spendingString);
                netView.setText(balanceString);
                // Only a negative rounded balance changes the colour; zero or positive leaves the
                // layout's text colour.
                if (balance < 0) {
                    netView.setTextColor(getResources().getColor(R.color.bar_red));
                }
            }
        }

        if (pieChartView == null) {
            spendingData = dbAdapter.transactions.getSpendingByEnvelopes(pieDateRange.formatStartDate(), pieDateRange.formatEndDate());
            // Index order after sorting decides which envelope becomes the pulled-out slice and
            // which ones fill the three summary rows below.
            spendingData.sortByOrder();
            pieChartView = (HIChartView) getActivity().findViewById(R.id.hiPieChart);
            HIOptions options = new HIOptions();
            HITitle title = new HITitle();
            title.setText("");
            options.setTitle(title);
            HIExporting exporting = new HIExporting();
            exporting.setEnabled(false);
            options.setExporting(exporting);
            HICredits credits = new HICredits();
            credits.setEnabled(false);
            options.setCredits(credits);
            HIChart chart = new HIChart();
            chart.setType("pie");
            options.setChart(chart);
            HITooltip tooltip = new HITooltip();
            tooltip.setEnabled(false);
            options.setTooltip(tooltip);
            HIPlotOptions plotOptions = new HIPlotOptions();
            plotOptions.setPie(new HIPie());
            HIDataLabels dataLabels = new HIDataLabels();
            dataLabels.setEnabled(false);
            plotOptions.getPie().setDataLabels(new ArrayList<>(Collections.singletonList(dataLabels)));
            plotOptions.getPie().setAllowPointSelect(false);
            int length = spendingData.items.size();
            // With no envelopes, a single grey "No Data" point with y = 1 still draws a full
            // circle; the format turns 128, 128, 128 into "#808080".
            if (length < 1) {
                options.setColors(new ArrayList<>(Collections.singletonList(String.format("#%02X%02X%02X", 128, 128, 128))));
                options.setPlotOptions(plotOptions);
                HISeries incomeSeries = new HIPie();
                ArrayList item = new ArrayList<HashMap<String, Object>>();
                HashMap<String, Object> nameItem = new HashMap<>();
                nameItem.put("name", "No Data");
                nameItem.put("y", 1);
                nameItem.put("id", 0);
                item.add(nameItem);
                incomeSeries.setData(item);
                options.setSeries(new ArrayList<>(Collections.singletonList(incomeSeries)));
            } else {
                int[] colors = getResources().getIntArray(R.array.mainEnvColors);
                ArrayList<String> newColors = new ArrayList<>();
                // Builds a 500-entry palette. The first entries copy mainEnvColors in order, with
                // the alpha dropped and a '#' prefix. The rest are greys whose channels are i * 4
                // % 255, so i = 20 gives #505050 and i = 100 gives 400 % 255 = 145, or #919191.
                for (int i = 0; i < 500; i++) {
                    if (i < colors.length) {
                        newColors.add("#" + String.format("%06x", colors[i] & 0xffffff));
                    } else {
                        newColors.add(String.format("#%02X%02X%02X", i * 4 % 255, i * 4 % 255, i * 4 % 255));
                    }
                }
                options.setColors(newColors);
                options.setPlotOptions(plotOptions);
                HISeries seriesItem = new HIPie();
                ArrayList envData = new ArrayList<HashMap<String, Object>>();
                // Each point map carries the envelope name, its amount as y, and its index as id,
                // so point i takes palette colour i.
                for (int i = 0; i < length; i++) {
                    HashMap<String, Object> curEnvData = new HashMap<String, Object>();
                    curEnvData.put("name", spendingData.getEnvelopeName(i));
                    curEnvData.put("y", spendingData.getAmount(i));
                    curEnvData.put("id", i);
                    // Only the first point is marked selected and sliced, so it is drawn pulled
                    // out from the pie; allowPointSelect set to false above keeps taps from
                    // changing that selection.
                    if (i == 0) {
                        curEnvData.put("selected", true);
                        curEnvData.put("sliced", true);
                    }
                    envData.add(curEnvData);
                }
                seriesItem.setData(envData);
                options.setSeries(new ArrayList<>(Collections.singletonList(seriesItem)));
            }
            pieChartView.setOptions(options);
            TextView pieGraphDateRange = rootView.findViewById(R.id.cardDateRange);
            TextView totalSpendingView = rootView.findViewById(R.id.totalSpending);
            // Three fixed summary rows, filled from the first sorted entries; each row has a name
            // view, an amount view and a colour swatch view.
            TextView[] envLabelViews = new TextView[3];
            envLabelViews[0] = rootView.findViewById(R.id.envelope1);
            envLabelViews[1] = rootView.findViewById(R.id.envelope2);
            envLabelViews[2] = rootView.findViewById(R.id.envelope3);
            TextView[] envTotalViews = new TextView[3];
            envTotalViews[0] = rootView.findViewById(R.id.envSpending1);
            envTotalViews[1] = rootView.findViewById(R.id.envSpending2);
            envTotalViews[2] = rootView.findViewById(R.id.envSpending3);
            View[] labelViews = new View[3];
            labelViews[0] = rootView.findViewById(R.id.envLabel1);
            labelViews[1] = rootView.findViewById(R.id.envLabel2);
            labelViews[2] = rootView.findViewById(R.id.envLabel3);
            pieGraphDateRange.setText(pieDateRange.formatRange(getActivity().getApplicationContext()));

            // Rounded to a whole number before formatting; Math.round takes 349.5 up to 350.
            int totalSpendingValue = (int) Math.round(spendingData.totalBudget);
            totalSpendingView.setText(formatter.format(totalSpendingValue));

            // max is the smaller of 3 and the entry count, so with two envelopes only two rows are
            // filled and the third keeps its layout state.
            int max = 3;
            if (spendingData.items.size() < 3) {
                max = spendingData.items.size();
            }
            for (int i = 0; i < max; i++) {
                double amount = spendingData.getAmount(i);

                int roundAmount = (int) Math.round(amount);

                String amountText = formatter.format(roundAmount);

                envLabelViews[i].setText(spendingData.getEnvelopeName(i));
                envTotalViews[i].setText(amountText);
                // Full opacity marks the row as filled; rows beyond max keep whatever alpha the
                // layout sets.
                labelViews[i].setAlpha(1.0f);

                // The swatch colour for row i is newColors[i], which for indexes below 10 is
                // mainEnvColors[i]. That is the same index the pie palette uses for slice i, so
                // each swatch matches its slice.
                int[] colors = getResources().getIntArray(R.array.mainEnvColors);
                int[] newColors = new int[max];

                for (int j = 0; j < max; j++) {
                    if (j < 10) {
                        newColors[j] = colors[j];
                    } else {
                        // grey shade that grows with the index, capped at 150
                        int minusColor = 150;
                        int plusColor = minusColor - 60;

                        newColors[j] = Color.rgb(
                                j + plusColor < minusColor ? j + plusColor : minusColor,
                                j + plusColor < minusColor ? j + plusColor : minusColor,
                                j + plusColor < minusColor ? j + plusColor : minusColor
                        );
                    }
                }

                labelViews[i].setBackgroundColor(newColors[i]);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both cards start on the current month. onResume() reads these ranges, so they must be set
        // before it runs.
        pieDateRange = new ReportsDateRange(ReportsDateRange.ReportDateRangeOptions.THIS_MONTH);
        barDateRange = new ReportsDateRange(ReportsDateRange.ReportDateRangeOptions.THIS_MONTH);
        // Tapping the pie card starts SpendingByEnvelopeReportActivity with request code 0; the
        // bar card below starts IncomeVsSpendingReportActivity the same way.
        getView().findViewById(R.id.cardPieClickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                Intent i = new Intent(activity, SpendingByEnvelopeReportActivity.class);
                startActivityForResult(i, 0);
            }
        });

        getView().findViewById(R.id.cardBarClickable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                Intent i = new Intent(activity, IncomeVsSpendingReportActivity.class);
                startActivityForResult(i, 0);
            }
        });
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // formatter is created here because onResume() uses it to format every amount on the screen.
        formatter = LocaleUtil.getRoundedFormat(getActivity().getApplicationContext());
        // Overwrites the static rootView with this inflation. onResume() looks up all text views through
        // it.
        rootView = inflater.inflate(R.layout.reports, container, false);

        return rootView;
    }
}
