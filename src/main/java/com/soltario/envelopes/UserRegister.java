/*
 * Runs the sign-up screen: it collects an email, a password typed twice and two check boxes, then
 * validateAndRegister either shows a numbered alert dialog or posts the form to a web service on a
 * RegisterThread. The thread reports one error code through registerHandler, where 0 means success
 * and any other value is shown as the dialog whose id equals it. Shared preferences carry state
 * between launches: did_show_register_prompt switches the layout to the returning-user form and
 * hides Later, and agree_tos hides the terms link and skips the terms check. The static shown
 * field, set in onResume and cleared in onDestroy, lets the reply reach whichever instance is
 * open.
 */
package com.soltario.envelopes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltario.util.RESTClient;
import com.soltario.util.Validate;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// Register an email address and set a password
public class UserRegister extends EEBAActivity {
    /** The register screen now shown; a rotation while a request runs replaces the one that sent it. */
    static UserRegister shown;

    /**
     * Public so that the static validateAndRegister and the listener classes can read the form
     * directly; they are assigned in onCreate, so any of them used earlier is still null.
     */
    public EditText emailField;
    public EditText passwordField;
    public EditText repeatPasswordField;
    public CheckBox termsCheckBox;
    public CheckBox optInCheckBox;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_create);
        TextView balloonField = (TextView) findViewById(R.id.user_create_balloon);
        balloonField.setText(R.string.registration_initial_msg);
        menuItemHandler.helpPage = 3;
        emailField = (EditText) findViewById(R.id.email);
        passwordField = (EditText) findViewById(R.id.password);
        repeatPasswordField = (EditText) findViewById(R.id.repeatpassword);
        termsCheckBox = (CheckBox) findViewById(R.id.terms);
        optInCheckBox = (CheckBox) findViewById(R.id.optin);

        // Once the terms have been agreed, here or through goToMainScreen, the whole terms block
        // is hidden and the terms check in validateAndRegister is skipped.
        if (this.app.appPreferences.getBoolean("agree_tos", false)) {
            findViewById(R.id.tos_container).setVisibility(View.GONE);
        } else {
            TextView termsLink = (TextView) findViewById(R.id.termsLink);
            termsLink.setMovementMethod(LinkMovementMethod.getInstance());
            // The link target is the protocol, host and terms path strings joined in that order,
            // and LinkMovementMethod set above makes the anchor open when tapped.
            termsLink.setText(Html.fromHtml("<a href=\"" + getString(R.string.protocol) + getString(R.string.host)
                    + getString(R.string.terms_url) + "\">" + getString(R.string.termsOfService) + "</a>"));
        }

        Button registerButton = (Button) findViewById(R.id.save);
        // A returning user, one who has passed through goToMainScreen or a successful
        // registration, gets a full-width Register button, the returning-user message and no
        // footer arrow or strut.
        if (this.app.appPreferences.getBoolean("did_show_register_prompt", false) == true) {
            registerButton.setText(R.string.form_button_register);
            registerButton.setGravity(Gravity.CENTER);
            registerButton.setPadding(0, 0, 0, 0);
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            registerButton.setLayoutParams(param);
            registerButton.setOnClickListener(new ReturningUserRegisterClickListener(this));
            TextView registerTextField = (TextView) findViewById(R.id.user_create_balloon);
            registerTextField.setText(R.string.registration_msg);
            findViewById(R.id.footer_next_image).setVisibility(View.GONE);
            findViewById(R.id.strut).setVisibility(View.GONE);
        } else {
            registerButton.setOnClickListener(new FirstTimeRegisterClickListener(this));
        }

        // Later is offered only on the first pass; returning users must register or leave.
        View laterButton = (Button) findViewById(R.id.later);
        if (this.app.appPreferences.getBoolean("did_show_register_prompt", false) == true) {
            laterButton.setVisibility(View.GONE);
        } else {
            laterButton.setOnClickListener(new LaterClickListener(this));
        }
    }

    @Override
    public final boolean onSearchRequested() {
        return false;
    }

    @Override
    public final void onResume() {
        super.onResume();
        setTitle(R.string.form_title_register);
        // Set on every resume, not in onCreate, so a recreated screen takes over before a pending
        // reply arrives.
        shown = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shown == this) {
            shown = null;
        }
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        // Before the register prompt has been completed, key code 4 is reported as unhandled and
        // never reaches the superclass, so the activity's default handling of that key does not
        // run.
        if (event.getKeyCode() == 4) {
            if (this.app.appPreferences.getBoolean("did_show_register_prompt", false) == false) {
                return false;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Checks run in a fixed order and stop at the first failure: passwords, then email pattern,
     * then terms; only when all pass does registration start.
     */
    public static void validateAndRegister(UserRegister userForm) {
        boolean passwordFilled = Validate.checkNotEmpty(userForm.passwordField);
        // True only when both password fields are non-empty.
        boolean bothFilled = !Validate.checkNotEmpty(userForm.repeatPasswordField) ? false : passwordFilled;
        // A blank password and a blank repeat compare equal, so the non-empty test is what catches
        // them; both cases show the same mismatch dialog 100, even when the email is also invalid.
        if (!userForm.passwordField.getText().toString().equals(userForm.repeatPasswordField.getText().toString()) || !bothFilled) {
            userForm.showDialog(100);
            return;
        } else if (!Validate.checkPattern(userForm.emailField)) {
            userForm.showDialog(107);
            return;
        } else if (!(userForm.app.appPreferences.getBoolean("did_show_register_prompt", false)) && (!userForm.termsCheckBox.isChecked())
                && (!userForm.app.appPreferences.getBoolean("agree_tos", false))) {
            // Terms are demanded only on the first pass, with the box unchecked and no earlier
            // agreement; accepting in dialog 104 starts registration directly without rechecking
            // the form.
            userForm.showDialog(104);
            return;
        } else {
            userForm.startRegistration();
        }
    }

    /**
     * Marks the prompt as shown and the terms as agreed before leaving, so the next onCreate
     * builds the returning-user form and hides the terms block.
     */
    public final void goToMainScreen() {
        SharedPreferences.Editor editor = this.app.appPreferences.edit();
        editor.putBoolean("did_show_register_prompt", true);
        editor.putBoolean("agree_tos", true);
        editor.commit();
        // newly_registered is set to true on this path even though no registration took place,
        // since the Later route also ends here.
        Intent mainIntent = new Intent(this, MainScreenActivity.class);
        mainIntent.putExtra("newly_registered", true);
        mainIntent.setFlags(67108864);
        startActivity(mainIntent);
        finish();
    }

    /**
     * Result OK is set before the request is sent, so a caller sees it even if registration later
     * fails and the screen stays open.
     */
    public final void startRegistration() {
        setResult(Activity.RESULT_OK);
        showDialog(103);
        // The URL is the webservice host, scheme and registration path strings concatenated in
        // that order, with the client version appended as a query parameter.
        String urlString = getString(R.string.webservice_host) + (getString(R.string.webservice_scheme) + getString(R.string.webservice_new_registration));
        final String concat = urlString.concat("?cltVersion=180");
        // Only the email is trimmed; the password is sent exactly as typed.
        String emailString = emailField.getText().toString().trim();
        final String username = emailString;
        String passwordString = passwordField.getText().toString();
        final String str = passwordString;
        boolean wantsUpdates = optInCheckBox.isChecked();
        final boolean z = wantsUpdates;
        final String androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        // The trimmed email is passed as both the username and the email parameter.
        new RegisterThread(concat, username, username, str, z, androidId).start();
    }

    /**
     * Inner (non-static) thread, so it reaches the activity that started it through
     * UserRegister.this for preferences and its handler.
     */
    public class RegisterThread extends Thread {
        public final String serviceUrl;
        public final boolean optIn;
        public final String username;
        public final String email;
        public final String password;
        public final String androidId;

        public RegisterThread(String url, String user, String email, String password, boolean optIn, String androidId) {
            this.serviceUrl = url;
            this.username = user;
            this.email = email;
            this.password = password;
            this.optIn = optIn;
            this.androidId = androidId;
        }

        @Override
        public final void run() {
            // register the email address with the server
            final String householdUUID = UserRegister.this.app.appPreferences.getString("household_uuid", "");
            // Budget settings default to MON and 1 when never saved; the household uuid defaults
            // to an empty string.
            final String budgetPeriod = UserRegister.this.app.appPreferences.getString("budget_period", "MON");
            final String budgetPeriodExtra = UserRegister.this.app.appPreferences.getString("budget_period_extra", "1");
            final HashMap<String, String> serviceParams = new HashMap<>();
            serviceParams.put("android_id", androidId);
            serviceParams.put("household_uuid", householdUUID);
            serviceParams.put("username", username);
            serviceParams.put("email", email);
            serviceParams.put("password", password);
            serviceParams.put("budget_period", budgetPeriod);
            serviceParams.put("budget_period_extra", budgetPeriodExtra);
            if (optIn) {
                serviceParams.put("optin", "1");
            } else {
                serviceParams.put("optin", "0");
            }

            // 666 stays the result for an empty response, a failed post or unparsable JSON, and it
            // is also the id of the network-error dialog.
            int errorCode = 666;
            try {
                String jsonResult = RESTClient.post(this.serviceUrl, serviceParams);
                if (!jsonResult.equals("")) {
                    JSONObject jsonObj = new JSONObject(jsonResult);
                    String UID = "";
                    try {
                        // Example: a reply of {"error":4002} has no household_uuid, so getString
                        // throws, the code becomes 4002 and later shows the email-error dialog.
                        UID = jsonObj.getString("household_uuid");
                        errorCode = 0;
                    } catch (JSONException e) {
                        errorCode = jsonObj.optInt("error");
                    }

                    // A reply with household_uuid present but empty set the code to 0 above, so it
                    // is reset here: optInt falls back to 666 when no error field exists.
                    if (!"".equals(UID)) {
                        SharedPreferences.Editor editor = UserRegister.this.app.appPreferences.edit();
                        editor.putString("household_uuid", UID);
                        // The household name is the part of the username before the at sign, so
                        // name@host gives name.
                        editor.putString("household_name", username.substring(0, username.indexOf("@")));
                        editor.putBoolean("first_time_user", false);
                        editor.putBoolean("is_registered", true);
                        editor.commit();
                    } else {
                        errorCode = jsonObj.optInt("error", 666);
                    }
                }
            } catch (IOException ioe) {
            } catch (JSONException e) {
            }

            // The result goes through the handler rather than touching views here, since this runs
            // off the UI thread.
            Message msg = Message.obtain();
            msg.what = 100;
            msg.arg1 = errorCode;
            registerHandler.sendMessage(msg);
        }
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so messages are
     * handled on the thread that built the activity, the UI thread.
     */
    public final Handler registerHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // The answer goes to the register screen now shown, which after a rotation is not the
            // one that sent the request; with none left open, there is nothing to show.
            final UserRegister screen = shown;
            // Only message 100 is acted on; it still calls super afterwards in every case.
            if (msg.what == 100 && screen != null) {
                int errorCode = msg.arg1;
                if (errorCode == 0) {
                    screen.removeDialogSafely(103);
                    screen.app.showToast(R.string.registration_save_success);
                    SharedPreferences.Editor editor = screen.app.appPreferences.edit();
                    editor.putBoolean("did_show_register_prompt", true);
                    editor.putBoolean("agree_tos", true);
                    editor.commit();
                    // Copying the screen's own intent keeps its extras for SignupSuccess, which
                    // also gets REGISTER set to COMPLETE.
                    Intent intent = new Intent(screen.getIntent());
                    intent.setClass(screen, SignupSuccess.class);
                    intent.putExtra("REGISTER", "COMPLETE");
                    screen.startActivity(intent);
                    screen.finish();
                } else {
                    screen.removeDialogSafely(103);
                    // The server's error code is used as the dialog id; 4001 to 4003 and 666 have
                    // dialogs below, and any other value reaches the default branch.
                    screen.showDialog(errorCode);
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public final Dialog onCreateDialog(int id, Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert;
        // Dialog ids come from validateAndRegister, startRegistration, LaterClickListener and the
        // error codes relayed by registerHandler.
        switch(id) {
        case 107:
            builder.setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_invalid_form_data).setMessage(R.string.dialog_msg_invalid_form_data)
            .setCancelable(false)
            .setNegativeButton(R.string.dialog_cancel, new InvalidEmailCancelClickListener());
            AlertDialog alert2 = builder.create();
            return alert2;
        // Three server error codes share the same email-error dialog.
        case 4001:
        case 4002:
        case 4003:
            builder.setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.dialog_title_invalid_form_data).setMessage(R.string.dialog_email_error_msg)
            .setCancelable(false)
            .setNegativeButton(R.string.dialog_cancel, new EmailErrorCancelClickListener());
            AlertDialog alert3 = builder.create();
            return alert3;
        case 666:
            builder.setIcon(R.drawable.ic_dialog_alert).setTitle(R.string.dialog_network_error_title).setMessage(R.string.dialog_network_error_msg)
            .setCancelable(false)
            .setNegativeButton(R.string.dialog_cancel, new NetworkErrorCancelClickListener());
            AlertDialog alert4 = builder.create();
            return alert4;
        // Shown by startRegistration and removed by registerHandler once a reply arrives.
        case 103:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.registration_saving_status));
            return dialog;
        case 100:
            builder.setIcon(2131230914).setTitle(2131820911).setMessage(R.string.dialog_msg_password_mismatch)
            .setCancelable(false)
            .setNegativeButton(R.string.dialog_cancel, new PasswordMismatchCancelClickListener());
            AlertDialog alert6 = builder.create();
            return alert6;
        case 104:
            builder.setIcon(R.drawable.ic_dialog_info).setTitle(R.string.dialog_title_accept_terms).setMessage(R.string.dialog_msg_accept_terms).setCancelable(false)
            .setPositiveButton(R.string.dialog_positive_button, new RegisterTermsAcceptClickListener(this))
            .setNegativeButton(R.string.dialog_negative_button, new RegisterTermsDeclineClickListener());
            alert = builder.create();
            // show() runs before the message view is looked up, so the dialog has built its
            // content and the view exists; the movement method then makes links in the terms
            // message tappable.
            alert.show();
            TextView message = (TextView) alert.findViewById(android.R.id.message);
            message.setMovementMethod(LinkMovementMethod.getInstance());
            return alert;
        case 105:
            builder.setTitle(R.string.dialog_title_accept_terms).setMessage(R.string.dialog_msg_accept_terms).setCancelable(false)
            .setIcon(R.drawable.ic_dialog_info)
            .setPositiveButton(R.string.dialog_positive_button, new LaterTermsAcceptClickListener(this))
            .setNegativeButton(R.string.dialog_negative_button, new LaterTermsDeclineClickListener());
            alert = builder.create();
            alert.show();
            TextView message2 = (TextView) alert.findViewById(android.R.id.message);
            message2.setMovementMethod(LinkMovementMethod.getInstance());
            return alert;
        // Ids with no dialog, including unrecognised server error codes, yield null.
        default:
            return null;
        }
    }

    /**
     * Used for the returning-user form; it behaves the same as FirstTimeRegisterClickListener, and
     * the two differ only in which layout branch of onCreate attaches them.
     */
    static class ReturningUserRegisterClickListener implements View.OnClickListener {
        public final UserRegister userRegister;

        public ReturningUserRegisterClickListener(UserRegister userRegister) {
            this.userRegister = userRegister;
        }

        public final void onClick(View v) {
            UserRegister.validateAndRegister(this.userRegister);
        }
    }

    static class FirstTimeRegisterClickListener implements View.OnClickListener {
        public final UserRegister userRegister;

        public FirstTimeRegisterClickListener(UserRegister userRegister) {
            this.userRegister = userRegister;
        }

        public final void onClick(View v) {
            UserRegister.validateAndRegister(this.userRegister);
        }
    }

    static class LaterClickListener implements View.OnClickListener {
        public final UserRegister userRegister;

        public LaterClickListener(UserRegister userRegister) {
            this.userRegister = userRegister;
        }

        public final void onClick(View v) {
            UserRegister userRegister = this.userRegister;
            // Leaving without registering still requires the terms: with the box unchecked and no
            // earlier agreement, dialog 105 asks first; otherwise the user goes straight to the
            // main screen.
            if ((!userRegister.termsCheckBox.isChecked()) && (!userRegister.app.appPreferences.getBoolean("agree_tos", false))) {
                userRegister.showDialog(105);
            } else {
                userRegister.goToMainScreen();
            }
        }
    }

    /**
     * This and the other cancel-only listeners close their dialog and leave the form as it was for
     * correction.
     */
    static class NetworkErrorCancelClickListener implements DialogInterface.OnClickListener {
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
        public NetworkErrorCancelClickListener() {}
    }

    static class PasswordMismatchCancelClickListener implements DialogInterface.OnClickListener {
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
        public PasswordMismatchCancelClickListener() {}
    }

    static class EmailErrorCancelClickListener implements DialogInterface.OnClickListener {
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
        public EmailErrorCancelClickListener() {}
    }

    static class LaterTermsDeclineClickListener implements DialogInterface.OnClickListener {
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
        public LaterTermsDeclineClickListener() {}
    }

    static class LaterTermsAcceptClickListener implements DialogInterface.OnClickListener {

        public final UserRegister userRegister;

        public LaterTermsAcceptClickListener(UserRegister userRegister) {
            this.userRegister = userRegister;
        }

        /**
         * Accepting here counts as agreeing to the terms, because goToMainScreen stores agree_tos
         * before finishing this screen.
         */
        public final void onClick(DialogInterface dialog, int which) {
            this.userRegister.goToMainScreen();
            dialog.cancel();
        }
    }

    static class RegisterTermsDeclineClickListener implements DialogInterface.OnClickListener {
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
        public RegisterTermsDeclineClickListener() {}
    }

    static class RegisterTermsAcceptClickListener implements DialogInterface.OnClickListener {
        public final UserRegister userRegister;

        public RegisterTermsAcceptClickListener(UserRegister userRegister) {
            this.userRegister = userRegister;
        }

        /**
         * Starts registration without returning to validateAndRegister, relying on the checks that
         * already passed before dialog 104 was shown.
         */
        public final void onClick(DialogInterface dialog, int which) {
            this.userRegister.startRegistration();
            dialog.cancel();
        }
    }

    static class InvalidEmailCancelClickListener implements DialogInterface.OnClickListener {
        public final void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
        }
        public InvalidEmailCancelClickListener() {}
    }
}
