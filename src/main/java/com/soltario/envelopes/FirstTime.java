/*
 * Runs the entry screen, which offers either a new budget or a login, and carries out the login
 * round trip. Setup writes a pending household and step 1, then opens EditEnvelopesActivity;
 * onResume reopens it for steps 1 and 2 unless it has already started, and any RESULT_OK from a
 * child finishes this screen. Login goes from dialog 100 through LoginButtonClickListener to
 * LoginThread, which wipes preferences, posts the credentials and reports to messageHandler with
 * code 3, 4, 11 or 15. The handler closes dialog 101 and then either stores the household and
 * opens MainScreenActivity or shows another dialog.
 */
package com.soltario.envelopes;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltario.envelopes.manage.EditEnvelopesActivity;
import com.soltario.envelopes.sync.SyncService;
import com.soltario.util.RESTClient;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * First screen, offering to set up a new budget or to log in.
 */
public class FirstTime extends EEBAActivity {
    
    public Button registerButton;
    public Button loginButton;
    /**
     * Stops the setup activity from being launched twice, once from the button and again from
     * onResume.
     */
    public boolean setupStarted = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_time);

        TextView fullAppVersionInfo = (TextView) findViewById(R.id.fullAppVersionInfo);
        try {
            // 180 is also sent as client_version by LoginThread; a missing package only logs.
            fullAppVersionInfo.setText("Version " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName
                    + " (180)");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("tag", e.getMessage());
        }

        registerButton = (Button) findViewById(R.id.register);
        loginButton = (Button) findViewById(R.id.login);
        
        registerButton.setOnClickListener(new FirstTimeSetupClickListener(this));
        loginButton.setOnClickListener(new ShowLoginClickListener(this));
    }

    /**
     * Search is disabled on this screen.
     */
    @Override
    public boolean onSearchRequested() {
        // Returning true reports the search request as handled without opening search.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked, so RESULT_OK from either the setup activity or
        // AboutEEBAActivity closes this screen.
        if (resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
    
    public void showLoginDialog(View v) {
        // Marks the user as returning before the login dialog opens.
        SharedPreferences.Editor prefsEditor = app.appPreferences.edit();
        prefsEditor.putBoolean("first_time_user", false);
        prefsEditor.commit();
        
        showDialog(100);
    }
    
    public void startSetupBudgetActivity(View v) {
        SharedPreferences.Editor prefsEditor = app.appPreferences.edit();
    	// Step 1 with a PENDING household is the same state EEBAApplication.onCreate writes for
    	// envelopes without a household, so a new instance's onResume relaunches setup while the
    	// step stays at 1 or 2.
    	prefsEditor.putString("household_uuid", "PENDING");
    	prefsEditor.putInt("get_started_step", 1);
    	prefsEditor.putBoolean("first_time_user", true);
		// A new budget needs no API 26 upgrade
    	prefsEditor.putBoolean("upgraded_to_api26", true);
        prefsEditor.commit();

        setupStarted = true;

		startActivityForResult(new Intent(FirstTime.this, EditEnvelopesActivity.class), 1);
    }
        
    @Override
	protected Dialog onCreateDialog(int id, Bundle args) {
        // Only dialog 100 is built here, and every other id goes to dialogBuilder. The framework
        // keeps the built dialog, so it is created once and reset in onPrepareDialog.
        if (id != 100) {
            return dialogBuilder.createDialog(id, args);
        }
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.login_dialog);
        dialog.setTitle(2131820938);
        TextView forgotButton = (TextView) dialog.findViewById(R.id.forgot_button);
        forgotButton.setOnClickListener(new ForgotPasswordClickListener(this));
        Button loginButton = (Button) dialog.findViewById(R.id.login_button);
        Button cancelButton = (Button) dialog.findViewById(R.id.cancel_button);

        loginButton.setOnClickListener(new LoginButtonClickListener(this, dialog));
        cancelButton.setOnClickListener(new CancelButtonClickListener(dialog));
        dialog.setOnKeyListener(new FirstTimeDialogKeyListener(this));

        return dialog;
    }
 
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        case 100: {
            // Runs before every showing, so a login dialog reopened after a failed attempt starts
            // empty, with focus on the household field.
            EditText loginHousehold = (EditText) dialog.findViewById(R.id.login_household_name);
            EditText loginPassword = (EditText) dialog.findViewById(R.id.login_password);
            loginHousehold.setText("");
            loginPassword.setText("");
            loginHousehold.requestFocus();
        }
        break;

        default:
            break;
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add(0, Menu.FIRST+1, 0, 2131820993);
        item.setIcon(R.drawable.ic_menu_info_details);
        return true;
    }

    @Override
	protected void onResume() {
		super.onResume();
		
		// Check setup steps
		final int getStartedStep = app.appPreferences.getInt("get_started_step", 0);
		// Steps 1 and 2 mean setup is unfinished; 0 is written for a fresh install and 3 once
		// setup or login is done.
		if (!setupStarted && getStartedStep > 0 && getStartedStep < 3) {
			// Launch initial setup activity
			setupStarted = true;
			startActivityForResult(new Intent(this, EditEnvelopesActivity.class), 1);
		}
	}

	/**
	 * The field initializer binds this handler to the thread building the activity, the main
	 * thread, so LoginThread's results run where dialogs and views may be touched.
	 */
	public final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Login was refused without a device-limit reason, so the cleared login dialog reopens
            // with a message.
            case 4:
                removeDialogSafely(101);
                showDialog(100);
                app.showToast(2131821445);
                break;            
            case 3:
                // clearPreferences drops useAccounts to false first; writing use_accounts below
                // then fires accountsPrefsListener, which sets it from the server value.
                app.clearPreferences();
            	SharedPreferences.Editor editor = app.appPreferences.edit();
            	editor.putString("household_name", (String)msg.obj);
            	editor.putString("household_uuid", msg.getData().getString("household_uuid"));
            	editor.putBoolean("use_accounts", msg.getData().getBoolean("use_accounts"));
                editor.putBoolean("first_time_user", false);
                editor.putBoolean("is_registered", true);
                editor.putBoolean("did_show_register_prompt", true);
                // Step 3 means onResume no longer starts setup for this install.
                editor.putInt("get_started_step", 3);
                editor.commit();
                removeDialogSafely(101);
                // Sync account list
                Intent intent = new Intent(FirstTime.this, SyncService.class);
	    		// The first-sync extra is set before the service starts; the main screen then
	    		// opens and this screen finishes.
	    		intent.putExtra("com.soltario.envelopes.sync.SyncService.EXTRA_FIRST_SYNC", true);
	    		startService(intent);
                
                app.showToast(2131821446);
                Intent summaryIntent = new Intent(FirstTime.this, MainScreenActivity.class);
                startActivity(summaryIntent);
                finish();
                break;
            case 11:
                removeDialogSafely(101);
                try {
                    // BadTokenException is thrown when the activity's window is already gone, in
                    // which case the dialog is simply not shown.
                    showDialog(105);
                } catch (WindowManager.BadTokenException e) {
                    // Ignore
                }
                break;
            case 15:
                removeDialogSafely(101);
                SharedPreferences.Editor prefsEditor = app.appPreferences.edit();
                // arg1 carries limit_num from the response, stored before dialog 111 is shown.
                prefsEditor.putInt("device_limit", msg.arg1);
                prefsEditor.commit();
                showDialog(111);
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Constructed on the main thread so the dialog's fields are read there; run does the network
     * work on its own thread.
     */
    public class LoginThread extends Thread {
        public final String username, passwordHash;
        public final String serverUrlPath;

        public LoginThread(String serverUrl, Dialog dialog) {
            String password;
            
            EditText loginHousehold = (EditText) dialog.findViewById(R.id.login_household_name);
            EditText loginPassword = (EditText) dialog.findViewById(R.id.login_password);

            // The password is trimmed and hashed with MD5; only the hex digest is sent.
            password = loginPassword.getText().toString().trim();
            String hexString;

            try { 
                MessageDigest m = MessageDigest.getInstance("MD5"); 
                byte[] data = password.getBytes(); 
                m.update(data); 
                byte[] digest = m.digest(); 

                // Signum 1 keeps the 16 digest bytes positive. toString(16) drops leading zeros,
                // so the loop pads to 32 digits; for example, a digest starting with 0x0a gives 31
                // digits and gains one 0.
                BigInteger bi = new BigInteger(1,digest); 
                hexString = bi.toString(16); 

                while (hexString.length() < 32) { 
                    hexString = "0" + hexString; 
                } 
            } 
            catch (NoSuchAlgorithmException e) { hexString = null; } 

            passwordHash = hexString;
            // The dialog is already dismissed, but its views still hold the typed text.
            username = loginHousehold.getText().toString().trim();
            serverUrlPath = serverUrl;
        }
        
        @Override
        public void run() {
            try
            {
                Map<String, String> dropins = new HashMap<String, String>();
                dropins.put("username", username);
                dropins.put("password", passwordHash);
                dropins.put("android", "1");
                // ANDROID_ID, device model, OS release and client build 180 are sent with the
                // credentials.
                dropins.put("android_id",
                        Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                dropins.put("android_model", Build.MODEL);
                dropins.put("android_version", Build.VERSION.RELEASE);
                dropins.put("client_version", Integer.toString(180));
                try {
                    // If the package lookup fails, app_version is left out.
                    dropins.put("app_version",
                        Integer.toString(getPackageManager().getPackageInfo("com.soltario.envelopes", PackageManager.GET_ACTIVITIES).versionCode));
                } catch (PackageManager.NameNotFoundException e) { /* Pass */ }
                dropins.put("submit", "go");

                // Wipe database and preferences before logging in
                app.clearPreferences();
            	// Both the app store and the default store are emptied before the request is sent,
            	// so they end up cleared whatever the outcome.
            	SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(FirstTime.this).edit();
            	editor.clear();
            	editor.commit();
                
                Log.d("FirstTime", "wipeDatabase");
                dbAdapter.loadAll();

                String responseString = RESTClient.post(serverUrlPath, dropins);
                String uuid = "";
                String householdName = "";
                String reason = "";
                int deviceLimit = 0;
                boolean useAccounts = false;
                try
                {
                    // Missing fields fall back to optString's "", optInt's 0 and optBoolean's
                    // false, and those values select the branches below.
                    JSONObject jo = new JSONObject(responseString);
                    uuid = jo.optString("household_uuid");
                    householdName = jo.optString("preferred_name");
                    useAccounts = jo.optBoolean("use_accounts");
                    reason = jo.optString("reason");
                    deviceLimit = jo.optInt("limit_num");
                } catch (JSONException e) { 
                    Message message = Message.obtain();
                    message.what = 11;
                    messageHandler.sendMessage(message);
                    Log.e("FirstTime", e.getMessage(), e);
                    // Continues below and reports the failed login as well
                }

                // Any uuid means success (3); otherwise the reason over_device_limit gives 15 with
                // limit_num, and anything else is a refusal (4).
                if (!uuid.equals(""))
                {
                    Message message = Message.obtain();
                    message.what = 3;
                    Bundle data = new Bundle();
                    data.putString("household_uuid", uuid);
                    data.putBoolean("use_accounts", useAccounts);
                    message.setData(data);
                    message.obj = householdName;
                    messageHandler.sendMessage(message);
                } else if ("over_device_limit".equals(reason)) {
                    Message message = Message.obtain();
                    message.what = 15;
                    message.arg1 = deviceLimit;
                    messageHandler.sendMessage(message);
                } else {
                    Message message = Message.obtain();
                    message.what = 4;
                    messageHandler.sendMessage(message);
                }
                return;

            } catch (IOException e) {
                // A network failure posts only code 11.
                Message message = Message.obtain();
                message.what = 11;
                messageHandler.sendMessage(message);
                Log.e("FirstTime", e.getMessage(), e);
                return;
            }
        }        
    }
    
}
