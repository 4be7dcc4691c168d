/*
 * Robolectric test of the reports page on the main screen. It seeds report data and preferences,
 * opens MainScreenActivity, moves the view pager to index 3 and reads the views of
 * ReportsFragment.rootView. It checks the income, spending and net figures in their locale-rounded
 * format, the per-envelope spending rows and both chart series. It then checks that each of the
 * two cards starts its report activity.
 */
package com.soltario.envelopes.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.highsoft.highcharts.core.HIChartView;
import com.soltario.envelopes.AppTestRunner;
import com.soltario.envelopes.IncomeVsSpendingReportActivity;
import com.soltario.envelopes.MainScreenActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.ReportsTest;
import com.soltario.envelopes.SpendingByEnvelopeReportActivity;
import com.soltario.util.LocaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.DecimalFormat;
import java.util.Arrays;

@RunWith(AppTestRunner.class)
public class ReportsFragmentTest {
    /**
     * Reads a TextView's text by id inside the given root; the cast fails if the id names another
     * kind of view.
     */
    static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    @Test
    public void theReportsTabSumsThisMonthAndOpensBothReports() {
        // The assertions below expect this data to give income of 100 and spending of 120, split
        // as 90 on Rent and 30 on Groceries.
        ReportsTest.stock();
        // Written with commit() before the activity is built, so the values are already stored
        // when the main screen starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("EnvelopesPreferences", 0).edit()
                .putString("household_uuid", "h").putInt("get_started_step", 3).commit();
        MainScreenActivity a = Robolectric.setupActivity(MainScreenActivity.class);
        a.viewPager.setCurrentItem(3);
        // Runs the work that the page change posted to the main looper, so the reports views are
        // filled before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Expected strings go through the same rounded formatter as the screen, so the comparison
        // holds under any locale.
        DecimalFormat rounded = LocaleUtil.getRoundedFormat(a);
        View tab = ReportsFragment.rootView;

        // The net total is income minus spending: 100 - 120 = -20.
        assertEquals(Arrays.asList(rounded.format(100), rounded.format(120), rounded.format(-20)),
                Arrays.asList(text(tab, R.id.income), text(tab, R.id.spending), text(tab, R.id.netTotal)));
        // A negative net total is drawn in the bar_red colour.
        assertEquals(a.getResources().getColor(R.color.bar_red), ((TextView) tab.findViewById(R.id.netTotal)).getCurrentTextColor());
        assertEquals(Arrays.asList("Rent", rounded.format(90), "Groceries", rounded.format(30), rounded.format(120)),
                Arrays.asList(text(tab, R.id.envelope1), text(tab, R.id.envSpending1), text(tab, R.id.envelope2),
                        text(tab, R.id.envSpending2), text(tab, R.id.totalSpending)));
        // Only two envelopes have spending, so the third row's label has alpha 0.
        assertEquals(0f, tab.findViewById(R.id.envLabel3).getAlpha(), 0);
        // The pie has one data point for each envelope with spending, here 2.
        assertEquals(2, ((HIChartView) tab.findViewById(R.id.hiPieChart)).getOptions().getSeries().get(0).getData().size());
        // The bar chart's first series holds the single income figure, 100.
        assertEquals(Arrays.asList(100.0), ((HIChartView) tab.findViewById(R.id.hiBarChart)).getOptions().getSeries().get(0).getData());

        // Empties the queue of started intents, so each getNextStartedActivity in the loop returns
        // only what a card click started.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // the main screen's own start-up screens
        }
        // Each pair is a clickable card id and the activity that card must start.
        for (Object[] card : new Object[][]{{R.id.cardPieClickable, SpendingByEnvelopeReportActivity.class},
                {R.id.cardBarClickable, IncomeVsSpendingReportActivity.class}}) {
            tab.findViewById((Integer) card[0]).performClick();
            assertEquals(((Class) card[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
