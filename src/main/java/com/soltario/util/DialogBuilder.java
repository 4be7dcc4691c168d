/*
 * Builds and refreshes the app's numbered dialogs for a host Activity that uses the managed
 * showDialog and removeDialog scheme. createDialog maps an id to a new Dialog, and prepareDialog
 * resets a cached one before each later showing. Most ids are alert or progress dialogs whose
 * buttons either dismiss, which keeps the Activity's cached instance, or call removeDialog, which
 * discards it so the next showing runs createDialog again and rereads preferences. The search
 * dialog and the date picker share state through public fields: tapping a date field stores it in
 * dateField and shows id 200, whose listener writes the chosen date back into it. Pressing search
 * turns the dialog's inputs into extras for the history screen.
 */
package com.soltario.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.soltario.envelopes.EEBAActivity;
import com.soltario.envelopes.EEBAApplication;
import com.soltario.envelopes.EEBAFragmentActivity;
import com.soltario.envelopes.EEBAListActivity;
import com.soltario.envelopes.FirstTime;
import com.soltario.envelopes.R;
import com.soltario.envelopes.TransactionExpandedHistory;
import com.soltario.envelopes.db.Accounts;
import com.soltario.envelopes.db.DatabaseSingleton;
import com.soltario.envelopes.db.Envelopes;
import com.soltario.envelopes.db.EnvelopesDbAdapter;
import com.soltario.envelopes.manage.ManageFrequentActivity;
import com.soltario.envelopes.widgets.CalculatorDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One instance serves one Activity. The cursor, date and dateField fields are overwritten each
 * time a search dialog is built or a date is synced, so every dialog built from the same instance
 * shares them.
 */
public class DialogBuilder {
	/**
	 * Host for every dialog, preference lookup and showDialog or removeDialog call made here. The
	 * casts in createDialog require its concrete type to match the id being built.
	 */
	public final Activity activity;
	/**
	 * Assigned from DatabaseSingleton whenever the search dialog or the account-limit dialog is
	 * built.
	 */
	public EnvelopesDbAdapter dbAdapter;
    /**
     * envelopeCursor holds the single default row, envelopeListCursor the visible envelopes, and
     * envelopeMergeCursor joins them in that order, so the envelope spinner's position 0 is always
     * the default row.
     */
    public MatrixCursor envelopeCursor;
    public Cursor envelopeListCursor;
    public MergeCursor envelopeMergeCursor;
    /**
     * Same three-cursor layout for the account spinner, filled only when the application uses
     * accounts. Otherwise these keep whatever an earlier build left, or null before any build.
     */
    public MatrixCursor accountCursor;
    public Cursor accountListCursor;
    public MergeCursor accountMergeCursor;

	public DialogBuilder(Activity activity) {
		this.activity = activity;
	}

    /**
     * Date shared by syncDateFields, prepareDialog and the date picker creation. month is
     * zero-based as in Calendar and DatePicker, so March is 2.
     */
    public int year;
    public int month;
    public int dayOfMonth;
    /**
     * Field the next date picker reads from and writes to. The search dialog's start and end
     * fields each set it just before showing id 200, so the picker follows whichever field was
     * tapped last.
     */
    public TextView dateField;

    // Loads the date of the current date field into year/month/dayOfMonth, or today's date if it cannot be parsed
    public final Calendar syncDateFields(final String dateFormatPref) {
        final Calendar calendar = Calendar.getInstance();
        try {
            // The preference value "m/d" picks the month-first format and any other value picks
            // the day-first one. The same choice is repeated wherever a date is read or written in
            // this class, so text written by the picker parses back here.
            final DateFormat dateFormat =
                "m/d".equals(dateFormatPref) ? Util.usDateFormat : Util.dayFirstDateFormat;
            final Date date = dateFormat.parse(dateField.getText().toString());
            // Date.getYear counts from 1900, so 1900 is added to get the full year Calendar
            // expects; a result of 100 becomes 2000. getMonth is already zero-based and getDate is
            // the day of the month, so neither needs a shift.
            year = date.getYear() + 1900;
            month = date.getMonth();
            dayOfMonth = date.getDate();
        } catch (Exception e) {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        }
        // The returned Calendar still holds the current date and time. Callers that need the
        // parsed date set it from the fields themselves, as prepareDialog does.
        return calendar;
    }
    
	/**
	 * Runs before each showing of a cached dialog, so it restores the state a previous showing
	 * changed. Ids without a case here are shown exactly as they were left.
	 */
	public final void prepareDialog(int id, Dialog dialog) {
		EEBAApplication app = (EEBAApplication)this.activity.getApplication();
		switch (id) {
		case 200:
			// Preference read under the date-format key, defaulting to "m/d" when it is unset.
			final String dateFormatPref = app.defaultPreferences.getString(activity.getString(2131821184), "m/d");
	        final Calendar c = syncDateFields(dateFormatPref);
			// Setting the calendar from the synced fields lets the title spell out the field's
			// current date, or today's, matching what updateDate puts into the picker.
			c.set(year, month, dayOfMonth);
			((DatePickerDialog)dialog).updateDate(year, month, dayOfMonth);
			((DatePickerDialog)dialog).setTitle(DateFormat.getDateInstance(DateFormat.FULL).format(c.getTime()));
		break;
		case 108:
		case 113:
		case 114:
			//reset to defaults
			((EditText)dialog.findViewById(R.id.search_dialog_text)).setText("");
			// Giving a spinner its own adapter again resets its selection to the first row. That
			// row is the default row createSearchDialog puts ahead of the database rows, so a new
			// search starts unfiltered.
			Spinner s = (Spinner) dialog.findViewById(R.id.envelope);
			s.setAdapter(s.getAdapter());
			s = (Spinner) dialog.findViewById(R.id.account);
			s.setAdapter(s.getAdapter());
			((EditText)dialog.findViewById(R.id.start_date)).setText("");
			((EditText)dialog.findViewById(R.id.end_date)).setText("");
			// The advanced section is collapsed again and its toggle is shown, undoing the
			// toggle's click handler in createSearchDialog. The search button's label is restored
			// as well.
			dialog.findViewById(R.id.show_advanced_options).setVisibility(View.VISIBLE);
			final View v = dialog.findViewById(R.id.search_advanced_fields);
			v.setVisibility(View.GONE);
			((Button) dialog.findViewById(R.id.search_button)).setText(2131821301);
			// Only the layout variant whose advanced section is a TableLayout positions the search
			// button relative to it. There the button is moved back below the toggle, mirroring
			// the move below the advanced fields that happens when they are opened.
			if (v instanceof android.widget.TableLayout) {
				//adjust the search button location
				final Button searchButton = (Button) dialog.findViewById(R.id.search_button);
				final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(searchButton.getLayoutParams());
				rlp.addRule(RelativeLayout.BELOW, R.id.show_advanced_options);
				searchButton.setLayoutParams(rlp);
			}
		break;
		}
	}
	
	/**
	 * Called once per id until removeDialog discards the result. The returned dialog is cached,
	 * and later showings go through prepareDialog instead of this method.
	 */
	public final Dialog createDialog(int id, final Bundle args) {
		final EEBAApplication app = (EEBAApplication)this.activity.getApplication();
		switch (id) {
		case 1:
			// Progress dialogs here show only a message. Those built with setCancelable(false)
			// cannot be closed with the back key, so only code can take them down.
			ProgressDialog progressDialog2 = new ProgressDialog(activity);
			progressDialog2.setMessage(activity.getString(2131820707));
			return progressDialog2;
		case 2:
			// Acknowledgement alert. Its only button dismisses, which keeps the built dialog
			// cached for the next showing.
			AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
			builder2.setIcon(2131231202)
			        .setTitle(2131820900)
			        .setMessage(2131820899)
			        .setCancelable(false)
			        .setNegativeButton(2131821092, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
						}
			});
			AlertDialog alert2 = builder2.create();
			return alert2;
		case 105:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setIcon(2131231202)
			       .setTitle(2131820940)
			       .setMessage(2131820939)
			       .setCancelable(false)
			       .setNegativeButton(2131821092, new DialogInterface.OnClickListener() {

                    public void onClick(final DialogInterface dialog, final int which) {
						// removeDialog, not dismiss, discards the cached dialog, so the next
						// showDialog(105) builds it afresh.
						activity.removeDialog(105);
					}
			});
			AlertDialog alert = builder.create();
			return alert;
		case 106:
			AlertDialog.Builder builder7 = new AlertDialog.Builder(activity);
			builder7.setIcon(2131231202)
			       .setTitle(2131820942)
			       .setMessage(2131820941)
			       .setCancelable(false)
			       .setNegativeButton(2131821092, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
						activity.removeDialog(106);
			        	}
			       });
			AlertDialog alert7 = builder7.create();
			return alert7;
		case 113:
			// createSearchDialog assigns the six cursor fields, so it must run before they are
			// handed to the host. The cast requires the host to be an EEBAFragmentActivity.
			final Dialog fragmentSearchDialog = createSearchDialog();
			final EEBAFragmentActivity fragmentActivity = (EEBAFragmentActivity) activity;
			// When accounts are off, createSearchDialog does not rebuild the three account fields.
			// They still hold what an earlier build left, or null on a first build.
			fragmentActivity.manageCursor(envelopeCursor);
			fragmentActivity.manageCursor(envelopeListCursor);
			fragmentActivity.manageCursor(envelopeMergeCursor);
			fragmentActivity.manageCursor(accountCursor);
			fragmentActivity.manageCursor(accountListCursor);
			fragmentActivity.manageCursor(accountMergeCursor);
			return fragmentSearchDialog;
		case 114:
			// Same as id 113, for a host that is an EEBAListActivity.
			final Dialog listSearchDialog = createSearchDialog();
			final EEBAListActivity listActivity = (EEBAListActivity) activity;
			listActivity.manageCursor(envelopeCursor);
			listActivity.manageCursor(envelopeListCursor);
			listActivity.manageCursor(envelopeMergeCursor);
			listActivity.manageCursor(accountCursor);
			listActivity.manageCursor(accountListCursor);
			listActivity.manageCursor(accountMergeCursor);
			return listSearchDialog;
		case 200:
			// The listener formats the picked date back into dateField, using the format the
			// preference selects at the moment of picking. If dateField is null, the pick is
			// dropped.
			final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int selectedYear, int monthOfYear, int selectedDay) {
					final Calendar picked = Calendar.getInstance();
					// Calendar.set leaves the time of day at the current time. Only the date part
					// reaches the text.
					picked.set(selectedYear, monthOfYear, selectedDay);
					final String format = app.defaultPreferences.getString(activity.getString(2131821184), "m/d");
					if (dateField != null) {
						dateField.setText(("m/d".equals(format) ? Util.usDateFormat : Util.dayFirstDateFormat)
								.format(picked.getTime()));
					}
				}
			};
			// Syncing first means the picker's first showing opens on the field's date, or on
			// today. Later showings are re-synced by prepareDialog case 200.
			syncDateFields(app.defaultPreferences.getString(activity.getString(2131821184), "m/d"));
			return new DatePickerDialog(activity, dateSetListener, year, month, dayOfMonth);
		case 204:
			final AlertDialog.Builder accountBuilder = new AlertDialog.Builder(activity);
			// The account limit is 1 when none is stored. The accounts cursor is only counted and
			// then closed at once.
			final int accountLimit = app.appPreferences.getInt("account_limit", 1);
			dbAdapter = DatabaseSingleton.getAdapter(activity);
			final Cursor nonStartAccounts = dbAdapter.accounts.getNonStartAccounts(true);
			final boolean hasAccounts = nonStartAccounts.getCount() > 0;
			nonStartAccounts.close();
			// With a limit of 1 and no accounts, the first message shows with only the positive
			// button. With a limit of 1 and accounts, the other message shows with only the
			// negative button. With any other limit, the other message shows with the positive
			// button when there are no accounts and both buttons when there are. At least one
			// button always appears.
			final int accountMessage = accountLimit == 1 && !hasAccounts ? 2131820743 : 2131820746;
			accountBuilder.setIcon(2131231202).setTitle(2131820745).setMessage(accountMessage).setCancelable(false);
			if (!hasAccounts || accountLimit > 1) {
				accountBuilder.setPositiveButton(2131820694, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Removing rather than dismissing means the next showing counts the
						// accounts again.
						activity.removeDialog(204);
					}
				});
			}
			if (hasAccounts) {
				accountBuilder.setNegativeButton(2131820703, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
			}
			return accountBuilder.create();
		case 205:
			// Account notice. Its button only dismisses, so the cached dialog is reused as built.
			AlertDialog.Builder accountNoticeBuilder = new AlertDialog.Builder(activity);
			accountNoticeBuilder.setIcon(2131231202)
			       .setTitle(2131820745)
			       .setMessage(2131820705)
			       .setCancelable(false)
			       .setPositiveButton(2131820703, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
			        	}
			       });
			return accountNoticeBuilder.create();
		case 207:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(activity);
			builder1.setIcon(2131231202)
			       .setTitle(2131820713)
			       .setMessage(2131820712)
			       .setCancelable(false)
			       .setNegativeButton(2131821092, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
			        	}
			       });
			AlertDialog alert1 = builder1.create();
			return alert1;
		case 208:
			AlertDialog.Builder builder5 = new AlertDialog.Builder(activity);
			builder5.setIcon(2131231202)
			       .setTitle(2131820711)
			       .setMessage(2131820710)
			       .setCancelable(false)
			       .setNegativeButton(2131821092, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
			        	}
			       });
			AlertDialog alert5 = builder5.create();
			return alert5;
		case 211:
			AlertDialog.Builder builder10 = new AlertDialog.Builder(activity);
			// Unlike most alerts here this one has no title and stays cancelable, so the back key
			// closes it the same way the negative button does.
			builder10.setIcon(2131231202).setMessage(2131820699)
			         .setPositiveButton(2131821538, new DialogInterface.OnClickListener(){
			        	 public void onClick(DialogInterface dialog, int which) {
				        	activity.removeDialog(211);
			        	 }
				        })
				      .setNegativeButton(2131820643, new DialogInterface.OnClickListener(){
				    	  public void onClick(DialogInterface dialog, int which) {
				    		  dialog.dismiss();
				    	  }
				        });
			AlertDialog alert10 = builder10.create();
			return alert10;
		case 209:
			AlertDialog.Builder builder6 = new AlertDialog.Builder(activity);
			// Ids 209 and 210 build identical cancelable alerts with a single dismiss button.
			builder6.setIcon(2131231202)
			       .setTitle(2131820701)
			       .setMessage(2131820700)
			       .setNegativeButton(2131820643, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
			        	}
			       });
			AlertDialog alert6 = builder6.create();
			return alert6;
		case 210:
			AlertDialog.Builder builder15 = new AlertDialog.Builder(activity);
			builder15.setIcon(2131231202)
			       .setTitle(2131820701)
			       .setMessage(2131820700)
			       .setNegativeButton(2131820643, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
			        	}
			       });
			AlertDialog alert15 = builder15.create();
			return alert15;
		case 111:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(activity);
			// The stored device limit, 2 when unset, is formatted into the message. The button
			// removes the dialog, so a changed limit shows on the next showing.
			final String message = String.format(activity.getString(2131820943), app.appPreferences.getInt("device_limit", 2));
			builder3.setIcon(2131230851)
			       .setMessage(message)
			       .setCancelable(false)
			       .setNegativeButton(2131820643, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
						activity.removeDialog(111);
			        	}
			       });
			AlertDialog alert3 = builder3.create();
			return alert3;
		case 102:
			AlertDialog.Builder builder4 = new AlertDialog.Builder(activity);
			// Not cancelable, so the user has to pick one of the two buttons.
			builder4.setMessage(activity.getString(2131821494))
			       .setCancelable(false)
			       .setPositiveButton(2131821553, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
						activity.removeDialog(102);
						// Confirming opens the store page, discards the dialog and closes the host
						// activity. The negative button leaves the activity open.
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
						activity.finish();
			        	}
			       })
			       .setNegativeButton(2131821086, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
			        	}
			       });
			AlertDialog alert4 = builder4.create();
			return alert4;
		case 206:
				// Cancelable. The positive button discards the dialog, while the negative one
				// keeps it cached.
				AlertDialog.Builder tbuilder = new AlertDialog.Builder(activity);
				tbuilder.setTitle(2131820734)
				       .setMessage(2131820733)
				       .setPositiveButton(2131820591, new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int id) {
					        	activity.removeDialog(206);
				        	}
				       })
				       .setNegativeButton(2131820643, new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
				        	}
				       });
				AlertDialog tAlert = tbuilder.create();
				return tAlert;
		case 101:
			ProgressDialog progressDialog1 = new ProgressDialog(activity);
			progressDialog1.setCancelable(false);
			progressDialog1.setMessage(activity.getString(2131820944));
			return progressDialog1;
		case 103:
			AlertDialog.Builder builder14 = new AlertDialog.Builder(activity);
			// Not cancelable and with a single button, so the only way out leads to the welcome
			// screen and ends the host activity.
			builder14.setIcon(2131230851)
			        .setMessage(activity.getString(2131820691))
			        .setCancelable(false)
			        .setPositiveButton(2131821092, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
			        		activity.removeDialog(103);
			        		// The device is wiped: log in again from the welcome screen.
			        		activity.startActivity(new Intent(activity, FirstTime.class));
			        		activity.finish();
			        	}
			        });
			AlertDialog alert14 = builder14.create();
			return alert14;
		case 108:
			final Dialog activitySearchDialog = createSearchDialog();
			// Same as id 113, for a host that is an EEBAActivity.
			final EEBAActivity searchActivity = (EEBAActivity) activity;
			searchActivity.manageCursor(envelopeCursor);
			searchActivity.manageCursor(envelopeListCursor);
			searchActivity.manageCursor(envelopeMergeCursor);
			searchActivity.manageCursor(accountCursor);
			searchActivity.manageCursor(accountListCursor);
			searchActivity.manageCursor(accountMergeCursor);
			return activitySearchDialog;
		case 109:
			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setMessage(activity.getString(2131820931));
			return progressDialog;
		case 110:
			final AlertDialog.Builder registerErrorBuilder = new AlertDialog.Builder(activity);
			// Its single button only dismisses, keeping this alert cached.
			registerErrorBuilder.setMessage(activity.getString(2131820929))
				.setTitle(2131820930)
		        .setPositiveButton(2131821092, new DialogInterface.OnClickListener() {
		        	public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
		        	}
		        	});
			final AlertDialog registerErrorAlert = registerErrorBuilder.create();
			return registerErrorAlert;
		case 417:
			ProgressDialog progressDialog3 = new ProgressDialog(activity);
			progressDialog3.setMessage(activity.getString(2131820854));
			return progressDialog3;
        case 418:
            ProgressDialog progressDialog4 = new ProgressDialog(activity);
            progressDialog4.setMessage(activity.getString(2131821275));
            return progressDialog4;
		case 407:
			ProgressDialog progressDialog5 = new ProgressDialog(activity);
			progressDialog5.setCancelable(false);
			progressDialog5.setMessage(activity.getString(2131820709));
			return progressDialog5;
		case 409:
			// Ids 409 and 410 show the same message. Only 410 blocks the back key.
			ProgressDialog fullSyncProgressDialog = new ProgressDialog(activity);
			fullSyncProgressDialog.setMessage(activity.getString(2131821539));
			return fullSyncProgressDialog;
		case 410:
			ProgressDialog resetProgressDialog = new ProgressDialog(activity);
			resetProgressDialog.setMessage(activity.getString(2131821539));
			resetProgressDialog.setCancelable(false);
			return resetProgressDialog;
		case 408:
			// Returned as constructed. prepareDialog has no case for id 408, so later showings
			// reuse it unchanged.
			CalculatorDialog dlog = new CalculatorDialog(activity);
			return dlog;
		case 403:
			AlertDialog.Builder builder9 = new AlertDialog.Builder(activity);
			builder9.setIcon(2131231202)
			        .setTitle(2131820742)
			        .setMessage(2131820741)
			        .setCancelable(false);
			// The positive button discards the dialog and opens ManageFrequentActivity on top of
			// the host, which is not finished.
			builder9.setPositiveButton(2131820739, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
						activity.removeDialog(403);
						activity.startActivity(new Intent(activity, ManageFrequentActivity.class));
			        	}
			        });
			builder9.setNegativeButton(2131820740, new DialogInterface.OnClickListener() {
			        	public void onClick(DialogInterface dialog, int id) {
					   dialog.dismiss();
			        	}
			        });
			AlertDialog alert9 = builder9.create();
			return alert9;
		case 412:
			// Plain Dialog filled from a custom layout rather than an AlertDialog.
			final Dialog forgotPassDialog = new Dialog(activity);
			forgotPassDialog.setContentView(R.layout.forgot_password);

			forgotPassDialog.setTitle(2131820850);
			final EditText emailText = (EditText) forgotPassDialog.findViewById(R.id.forgot_password_email);
			final Button forgotPasswordButton = (Button) forgotPassDialog.findViewById(R.id.forgot_password_button);
			forgotPasswordButton.setText(activity.getString(2131820848));
			forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Sends the address, normalised so "  Foo@X " becomes "foo@x"; the server mails
					// a reset link to a registered one. 417 shows meanwhile, then 415 or 416.
					final String email = emailText.getText().toString().trim().toLowerCase();
					// Writing the normalised text back means reopening this cached dialog shows
					// the address exactly as it was sent.
					emailText.setText(email);
					// Dismissed before the request starts, so progress dialog 417 is the only one
					// on screen while it runs.
					forgotPassDialog.dismiss();
					activity.showDialog(417);
					// The request runs off the main thread in doInBackground. onPostExecute runs
					// on the main thread, where dialogs may be touched.
					new AsyncTask<Void, Void, Boolean>() {
						public Boolean doInBackground(Void... params) {
							HashMap<String, String> postValues = new HashMap<String, String>();
							postValues.put("email", email);
							String url = activity.getString(R.string.protocol) + activity.getString(R.string.host)
									+ activity.getString(R.string.forgot_password_url);
							try {
								// Every failure, such as a network error, a reply that is not
								// JSON, or a reply without a true "success" field, yields false,
								// so the user sees dialog 416.
								return new JSONObject(RESTClient.post(url, postValues)).optBoolean("success");
							} catch (Exception e) {
								return false;
							}
						}

						public void onPostExecute(Boolean sent) {
							// removeDialog, not dismiss, discards the progress dialog, so it is
							// rebuilt the next time a request starts.
							activity.removeDialog(417);
							activity.showDialog(sent ? 415 : 416);
						}
					}.execute();
				}
			});
			return forgotPassDialog;
		case 415:
			AlertDialog.Builder builder11 = new AlertDialog.Builder(activity);
			builder11.setMessage(activity.getString(2131820853)).setPositiveButton(2131821092, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert11 = builder11.create();
			return alert11;
		case 416:
			AlertDialog.Builder builder12 = new AlertDialog.Builder(activity);
			builder12.setMessage(activity.getString(2131820851)).setPositiveButton(2131821092, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert12 = builder12.create();
			return alert12;
		case 423:
			// The flag is written when the dialog is built, not when a button is pressed, so the
			// prompt counts as shown on its first build even if it is never answered.
			final SharedPreferences.Editor eDialog = app.appPreferences.edit();
			eDialog.putBoolean("did_show_register_prompt", true);
			eDialog.commit();
			final AlertDialog.Builder ebuilder =
				new AlertDialog.Builder(activity);
			ebuilder.setIcon(2131230909).setTitle(2131821257).setMessage(2131821256)
			.setCancelable(false)
			.setPositiveButton(2131821255, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which)
				{
					activity.removeDialog(423);
				}
			})
			.setNegativeButton(2131821254, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which)
				{
					dialog.dismiss();
				}
			});
			final AlertDialog ealert = ebuilder.create();
			return ealert;
		case 424:
			//send the user an obnoxious popup dialog about updating their license
			String expires = "";
			// Reads the stored expiration in ISO form and puts it into the message in long form. A
			// missing value or unparseable text throws, and the generic message is used instead.
			try {
				final Date expiration = Util.isoDateFormat.parse(
						app.appPreferences.getString(activity.getString(2131821227), null));
				expires = String.format(activity.getString(2131820728),
						Util.longDateFormat.format(expiration));
			} catch (Exception e) {
				expires = activity.getString(2131820729);
			}
			final Dialog subscriptionDialog = new Dialog(activity);
			subscriptionDialog.setContentView(R.layout.subscription_end_dialog);
			subscriptionDialog.setTitle(2131820730);
			// Not cancelable, so one of the three buttons has to close it.
			subscriptionDialog.setCancelable(false);
			final TextView tv = (TextView) subscriptionDialog.findViewById(R.id.TextView01);
			tv.setText(expires);
			final Button b5 = (Button) subscriptionDialog.findViewById(R.id.renew_button);
			b5.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Renew only removes the dialog; nothing else happens here.
					activity.removeDialog(424);
				}
			});
			final Button b6 = (Button) subscriptionDialog.findViewById(R.id.later_button);
			b6.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//ignore this prompt
					final long now = new Date().getTime();
					final SharedPreferences.Editor appEditor = app.appPreferences.edit();
					appEditor.putLong("last_death_prompt", now);
					appEditor.commit();
					subscriptionDialog.dismiss();
				}
			});
			final Button b7 = (Button) subscriptionDialog.findViewById(R.id.cancel_button);
			b7.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					//downgrade to free account
                    final SharedPreferences.Editor accountEditor = app.appPreferences.edit();
                    // Cancelling records that the user is not subscribed. The dialog is only
                    // dismissed, so it stays cached.
                    accountEditor.putBoolean("has_subscribed", false);
                    accountEditor.commit();
					subscriptionDialog.dismiss();
				}
			});
			return subscriptionDialog;
		case 425:
			final AlertDialog.Builder elbuilder = new AlertDialog.Builder(activity);
			// The envelope limit, 10 when unset, fills both the message and the negative button's
			// label, so with the default both format strings receive 10. Both buttons remove the
			// dialog, so a changed limit shows on the next build.
			final int elLimit = app.appPreferences.getInt("envelope_limit", 10);
			final String elMessage = String.format(activity.getString(2131820768), elLimit);
            final String elMeter = String.format(activity.getString(2131820765), elLimit);
			elbuilder.setIcon(2131230907)
					.setTitle(2131820766)
					.setMessage(elMessage)
					.setCancelable(false)
					.setNegativeButton(elMeter, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
                            activity.removeDialog(425);
						}
					})
					.setPositiveButton(2131821496, new DialogInterface.OnClickListener(){
					        	 public void onClick(DialogInterface dialog, int which) {
						        	activity.removeDialog(425);
					        	 }
					});
			final AlertDialog eAlert = elbuilder.create();
			return eAlert;
		case 426:
			final AlertDialog.Builder albuilder = new AlertDialog.Builder(activity);
			// Same scheme as id 425, using the account limit, which is 1 when unset.
			final int alLimit = app.appPreferences.getInt("account_limit", 1);
			final String alMsg = String.format(activity.getString(2131820759), alLimit);
            final String alMeter = String.format(activity.getString(2131820765), alLimit);
			albuilder.setIcon(2131230907)
					.setTitle(2131820766)
					.setMessage(alMsg)
					.setCancelable(false)
					.setNegativeButton(alMeter, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
                            activity.removeDialog(426);
						}
					})
					.setPositiveButton(2131821496, new DialogInterface.OnClickListener(){
					        	 public void onClick(DialogInterface dialog, int which) {
						        	activity.removeDialog(426);
					        	 }
					});
			final AlertDialog alAlert = albuilder.create();
			return alAlert;
		case 427:
			final AlertDialog.Builder mpbuilder = new AlertDialog.Builder(activity);
			final int mpLimit = app.appPreferences.getInt("envelope_limit", 10);
			// The same envelope limit fills both format arguments. The dialog is cancelable; the
			// negative button keeps it cached and the positive button discards it.
			final String mpMsg = String.format(activity.getString(2131821325), mpLimit, mpLimit);
			mpbuilder.setIcon(2131230907).setTitle(2131821326)
					.setMessage(mpMsg)
					.setCancelable(true)
					.setNegativeButton(2131821088, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
						}
					})
					.setPositiveButton(2131821377, new DialogInterface.OnClickListener(){
					        	 public void onClick(DialogInterface dialog, int which) {
						        	activity.removeDialog(427);
					        	 }
					});
			final AlertDialog mpAlert = mpbuilder.create();
			return mpAlert;
		case 428:
			final AlertDialog.Builder ampbuilder = new AlertDialog.Builder(activity);
			final int ampLimit = app.appPreferences.getInt("account_limit", 1);
			// Account counterpart of id 427, with the limit 1 when unset.
			final String ampMsg = String.format(activity.getString(2131820781), ampLimit);
			ampbuilder.setIcon(2131230907).setTitle(2131820782)
					.setMessage(ampMsg)
					.setCancelable(true)
					.setNegativeButton(2131821088, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
						}
					})
					.setPositiveButton(2131821377, new DialogInterface.OnClickListener(){
					        	 public void onClick(DialogInterface dialog, int which) {
						        	activity.removeDialog(428);
					        	 }
					});
			final AlertDialog ampAlert = ampbuilder.create();
			return ampAlert;
		case 422:
			// Every entry of the terms array is followed by a newline, so entries A and B give
			// "A\nB\n", trailing newline included.
			final CharSequence[] top = activity.getResources().getTextArray(R.array.terms_of_use_text);
			final StringBuilder sButil = new StringBuilder();
			for (CharSequence c : top) {
				sButil.append(c);
				sButil.append("\n");
			}
			final String topText = sButil.toString();
			final AlertDialog.Builder topbuilder = new AlertDialog.Builder(activity);
			topbuilder.setTitle(2131821404)
					.setMessage(topText)
					.setCancelable(false)
					.setIcon(2131230909)
					.setPositiveButton(2131820904, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
                            app.appPreferences.edit().putBoolean("device_earned_credit", true).commit();
						}
					});
			return topbuilder.create();
		case 301:
			final AlertDialog.Builder refreshConfirmBuilder = new AlertDialog.Builder(activity);
			// Ids 301 and 302 build the same title, message and buttons. Both are cancelable, the
			// positive button discards the dialog and the negative one keeps it cached.
			refreshConfirmBuilder.setIcon(2131231202)
					.setTitle(2131820749)
					.setMessage(2131820748)
	        	    .setPositiveButton(2131821255, new DialogInterface.OnClickListener() {
	        	    	public void onClick(DialogInterface dialog, int whichButton) {
	        	    		activity.removeDialog(301);
	        	    	}
	        	    })
	                .setNegativeButton(2131821254, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                    	dialog.dismiss();
	                    }
	        	    });
			final AlertDialog refreshConfirmAlert = refreshConfirmBuilder.create();
			return refreshConfirmAlert;
		case 302:
			final AlertDialog.Builder frdBuilder = new AlertDialog.Builder(activity);
			frdBuilder.setIcon(2131231202)
					.setTitle(2131820749)
					.setMessage(2131820748)
					.setPositiveButton(2131821255, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							activity.removeDialog(302);
						}
					})
					.setNegativeButton(2131821254, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog forceRegisterDialog = frdBuilder.create();
			return forceRegisterDialog;
		case 411:
			// Each of the three buttons gets a listener that shares this one RateThisApp instance
			// and the dialog it belongs to.
			final RateThisApp rta = new RateThisApp(app.appPreferences, null);
			final Dialog rateThisDialog = new Dialog(activity);
			rateThisDialog.setContentView(R.layout.rate_this_app);
			rateThisDialog.setTitle(activity.getString(2131821244));
			((Button) rateThisDialog.findViewById(R.id.button_ok)).setOnClickListener(new RateThisApp.RateNowClickListener(rta, activity, rateThisDialog));
			((Button) rateThisDialog.findViewById(R.id.button_later)).setOnClickListener(new RateThisApp.RemindLaterClickListener(rta, rateThisDialog));
			((Button) rateThisDialog.findViewById(R.id.button_no)).setOnClickListener(new RateThisApp.DeclineClickListener(rta, rateThisDialog));
			return rateThisDialog;
        default:
            // Unknown ids give no dialog.
            return null;

		}
	}

	/**
	 * Builds a fresh search dialog and stores its cursors in the fields, which createDialog hands
	 * to the host right afterwards. Used for ids 108, 113 and 114.
	 */
	public final Dialog createSearchDialog() {
		final EEBAApplication app = (EEBAApplication) this.activity.getApplication();
		final Dialog searchDialog = new Dialog(activity);
		searchDialog.setContentView(R.layout.search_dialog);
		searchDialog.setTitle(2131820719);
		dbAdapter = DatabaseSingleton.getAdapter(activity);
		envelopeCursor = new MatrixCursor(Envelopes.columns);
		// The default row comes first in the merged cursor. Spinner position 0 is therefore the
		// unfiltered choice, and positions 1 and up follow the order getVisibleEnvelopes returns.
		envelopeCursor.addRow(Envelopes.makeDefaultValues(activity.getString(2131820718), 0));
	    envelopeListCursor = dbAdapter.envelopes.getVisibleEnvelopes(false);
        envelopeMergeCursor = new MergeCursor(new Cursor[] {envelopeCursor, envelopeListCursor});
        // The spinners display only the name column. The _id column of the same rows is read back
        // by the search handler.
        final String[] spinnerFrom = { "name" };
        final int[] spinnerTo = { android.R.id.text1 };
        final SimpleCursorAdapter env = new SimpleCursorAdapter(activity, 
		android.R.layout.simple_spinner_item, envelopeMergeCursor, spinnerFrom, spinnerTo);
        env.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner eSpinner = (Spinner) searchDialog.findViewById(R.id.envelope);
        eSpinner.setAdapter(env);
        final boolean useAccounts = app.useAccounts;
        if (useAccounts) {
            final EditText text = (EditText) searchDialog.findViewById(R.id.search_dialog_text);
            // The search text hint is changed only when accounts are used.
            text.setHint(2131821303);
            accountCursor = new MatrixCursor(Accounts.columns);
            // The literal row has to hold exactly as many values as Accounts.columns, or
            // MatrixCursor.addRow throws. Its first value, 0, is the _id that means no account
            // filter.
            accountCursor.addRow(new Object[] {0, "uuid", activity.getString(2131820717), null, null, 1, 1, 0});
            accountListCursor = dbAdapter.accounts.getNonStartAccounts(false);
            accountMergeCursor = new MergeCursor(new Cursor[] {accountCursor, accountListCursor});
            final String[] aSpinnerFrom = { "name" };
            final int[] aSpinnerTo = { android.R.id.text1 };
            final SimpleCursorAdapter acct = new SimpleCursorAdapter(activity,
            android.R.layout.simple_spinner_item, accountMergeCursor, aSpinnerFrom, aSpinnerTo);
            acct.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final Spinner aSpinner = (Spinner) searchDialog.findViewById(R.id.account);
            aSpinner.setAdapter(acct);
        } else {
            // Without accounts the account spinner is hidden and gets no adapter. The search
            // handler then sends account id 0 and an empty name.
            searchDialog.findViewById(R.id.account).setVisibility(View.GONE);
        }
        final EditText startDate = (EditText) searchDialog.findViewById(R.id.start_date);
        startDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // dateField has to be set before showDialog, because prepareDialog reads it to
                // preset the picker and the picker's listener writes to it.
                dateField = startDate;
                activity.showDialog(200);
            }
        });
        final EditText endDate = (EditText) searchDialog.findViewById(R.id.end_date);
        endDate.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                dateField = endDate;
                activity.showDialog(200);
            }
        });
        final ImageButton resetFrom = (ImageButton) searchDialog.findViewById(R.id.clear_from_date);
        resetFrom.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text makes the search send 0 for that bound.
				startDate.setText("");
			}
        });
        final ImageButton resetTo = (ImageButton) searchDialog.findViewById(R.id.clear_to_date);
        resetTo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				endDate.setText("");
			}
        });
        final View advancedFields = searchDialog.findViewById(R.id.show_advanced_options);
        advancedFields.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Opening the advanced section hides its own toggle. prepareDialog undoes both on
				// the next showing.
				advancedFields.setVisibility(View.GONE);
				final View v1 = searchDialog.findViewById(R.id.search_advanced_fields);
				v1.setVisibility(View.VISIBLE);
				if (v1 instanceof TableLayout) {
					//adjust the search button location
					final Button searchButton = (Button) searchDialog.findViewById(R.id.search_button);
					final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(searchButton.getLayoutParams());
					rlp.addRule(RelativeLayout.BELOW, R.id.search_advanced_fields);
					searchButton.setLayoutParams(rlp);
				}
			}
		});
		final Button searchButton = (Button) searchDialog.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				final InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getSystemService can return null, in which case the keyboard is left as it is
                // and the search still runs.
                if (mgr != null) {
			        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
				// Dismissed rather than removed, so the dialog stays cached and prepareDialog
				// resets it for the next search.
				searchDialog.dismiss();
				// The history screen runs the search, with the filters as extras. The default
				// spinner rows have _id 0 and an empty date gives 0: both mean "no filter".
				final Intent intent = new Intent(activity, TransactionExpandedHistory.class);
				// SINGLE_TOP reuses a history screen that is already at the top of the task,
				// delivering the new search to it instead of stacking another.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("mode", TransactionExpandedHistory.ViewMode.SEARCH.ordinal());
				intent.putExtra("search_text", ((EditText) searchDialog.findViewById(R.id.search_dialog_text)).getText().toString().trim());
				final Cursor envelope = ((SimpleCursorAdapter) eSpinner.getAdapter()).getCursor();
				// Spinner positions match the merged cursor's rows, so moving to the selected
				// position reads the chosen row. Position 0 gives _id 0 and the default label.
				envelope.moveToPosition(eSpinner.getSelectedItemPosition());
				intent.putExtra("envelope_id", envelope.getInt(envelope.getColumnIndex("_id")));
				intent.putExtra("envelope_name", envelope.getString(envelope.getColumnIndex("name")));
				int accountId = 0;
				String accountName = "";
				if (useAccounts) {
					final Spinner aSpinner = (Spinner) searchDialog.findViewById(R.id.account);
					final Cursor account = ((SimpleCursorAdapter) aSpinner.getAdapter()).getCursor();
					account.moveToPosition(aSpinner.getSelectedItemPosition());
					accountId = account.getInt(account.getColumnIndex("_id"));
					accountName = account.getString(account.getColumnIndex("name"));
				}
				intent.putExtra("account_id", accountId);
				intent.putExtra("account_name", accountName);
				// The bounds are parsed with the same format choice that wrote them into the
				// fields.
				final DateFormat df = "m/d".equals(app.defaultPreferences.getString(activity.getString(2131821184), "m/d"))
						? Util.usDateFormat : Util.dayFirstDateFormat;
				long start = 0;
				long end = 0;
				try {
					// Only ParseException is caught, so a bound left empty or unparseable stays at
					// 0.
					start = df.parse(startDate.getText().toString()).getTime();
				} catch (ParseException e) {
					// no start bound
				}
				try {
					end = df.parse(endDate.getText().toString()).getTime();
				} catch (ParseException e) {
					// no end bound
				}
				// Bounds given the wrong way round are swapped.
				if (start > 0 && end > 0 && end < start) {
					final long swap = start;
					start = end;
					end = swap;
				}
				intent.putExtra("start_date", start);
				intent.putExtra("end_date", end);
				// Tells the history screen whether the advanced section was open when the search
				// ran.
				intent.putExtra("adv_search", searchDialog.findViewById(R.id.search_advanced_fields).getVisibility() == View.VISIBLE);
				activity.startActivity(intent);
			}
		});
		return searchDialog;
	}
	
}
