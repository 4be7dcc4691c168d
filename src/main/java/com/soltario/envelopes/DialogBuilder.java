/*
 * Builds and resets the app's managed dialogs by integer ID. createDialog maps each ID to an
 * alert, progress, date-picker, calculator or search dialog, and prepareDialog resets the search
 * and date-picker dialogs before they are shown again. The search dialog fills its envelope and
 * account spinners from database cursors that start with an "all" row. Its date fields open the
 * date picker by recording themselves in targetDate before calling showDialog. The picker is
 * seeded from that field's text by parseTargetDate and writes the chosen date back through
 * updateDisplay. On search, the text, selections and date range go as extras to one of two
 * transaction-history activities.
 */
package com.soltario.envelopes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.widgets.CalculatorDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds one Activity and answers for it; the date fields below are shared between the search
 * dialog, the date picker and its listener, so only one date field can be edited at a time.
 */
public class DialogBuilder {
  /**
   * Dialog IDs passed to Activity.showDialog; those used as case labels in createDialog or
   * prepareDialog must stay distinct or the switch will not compile.
   */
  protected static final int DIALOG_SPINNER = 1;
  protected static final int DIALOG_FETCH_ERROR = 2;
  protected static final int DIALOG_LOGIN = 100;
  protected static final int DIALOG_LOGIN_SPINNER = 101;
  protected static final int DIALOG_UPDATE_AVAILABLE = 102;
  protected static final int DIALOG_DEVICE_BLOCKED = 103;
  protected static final int DIALOG_LOGIN_FETCH_ERROR = 105;
  protected static final int DIALOG_LOGIN_NOT_CONNECTED = 106;
  protected static final int DIALOG_ADD_FUNDS_HINT = 107;
  protected static final int DIALOG_SEARCH = 108;
  public static final int DIALOG_LOAD_TRANSACTIONS = 109;
  protected static final int DIALOG_LOAD_TRANSACTIONS_FAILED = 110;
  protected static final int DIALOG_OVER_DEVICE_LIMIT = 111;
  protected static final int DIALOG_UNREG_LOGIN = 112;
  public static final int DIALOG_CONFIRM_LOGOUT = 300;
  public static final int DIALOG_WEBSITE_NOT_REGISTERED = 301;
  public static final int DIALOG_CONFIRM_DELETE_FREQUENT = 402;
  public static final int DIALOG_ACCOUNTS_ENABLED_EDIT_QUICK_TRANS = 403;
  public static final int DIALOG_CONFIRM_DELETE_ENVELOPE = 404;
  public static final int DIALOG_EXPLAIN_AHEAD_BEHIND = 405;
  public static final int DIALOG_ENVELOPE_LIMIT = 406;
  public static final int DIALOG_LOGOUT_PROGRESS_DIALOG = 407;
  public static final int DIALOG_CALCULATOR = 408;
  public static final int DIALOG_DELETE_PAYEES = 409;
  public static final int DIALOG_WAIT_SYNCING = 410;
  public static final int DIALOG_WIDGET_RECORD_FREQUENT = 400;
  static final int DIALOG_DATE_PICKER = 200;
  static final int DIALOG_TRANSACTION_DELETE = 203;
  static final int DIALOG_USE_ACCOUNTS_NO_ACCOUNTS = 205;
  static final int DIALOG_TRANSACTION_NONEXISTENT_ENVELOPE = 206;

  private Activity activity;
  /**
   * Assigned in setupSearchDialog, so it is null until the search dialog has been built.
   */
  private EnvelopesDbAdapter eDbHelper;

  // date and time
  private int mYear;
  /**
   * Month is zero-based as in Calendar and DatePicker, so 0 means the first month.
   */
  private int mMonth;
  private int mDay;
  /**
   * The text field the date picker reads its start date from and writes its result into; set by
   * the start- and end-date click listeners just before the picker is shown.
   */
  private TextView targetDate;

  public DialogBuilder(Activity a) {
    activity = a;
  }

  /**
   * Returns a new dialog for the given ID, or null for any ID without a case here, including
   * DIALOG_LOGIN, which several handlers below reopen.
   */
  public Dialog createDialog(int id) {
    final EEBAApplication eebaApplication = (EEBAApplication)activity.getApplication();
    final Dialog dialog;
    AlertDialog.Builder builder;
    final AlertDialog loginNotConnectedAlert;
    final AlertDialog logger;
    final AlertDialog d;

    switch (id) {
    case DIALOG_SPINNER:
      ProgressDialog pd = new ProgressDialog(activity);
      pd.setMessage(activity.getString(R.string.dialog_loading_transactions_wait));
      dialog = pd;
      break;
    // These two IDs share one plain alert; the inner switch only picks the title and message, and
    // the outer case guarantees one inner case always matches.
    case DIALOG_TRANSACTION_NONEXISTENT_ENVELOPE:
    case DIALOG_WEBSITE_NOT_REGISTERED:
      builder = new AlertDialog.Builder(activity);
      int title = 0;
      int message = 0;
      switch (id) {
      case DIALOG_TRANSACTION_NONEXISTENT_ENVELOPE:
        title = R.string.dialog_non_existent_envelope_title;
        message = R.string.dialog_non_existent_envelope_message;
        break;
      case DIALOG_WEBSITE_NOT_REGISTERED:
        title = R.string.dialog_website_not_registered_title;
        message = R.string.dialog_website_not_registered_message;
        break;
      }
      builder.setIcon(R.drawable.reeba_icon)
      .setTitle(title)
      .setMessage(message)
      .setCancelable(false)
      .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface d6, int id) {
          d6.cancel();
        }
      });
      d = builder.create();
      dialog = d;
      break;
    case DIALOG_USE_ACCOUNTS_NO_ACCOUNTS:
      builder = new AlertDialog.Builder(activity);
      builder.setIcon(R.drawable.reeba_icon)
      .setTitle(R.string.dialog_use_accounts_no_accounts_title)
      .setMessage(R.string.dialog_use_accounts_no_accounts_message)
      .setCancelable(false)
      .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
        // Cancelling alone would leave the user on a screen that needs accounts, so OK also
        // finishes the activity.
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          activity.finish();
        }
      });
      d = builder.create();
      dialog = d;
      break;
    case DIALOG_FETCH_ERROR:
      builder = new AlertDialog.Builder(activity);
      builder.setIcon(R.drawable.reeba_icon)
      .setTitle(R.string.history_fetch_error_title)
      .setMessage(R.string.history_fetch_error_message)
      .setCancelable(false)
      .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
      logger = builder.create();
      dialog = logger;
      break;
    case DIALOG_SEARCH:
      dialog = setupSearchDialog();
      break;
    case DIALOG_DATE_PICKER:
      // When the user picks a date, the fields are updated first, because updateDisplay formats
      // from mYear, mMonth and mDay, not from its arguments.
      DatePickerDialog.OnDateSetListener mDateSetListener =
      new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, 
            int monthOfYear, int dayOfMonth) {
          mYear = year;
          mMonth = monthOfYear;
          mDay = dayOfMonth;
          updateDisplay(targetDate, eebaApplication.prefs.getString(activity.getString(R.string.preference_date_order_key), 
              "m/d"));
        }
      };
      // Seeds mYear, mMonth and mDay from the field's current text, or from today if it cannot be
      // parsed, so the picker opens on that date.
      parseTargetDate(eebaApplication.prefs.getString(activity.getString(R.string.preference_date_order_key), "m/d"));
      dialog = new DatePickerDialog(activity, mDateSetListener, mYear, mMonth, mDay);
      break;
    case DIALOG_ACCOUNTS_ENABLED_EDIT_QUICK_TRANS:
      AlertDialog.Builder useAccountsEditQuick = new AlertDialog.Builder(activity);
      useAccountsEditQuick.setIcon(R.drawable.reeba_icon);
      useAccountsEditQuick.setTitle(R.string.dialog_use_accounts_edit_quick_title);
      useAccountsEditQuick.setMessage(R.string.dialog_use_accounts_edit_quick_message);
      useAccountsEditQuick.setCancelable(false);
      // "Do now" opens the screen for managing frequent transactions; "later" only closes the
      // alert.
      useAccountsEditQuick.setPositiveButton(R.string.dialog_use_accounts_edit_quick_do_now, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Intent intent = new Intent(activity, ManageFrequentActivity.class);
          activity.startActivity(intent);
          dialog.cancel();
        }
      });
      useAccountsEditQuick.setNegativeButton(R.string.dialog_use_accounts_edit_quick_later, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.cancel();
        }
      });
      dialog = useAccountsEditQuick.create();
      break;
    case DIALOG_WAIT_SYNCING:
    case DIALOG_LOGOUT_PROGRESS_DIALOG:
    case DIALOG_LOAD_TRANSACTIONS:
      // Three IDs share one progress dialog; only the message differs, chosen by the inner switch.
      ProgressDialog mProgressDialog = new ProgressDialog(activity);
      int message2 = 0;
      switch (id) {
      case DIALOG_LOAD_TRANSACTIONS:
        message2 = R.string.loading_transactions_message;
        break;
      case DIALOG_LOGOUT_PROGRESS_DIALOG:
        message2 = R.string.dialog_logout_message;
        break;
      case DIALOG_WAIT_SYNCING:
        message2 = R.string.wait_syncing_text;
        break;
      }
      mProgressDialog.setMessage(activity.getString(message2));
      dialog = mProgressDialog;
      break;
    case DIALOG_LOAD_TRANSACTIONS_FAILED:
      builder = new AlertDialog.Builder(activity);
      builder.setMessage(activity.getString(R.string.load_transactions_failed_message))
      .setTitle(R.string.load_transactions_failed_title)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
      d = builder.create();
      dialog = d;
      break;
    case DIALOG_CALCULATOR:
      dialog = new CalculatorDialog(activity);
      break;
    case DIALOG_LOGIN_FETCH_ERROR:
      builder = new AlertDialog.Builder(activity);
      builder.setIcon(R.drawable.reeba_icon)
      .setTitle(R.string.login_fetch_error_title)
      .setMessage(R.string.login_fetch_error_message)
      .setCancelable(false)
      .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          // Returning to the login dialog after dismissal lets the user retry at once.
          activity.showDialog(DIALOG_LOGIN);
        }
      });
      logger = builder.create();
      dialog = logger;
      break;
    case DIALOG_LOGIN_NOT_CONNECTED:
      AlertDialog.Builder logNotConBuilder = new AlertDialog.Builder(activity);
      logNotConBuilder.setIcon(R.drawable.reeba_icon)
      .setTitle(R.string.login_not_connected_title)
      .setMessage(R.string.login_not_connected_message)
      .setCancelable(false)
      .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          activity.showDialog(DIALOG_LOGIN);
        }
      });
      loginNotConnectedAlert = logNotConBuilder.create();
      dialog = loginNotConnectedAlert;
      break;
    case DIALOG_LOGIN_SPINNER:
      ProgressDialog progressDialog = new ProgressDialog(activity);
      progressDialog.setMessage(activity.getString(R.string.login_spinner_text));
      dialog = progressDialog;
      break;
    case DIALOG_UPDATE_AVAILABLE:
      builder = new AlertDialog.Builder(activity);
      builder.setMessage(activity.getString(R.string.update_available_prompt))
      .setCancelable(false)
      .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          activity.startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://market.android.com/search?q=pname:com.soltario.envelopes")));
        }
      })
      .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
        }
      });
      d = builder.create();
      dialog = d;
      break;
    case DIALOG_DEVICE_BLOCKED:
      AlertDialog.Builder blockedBuilder = new AlertDialog.Builder(activity);
      blockedBuilder.setIcon(R.drawable.alert_dialog_icon).setMessage(activity.getString(R.string.device_blocked))
      .setCancelable(false)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          activity.showDialog(DIALOG_LOGIN);
        }
      });
      AlertDialog blockedAlert = blockedBuilder.create();
      dialog = blockedAlert;
      break;
    case DIALOG_OVER_DEVICE_LIMIT:
      builder = new AlertDialog.Builder(activity);
      // The limit stored in settings is formatted into the message string; if no "device_limit" is
      // stored, 2 is shown.
      String overMessage = String.format(activity.getString(R.string.login_over_device_limit_message), eebaApplication.settings.getInt("device_limit", 2));
      builder.setIcon(R.drawable.alert_dialog_icon).setMessage(overMessage)
      .setCancelable(false)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
          activity.showDialog(DIALOG_LOGIN);
        }
      });
      d = builder.create();
      dialog = d;
      break;
    default: 
      dialog = null;
    }
    return dialog;
  }

  /**
   * Only the search and date-picker dialogs need work before showing; other IDs pass through
   * untouched.
   */
  public void prepareDialog(int id, Dialog dialog) {
    final EEBAApplication eebaApplication = (EEBAApplication)activity.getApplication();
    Button button;
    switch(id) {
    // Returns the search dialog to a blank, collapsed state so a reused dialog does not keep the
    // previous query, dates or expanded options.
    case DIALOG_SEARCH:
      EditText searchText = (EditText)dialog.findViewById(R.id.search_dialog_text);
      searchText.setText("");
      Spinner mEnvelopeText = (Spinner)dialog.findViewById(R.id.envelope);
      // Setting the same adapter again makes the spinner start over from its first row, the "all"
      // placeholder.
      mEnvelopeText.setAdapter(mEnvelopeText.getAdapter());
      Spinner mAccountText = (Spinner)dialog.findViewById(R.id.account);
      mAccountText.setAdapter(mAccountText.getAdapter());
      EditText mStartDate = (EditText)dialog.findViewById(R.id.start_date);
      mStartDate.setText("");
      EditText mEndDate = (EditText)dialog.findViewById(R.id.end_date);
      mEndDate.setText("");
      dialog.findViewById(R.id.show_advanced_options).setVisibility(View.VISIBLE);
      View advOptions = dialog.findViewById(R.id.search_advanced_fields);
      advOptions.setVisibility(View.GONE);
      button = (Button)dialog.findViewById(R.id.search_button);
      button.setText(R.string.search_dialog_search);
      // When the advanced block is a TableLayout, the search button is anchored under the
      // show-advanced control again, undoing the anchor set when the options were expanded.
      if (advOptions instanceof TableLayout) {
        Button searchButton = (Button)dialog.findViewById(R.id.search_button);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
            searchButton.getLayoutParams());
        lp.addRule(RelativeLayout.BELOW, R.id.show_advanced_options);
        searchButton.setLayoutParams(lp);
      }
      break;
    case DIALOG_DATE_PICKER:
      // date picker
      Calendar c = parseTargetDate(eebaApplication.prefs.getString(activity.getString(R.string.preference_date_order_key), "m/d"));
      c.set(mYear, mMonth, mDay);
      DatePickerDialog dpd = (DatePickerDialog) dialog;
      dpd.updateDate(mYear, mMonth, mDay);
      DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
      // The title shows the chosen date in the full style of the default locale.
      dpd.setTitle(df.format(c.getTime()));
      break;
    }

  }

  /**
   * Reads targetDate with the pattern that matches the date-order preference and copies year,
   * month and day into the fields; the returned Calendar is always the current time, not the
   * parsed date.
   */
  private Calendar parseTargetDate(String dateorder) {
    Calendar c = Calendar.getInstance();
    try {
      DateFormat df;
      if ("m/d".equals(dateorder))
        df = Util.dfPretty;
      else
        df = Util.dfPrettyDay;
      Date d = df.parse(targetDate.getText().toString());
      // Date.getYear counts from 1900, so adding 1900 gives the calendar year.
      mYear = d.getYear() + 1900;
      mMonth = d.getMonth();
      mDay = d.getDate();
    } catch (Exception e) {
      mYear = c.get(Calendar.YEAR);
      mMonth = c.get(Calendar.MONTH);
      mDay = c.get(Calendar.DAY_OF_MONTH);
    }
    return c;
  }

  /**
   * Builds the search dialog once, wires all its listeners, and returns it; the listeners read the
   * views again at click time rather than keeping values.
   */
  private Dialog setupSearchDialog() {
    final EEBAApplication eebaApplication = (EEBAApplication)activity.getApplication();
    final Dialog dialog = new Dialog(activity);

    dialog.setContentView(R.layout.search_dialog);
    dialog.setTitle(R.string.dialog_search_transactions_title);
    eDbHelper = DatabaseSingleton.getEnvelopesDb(activity);
    // placeholder row for "all envelopes" ahead of the real envelopes
    MatrixCursor all = new MatrixCursor(Envelopes.fetchAllCols);
    all.addRow(new Object[] {0, "uuid", activity.getString(R.string.dialog_search_all_envelopes) ,
        0.0, null, null, null, null, null, null, null, 0, 0});
    Cursor envelopesCursor = eDbHelper.envelopes.fetchAllEnvelopes();
    Cursor mainEnvelopesCursor = new MergeCursor(new Cursor[] { all, envelopesCursor });
    // The activity manages the merged cursor's lifecycle, so it is not closed here.
    activity.startManagingCursor(mainEnvelopesCursor);
    String[] from = new String[] {"name"};
    int[] to = new int[] { android.R.id.text1 };
    SimpleCursorAdapter sca = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item,
        mainEnvelopesCursor, from, to);
    sca.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    Spinner mEnvelopeText = (Spinner)dialog.findViewById(R.id.envelope);
    mEnvelopeText.setAdapter(sca);
    boolean useAccounts = eebaApplication.useAccounts;
    if (useAccounts) {
      EditText searchInput = (EditText)dialog.findViewById(R.id.search_dialog_text);
      // The account spinner is shown only when accounts are in use; otherwise it is hidden and the
      // search sends account_id 0 and an empty account name.
      searchInput.setHint(R.string.search_dialog_text_hint_ck);
      // placeholder row for "all accounts" ahead of the real accounts
      MatrixCursor allAcc = new MatrixCursor(Accounts.fetchAllAccountCols);
      // Five values, matching Accounts.fetchAllAccountCols; _id 0 again stands for all accounts.
      allAcc.addRow(new Object[] {0, "uuid" ,
          activity.getString(R.string.dialog_search_all_accounts), null, null});
      Cursor accountsCursor = eDbHelper.accounts.fetchAllAccounts();
      Cursor mainAccountsCursor = new MergeCursor(new Cursor[] { allAcc, accountsCursor });
      activity.startManagingCursor(mainAccountsCursor);
      String[] fromAcc = new String[] {"name"};
      int[] toAcc = new int[] { android.R.id.text1 };
      SimpleCursorAdapter scaAcc = new SimpleCursorAdapter(activity, android.R.layout.simple_spinner_item,
          mainAccountsCursor, fromAcc, toAcc);
      scaAcc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      Spinner mAccountText = (Spinner)dialog.findViewById(R.id.account);
      mAccountText.setAdapter(scaAcc);        
    } else {
      View account = dialog.findViewById(R.id.account);
      account.setVisibility(View.GONE);
    }
    final EditText mStartDate = (EditText)dialog.findViewById(R.id.start_date);
    mStartDate.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Recording which field was tapped must happen before showDialog, since the picker reads
        // and writes whichever field targetDate holds.
        targetDate = mStartDate;
        activity.showDialog(DIALOG_DATE_PICKER);
      }
    });
    final EditText mEndDate = (EditText)dialog.findViewById(R.id.end_date);
    mEndDate.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        targetDate = mEndDate;
        activity.showDialog(DIALOG_DATE_PICKER);
      }
    });
    // Clearing a date field makes its parse fail on search, which leaves that bound at 0.
    ImageButton clearFrom = (ImageButton)dialog.findViewById(R.id.clear_from_date);
    clearFrom.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mStartDate.setText("");
      }
    });
    ImageButton clearTo = (ImageButton)dialog.findViewById(R.id.clear_to_date);
    clearTo.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        mEndDate.setText("");
      }
    });
    final View showAdvOptions = dialog.findViewById(R.id.show_advanced_options);
    // Expanding swaps the link for the advanced fields and relabels the search button;
    // prepareDialog reverses all three steps.
    showAdvOptions.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showAdvOptions.setVisibility(View.GONE);
        View advOptions = dialog.findViewById(R.id.search_advanced_fields);
        advOptions.setVisibility(View.VISIBLE);
        Button searchButton = (Button)dialog.findViewById(R.id.search_button);
        searchButton.setText(R.string.search_dialog_advanced_search);
        if (advOptions instanceof TableLayout) {
          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
              searchButton.getLayoutParams());
          lp.addRule(RelativeLayout.BELOW, R.id.search_advanced_fields);
          searchButton.setLayoutParams(lp);
        }
      }
    });
    Button searchButton = (Button)dialog.findViewById(R.id.search_button);
    searchButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        EEBAApplication eebaApplication = (EEBAApplication)activity.getApplication();
        EditText searchInput = (EditText)dialog.findViewById(R.id.search_dialog_text);
        String searchText = searchInput.getText().toString().trim();
        int pos;
        CursorAdapter sca;
        Spinner mEnvelopeText = (Spinner)dialog.findViewById(R.id.envelope);
        pos = mEnvelopeText.getSelectedItemPosition();
        sca = (CursorAdapter)mEnvelopeText.getAdapter();
        Cursor c = sca.getCursor();
        // The cursor row at the spinner's selected position gives the name and _id; position 0 is
        // the "all" placeholder.
        c.moveToPosition(pos);
        String envelopeName = c.getString(c.getColumnIndex("name"));
        int envelopeId = c.getInt(c.getColumnIndex("_id"));
        String accountName = "";
        int accountId = 0;
        if (useAccounts) {
          Spinner mAccountText = (Spinner)dialog.findViewById(R.id.account);
          pos = mAccountText.getSelectedItemPosition();
          sca = (CursorAdapter)mAccountText.getAdapter();
          c = sca.getCursor();
          c.moveToPosition(pos);
          accountId = c.getInt(c.getColumnIndex("_id"));
          accountName = c.getString(c.getColumnIndex("name"));
        }

        DateFormat df;
        if ("m/d".equals(eebaApplication.prefs.getString(activity.getString(R.string.preference_date_order_key), "m/d")))
          df = Util.dfPretty;
        else
          df = Util.dfPrettyDay;
        // A bound stays 0 when its field is empty or not in the expected pattern, so 0 means no
        // limit on that side.
        long startDate = 0;
        try {
          EditText sDateField = (EditText)dialog.findViewById(R.id.start_date);
          Date sDate = df.parse(sDateField.getText().toString());
          startDate = sDate.getTime();
        } catch (ParseException e) {
          // use 0 as default for date
        }
        long endDate = 0;
        try {
          EditText eDateField = (EditText)dialog.findViewById(R.id.end_date);
          Date eDate = df.parse(eDateField.getText().toString());
          endDate = eDate.getTime();
        } catch (ParseException e) {
          // use 0 as default for date
        }
        // Reversed bounds are swapped only when both are set; for example start 5000 and end 3000
        // become start 3000 and end 5000, while start 5000 with end 0 is left as is.
        if (startDate > 0 && endDate > 0 && endDate < startDate) {
          long tmpDate = startDate;
          startDate = endDate;
          endDate = tmpDate;
        }
        dialog.dismiss();

        Button button = (Button)dialog.findViewById(R.id.search_button);
        String buttonText = button.getText().toString();
        // True only when the button's current label equals the search_advanced string.
        boolean isAdvancedSearch;
        if (buttonText.equals(v.getContext().getString(R.string.search_advanced))) {
          isAdvancedSearch = true;
        } else {
          isAdvancedSearch = false;
        }
        Intent intent;
        // The preference defaults to true, so the expanded history view is used unless it was
        // turned off; only that view also gets the search mode extra.
        if (eebaApplication.prefs.getBoolean(v.getContext().getString(R.string.preference_enhanced_transaction_list_key), true)) {
          intent = new Intent(activity, TransactionExpandedHistory.class);
          // With SINGLE_TOP, an instance already at the top receives these extras instead of a
          // second copy being started.
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          intent.putExtra("search_text", searchText);
          intent.putExtra("envelope_id", envelopeId);
          intent.putExtra("envelope_name", envelopeName);
          intent.putExtra("account_id", accountId);
          intent.putExtra("account_name", accountName);
          intent.putExtra("start_date", startDate);
          intent.putExtra("end_date", endDate);
          intent.putExtra("adv_search", isAdvancedSearch);
          intent.putExtra("mode", TransactionExpandedHistory.ViewMode.SEARCH.ordinal());
        } else {
          intent = new Intent(activity, TransactionHistory.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
          intent.putExtra("search_text", searchText);
          intent.putExtra("envelope_id", envelopeId);
          intent.putExtra("envelope_name", envelopeName);
          intent.putExtra("account_id", accountId);
          intent.putExtra("account_name", accountName);
          intent.putExtra("start_date", startDate);
          intent.putExtra("end_date", endDate);
          intent.putExtra("adv_search", isAdvancedSearch);
        }
        activity.startActivity(intent);
      }
    });
    return dialog;
  }

  /**
   * Builds a year-month-day string from the fields, with the month shifted from zero-based to
   * one-based (month 0 becomes 1), parses it with Util.dfDate, and writes it into the given view
   * in the preferred day-month order.
   */
  protected void updateDisplay(TextView date, String dateorder) {
    String dateString = mYear + "-" + (mMonth + 1) + "-" + mDay;
    try {
      Date transactionDate = Util.dfDate.parse(dateString);
      if ("m/d".equals(dateorder))
        date.setText(Util.dfPretty.format(transactionDate));
      else
        date.setText(Util.dfPrettyDay.format(transactionDate));
    } catch (ParseException e) {
      // leave the field unchanged
    }
  }
}
