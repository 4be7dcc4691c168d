/*
 * Base for report screens that share a persisted date range and a common options menu. onCreate
 * reads the last radio choice and the custom start and end dates from "ReportsPrefs", under keys
 * built from the subclass's prefix. It maps that choice to a range option and, for a custom range,
 * builds the start and end dates from the stored parts. The options menu opens a date-range dialog
 * seeded with those same values. Subclasses supply the default option, the key prefix and the
 * refresh step, and setTitle is overridden so the title and back arrow take the theme's action-bar
 * text color.
 */
package com.soltario.envelopes;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.soltario.envelopes.fragments.ReportsDateRangeDialogFragment;
import com.soltario.envelopes.helper.ThemeResolver;
import com.soltario.util.LocaleUtil;

import java.text.DecimalFormat;
import java.util.Calendar;

public abstract class BaseReportsActivity extends EEBAActivity
		implements ReportsDateRangeDialogFragment.ReportsDateRangeDialogListener {

	public ReportsDateRange dateRange;
	public int radioSelected;
	/**
	 * Both date arrays hold the month at index 0, the day at index 1 and the year at index 2.
	 */
	public int[] startDateParts = new int[3];
	public int[] endDate = new int[3];
	public DecimalFormat numberFormat;

	public abstract ReportsDateRange.ReportDateRangeOptions getDefaultDateRangeOption();
	public abstract String getPreferenceKeyPrefix();
	public abstract void refresh();

	/**
	 * Maps a checked radio button id to a range option; any other id falls through to the subclass
	 * default.
	 */
	public final ReportsDateRange.ReportDateRangeOptions toDateRangeOption(int radioButtonInt) {
		if (radioButtonInt == R.id.thisMonth) {
			return ReportsDateRange.ReportDateRangeOptions.THIS_MONTH;
		} else if (radioButtonInt == R.id.lastMonth) {
			return ReportsDateRange.ReportDateRangeOptions.LAST_MONTH;
		} else if (radioButtonInt == R.id.last30Days) {
			return ReportsDateRange.ReportDateRangeOptions.LAST30DAYS;
		} else if (radioButtonInt == R.id.last90Days) {
			return ReportsDateRange.ReportDateRangeOptions.LAST90DAYS;
		} else if (radioButtonInt == R.id.thisYear) {
			return ReportsDateRange.ReportDateRangeOptions.THIS_YEAR;
		} else if (radioButtonInt == R.id.lastYear) {
			return ReportsDateRange.ReportDateRangeOptions.LAST_YEAR;
		} else if (radioButtonInt == R.id.dateCustom) {
			return ReportsDateRange.ReportDateRangeOptions.CUSTOM;
		} else { // not a radio button, pick the default based on the type of report
			return getDefaultDateRangeOption();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences reportsPrefs = getSharedPreferences("ReportsPrefs", Context.MODE_PRIVATE);
		// A missing preference yields 0, which matches no radio id and so resolves to the subclass
		// default.
		radioSelected = reportsPrefs.getInt(this.getPreferenceKeyPrefix() + "_RADIO_BTN", 0);
		startDateParts[2] = reportsPrefs.getInt(this.getPreferenceKeyPrefix() + "_START_YEAR", 0);
		startDateParts[0] = reportsPrefs.getInt(this.getPreferenceKeyPrefix() + "_START_MONTH", 0);
		startDateParts[1] = reportsPrefs.getInt(this.getPreferenceKeyPrefix() + "_START_DAY", 0);
		endDate[2] = reportsPrefs.getInt(this.getPreferenceKeyPrefix() + "_END_YEAR", 0);
		endDate[0] = reportsPrefs.getInt(this.getPreferenceKeyPrefix() + "_END_MONTH", 0);
		endDate[1] = reportsPrefs.getInt(this.getPreferenceKeyPrefix() + "_END_DAY", 0);

		ReportsDateRange.ReportDateRangeOptions option = toDateRangeOption(radioSelected);
		dateRange = new ReportsDateRange(option);

		if (option == ReportsDateRange.ReportDateRangeOptions.CUSTOM) {
			Calendar start = Calendar.getInstance();
			// Calendar.set treats the month as zero-based, so stored months must be zero-based
			// too; the time of day stays at the moment of the call.
			start.set(startDateParts[2], startDateParts[0], startDateParts[1]);
			dateRange.startDate = start.getTime();
			Calendar end = Calendar.getInstance();
			end.set(endDate[2], endDate[0], endDate[1]);
			dateRange.endDate = end.getTime();
		}

		numberFormat = LocaleUtil.getCurrencyFormat(this);

		setTitle(getString(R.string.reports_title));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.reportsDateRange) {
			ReportsDateRangeDialogFragment datePicker = new ReportsDateRangeDialogFragment();
			Bundle arguments = new Bundle();
			// The dialog gets the current selection and every date part, so it opens showing the
			// active range.
			arguments.putInt("dateRangeRadioSelected", radioSelected);
			arguments.putInt("startYear", startDateParts[2]);
			arguments.putInt("startMonth", startDateParts[0]);
			arguments.putInt("startDay", startDateParts[1]);
			arguments.putInt("endYear", endDate[2]);
			arguments.putInt("endMonth", endDate[0]);
			arguments.putInt("endDay", endDate[1]);
			datePicker.setArguments(arguments);
			datePicker.show(getFragmentManager(), "ReportsDateRangeDialogFragment");
			return true;
		}
		return super.onOptionsItemSelected(item);
	};

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		// Clearing first keeps repeated prepare calls from stacking duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.reports_select_dates_button, menu);
		// Help and settings follow the inflated date button, ordered by 102 and 104.
		menu.add(0, 5, 102, R.string.envelopes_menu_help);
		menu.add(0, 4, 104, R.string.menu_settings);
		return result;
	}

	/**
	 * Tint the back button and title text with the action bar text color of the theme
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void setTitle(CharSequence title) {
		super.setTitle(title);
		final ActionBar actionBar = getActionBar();
		if(actionBar != null){
			final ThemeResolver tr = new ThemeResolver(getTheme());
			final int actionBarTextColor = tr.resolveData(R.attr.actionBarTextColor);
			final CharSequence titleCS = actionBar.getTitle();
			if(titleCS != null){
				final SpannableString ss = new SpannableString(titleCS);
				// A span over the whole title recolors it without changing its text.
				ss.setSpan(new ForegroundColorSpan(actionBarTextColor), 0, ss.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				actionBar.setTitle(ss);
			}
			final Drawable backButton = this.getResources().getDrawable(R.drawable.abc_ic_ab_back_material, getTheme());
			if(backButton != null){
				// SRC_ATOP paints the color only over the arrow's opaque pixels, so its shape is
				// kept.
				backButton.setColorFilter(actionBarTextColor, PorterDuff.Mode.SRC_ATOP);
				actionBar.setHomeAsUpIndicator(backButton);
			}
		}
	}
}
