/*
 * Lets the user pick a budget period (monthly, weekly, semi-monthly or every two weeks) and, once
 * confirmed, stores it in app preferences and rewrites envelope rows to match. onCreate seeds the
 * shared year, month and day fields with the next date of a two-week cycle. onResume rebuilds the
 * layout, fills the spinners and restores the choice from the saved Bundle or, when there is none,
 * from preferences. The confirm listener checks the choice, sets confirmed and finishes, and
 * onPause then writes preferences and the database only if confirmed is true. The date picker and
 * the two semi-monthly gap dialogs are built in onCreateDialog and refreshed in onPrepareDialog.
 */
package com.soltario.envelopes.manage;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.db.AbstractObject;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.Period.PeriodUtil;
import com.soltario.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.joda.time.DateTime;

/**
 * Spinner positions 0 to 3 stand for MON, WEK, SeM and E2W everywhere: the periodNames order, the
 * detail panel listener, onPause and ConfirmClickListener all rely on that same order.
 */
public class ManageBudgetPeriodActivity extends EEBAActivity {
    /**
     * Separates the two parts of a semi-monthly or every-two-weeks period extra, as in "1_15".
     */
    private static final String DIVIDER_CHAR = "_";
    /**
     * Bundle keys for the every-two-weeks anchor date, stored as separate year, month and day
     * integers.
     */
    public static final String E2WDAY = "E2WDAY";
    public static final String E2WMONTH = "E2WMONTH";
    public static final String E2WYEAR = "E2WYEAR";
    /**
     * Used when preferences hold no budget period; with the extra "1" this means monthly, spinner
     * position 0.
     */
    private static final String FALLBACK_BUDGET_PERIOD = "MON";
    private static final String FALLBACK_BUDGET_PERIOD_EXTRA = "1";
    public static final String PERIOD = "PERIOD";
    /**
     * These Bundle keys hold spinner positions, not day numbers, plus the date field text.
     */
    public static final String SAVED_DATE = "E2W_DATE";
    public static final String SAVED_DAY_OF_WEEK = "DAY_OF_WEEK";
    public static final String SAVED_DAY_OF_MONTH = "DAY_OF_MONTH";
    public static final String SAVED_DAY_OF_SEMI_1 = "DAY_OF_SEMI_1";
    public static final String SAVED_DAY_OF_SEMI_2 = "DAY_OF_SEMI_2";
    public View everyTwoWeeksDetail;
    public EditText everyTwoWeeksDateField;
    public Spinner groupSpinner;
    /**
     * Anchor date of the every-two-weeks cycle, shared by the date picker,
     * showNextEveryTwoWeeksDate, onPause and the saved Bundle; month is zero-based as in Calendar
     * and DatePicker.
     */
    public int month;
    public View monthlyDetail;
    public Spinner monthlyDaySpinner;
    public View semiMonthlyDetail;
    public Spinner semiMonthlyDay1Spinner;
    public Spinner semiMonthlyDay2Spinner;
    public View weeklyDetail;
    public Spinner weeklyDaySpinner;
    public int year;
    public int day;
    /**
     * Label arrays backing the spinners; their lengths bound the positions that
     * ConfirmClickListener accepts.
     */
    public String[] periodNames;
    public String[] dayOfMonthNames;
    public String[] dayOfWeekNames;
    /**
     * Set only by a passing confirm or by accepting the short-gap warning; onPause saves nothing
     * unless it is true, so leaving any other way discards the choice.
     */
    public boolean confirmed = false;
    /**
     * Bundle restored by the system or last written by onSaveInstanceState; when it is not null,
     * onResume restores from it instead of from preferences.
     */
    public Bundle savedState = null;
    /**
     * Records the picked date as the new anchor, shows it in the date field and refreshes the
     * next-date text.
     */
    public final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            ManageBudgetPeriodActivity.this.year = year;
            ManageBudgetPeriodActivity.this.month = month;
            ManageBudgetPeriodActivity.this.day = day;
            // DatePicker gives a zero-based month, so one is added: month 2, day 5 gives a string
            // ending in "-3-5".
            String dateString = String.valueOf(ManageBudgetPeriodActivity.this.year) + "-" + (ManageBudgetPeriodActivity.this.month + 1) + "-" + ManageBudgetPeriodActivity.this.day;
            try {
                // If parsing fails the exception is swallowed: year, month and day already hold
                // the new date, but the field and the next-date text keep their old values.
                Date date = Util.isoDateTimeFormat.parse(dateString);
                // The "m/d" pattern selects month-first display; any other pattern shows the date
                // day-first.
                if ("m/d".equals(getDatePattern())) {
                    ManageBudgetPeriodActivity.this.everyTwoWeeksDateField.setText(Util.usDateFormat.format(date));
                } else {
                    ManageBudgetPeriodActivity.this.everyTwoWeeksDateField.setText(Util.dayFirstDateFormat.format(date));
                }
                ManageBudgetPeriodActivity.this.showNextEveryTwoWeeksDate();
            } catch (ParseException e) {
            }
        }
    };

    /**
     * Returns the gap, in spinner positions, between the two semi-monthly days, taking the shorter
     * way round a 31-step month; returns zero while the spinners are not yet set up.
     */
    public final int countSemiMonthlyDays() {
        if (this.semiMonthlyDay1Spinner == null || this.semiMonthlyDay2Spinner == null) {
            return 0;
        }
        int day1 = this.semiMonthlyDay1Spinner.getSelectedItemPosition();
        int day2 = this.semiMonthlyDay2Spinner.getSelectedItemPosition();
        // The second spinner's last label, position 31, is capped to 30. count1 is the forward gap
        // and count2 the wrap-around gap: positions 0 and 14 (1st and 15th) give 14 and 17, so 14;
        // positions 14 and 14 give 0, which ConfirmClickListener rejects; positions 14 and 31 give
        // 16 and 15, so 15.
        int count1 = Math.min(day2, 30) - day1;
        int count2 = (day1 + 31) - Math.min(day2, 30);
        return Math.min(count1, count2);
    }

    /**
     * Shows today's date moved forward to the next day that falls at the anchor's place in a
     * 14-day cycle.
     */
    public final void showNextEveryTwoWeeksDate() {
        Calendar epoch = Calendar.getInstance();
        epoch.set(this.year, this.month, this.day, 0, 0, 0);
        long startTime = epoch.getTimeInMillis();
        // Whole days since the Java epoch; offset is the anchor's place in the 14-day cycle, 0 to
        // 13.
        int startDays = (int) (startTime / 86400000);
        int offset = startDays % 14;
        Calendar today = Calendar.getInstance();
        // Hour-of-day and minute are zeroed before today's time is turned into a day count.
        today.set(11, 0);
        today.set(12, 0);
        long nowMillis = today.getTimeInMillis();
        int nowDays = (int) (nowMillis / 86400000);
        // days from today until the next date in the two-week cycle
        int e2w = ((offset - (nowDays % 14)) + 14) % 14;
        // The shown date starts again from the current time, not from the anchor, and only the day
        // count is added.
        Calendar nextE2w = Calendar.getInstance();
        nextE2w.set(11, 0);
        nextE2w.set(12, 0);
        nextE2w.add(5, e2w);
        ((TextView) findViewById(R.id.every_two_weeks_next)).setText(String.format(getString(2131820826), Util.longDateFormat.format(nextE2w.getTime())));
    }

    /**
     * Seeds year, month and day with the first date on or after today's midnight that lies a whole
     * number of 14-day steps after a fixed reference date, so the picker and the hint start on a
     * date of that cycle; onResume may later replace these values from preferences or the saved
     * Bundle.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DateTime knownEpoch = new DateTime().withDate(2015, 3, 13);
        DateTime today = new DateTime();
        DateTime tz = today.withMillisOfDay(0);
        // step the reference date forward in two-week steps until it reaches today
        DateTime n = knownEpoch;
        while (n.isBefore(tz)) {
            n = n.plusDays(14);
        }
        this.year = n.getYear();
        // Joda months run 1 to 12; the stored month is zero-based to match Calendar and
        // DatePicker.
        this.month = n.getMonthOfYear() - 1;
        this.day = n.getDayOfMonth();
    }

    /**
     * Builds each dialog once per id, and onPrepareDialog refreshes it before each showing. 500 is
     * the anchor date picker, 501 the short-gap warning whose accept button confirms anyway, and
     * 502 the zero-gap notice that can only be dismissed; other ids go to dialogBuilder.
     */
    @Override
    public final Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
            case 500:
                return new DatePickerDialog(this, this.dateSetListener, this.year, this.month, this.day);
            case 501:
                final AlertDialog.Builder semiMonthlyTooShortDialog = new AlertDialog.Builder(this);
                // The message starts empty and onPrepareDialog fills it with the current day
                // count.
                semiMonthlyTooShortDialog.setIcon(2131231202).setTitle(2131821318).setMessage("").setPositiveButton(2131821553, new ShortGapAcceptClickListener(this)).setNegativeButton(2131821086, new ShortGapDeclineClickListener());
                return semiMonthlyTooShortDialog.create();
            case 502:
                final AlertDialog.Builder semiMonthlyTooShortZeroDialog = new AlertDialog.Builder(this);
                semiMonthlyTooShortZeroDialog.setIcon(2131231202).setTitle(2131821318).setMessage(2131821316).setNegativeButton(2131821092, new ZeroGapDismissClickListener());
                return semiMonthlyTooShortZeroDialog.create();
            default:
                return dialogBuilder.createDialog(id, args);
        }
    }

    /**
     * When the choice was confirmed, encodes it as a period code plus an extra string, stores both
     * in preferences and rewrites envelope rows; otherwise only the superclass runs.
     */
    @Override
    public final void onPause() {
        String extra;
        String period;
        super.onPause();
        if (!this.confirmed) {
            return;
        }
        int n = this.groupSpinner.getSelectedItemPosition();
        switch (n) {
            case 0:
                period = "MON";
                // The extra is the day number: position 0 gives "1", and the last label at
                // position 31 gives "32".
                extra = Integer.toString(this.monthlyDaySpinner.getSelectedItemPosition() + 1);
                break;
            case 1:
                period = "WEK";
                // The weekly extra is the zero-based position in dayOfWeekNames, 0 to 6.
                extra = Integer.toString(this.weeklyDaySpinner.getSelectedItemPosition());
                break;
            case 2:
                period = "SeM";
                int n1 = this.semiMonthlyDay1Spinner.getSelectedItemPosition() + 1;
                int n2 = this.semiMonthlyDay2Spinner.getSelectedItemPosition() + 1;
                // The 1st and 15th give "1_15", the format that onResume splits back on the
                // divider.
                extra = Integer.toString(n1) + DIVIDER_CHAR + Integer.toString(n2);
                break;
            case 3:
                long refDate;
                Calendar epoch = Calendar.getInstance();
                epoch.set(this.year, this.month, this.day, 0, 0, 0);
                long startTime = epoch.getTimeInMillis();
                long startDays = startTime / 86400000;
                // refDate is the anchor's place in the 14-day cycle, 0 to 13, computed as in
                // showNextEveryTwoWeeksDate; onResume reads back only this part, and the formatted
                // anchor date follows the divider.
                refDate = startDays % 14;
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                String formattedDate = format.format(epoch.getTime());
                extra = Long.toString(refDate) + DIVIDER_CHAR + formattedDate;
                period = "E2W";
                break;
            default:
                // Any other position, such as none selected, stores monthly on day 1.
                period = "MON";
                extra = "1";
                break;
        }
        SharedPreferences.Editor editor = app.appPreferences.edit();
        editor.putString("budget_period", period);
        editor.putString("budget_period_extra", extra);
        editor.putBoolean("household_need_to_sync", true);
        // commit writes synchronously, so the values are stored before the database is touched.
        editor.commit();
        AbstractObject db = dbAdapter.envelopes;
        ContentValues values = new ContentValues();
        values.put("period", period);
        values.put("period_extra", extra);
        // Every changed row is flagged need_to_sync.
        values.put("need_to_sync", (Integer) 1);
        // ENV_REG and ENV_INC envelopes take the new period and extra directly, with one update
        // per type.
        db.db.update("envelopes", values, "type = ?", new String[]{"ENV_REG"});
        db.db.update("envelopes", values, "type = ?", new String[]{"ENV_INC"});
        // Visible, non-downgraded ENV_IRR and ENV_DT_PMT rows keep their own period column but get
        // a new start_amount.
        Cursor c = db.db.query("envelopes", Envelopes.columns, "type IN ('ENV_IRR', 'ENV_DT_PMT') AND downgraded = 0 AND visible = 1", null, null, null, "local_visible DESC, local_weight");
        if (c != null) {
            int amountColIndex = c.getColumnIndex("annual_amount");
            int periodColIndex = c.getColumnIndex("period");
            double newPeriods = PeriodUtil.getPeriodsPerYear(period);
            while (c.moveToNext()) {
                ContentValues vs = new ContentValues();
                vs.put("need_to_sync", (Integer) 1);
                double annualAmount = c.getDouble(amountColIndex);
                double periods = PeriodUtil.getPeriodsPerYear(c.getString(periodColIndex));
                // start_amount is annual_amount times the row's periods per year divided by the
                // new period's, rounded to cents: 10.00 with a row value of 12 and a new value of
                // 26 gives 120 / 26 = 4.615..., stored as 4.62.
                double origStartAmount = (annualAmount * periods) / newPeriods;
                double startAmount = Math.round(origStartAmount * 100.0d) / 100.0d;
                vs.put("start_amount", Double.valueOf(startAmount));
                // Each row is updated by its uuid.
                db.db.update("envelopes", vs, "uuid = ?", new String[]{c.getString(c.getColumnIndex("uuid"))});
            }
            c.close();
        }
    }

    /**
     * Refreshes reused dialogs: the date picker moves to the current anchor, and the short-gap
     * warning gets the current countSemiMonthlyDays value in its formatted message.
     */
    @Override
    public final void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 500:
                ((DatePickerDialog) dialog).updateDate(this.year, this.month, this.day);
                return;
            case 501:
                AlertDialog semiMonthlyTooShortDialog = (AlertDialog) dialog;
                String message = String.format(getString(2131821317), Integer.valueOf(countSemiMonthlyDays()));
                semiMonthlyTooShortDialog.setMessage(message);
                return;
            default:
                super.onPrepareDialog(id, dialog);
                return;
        }
    }

    /**
     * Keeps the Bundle for onResume, which the framework calls later and which rebuilds the
     * spinners from it.
     */
    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.savedState = savedInstanceState;
    }

    /**
     * Rebuilds the whole layout on every resume, so every view field is a fresh reference.
     * Adapters and listeners are attached before selections are restored, and the restored values
     * come from savedState when it is present, otherwise from preferences.
     */
    @Override
    public final void onResume() {
        super.onResume();
        setContentView(R.layout.manage_budget_period);
        setTitle(2131820963);
        // This order fixes the spinner positions: 0 MON, 1 WEK, 2 SeM, 3 E2W.
        this.periodNames = new String[4];
        this.periodNames[0] = PeriodUtil.getLabel(this, "MON");
        this.periodNames[1] = PeriodUtil.getLabel(this, "WEK");
        this.periodNames[2] = PeriodUtil.getLabel(this, "SeM");
        this.periodNames[3] = PeriodUtil.getLabel(this, "E2W");
        this.groupSpinner = (Spinner) findViewById(R.id.group);
        this.monthlyDetail = findViewById(R.id.monthly_detail);
        this.weeklyDetail = findViewById(R.id.weekly_detail);
        this.semiMonthlyDetail = findViewById(R.id.semi_monthly_detail);
        this.everyTwoWeeksDetail = findViewById(R.id.every_two_weeks_detail);
        this.monthlyDaySpinner = (Spinner) findViewById(R.id.monthly_day);
        this.weeklyDaySpinner = (Spinner) findViewById(R.id.weekly_day);
        this.semiMonthlyDay1Spinner = (Spinner) findViewById(R.id.semi_monthly_day_1);
        this.semiMonthlyDay2Spinner = (Spinner) findViewById(R.id.semi_monthly_day_2);
        this.everyTwoWeeksDateField = (EditText) findViewById(R.id.every_two_weeks_date);
        ArrayAdapter groupAdapter = new ArrayAdapter(this, 17367048, 16908308, this.periodNames);
        groupAdapter.setDropDownViewResource(17367049);
        this.groupSpinner.setAdapter(groupAdapter);
        this.groupSpinner.setOnItemSelectedListener(new PeriodSelectedListener(this));
        // Holds 31 ordinal labels plus one extra label at index 31, which both the monthly spinner
        // and the second semi-monthly spinner offer.
        this.dayOfMonthNames = new String[32];
        for (int i = 0; i < 31; i++) {
            String suffix = "th";
            // 11th, 12th and 13th keep "th"; otherwise the last digit picks the suffix, so 1 gives
            // 1st, 2 gives 2nd, 3 gives 3rd, 21 gives 21st, 31 gives 31st, and 4 or 20 keep "th".
            int tmp = (i + 1) % 100;
            if (tmp <= 10 || tmp >= 14) {
                switch ((i + 1) % 10) {
                    case 1:
                        suffix = "st";
                        break;
                    case 2:
                        suffix = "nd";
                        break;
                    case 3:
                        suffix = "rd";
                        break;
                }
            }
            this.dayOfMonthNames[i] = String.format(getString(2131821121), String.valueOf(i + 1) + suffix);
        }
        this.dayOfMonthNames[31] = getString(2131821120);
        ArrayAdapter monthAdapter = new ArrayAdapter(this, 17367048, 16908308, this.dayOfMonthNames);
        monthAdapter.setDropDownViewResource(17367049);
        this.monthlyDaySpinner.setAdapter(monthAdapter);
        this.dayOfWeekNames = new String[7];
        // Weekly extras store the position, so this array order defines what a stored day value
        // means.
        this.dayOfWeekNames[0] = getString(2131821394);
        this.dayOfWeekNames[1] = getString(2131821012);
        this.dayOfWeekNames[2] = getString(2131821493);
        this.dayOfWeekNames[3] = getString(2131821540);
        this.dayOfWeekNames[4] = getString(2131821407);
        this.dayOfWeekNames[5] = getString(2131820864);
        this.dayOfWeekNames[6] = getString(2131821279);
        ArrayAdapter weekAdapter = new ArrayAdapter(this, 17367048, 16908308, this.dayOfWeekNames);
        weekAdapter.setDropDownViewResource(17367049);
        this.weeklyDaySpinner.setAdapter(weekAdapter);
        // The first semi-monthly day is limited to the 1st through the 30th; the second spinner
        // has all 32 labels, and countSemiMonthlyDays caps its last one.
        ArrayAdapter firstHalfAdapter = new ArrayAdapter(this, 17367048, 16908308, Arrays.asList(this.dayOfMonthNames).subList(0, 30));
        firstHalfAdapter.setDropDownViewResource(17367049);
        this.semiMonthlyDay1Spinner.setAdapter(firstHalfAdapter);
        ArrayAdapter secondHalfAdapter = new ArrayAdapter(this, 17367048, 16908308, this.dayOfMonthNames);
        secondHalfAdapter.setDropDownViewResource(17367049);
        this.semiMonthlyDay2Spinner.setAdapter(secondHalfAdapter);
        // Tapping the date field opens dialog 500, the anchor date picker.
        this.everyTwoWeeksDateField.setOnClickListener(new EveryTwoWeeksDateClickListener(this));
        ((Button) findViewById(R.id.confirm)).setOnClickListener(new ConfirmClickListener(this));
        // Preferences are read only when there is no saved Bundle.
        if (this.savedState == null) {
            String period = app.appPreferences.getString("budget_period", FALLBACK_BUDGET_PERIOD);
            String periodExtra = app.appPreferences.getString("budget_period_extra", FALLBACK_BUDGET_PERIOD_EXTRA);
            if ("E2W".equals(period)) {
                try {
                    Calendar now = Calendar.getInstance();
                    try {
                        // Reads the cycle offset before the first underscore; a missing or bad
                        // extra throws, is caught, and leaves now at today.
                        String refDateStr = periodExtra.substring(0, periodExtra.indexOf('_'));
                        int refDate = Integer.valueOf(refDateStr).intValue();
                        Calendar today = Calendar.getInstance();
                        today.set(11, 0);
                        today.set(12, 0);
                        long nowMillis = today.getTimeInMillis();
                        int nowDays = (int) (nowMillis / 86400000);
                        // Days from today to the next cycle date, 0 to 13, by the same modulo as
                        // showNextEveryTwoWeeksDate: offset 5 with today at position 12 gives 7.
                        int offset = ((refDate - (nowDays % 14)) + 14) % 14;
                        now.add(5, offset);
                    } catch (Exception e) {
                    }
                    // The anchor becomes that next cycle date, not the date stored after the
                    // divider.
                    this.year = now.get(1);
                    this.month = now.get(2);
                    this.day = now.get(5);
                    Date date = now.getTime();
                    if ("m/d".equals(getDatePattern())) {
                        this.everyTwoWeeksDateField.setText(Util.usDateFormat.format(date));
                    } else {
                        this.everyTwoWeeksDateField.setText(Util.dayFirstDateFormat.format(date));
                    }
                    showNextEveryTwoWeeksDate();
                } catch (Exception e2) {
                }
                // Position 3 is selected even if setting up the date failed.
                this.groupSpinner.setSelection(3);
            } else if ("SeM".equals(period)) {
                // The defaults are the 1st and the 15th.
                int day1 = 1;
                int day2 = 15;
                // An extra without the divider is replaced by "1", which splits into one part, so
                // the defaults stay.
                if (!periodExtra.contains(DIVIDER_CHAR)) {
                    periodExtra = FALLBACK_BUDGET_PERIOD_EXTRA;
                }
                String[] parts = periodExtra.split(DIVIDER_CHAR);
                if (parts.length > 1) {
                    day1 = Integer.parseInt(parts[0]);
                    day2 = Integer.parseInt(parts[1]);
                }
                this.groupSpinner.setSelection(2);
                // Stored values are day numbers, so one is subtracted to get positions: "1_15"
                // selects 0 and 14.
                this.semiMonthlyDay1Spinner.setSelection(day1 - 1);
                this.semiMonthlyDay2Spinner.setSelection(day2 - 1);
            } else if ("WEK".equals(period)) {
                int day = 0;
                try {
                    // A non-numeric extra leaves position 0 selected.
                    day = Integer.parseInt(periodExtra);
                } catch (NumberFormatException e4) {
                }
                this.groupSpinner.setSelection(1);
                this.weeklyDaySpinner.setSelection(day);
            } else if ("MON".equals(period)) {
                // The monthly extra is the day number, so "1" selects position 0.
                int day3 = Integer.parseInt(periodExtra);
                this.groupSpinner.setSelection(0);
                this.monthlyDaySpinner.setSelection(day3 - 1);
            }
        } else {
            // Restores the positions and the anchor exactly as onSaveInstanceState stored them,
            // then redraws the next-date text.
            this.groupSpinner.setSelection(this.savedState.getInt(PERIOD));
            this.monthlyDaySpinner.setSelection(this.savedState.getInt(SAVED_DAY_OF_MONTH));
            this.weeklyDaySpinner.setSelection(this.savedState.getInt(SAVED_DAY_OF_WEEK));
            this.semiMonthlyDay1Spinner.setSelection(this.savedState.getInt(SAVED_DAY_OF_SEMI_1));
            this.semiMonthlyDay2Spinner.setSelection(this.savedState.getInt(SAVED_DAY_OF_SEMI_2));
            this.everyTwoWeeksDateField.setText(this.savedState.getString(SAVED_DATE));
            this.year = this.savedState.getInt(E2WYEAR);
            this.month = this.savedState.getInt(E2WMONTH);
            this.day = this.savedState.getInt(E2WDAY);
            showNextEveryTwoWeeksDate();
        }
        // Compares against the period in preferences, not the restored selection.
        String oldBudgetPeriod = app.appPreferences.getString("budget_period", FALLBACK_BUDGET_PERIOD);
        // Unless semi-monthly is stored or selected, the semi-monthly spinners reset to the 1st
        // and the 15th.
        if (!"SeM".equals(oldBudgetPeriod) && this.groupSpinner.getSelectedItemPosition() != 2) {
            this.semiMonthlyDay1Spinner.setSelection(0);
            this.semiMonthlyDay2Spinner.setSelection(14);
        }
        // When every-two-weeks is not the stored period, the date field shows the current anchor
        // as a hint instead of text; month + 1 converts to Joda's 1-based month.
        if (!"E2W".equals(oldBudgetPeriod)) {
            DateTime dt = new DateTime().withDate(this.year, this.month + 1, this.day);
            Date d = dt.toDate();
            if ("m/d".equals(getDatePattern())) {
                this.everyTwoWeeksDateField.setHint(Util.usDateFormat.format(d));
            } else {
                this.everyTwoWeeksDateField.setHint(Util.dayFirstDateFormat.format(d));
            }
        }
    }

    /**
     * Saves the spinner positions, the date field text and the anchor under the keys that onResume
     * reads. It also keeps the Bundle in savedState, so a later onResume without recreation
     * restores from it.
     */
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PERIOD, this.groupSpinner.getSelectedItemPosition());
        savedInstanceState.putInt(SAVED_DAY_OF_MONTH, this.monthlyDaySpinner.getSelectedItemPosition());
        savedInstanceState.putInt(SAVED_DAY_OF_WEEK, this.weeklyDaySpinner.getSelectedItemPosition());
        savedInstanceState.putInt(SAVED_DAY_OF_SEMI_1, this.semiMonthlyDay1Spinner.getSelectedItemPosition());
        savedInstanceState.putInt(SAVED_DAY_OF_SEMI_2, this.semiMonthlyDay2Spinner.getSelectedItemPosition());
        savedInstanceState.putString(SAVED_DATE, this.everyTwoWeeksDateField.getText().toString());
        savedInstanceState.putInt(E2WYEAR, this.year);
        savedInstanceState.putInt(E2WMONTH, this.month);
        savedInstanceState.putInt(E2WDAY, this.day);
        this.savedState = savedInstanceState;
    }

    /**
     * Shows only the detail panel for the selected period: all four are hidden first, then the one
     * for the position (0 monthly, 1 weekly, 2 semi-monthly, 3 every two weeks) is made visible.
     */
    static class PeriodSelectedListener implements AdapterView.OnItemSelectedListener {
        public final ManageBudgetPeriodActivity activity;

        public PeriodSelectedListener(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
            this.activity = manageBudgetPeriodActivity;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int n, long n1) {
            ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
            // 8 is View.GONE and 0 is View.VISIBLE.
            manageBudgetPeriodActivity.monthlyDetail.setVisibility(8);
            manageBudgetPeriodActivity.weeklyDetail.setVisibility(8);
            manageBudgetPeriodActivity.semiMonthlyDetail.setVisibility(8);
            manageBudgetPeriodActivity.everyTwoWeeksDetail.setVisibility(8);
            switch (n) {
                case 0:
                    manageBudgetPeriodActivity.monthlyDetail.setVisibility(0);
                    return;
                case 1:
                    manageBudgetPeriodActivity.weeklyDetail.setVisibility(0);
                    return;
                case 2:
                    manageBudgetPeriodActivity.semiMonthlyDetail.setVisibility(0);
                    return;
                case 3:
                    manageBudgetPeriodActivity.everyTwoWeeksDetail.setVisibility(0);
                    return;
                default:
                    return;
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
            // With nothing selected, every detail panel stays hidden.
            ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
            manageBudgetPeriodActivity.monthlyDetail.setVisibility(8);
            manageBudgetPeriodActivity.weeklyDetail.setVisibility(8);
            manageBudgetPeriodActivity.semiMonthlyDetail.setVisibility(8);
            manageBudgetPeriodActivity.everyTwoWeeksDetail.setVisibility(8);
        }
    }

    /**
     * Opens the anchor date picker dialog.
     */
    static class EveryTwoWeeksDateClickListener implements View.OnClickListener {
        public final ManageBudgetPeriodActivity activity;

        public EveryTwoWeeksDateClickListener(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
            this.activity = manageBudgetPeriodActivity;
        }

        @Override
        public void onClick(View view) {
            this.activity.showDialog(500);
        }
    }

    /**
     * Checks the selection before finishing; only a fully valid choice sets confirmed and returns
     * -1 (RESULT_OK), which lets onPause save it.
     */
    static class ConfirmClickListener implements View.OnClickListener {
        public final ManageBudgetPeriodActivity activity;

        public ConfirmClickListener(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
            this.activity = manageBudgetPeriodActivity;
        }

        @Override
        public void onClick(View view) {
            ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
            int i = 0;
            int n = manageBudgetPeriodActivity.groupSpinner.getSelectedItemPosition();
            // n2 flags a group position outside periodNames, such as -1 when nothing is selected;
            // it shows a toast but the switch still runs.
            int n2 = n >= 0 && n < manageBudgetPeriodActivity.periodNames.length ? 0 : 1;
            if (n2 != 0) {
                manageBudgetPeriodActivity.app.showToast(2131821442);
            }
            // Every-two-weeks, position 3, has no case here, so it always passes.
            switch (n) {
                case 0:
                    int n3 = manageBudgetPeriodActivity.monthlyDaySpinner.getSelectedItemPosition();
                    if (n3 < 0 || n3 >= manageBudgetPeriodActivity.dayOfMonthNames.length) {
                        manageBudgetPeriodActivity.app.showToast(2131821442);
                        i = 1;
                    }
                    break;
                case 1:
                    int n4 = manageBudgetPeriodActivity.weeklyDaySpinner.getSelectedItemPosition();
                    if (n4 < 0 || n4 >= manageBudgetPeriodActivity.dayOfWeekNames.length) {
                        manageBudgetPeriodActivity.app.showToast(2131821442);
                        i = 1;
                        break;
                    }
                    break;
                case 2:
                    // A gap of zero or less, meaning the capped second day is not after the first,
                    // opens the dismiss-only dialog 502; gaps of 1 to 11 open warning 501 and wait
                    // for the user; 12 or more pass.
                    int n5 = manageBudgetPeriodActivity.countSemiMonthlyDays();
                    if (n5 <= 0) {
                        manageBudgetPeriodActivity.showDialog(502);
                        i = 1;
                        break;
                    } else if (n5 < 12) {
                        manageBudgetPeriodActivity.showDialog(501);
                        i = 1;
                        break;
                    }
                    break;
            }
            // Any failure clears confirmed, so an earlier accept cannot carry over.
            if (n2 != 0 || i != 0) {
                manageBudgetPeriodActivity.confirmed = false;
                return;
            }
            manageBudgetPeriodActivity.confirmed = true;
            manageBudgetPeriodActivity.setResult(-1);
            manageBudgetPeriodActivity.finish();
        }
    }

    /**
     * Closes the zero-gap notice; confirmed stays false and the activity stays open.
     */
    static class ZeroGapDismissClickListener implements DialogInterface.OnClickListener {
        public ZeroGapDismissClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int n) {
            dialogInterface.cancel();
        }
    }

    /**
     * Declining the short-gap warning only closes it and leaves the user free to change the days.
     */
    static class ShortGapDeclineClickListener implements DialogInterface.OnClickListener {
        public ShortGapDeclineClickListener() {
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int n) {
            dialogInterface.cancel();
        }
    }

    /**
     * Accepting the short-gap warning confirms the semi-monthly choice despite fewer than 12 days
     * between the two dates, and finishes the same way a passing confirm does.
     */
    static class ShortGapAcceptClickListener implements DialogInterface.OnClickListener {
        public final ManageBudgetPeriodActivity activity;

        public ShortGapAcceptClickListener(ManageBudgetPeriodActivity manageBudgetPeriodActivity) {
            this.activity = manageBudgetPeriodActivity;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int n) {
            dialogInterface.cancel();
            ManageBudgetPeriodActivity manageBudgetPeriodActivity = this.activity;
            manageBudgetPeriodActivity.confirmed = true;
            manageBudgetPeriodActivity.setResult(-1);
            manageBudgetPeriodActivity.finish();
        }
    }
}
