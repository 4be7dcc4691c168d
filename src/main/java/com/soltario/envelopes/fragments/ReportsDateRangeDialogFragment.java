/*
 * Shows a dialog for choosing the date range of a report: six preset ranges or a custom start and
 * end date picked from calendar pickers. Dialog arguments seed the selected radio id and both
 * dates, which are held in this fragment's fields while the user edits. On confirm, the selection
 * and the date arrays are copied into the attached BaseReportsActivity, a ReportsDateRange is
 * built from them, the report is refreshed, and the choice is saved to shared preferences under
 * the activity's key prefix.
 */
package com.soltario.envelopes.fragments;

import helpers.ErrorHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import com.soltario.envelopes.BaseReportsActivity;
import com.soltario.envelopes.R;
import com.soltario.envelopes.ReportsDateRange;

import java.util.Calendar;
import java.util.Date;

/**
 * Provides a DialogFragment to select custom date range for the reports.
 *
 */
public class ReportsDateRangeDialogFragment extends DialogFragment{

    /**
     * Parallel to params: the button at each index of params is looked up with the id at the same
     * index here.
     */
    public final int[] radioButtonIds = {
            R.id.thisMonth,
            R.id.lastMonth,
            R.id.last30Days,
            R.id.last90Days,
            R.id.thisYear,
            R.id.lastYear,
            R.id.dateCustom
    };
    /**
     * Filled in onCreateDialog, so it is null until the dialog has been created.
     */
    public RadioButton[] params;
    /**
     * Holds the id of the checked radio button, not an index; 0 when no arguments were given,
     * which matches no generated Android view id, so no button starts checked.
     */
    public int selectedRadioId;
    /**
     * Stored as {month, day, year} with a zero-based month, the order the date picker reports; a
     * year of 0 marks the date as unset for updateCustomDateViews.
     */
    public final int[] startDate = new int[3];
    public final int[] endDate = new int[3];

    public LinearLayout dateFieldsLayout;
    public EditText startDateField, endDateField;
    public ImageButton clearStartDateButton, clearEndDateButton;

    /**
     * Set in onAttach; the confirm handler casts it to BaseReportsActivity to write the result
     * back.
     */
    public ReportsDateRangeDialogListener listener;

    public interface ReportsDateRangeDialogListener {
    }

    @Override
    public final void onAttach(Activity activity){
        super.onAttach(activity);
        // If the activity does not implement the interface the cast fails, the error is reported,
        // and listener keeps its previous value.
        try{
            this.listener = (ReportsDateRangeDialogListener) activity;
        } catch (ClassCastException e){
            ErrorHelper.report(activity, " must implement ReportsDateRangeDialogListener");
        }
    }

    /**
     * Converts the zero-based month to a padded month number and pads the day, giving
     * month/day/year; month 0 and day 5 become "01/05/" followed by the year.
     */
    public static String formatDate(int year, int month, int dayOfMonth) {
        return String.format("%s%d/%s%d/%d",
            (month+1<10 ? "0" : ""),
            month+1,
            (dayOfMonth<10 ? "0" : ""),
            dayOfMonth,
            year
        );
    }

    public static DatePickerDialog createDatePickerDialog(ReportsDateRangeDialogFragment reportsDateRangeDialogFragment,
                                                          DatePickerDialog.OnDateSetListener dateSetListener) {
        // Opens on today's date.
        Calendar date = Calendar.getInstance();
        date.setTime(new Date());

        DatePickerDialog dialog = new DatePickerDialog(
            reportsDateRangeDialogFragment.getActivity(),
            dateSetListener,
            date.get(Calendar.YEAR), //DatePickerDialog is instantiated according to the system's calendar
            date.get(Calendar.MONTH),
            date.get(Calendar.DAY_OF_MONTH)
        );
        final DatePicker picker = dialog.getDatePicker();

        Calendar cal = Calendar.getInstance();
        // The minimum is midnight on the first of next month, five years back; Calendar is lenient
        // by default, so when the current month index is 11 the month 12 rolls over to January of
        // the following year.
        cal.set(cal.get(Calendar.YEAR) - 5, cal.get(Calendar.MONTH) + 1, 1, 0, 0, 0);
        picker.setMinDate(cal.getTime().getTime());
        return dialog;
    }

    public final void updateCustomDateViews(){
        // The date fields only apply to the custom option; for the presets they are made invisible
        // and inert but keep their space in the layout.
        final boolean enabled = (selectedRadioId == R.id.dateCustom);
        dateFieldsLayout.setAlpha(enabled ? 1.0f : 0.0f);
        startDateField.setEnabled(enabled);
        endDateField.setEnabled(enabled);
        clearStartDateButton.setClickable(enabled);
        clearEndDateButton.setClickable(enabled);
        // Text is refreshed only when enabled, so switching back to custom shows the dates stored
        // in the arrays.
        if( enabled ) {
            if( startDate[2] > 0 ) {
                startDateField.setText(formatDate(startDate[2], startDate[0], startDate[1]));
            } else {
                startDateField.setText("");
            }
            if( endDate[2] > 0 ) {
                endDateField.setText(formatDate(endDate[2], endDate[0], endDate[1]));
            } else {
                endDateField.setText("");
            }
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState){
        Bundle args = getArguments();
        // Missing keys fall back to 0, the same as having no arguments at all.
        if (args != null) {
            selectedRadioId = getArguments().getInt("dateRangeRadioSelected", 0);
            startDate[2] = getArguments().getInt("startYear", 0);
            startDate[0] = getArguments().getInt("startMonth", 0);
            startDate[1] = getArguments().getInt("startDay", 0);
            endDate[2] = getArguments().getInt("endYear", 0);
            endDate[0] = getArguments().getInt("endMonth", 0);
            endDate[1] = getArguments().getInt("endDay", 0);
        } else {
            selectedRadioId = 0;
            startDate[2] = 0;
            startDate[0] = 0;
            startDate[1] = 0;
            endDate[2] = 0;
            endDate[0] = 0;
            endDate[1] = 0;
        }

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout = inflater.inflate(R.layout.reports_select_dates, null, false);

        params = new RadioButton[radioButtonIds.length];
        dateFieldsLayout = (LinearLayout) layout.findViewById( R.id.editTextField );
        startDateField = (EditText) layout.findViewById( R.id.start_date );
        endDateField = (EditText) layout.findViewById( R.id.end_date );
        clearStartDateButton = (ImageButton) layout.findViewById(R.id.clear_from_date);
        clearEndDateButton = (ImageButton) layout.findViewById(R.id.clear_to_date);

        startDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ReportsDateRangeDialogFragment reportsDateRangeDialogFragment = ReportsDateRangeDialogFragment.this;
                createDatePickerDialog(reportsDateRangeDialogFragment, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The chosen date is stored even when it is rejected below; only the text
                        // fields are cleared.
                        startDateField.setText(formatDate(year, monthOfYear, dayOfMonth));
                        startDate[0] = monthOfYear;
                        startDate[1] = dayOfMonth;
                        startDate[2] = year;

                        // Start date may not be after end date
                        if (endDateField.getText().length() > 0 &&
                            (year > endDate[2] ||
                            (year == endDate[2] && monthOfYear > endDate[0]) ||
                            (year == endDate[2] && monthOfYear == endDate[0] && dayOfMonth > endDate[1]))) {
                            startDateField.setText("");
                            endDateField.setText("");

                            // A string resource is loaded and shown as the error toast.
                            String errorMsg = getResources().getString(2131820683);
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }).show();
            }
        });

        clearStartDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Clears only the text; the startDate array keeps its last value.
            startDateField.setText("");
            }
        });

        endDateField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ReportsDateRangeDialogFragment reportsDateRangeDialogFragment = ReportsDateRangeDialogFragment.this;
                createDatePickerDialog(reportsDateRangeDialogFragment, new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        endDateField.setText(formatDate(year, monthOfYear, dayOfMonth));
                        endDate[0] = monthOfYear;
                        endDate[1] = dayOfMonth;
                        endDate[2] = year;

                        // Start date may not be after end date
                        if (year < startDate[2] ||
                            (year == startDate[2] && monthOfYear < startDate[0]) ||
                            (year == startDate[2] && monthOfYear == startDate[0] && dayOfMonth < startDate[1])) {
                            startDateField.setText("");
                            endDateField.setText("");

                            String errorMsg = getResources().getString(2131820683);
                            Toast toast = Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }).show();
            }
        });

        clearEndDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            endDateField.setText("");
            }
        });

        // Each click stores the clicked view's id, so selectedRadioId always holds a value from
        // radioButtonIds.
        for (int i=0; i < radioButtonIds.length; i++){
            final int index = i;
            params[index] = (RadioButton) layout.findViewById(radioButtonIds[index]);
            params[index].setChecked(radioButtonIds[index] == selectedRadioId);
            params[index].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectedRadioId = v.getId();
                    updateCustomDateViews();
                }
            });
        }

        // Applies the initial selection to the custom date views before the dialog is shown.
        updateCustomDateViews();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(2131821315))
            .setView(layout)
            .setPositiveButton(getString(2131821324), null)
            .setNegativeButton(getString(2131820643), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener must be the reports activity
                    ((BaseReportsActivity) ReportsDateRangeDialogFragment.this.listener).getClass();
                    // Cancelling leaves the activity's range and the stored preferences as they
                    // were.
                    dismiss();
                }
            });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialogInterface) {
             Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
             button.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                   // The custom option needs both text fields filled; the preset options skip this
                   // check.
                   if (selectedRadioId == R.id.dateCustom &&
                       (endDateField.getText().length() < 1 || startDateField.getText().length() < 1)) {

                       String errorMsg = getResources().getString(2131820682);
                       Toast toast = Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_LONG);
                       toast.show();
                   } else {
                       BaseReportsActivity activity = (BaseReportsActivity) ReportsDateRangeDialogFragment.this.listener;
                       activity.radioSelected = selectedRadioId;
                       // The arrays are passed by reference, so the activity and this fragment
                       // share the same arrays afterwards.
                       activity.startDateParts = startDate;
                       activity.endDate = endDate;
                       ReportsDateRange.ReportDateRangeOptions option = activity.toDateRangeOption(activity.radioSelected);
                       activity.dateRange = new ReportsDateRange(option);
                       if (option == ReportsDateRange.ReportDateRangeOptions.CUSTOM) {
                           // Months are zero-based, matching the date picker
                           Calendar start = Calendar.getInstance();
                           // Calendar.set with only year, month and day keeps the current time of
                           // day on both the start and the end.
                           start.set(activity.startDateParts[2], activity.startDateParts[0], activity.startDateParts[1]);
                           activity.dateRange.startDate = start.getTime();
                           Calendar end = Calendar.getInstance();
                           end.set(activity.endDate[2], activity.endDate[0], activity.endDate[1]);
                           activity.dateRange.endDate = end.getTime();
                       }
                       // The report is refreshed before the preferences are written.
                       activity.refresh();

                       // Remember the selection for this report
                       SharedPreferences.Editor editor = activity.getSharedPreferences("ReportsPrefs", 0).edit();
                       editor.putInt(activity.getPreferenceKeyPrefix().concat("_RADIO_BTN"), activity.radioSelected);
                       editor.putInt(activity.getPreferenceKeyPrefix().concat("_START_YEAR"), activity.startDateParts[2]);
                       editor.putInt(activity.getPreferenceKeyPrefix().concat("_START_MONTH"), activity.startDateParts[0]);
                       editor.putInt(activity.getPreferenceKeyPrefix().concat("_START_DAY"), activity.startDateParts[1]);
                       editor.putInt(activity.getPreferenceKeyPrefix().concat("_END_YEAR"), activity.endDate[2]);
                       editor.putInt(activity.getPreferenceKeyPrefix().concat("_END_MONTH"), activity.endDate[0]);
                       editor.putInt(activity.getPreferenceKeyPrefix().concat("_END_DAY"), activity.endDate[1]);
                       editor.commit();
                       dialog.dismiss();
                   }
                 }
             });
         }
        });

        return dialog;
    }
}
