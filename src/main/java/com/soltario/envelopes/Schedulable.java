/*
 * Base for form activities that add scheduling fields: a schedule checkbox, a period spinner, a
 * preview of next dates and a reminder with a day count. A subclass sets its layout, calls
 * initScheduleViews to look up the views and wire listeners, and for an existing item calls
 * bindSchedule with a cursor on its row. One spinner position indexes both periodValues, the
 * stored codes, and periodLabels, the display strings. addPeriod turns a code into the following
 * date, and updateNextDates chains it three times for the preview. onResume asks two limit
 * checkers on each resume and shows dialog 425 or 426 when a limit is exceeded.
 */
package com.soltario.envelopes;

import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.checkers.AccountLimitChecker;
import com.soltario.envelopes.checkers.EnvelopeLimitChecker;

import java.util.Arrays;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Base activity for forms that provide fields for scheduling.
 */
public abstract class Schedulable extends EEBAActivity {
	/**
	 * Must return the date as "MM/dd/yyyy" when getDatePattern returns "m/d" and as "dd/MM/yyyy"
	 * otherwise; Joda's parseDateTime throws on other text.
	 */
	public abstract String getDateText();
	/**
	 * When true, scheduling stays enabled even for an unregistered user; it must be set before
	 * initScheduleViews.
	 */
	public boolean isNewItem = false;
	/**
	 * Cleared by bindSchedule for a pending item whose date has passed; onPrepareOptionsMenu then
	 * hides delete and save.
	 */
	public boolean isEditable = true;

	public ViewGroup editPendingHeader;
	public TextView scheduleLabel;
	public CheckBox scheduleCheckBox;
	public Spinner schedulePeriodSpinner;
	public TextView nextDatesView;
	public ViewGroup scheduleDetailsWrapper;
	public ViewGroup reminderWrapper;
	public CheckBox reminderCheckBox;
	public EditText reminderDaysField;

	public final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MMM d, yyyy");

	public String[] periodLabels;
	/**
	 * Order must match periodLabels. "one time" has no case in addPeriod, so it maps to the same
	 * date.
	 */
	public final String[] periodValues = {
		"one time",
		"+1 week",
		"+2 weeks",
		"+4 weeks",
		"monthly",
		"lastDayOfMonth",
		"every2Months",
		"every3Months",
		"every6Months",
		"+1 year"
	};

	/**
	 * Null unless both scheduling and the reminder are checked. When both are checked, an empty
	 * days field counts as the default number of days.
	 */
	public final Integer getReminderDays() {
		if (scheduleCheckBox.isChecked() && reminderCheckBox.isChecked()) {
			String days = reminderDaysField.getText().toString();
			// Integer.parseInt throws NumberFormatException if the field holds text that is not a
			// number.
			return Integer.parseInt(days.length() > 0 ? days : getString(R.string.default_reminder_days));
		}
		return null;
	}

	public final String getSchedulePeriod() {
		if (scheduleCheckBox.isChecked()) {
			int position = schedulePeriodSpinner.getSelectedItemPosition();
			// The spinner position is used directly as an index into periodValues, relying on the
			// adapter being built from periodLabels in the same order.
			return periodValues[position];
		}
		return null;
	}

	public final void initScheduleViews() {
		editPendingHeader = (ViewGroup) findViewById(R.id.edit_pending_header);
		scheduleCheckBox = (CheckBox) findViewById(R.id.schedule_this);
		scheduleLabel = (TextView) findViewById(R.id.schedule_this_label);
		schedulePeriodSpinner = (Spinner) findViewById(R.id.schedule_period);
		scheduleDetailsWrapper = (ViewGroup) findViewById(R.id.schedule_details_wrapper);
		nextDatesView = (TextView) findViewById(R.id.schedule_next_dates);
		reminderWrapper = (ViewGroup) findViewById(R.id.reminder_wrapper);
		reminderCheckBox = (CheckBox) findViewById(R.id.reminder);
		reminderDaysField = (EditText) findViewById(R.id.reminder_days);

		periodLabels = new String[]{
			getString(R.string.sched_one_time),
			getString(R.string.sched_1_week),
			getString(R.string.sched_2_weeks),
			getString(R.string.sched_4_weeks),
			getString(R.string.sched_monthly),
			getString(R.string.sched_monthly_end),
			getString(R.string.sched_every_2_months),
			getString(R.string.sched_every_3_months),
			getString(R.string.sched_every_6_months),
			getString(R.string.sched_yearly)
		};

		// Defaults to unregistered when the preference has never been written.
		final boolean isRegistered = app.appPreferences.getBoolean("is_registered", false);
		// For an existing item of an unregistered user, the checkbox is disabled, no listeners are
		// set and the spinner gets no adapter.
		if (!isRegistered && !isNewItem) {
			scheduleCheckBox.setEnabled(false);
			scheduleLabel.setText(R.string.schedule_this_displabled);
		} else {
			scheduleCheckBox.setEnabled(true);
			// The listener keeps the registration flag, so the reminder block appears only for
			// registered users.
			scheduleCheckBox.setOnCheckedChangeListener(new ScheduleCheckedChangeListener(this, isRegistered));
			scheduleLabel.setText(R.string.schedule_this);
			reminderCheckBox.setOnCheckedChangeListener(new ReminderCheckedChangeListener(this));

			//setup the period spinner
			final ArrayAdapter<String> periodAA = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, android.R.id.text1, periodLabels);
			periodAA.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			schedulePeriodSpinner.setAdapter(periodAA);
			schedulePeriodSpinner.setOnItemSelectedListener(new PeriodSelectedListener(this));
		}
	}

	public static DateTime addPeriod(String period, DateTime t) {
		DateTime nextDate;
		switch(period) {
		case "+1 week":
			nextDate = t.plusWeeks(1);
			break;
		 case "+2 weeks":
			nextDate = t.plusWeeks(2);
			break;
		 case "+4 weeks":
			nextDate = t.plusWeeks(4);
			break;
		 case "monthly":
			// Joda clamps to the month's last day; for example, Jan 31 plus one month is Feb 28 in
			// a non-leap year.
			nextDate = t.plusMonths(1);
			break;
		 case "lastDayOfMonth":
			// Goes forward one month, then to that month's last day: Jan 31 gives Feb 28, and Feb
			// 28 gives Mar 31.
			nextDate = t.plusMonths(1).dayOfMonth().withMaximumValue();
			 break;
		 case "every2Months":
			nextDate = t.plusMonths(2);
			break;
		 case "every3Months":
			nextDate = t.plusMonths(3);
			break;
		 case "every6Months":
			nextDate = t.plusMonths(6);
			break;
		 case "+1 year":
			nextDate = t.plusYears(1);
			break;
		 default:
			// "one time" and any unrecognised code return the date unchanged.
			nextDate = t;
		}
		return nextDate;
	}

	public final boolean isScheduledInFuture() {
		if (scheduleCheckBox.isChecked()){
			String dateText = getDateText();
			String p;
			if ("m/d".equals(getDatePattern())) {
				p = "MM/dd/yyyy";
			} else {
				p = "dd/MM/yyyy";
			}
			// The pattern has no time part, so the parsed value is midnight in the default zone.
			DateTime t = DateTimeFormat.forPattern(p).parseDateTime(dateText);
			long now = System.currentTimeMillis();
			// Strictly later than now, so a schedule dated today counts as not in the future.
			if (t.getMillis() > now) {
				return true;
			}
		}
		return false;
	}

	public final void bindSchedule(final Cursor c, final String status, final Date dateNumber) {
		// A pending item whose date is already past is locked: the menu is rebuilt without save
		// and delete, the fields are greyed and disabled, and the subclass hook runs.
		if ("PENDING".equals(status) && dateNumber.before(new Date())) {
			isEditable = false;
			invalidateOptionsMenu();
			editPendingHeader.setVisibility(View.VISIBLE);
			findViewById(R.id.fields_wrapper).setBackgroundColor(getResources().getColor(R.color.grey));
			disableViewTree(findViewById(R.id.fields_wrapper));
			onPendingMode();
		}
		// Always disabled for a bound item, so an existing schedule is shown but cannot be
		// switched on or off.
		scheduleCheckBox.setEnabled(false);

		// The cursor must be positioned on the item's row and include a "schedule" column.
		int columnIndexx = c.getColumnIndex("schedule");
		String scheduleValue = c.getString(columnIndexx);

		// Only pending items show their schedule; for any other status the whole block is hidden.
		if ("PENDING".equals(status)) {
			if (scheduleValue != null) {
				scheduleCheckBox.setChecked(true);
				schedulePeriodSpinner.setSelection(Arrays.asList(periodValues).indexOf(scheduleValue));
				columnIndexx = c.getColumnIndex("reminder");
				// A null reminder column means no reminder, so the checkbox keeps its layout
				// default.
				if (!c.isNull(columnIndexx)) {
					reminderCheckBox.setChecked(true);
					reminderDaysField.setText(String.valueOf(c.getInt(columnIndexx)));
				}
			}
		} else {
			// Hide the whole schedule_this_layout
			findViewById(R.id.schedule_this_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Hook run after bindSchedule locks a past pending item; the base version does nothing.
	 */
	public void onPendingMode() {
	}

	public final void updateNextDates() {
		// Runs on each spinner selection; a position outside periodValues leaves the preview as it
		// is.
		final int selectedPosition = schedulePeriodSpinner.getSelectedItemPosition();
		if (selectedPosition >= 0 && selectedPosition < periodValues.length) {
			final String period = periodValues[selectedPosition];
			if ("one time".equals(period)) {
				nextDatesView.setVisibility(View.GONE);
			} else {
				String dateText = getDateText();
				String p;
				if ("m/d".equals(getDatePattern())) {
					p = "MM/dd/yyyy";
				} else {
					p = "dd/MM/yyyy";
				}
				// Each date is built from the one before it, so clamping carries forward: monthly
				// from Jan 31 gives Feb 28, Mar 28 and Apr 28 in a non-leap year.
				DateTime t1 = DateTimeFormat.forPattern(p).parseDateTime(dateText);
				DateTime t2 = addPeriod(period, t1);
				DateTime t3 = addPeriod(period, t2);
				DateTime t4 = addPeriod(period, t3);
				// The next_dates string is formatted with three arguments, one for each date.
				nextDatesView.setText(String.format(getString(R.string.next_dates), dateFormatter == null ?
						t2.toString() : dateFormatter.print(t2), dateFormatter == null ?
						t3.toString() : dateFormatter.print(t3), dateFormatter == null ?
						t4.toString() : dateFormatter.print(t4)));
				nextDatesView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// Save and delete are hidden only for a locked item; findItem returns null when the menu
		// lacks them, which the checks allow for.
		boolean displayOptions = super.onPrepareOptionsMenu(menu);
		if (!isEditable) {
			MenuItem delete = menu.findItem(R.id.menu_item_delete);
			if (delete != null) {
				delete.setVisible(false);
			}
			MenuItem save = menu.findItem(R.id.menu_item_save);
			if (save != null) {
				save.setVisible(false);
			}
		}

		return displayOptions;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both checks run on every resume, so both dialogs can appear, 425 before 426.
		EnvelopeLimitChecker envelopeChecker = new EnvelopeLimitChecker(app, dbAdapter);
		if (envelopeChecker.isEnvelopeLimitExceeded()) {
			 showDialog(425);
		}
		AccountLimitChecker accountChecker = new AccountLimitChecker(app, dbAdapter);
		if (accountChecker.isAccountLimitExceeded()) {
			showDialog(426);
		}
	}

	/**
	 * Disabling a ViewGroup does not disable its children, so the method recurses depth first
	 * through every descendant.
	 */
	public static void disableViewTree(View v) {
		v.setEnabled(false);
		if (v instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) v;

			for (int i = 0; i < group.getChildCount(); i++) {
				disableViewTree(group.getChildAt(i));
			}
		}
	}

	static class ScheduleCheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {

		public final Schedulable schedulable;
		public final boolean registered;

		public ScheduleCheckedChangeListener(Schedulable paramSchedulable, boolean isRegistered) {
			this.schedulable = paramSchedulable;
			this.registered = isRegistered;
		}

		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked)
	        {
				// 8 is View.GONE and 0 is View.VISIBLE. The preview stays hidden until a period
				// selection calls updateNextDates.
				schedulable.nextDatesView.setVisibility(8);
	            schedulable.schedulePeriodSpinner.setVisibility(0);
	            schedulable.scheduleDetailsWrapper.setVisibility(0);
	            if(registered)
	                schedulable.reminderWrapper.setVisibility(View.VISIBLE);
	            else
	            	schedulable.reminderWrapper.setVisibility(View.GONE);
	        } else
	        {
	        	// The reminder checkbox keeps its state, but getReminderDays returns null while
	        	// scheduling is unchecked.
	        	schedulable.schedulePeriodSpinner.setVisibility(8);
	            schedulable.scheduleDetailsWrapper.setVisibility(8);
	        }
		}
	}

	static class ReminderCheckedChangeListener implements android.widget.CompoundButton.OnCheckedChangeListener {

		public final Schedulable schedulable;

		public ReminderCheckedChangeListener(Schedulable paramSchedulable) {
			schedulable = paramSchedulable;
		}

		@Override
		public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Either toggle resets the day count to the default, so a typed value is lost on
			// uncheck and recheck.
			schedulable.reminderDaysField.setEnabled(isChecked);
			schedulable.reminderDaysField.setText(schedulable.getString(R.string.default_reminder_days));
		}
	}

	static class PeriodSelectedListener implements android.widget.AdapterView.OnItemSelectedListener {

		public final Schedulable schedulable;

		public PeriodSelectedListener(Schedulable paramSchedulable) {
			schedulable = paramSchedulable;
		}

		@Override
		public final void onItemSelected(AdapterView<?> adapterview, View view,
				int position, long id) {
			schedulable.updateNextDates();
		}

		@Override
		public final void onNothingSelected(AdapterView<?> adapterview) {
		}
	}
}
