/*
 * Shows how spending in a chosen date range splits across envelopes, as a pie chart beside a table
 * with one row per envelope. onCreate binds the views, and onResume sets the title and calls
 * refresh. refresh queries the transactions adapter, rebuilds the table and then builds new chart
 * options and reloads the chart. Row ids and pie point ids both equal the envelope's index, which
 * links the two sides. Touching a row selects and slices the matching point. Chart selection
 * events go to SpendingHighlightConsumer. The first envelope starts highlighted in both the table
 * and the pie.
 */
package com.soltario.envelopes;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.report.SpendingHighlightConsumer;

import com.soltario.envelopes.db.SpendingByEnvelopesData;
import com.soltario.envelopes.helper.ThemeResolver;
import com.highsoft.highcharts.common.hichartsclasses.HIChart;
import com.highsoft.highcharts.common.hichartsclasses.HICredits;
import com.highsoft.highcharts.common.hichartsclasses.HIDataLabels;
import com.highsoft.highcharts.common.hichartsclasses.HIEvents;
import com.highsoft.highcharts.common.hichartsclasses.HIExporting;
import com.highsoft.highcharts.common.hichartsclasses.HIOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPie;
import com.highsoft.highcharts.common.hichartsclasses.HIPlotOptions;
import com.highsoft.highcharts.common.hichartsclasses.HIPoint;
import com.highsoft.highcharts.common.hichartsclasses.HISeries;
import com.highsoft.highcharts.common.hichartsclasses.HITitle;
import com.highsoft.highcharts.common.hichartsclasses.HITooltip;
import com.highsoft.highcharts.core.HIChartView;
import com.highsoft.highcharts.core.HIFunction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class SpendingByEnvelopeReportActivity extends BaseReportsActivity {

	public TextView noTransactionsLabel;

	@Override
	public final ReportsDateRange.ReportDateRangeOptions getDefaultDateRangeOption() {
		return ReportsDateRange.ReportDateRangeOptions.THIS_MONTH;
	}

	@Override
	public final String getPreferenceKeyPrefix() {
		return "SpendingByEnvelope";
	}

	public SpendingByEnvelopesData reportData;

	public HIChartView chartView;

	public TextView dateRangeLabel;

	public TextView pieSpendingsLabel;

	public TableLayout pieChartTableLayout;

	/**
	 * Index of the envelope that is preselected in the pie and highlighted in the table when the
	 * report loads.
	 */
	public static final int FIRST_INDEX = 0;

	@Override
	public final void refresh() {
		// reportData is replaced on every refresh, and the chart points built below are indexed by
		// the same positions.
		reportData = dbAdapter.transactions.getSpendingByEnvelopes(dateRange.formatStartDate(), dateRange.formatEndDate());
		dateRangeLabel.setText(dateRange.formatRange(this.getApplicationContext()));

		final int numberOfEnvelopes = reportData.items.size();
		boolean shouldDisplayNoTransactionsMessage = numberOfEnvelopes <= 0;
		// Alpha hides the label but keeps its place in the layout.
		noTransactionsLabel.setAlpha(shouldDisplayNoTransactionsMessage ? 1 : 0);
		// refresh runs on every resume, so old rows and separators are cleared first to avoid
		// duplicates.
		pieChartTableLayout.removeAllViews();
		boolean addTotalRow = false;
		for (int currentIndex = 0; currentIndex < numberOfEnvelopes; currentIndex++) {
			String envName = reportData.getEnvelopeName(currentIndex);
			int envPercent = reportData.getOrder(currentIndex);
			double envSpending = reportData.getAmount(currentIndex);
			// addTotalRow is false here, so inflate returns the row itself rather than the parent
			// table, and the cast holds. The row is added explicitly further down.
			TableRow row = (TableRow) getLayoutInflater().inflate(R.layout.envelope_spending_row, pieChartTableLayout, addTotalRow);
			View envelopeColor = row.findViewById(R.id.envelopeLabel);
			int[] mEnvColors = getResources().getIntArray(R.array.mainEnvColors);
			// Palette slots 0 to 499 follow the same order as the chart colors built further down,
			// so a row's swatch matches its slice. Slots past the resource array are greys.
			int[] chartColors = new int[500];

			for (int color = 0; color < 500; color++) {
				if (color < mEnvColors.length) {
					chartColors[color] = mEnvColors[color];
				} else {
					// For example, slot 70 gives 280 % 255 = 25, which is rgb(25, 25, 25).
					int rgb = (color * 4) % 255;
					int grey = Color.rgb(rgb, rgb, rgb);
					chartColors[color] = grey;
				}
			}
			envelopeColor.setBackgroundColor(chartColors[currentIndex]);
			((TextView) row.findViewById(R.id.reportsEnvelopeName)).setText(envName);
			((TextView) row.findViewById(R.id.reportsPercent)).setText(String.valueOf(envPercent) + "%");
			String formattedBudget = numberFormat.format(envSpending);
			((TextView) row.findViewById(R.id.reportsEnvelopeSpending)).setText(formattedBudget);

			// Matches the point that is preselected and sliced when the chart data is built.
			if (currentIndex == FIRST_INDEX) {
				ThemeResolver themeResolver = new ThemeResolver(getTheme());
				int rowBgColor = themeResolver.resolveData(R.attr.rowSelectHighlight);
				row.setBackgroundColor(rowBgColor);
			}
			pieChartTableLayout.addView(row);
			// The id records the envelope index, and the touch handler compares against it.
			row.setId(currentIndex);

			// A one-pixel separator follows every row, so row i sits at child 2*i and separators
			// sit at odd child indexes.
			View line = new View(this);
			ActionBar.LayoutParams linePl = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, 1);
			line.setLayoutParams(linePl);
			line.setBackgroundColor(getResources().getColor(R.color.separator));
			pieChartTableLayout.addView(line);
		}

		final int numberOfRows = pieChartTableLayout.getChildCount();
		final int trueChildOffset = 2; // each row child has a corresponding
									   // separator child
		for (int currentChild = 0; currentChild < numberOfRows; currentChild += trueChildOffset) {
			// This is the child index (2*i), not the envelope index. The handler maps back through
			// the row's id.
			final int currentIndex = currentChild;
			pieChartTableLayout.getChildAt(currentChild).setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Reads the single pie series that refresh stored in the options.
					HISeries series = (HISeries) chartView.getOptions().getSeries().get(0);
					ArrayList points = series.getData();
					// Remove background color before adding it back below.
					for (int i = 0; i < pieChartTableLayout.getChildCount(); i += 2) {
						pieChartTableLayout.getChildAt(i).setBackgroundColor(0); // 0 is transparent
					}
					for (int i = 0; i < numberOfEnvelopes; i++) {
						HashMap point = (HashMap) points.get(i);
						// Row i lives at child i*2, so the touched row's id decides which point
						// and row get the highlight.
						if (pieChartTableLayout.getChildAt(currentIndex).getId() == i) {
							point.put("selected", true);
							point.put("sliced", true);
							// apply highlight color
							ThemeResolver themeResolver = new ThemeResolver(getTheme());
							int rowBgColor = themeResolver.resolveData(R.attr.rowSelectHighlight);
							pieChartTableLayout.getChildAt(i * 2).setBackgroundColor(rowBgColor);
						} else {
							point.put("selected", false);
							point.put("sliced", false);
							// remove the highlight color
							pieChartTableLayout.getChildAt(i * 2).setBackgroundColor(0);
						}
					}

					// Writes the edited points back so the chart shows the new selection.
					series.setData(points);
					// Returning false leaves the touch event unconsumed.
					return false;
				}
			});
		}

		Object[] args = {numberFormat.format(reportData.totalBudget)};
		// The formatted total fills the string resource's format argument.
		pieSpendingsLabel.setText(getString(R.string.reportSpending, args));

		HIOptions options = new HIOptions();

		HITitle title = new HITitle();
		title.setText("");// disables title text
		options.setTitle(title);

		HIExporting exporting = new HIExporting();
		exporting.setEnabled(false);// disables exporting button
		options.setExporting(exporting);

		HICredits credits = new HICredits();
		credits.setEnabled(false);// disables credits logo
		options.setCredits(credits);

		HIChart chart = new HIChart();
		chart.setType("pie");
		options.setChart(chart);

		HITooltip tooltip = new HITooltip();
		tooltip.setEnabled(false);// disables tooltip
		options.setTooltip(tooltip);

		HIPlotOptions plotOptions = new HIPlotOptions();
		HIPie pie = new HIPie();
		plotOptions.setPie(pie);//add the pie to the plot options
		HIDataLabels dataLabels = new HIDataLabels();
		dataLabels.setEnabled(false);// disables datalabels
		plotOptions.getPie().setDataLabels(new ArrayList<HIDataLabels>(Collections.singletonList(dataLabels)));

		// With no envelopes, a single grey slice of weight 1 draws a full circle, and point
		// selection is turned off.
		if (reportData.items.size() < 1) {// NO DATA
			// set the color to grey
			String[] mNoDataColors = {String.format("#%02X%02X%02X", 128, 128, 128)};
			options.setColors(new ArrayList<String>(Arrays.asList(mNoDataColors)));//set the pie's colors from an array of strings (#RRGGBB format)

			plotOptions.getPie().setAllowPointSelect(false);

			options.setPlotOptions(plotOptions);

			HISeries series = new HIPie();

			ArrayList<Object> dataPoints = new ArrayList<Object>();
			HashMap<String, Object> dataPoint = new HashMap<String, Object>();
			dataPoint.put("name", "No Data");//no data notification
			dataPoint.put("y", 1);
			dataPoint.put("id", 0);

			dataPoints.add(dataPoint);

			series.setData(dataPoints);

			options.setSeries(new ArrayList<HISeries>(Collections.singletonList(series))); //add the pie (and only the pie) to the chart
		} else { // legitimate slice data
			// array of colors for the pie
			int[] mEnvColors = getResources().getIntArray(R.array.mainEnvColors);
			ArrayList<String> mStringColors = new ArrayList<String>();

			for (int color = 0; color < 500; color++) {
				if (color < mEnvColors.length) {
					// The mask drops the alpha byte. For example, 0xFF3366CC becomes "#3366CC".
					mStringColors.add(String.format("#%06X", (mEnvColors[color] & 0x00FFFFFF))); // strip alpha, keep RGB
				} else {
					// Uses the same grey formula as the table swatches, so colors past the
					// resource array still match.
					int rgb = (color * 4) % 255;
					String hexRandomGrey = String.format("#%02X%02X%02X", rgb, rgb, rgb);
					mStringColors.add(hexRandomGrey);
				}
			}
			options.setColors(mStringColors);

			plotOptions.getPie().setAllowPointSelect(true);

			plotOptions.getPie().setCursor("pointer");

			HIPoint selectedPoint = new HIPoint();
			plotOptions.getPie().setPoint(selectedPoint);

			// point event callbacks, receiving the point id
			HIEvents events = new HIEvents();
			plotOptions.getPie().getPoint().setEvents(events);

			// Select and unselect events pass the point's "id" field to the consumer. The consumer
			// is built with 0 for select and 1 for unselect.
			plotOptions.getPie().getPoint().getEvents().setSelect(new HIFunction(new SpendingHighlightConsumer(this, 0), new String[]{"id"}));
			plotOptions.getPie().getPoint().getEvents().setUnselect(new HIFunction(new SpendingHighlightConsumer(this, 1), new String[]{"id"}));

			options.setPlotOptions(plotOptions);// now add this to the options object

			HISeries series = new HIPie();

			ArrayList<Object> dataPoints = new ArrayList<Object>();
			for (int currentIndex = 0; currentIndex < reportData.items.size(); currentIndex++) {
				HashMap<String, Object> dataPoint = new HashMap<String, Object>();
				dataPoint.put("name", reportData.getEnvelopeName(currentIndex));
				dataPoint.put("y", reportData.getAmount(currentIndex));
				// The id equals the row's id, linking each slice back to its table row.
				dataPoint.put("id", currentIndex);
				// Preselects and pulls out the first slice to match the highlighted first row.
				if (currentIndex == FIRST_INDEX) {
					dataPoint.put("selected", true);
					dataPoint.put("sliced", true);
				}
				dataPoints.add(dataPoint);
			}
			series.setData(dataPoints);

			options.setSeries(new ArrayList<HISeries>(Collections.singletonList(series))); //add the pie (and only the pie) to the chart
		}

		// New options only take effect after reload.
		chartView.setOptions(options);
		chartView.reload();

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// refresh uses the views bound here, and onResume runs only after onCreate.
		setContentView(R.layout.envelope_spending);

		dateRangeLabel = (TextView) findViewById(R.id.pieDateRange);
		pieChartTableLayout = (TableLayout) findViewById(R.id.pieChartTable);
		pieSpendingsLabel = (TextView) findViewById(R.id.pieSpendings);
		noTransactionsLabel = (TextView) findViewById(R.id.noTransactions);
		chartView = (HIChartView) findViewById(R.id.hc);
	}

	@Override
	public final void onResume() {
		super.onResume();
		setTitle(getResources().getString(R.string.reports_envelope_spending));
		// Re-querying on every resume picks up transactions changed while away.
		refresh();
	}

}
