/*
 * Checks the two report screens against a fixed set of envelopes, spending and income that stock()
 * writes before each test, with dates built by day() relative to the current month. Spending by
 * envelope is checked through its table rows, its pie chart series, slice highlighting and its
 * menu. Income vs spending is checked through one table row per month and two chart series. The
 * date range dialog is driven through openDateRange, and a chosen or saved range is kept for one
 * report only, so a new activity of that report opens with it.
 */
package com.soltario.envelopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import app.report.SpendingHighlightConsumer;

import com.highsoft.highcharts.core.HIChartContext;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** Spending by envelope, income vs spending and their date range, from stored transactions. */
@RunWith(AppTestRunner.class)
public class ReportsTest {
    /**
     * Indexed by Calendar.MONTH, where 0 is January, which is how the income vs spending test
     * turns a date into its expected row label.
     */
    static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

    /** Noon on a day of this month (monthsBack 0) or of an earlier month. */
    public static Calendar day(int monthsBack, int day) {
        Calendar c = Calendar.getInstance();
        // Day 1 is set before stepping back so the month arithmetic starts from a day every month
        // has; the requested day is applied only after the month is chosen.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, -monthsBack);
        c.set(Calendar.DAY_OF_MONTH, day);
        // Noon keeps each dated row well inside its day.
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c;
    }

    /** Groceries 30 and Rent 90 this month, Groceries 50 last month; income 500 last month, 100 this month. */
    public static void stock() {
        // Dropping the shared instance makes getAdapter build an adapter for this test's
        // application rather than reuse one from an earlier test.
        DatabaseSingleton.instance = null;
        EnvelopesDbAdapter db = DatabaseSingleton.getAdapter(RuntimeEnvironment.getApplication());
        // The returned row ids tie each spending row below to its envelope; Groceries is inserted
        // first.
        int groceries = (int) db.envelopes.insertEnvelope("g", "Groceries", 100, 1, 100, 0, "ENV_REG", "MON", "1", true, 1, null, 0, 1, null, 1);
        int rent = (int) db.envelopes.insertEnvelope("r", "Rent", 900, 1, 900, 0, "ENV_REG", "MON", "1", true, 2, null, 0, 1, null, 1);
        // Each row is amount, envelope id and date: 30 + 90 = 120 spent this month and 50 last
        // month.
        Object[][] spending = {{30.0, groceries, day(0, 1)}, {90.0, rent, day(0, 2)}, {50.0, groceries, day(1, 15)}};
        for (Object[] s : spending) {
            db.transactions.insertTransaction((Double) s[0], "Store", (Integer) s[1], null, null, "", "", "",
                    Util.dateTimeFormat.format(((Calendar) s[2]).getTime()), null, null);
        }
        // Income is passed as negative amounts, and the reports show it back as 500 last month and
        // 100 this month.
        for (Object[] i : new Object[][]{{-500.0, day(1, 14)}, {-100.0, day(0, 1)}}) {
            db.transactions.insertIncome((Double) i[0], "Employer", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), null, "", Util.dateTimeFormat.format(((Calendar) i[1]).getTime()), "", null, null);
        }
    }

    /**
     * Every test starts from the same stocked database.
     */
    @Before
    public void setUp() {
        stock();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Gives the name, percent and amount cells of one spending table row, in that order.
     */
    static List<String> spendingRow(View row) {
        return Arrays.asList(text(row, R.id.reportsEnvelopeName), text(row, R.id.reportsPercent), text(row, R.id.reportsEnvelopeSpending));
    }

    @Test
    public void spendingByEnvelopeListsThisMonthPerEnvelopeAndChartsTheSame() {
        SpendingByEnvelopeReportActivity a = Robolectric.setupActivity(SpendingByEnvelopeReportActivity.class);
        TableLayout table = a.pieChartTableLayout;
        // Two envelopes give four children, so each envelope row is followed by one other child
        // and the rows sit at indexes 0 and 2. Only this month counts by default: Rent is 90 of
        // 120, or 75%, and Groceries is 30 of 120, or 25%. The 50 from last month is left out, and
        // the larger amount comes first.
        assertEquals(4, table.getChildCount());
        assertEquals(Arrays.asList("Rent", "75%", a.numberFormat.format(90)), spendingRow(table.getChildAt(0)));
        assertEquals(Arrays.asList("Groceries", "25%", a.numberFormat.format(30)), spendingRow(table.getChildAt(2)));
        // Alpha 0 hides the empty-state label while there is spending.
        assertEquals(0f, a.noTransactionsLabel.getAlpha(), 0);

        // The pie data holds one map per envelope in the table's order. Only the first, largest
        // slice carries selected true; the other has no selected key, so values() reads null for
        // it.
        ArrayList points = a.chartView.getOptions().getSeries().get(0).getData();
        assertEquals(2, points.size());
        assertEquals(Arrays.asList("Rent", 90.0, true), values((HashMap) points.get(0)));
        assertEquals(Arrays.asList("Groceries", 30.0, null), values((HashMap) points.get(1)));
    }

    /**
     * Reads a pie point's name, y and selected entries; a missing key comes back as null.
     */
    static List<Object> values(HashMap point) {
        return Arrays.asList(point.get("name"), point.get("y"), point.get("selected"));
    }

    @Test
    public void selectingASliceHighlightsOnlyItsRow() {
        SpendingByEnvelopeReportActivity a = Robolectric.setupActivity(SpendingByEnvelopeReportActivity.class);
        int highlight = new ThemeResolver(a.getTheme()).resolveData(R.attr.rowSelectHighlight);
        // A chart click context whose id 1.0 matches Groceries, the first envelope inserted in
        // stock(), whose row is at index 2.
        HIChartContext groceries = new HIChartContext(Collections.singletonMap("id", 1.0));

        // Mode 0 paints the matching row and leaves Rent at index 0 with colour 0, which is
        // transparent. Mode 1 for the same slice clears the Groceries row again.
        new SpendingHighlightConsumer(a, 0).accept(groceries);
        assertEquals(0, background(a.pieChartTableLayout.getChildAt(0)));
        assertEquals(highlight, background(a.pieChartTableLayout.getChildAt(2)));
        new SpendingHighlightConsumer(a, 1).accept(groceries);
        assertEquals(0, background(a.pieChartTableLayout.getChildAt(2)));
    }

    static int background(View v) {
        // Works only for rows whose background is a plain ColorDrawable, which the highlight test
        // relies on.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void theMenuItemsTitledHelpAndSettingsOpenThem() {
        SpendingByEnvelopeReportActivity a = Robolectric.setupActivity(SpendingByEnvelopeReportActivity.class);
        RoboMenu menu = new RoboMenu(a);
        // Items are looked up by their displayed title rather than by id, so the test follows what
        // a user sees.
        a.onPrepareOptionsMenu(menu);
        Object[][] items = {{R.string.envelopes_menu_help, HelpActivity.class}, {R.string.menu_settings, EEBAPreferencesActivity.class}};
        for (Object[] item : items) {
            android.view.MenuItem found = null;
            for (int i = 0; i < menu.size(); i++) {
                if (a.getString((Integer) item[0]).equals(String.valueOf(menu.getItem(i).getTitle()))) found = menu.getItem(i);
            }
            a.onOptionsItemSelected(found);
            // Each selection must start exactly that screen, read from the next started intent.
            assertEquals(((Class<?>) item[1]).getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void incomeVsSpendingListsEachMonthOfTheLastThree() {
        IncomeVsSpendingReportActivity a = Robolectric.setupActivity(IncomeVsSpendingReportActivity.class);
        TableLayout table = a.graphTable;
        // Three months with two children each; the first row is the oldest month.
        assertEquals(6, table.getChildCount());
        // Per month, oldest first: nothing two months back, then 500 income and 50 spent last
        // month, then 100 income and 30 + 90 = 120 spent this month. That makes the nets 0, 450
        // and -20.
        double[][] expected = {{0, 0}, {500, 50}, {100, 120}};
        for (int m = 0; m < 3; m++) {
            View row = table.getChildAt(m * 2);
            double income = expected[m][0], spending = expected[m][1];
            // day(2 - m, 1) gives two months back for m 0 and the current month for m 2, mapped to
            // a label through MONTHS.
            assertEquals(Arrays.asList(MONTHS[day(2 - m, 1).get(Calendar.MONTH)], a.numberFormat.format(income),
                            a.numberFormat.format(spending), a.numberFormat.format(income - spending)),
                    Arrays.asList(text(row, R.id.reportsMonth), text(row, R.id.reportsIncome),
                            text(row, R.id.reportsSpending), text(row, R.id.reportsNet)));
        }
        // Only a negative net turns red.
        int red = a.getResources().getColor(R.color.bar_red);
        // Last month's net of 450 keeps its normal colour, while this month's -20 is red.
        assertTrue(((TextView) table.getChildAt(2).findViewById(R.id.reportsNet)).getCurrentTextColor() != red);
        assertEquals(red, ((TextView) table.getChildAt(4).findViewById(R.id.reportsNet)).getCurrentTextColor());

        // Series 0 holds income and series 1 holds spending, one value per month, in the same
        // oldest-first order as the table.
        assertEquals(Arrays.asList(0.0, 500.0, 100.0), a.chartView.getOptions().getSeries().get(0).getData());
        assertEquals(Arrays.asList(0.0, 50.0, 120.0), a.chartView.getOptions().getSeries().get(1).getData());
    }

    static AlertDialog openDateRange(BaseReportsActivity a) {
        // Idling the main looper lets the posted dialog show before the latest dialog is read.
        shadowOf(a).clickMenuItem(R.id.reportsDateRange);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void choosingLastMonthChangesTheRowsAndIsKeptForThatReport() {
        SpendingByEnvelopeReportActivity a = Robolectric.setupActivity(SpendingByEnvelopeReportActivity.class);
        AlertDialog dialog = openDateRange(a);
        // The range is picked with its radio button but takes effect only through the positive
        // button.
        dialog.findViewById(R.id.lastMonth).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Last month holds only the 50 spent on Groceries, so one row remains, and it is 100%.
        assertEquals(2, a.pieChartTableLayout.getChildCount());
        assertEquals(Arrays.asList("Groceries", "100%", a.numberFormat.format(50)), spendingRow(a.pieChartTableLayout.getChildAt(0)));
        // The label shows the formatted text of the activity's current range.
        assertEquals(a.dateRange.formatRange(a), a.dateRangeLabel.getText().toString());
        assertTrue(!dialog.isShowing());

        // A new activity of the same report reopens with the last-month range. Income vs spending
        // still shows its three months, so the saved choice belongs to one report.
        SpendingByEnvelopeReportActivity again = Robolectric.setupActivity(SpendingByEnvelopeReportActivity.class);
        assertEquals(2, again.pieChartTableLayout.getChildCount());
        assertEquals(3, Robolectric.setupActivity(IncomeVsSpendingReportActivity.class).graphTable.getChildCount() / 2);
    }

    @Test
    public void aCustomRangeNeedsBothDates() {
        SpendingByEnvelopeReportActivity a = Robolectric.setupActivity(SpendingByEnvelopeReportActivity.class);
        AlertDialog dialog = openDateRange(a);
        // Custom is chosen without picking a start or an end date.
        dialog.findViewById(R.id.dateCustom).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The positive button refuses: a toast reports the missing dates, the dialog stays open,
        // the selected option stays at 0 and the table keeps this month's four children.
        assertEquals(a.getString(R.string.date_range_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals(0, a.radioSelected);
        assertEquals(4, a.pieChartTableLayout.getChildCount());
    }

    @Test
    public void aSavedRangeWithoutSpendingShowsTheEmptyState() {
        // Writes a custom range as the report would save it, keyed by report name. Months are
        // zero-based as in Calendar, so the range is the whole of 2001, a year with no stocked
        // transactions.
        RuntimeEnvironment.getApplication().getSharedPreferences("ReportsPrefs", 0).edit()
                .putInt("SpendingByEnvelope_RADIO_BTN", R.id.dateCustom)
                .putInt("SpendingByEnvelope_START_YEAR", 2001).putInt("SpendingByEnvelope_START_MONTH", 0)
                .putInt("SpendingByEnvelope_START_DAY", 1).putInt("SpendingByEnvelope_END_YEAR", 2001)
                .putInt("SpendingByEnvelope_END_MONTH", 11).putInt("SpendingByEnvelope_END_DAY", 31).commit();
        SpendingByEnvelopeReportActivity a = Robolectric.setupActivity(SpendingByEnvelopeReportActivity.class);

        // With no spending, the table is empty, the empty-state label is fully shown and the total
        // reads as a formatted 0.
        assertEquals(0, a.pieChartTableLayout.getChildCount());
        assertEquals(1f, a.noTransactionsLabel.getAlpha(), 0);
        assertEquals(a.getString(R.string.reportSpending, a.numberFormat.format(0)), a.pieSpendingsLabel.getText().toString());
        // The pie still gets one point, named No Data, so the chart is never left without data.
        ArrayList points = a.chartView.getOptions().getSeries().get(0).getData();
        assertEquals(1, points.size());
        assertEquals("No Data", ((HashMap) points.get(0)).get("name"));
    }
}
