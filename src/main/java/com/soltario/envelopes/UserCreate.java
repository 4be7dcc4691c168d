/*
 * Runs the household sign-up screen, which has two paths. The save button checks the full form.
 * The later button only needs the terms box ticked. Either path shows a progress dialog and starts
 * a RegisterThread, which posts key-value pairs to the register URL through RESTClient and, when
 * the reply has both household fields, writes them to the shared settings. The thread then sends a
 * message to mHandler with a status code, where zero means success and any other value is a dialog
 * id. On the UI thread the handler dismisses the spinner and either opens SignupSuccess or shows
 * that dialog.
 */
package com.soltario.envelopes;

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
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCreate extends EEBAActivity {
	private EditText mHousehold;
	private EditText mEmail;
	private EditText mPassword;
	private EditText mRepeatPassword;
	private CheckBox mTerms;
	private CheckBox mOptIn;
	
	/**
	 * Message ids tell mHandler which registration path finished; the message's arg1 carries the
	 * status code.
	 */
	protected static final int MSGID_REGISTER_DONE = 100;
	protected static final int MSGID_GHOST_REGISTER_DONE = 110;
	
	/**
	 * These dialog ids double as the error codes RegisterThread reports, so the handler passes a
	 * status straight to showDialog. CONNECTION_ERR covers network, protocol and JSON failures and
	 * a missing reply. MYSQL_ERR is the fallback when the reply has neither the household fields
	 * nor an error field.
	 */
	protected static final int DIALOG_VALIDATE_ERR = 100;
	protected static final int DIALOG_MYSQL_ERR = 101;
	protected static final int DIALOG_DUPLICATE_HOUSEHOLD_ERR = 102;
	protected static final int DIALOG_SPINNER = 103;
	protected static final int DIALOG_TOS_REQUIRED_ERR = 104;
	protected static final int DIALOG_CONNECTION_ERR = 666;
	
	/**
	 * A Handler built with no Looper binds to the thread that creates the activity, the UI thread.
	 * RegisterThread posts here so dialog and activity changes happen on that thread.
	 */
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int errcode;
			switch (msg.what) {
			case MSGID_REGISTER_DONE:
				errcode = msg.arg1;
				// Zero means the thread got the household fields; any other value is used as the
				// dialog id to show.
				if (0 == errcode) {
					callDismissDialog(DIALOG_SPINNER);
					eebaApplication.showToast(R.string.toast_user_saved);
					Intent intent = new Intent();
			    	intent.setClass(UserCreate.this, SignupSuccess.class);
			    	intent.putExtra("REGISTER", "NOW");
			    	startActivity(intent);
			    	// The full registration closes this screen at once. The later path below
			    	// instead waits for SignupSuccess to return through onActivityResult.
			    	finish();
				} else {
					callDismissDialog(DIALOG_SPINNER);
					showDialog(errcode);
				}
				break;
			case MSGID_GHOST_REGISTER_DONE:
				errcode = msg.arg1;
				if (0 == errcode) {
					callDismissDialog(DIALOG_SPINNER);
					Intent intent = new Intent();
			    	intent.setClass(UserCreate.this, SignupSuccess.class);
			    	intent.putExtra("REGISTER", "LATER");
			    	// onActivityResult does not check this request code; any RESULT_OK result
			    	// closes this screen.
			    	startActivityForResult(intent, 12);
				} else {
					callDismissDialog(DIALOG_SPINNER);
					showDialog(errcode);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_bar_household_create);
        setContentView(R.layout.user_create);
        
        menuHandler.setHelpPage(3);
        
        mHousehold = (EditText) findViewById(R.id.household);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mRepeatPassword = (EditText) findViewById(R.id.repeatpassword);
        mTerms = (CheckBox) findViewById(R.id.terms);
        mOptIn = (CheckBox) findViewById(R.id.optin);
        
        TextView t = (TextView)findViewById(R.id.termsLink);  
        t.setMovementMethod(LinkMovementMethod.getInstance());
        
        Button saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// save returns true once validation passes and the thread has started, so
            	// RESULT_OK is set before the server replies. Server failures arrive later through
            	// mHandler.
            	if (save()) {
            		setResult(RESULT_OK, null);
    			} else {
    				showDialog(DIALOG_VALIDATE_ERR);
    			}
            }
        });
        Button laterButton = (Button)findViewById(R.id.later);
        laterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	// registerLater fails only when the terms box is unchecked.
            	if (registerLater()) {
            		setResult(RESULT_OK, null);
    			} else {
    				showDialog(DIALOG_TOS_REQUIRED_ERR);
    			}
            }
        });
        
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Ends this screen when SignupSuccess, opened on the register-later path, returns
    	// RESULT_OK.
    	if (resultCode == RESULT_OK) {
    		finish();
    	}
    }

    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog d;
        switch(id) {
        case DIALOG_VALIDATE_ERR:
        	builder.setIcon(R.drawable.alert_dialog_icon)
        	       .setTitle(R.string.incomplete_data)
        	       .setMessage(R.string.complete_user_form)
        	       .setCancelable(false)
        	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert = builder.create();
            d = alert;
            break;
        case DIALOG_MYSQL_ERR:
        	builder.setIcon(R.drawable.alert_dialog_icon)
        	       .setTitle(R.string.server_error_title)
        	       .setMessage(R.string.server_error_message)
        	       .setCancelable(false)
        	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert2 = builder.create();
            d = alert2;
            break;
        case DIALOG_DUPLICATE_HOUSEHOLD_ERR:
        	builder.setIcon(R.drawable.alert_dialog_icon)
        	       .setTitle(R.string.duplicate_household_title)
        	       .setMessage(R.string.duplicate_household)
        	       .setCancelable(false)
        	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert3 = builder.create();
            d = alert3;
        	break;
        case DIALOG_CONNECTION_ERR:
        	builder.setIcon(R.drawable.alert_dialog_icon)
     	       .setTitle(R.string.connection_error)
     	       .setMessage(R.string.not_connected)
     	       .setCancelable(false)
     	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                         dialog.cancel();
                    }
                });
            AlertDialog alert4 = builder.create();
            d = alert4;
            break;
        case DIALOG_SPINNER:
        	// Shown while RegisterThread runs; mHandler dismisses it before it navigates or shows
        	// an error.
        	ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.register_spinner_text));
            d = pd;
            break;
        case DIALOG_TOS_REQUIRED_ERR:
        	builder.setIcon(R.drawable.alert_dialog_icon)
        	       .setTitle(R.string.incomplete_data)
        	       .setMessage(R.string.tos_required_message)
        	       .setCancelable(false)
        	       .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                       }
                   });
            AlertDialog alert5 = builder.create();
            d = alert5;
            break;
        	default:
        		d = null;
        }
        return d;
    }
    
    /**
	 * Attempt to save the user setup to the mothership 
	 */
	protected boolean save()
    {
		boolean ok = true;
    	if (validated()) {
    		showDialog(DIALOG_SPINNER);
    		String url = getString(R.string.URL_BASE) + 
				getString(R.string.API_PATH) +
				getString(R.string.register_URL);
    		// Household and email are trimmed, but the password is sent as typed, which matches
    		// the untrimmed comparison in validated().
    		String householdName = mHousehold.getText().toString().trim();
    		String email = mEmail.getText().toString().trim();
    		String password = mPassword.getText().toString();
    		boolean optin = mOptIn.isChecked();
    		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
    		
    		// The thread gets plain copies of the values, so the network call reads no views off
    		// the UI thread.
    		RegisterThread t = new RegisterThread(url, householdName, email, password, optin, androidId);
    		t.start();
    	} else {
    		ok = false;
    	}
    	return ok;
    }
	
	/**
	 * Needs only the terms box. The null household name passed to the thread is what selects the
	 * anonymous request in run().
	 */
	protected boolean registerLater()
    {
		boolean ok = true;
    	if (!mTerms.isChecked()) {
    		ok = false;
    	} else {
    		showDialog(DIALOG_SPINNER);
    		String url = getString(R.string.URL_BASE) + 
				getString(R.string.API_PATH) +
				getString(R.string.register_URL);
    		String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID); 
    		
    		RegisterThread t = new RegisterThread(url, null, null, null, false, androidId);
    		t.start();
    	}
    	return ok;
    }
    
	/**
	 * Runs every check without stopping early, and any failure makes the result false. The checks
	 * cover household text, email, both password fields present and equal, and the terms box.
	 */
	protected boolean validated()
    {		
		//optimistic
		boolean validated = true;

		if (!Validate.hasText(mHousehold)) {
			validated = false;
		}
    	if (!Validate.isEmailAddress(mEmail, true)) {
    		validated = false;
    	}
    	if (!Validate.hasText(mPassword)) {
    		validated = false;
    	}

    	if (!Validate.hasText(mRepeatPassword)) {
    		validated = false;
    	}
    	// The raw texts are compared, so trailing spaces must match as well.
    	if (!mPassword.getText().toString().equals(mRepeatPassword.getText().toString())) {
    		validated = false;
    	}
    	if (!mTerms.isChecked()) {
    		validated = false;
    	}
    	
    	return validated;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	return true;
    }
    
    /**
     * Carries one registration request. A null householdName marks the register-later path.
     */
    private class RegisterThread extends Thread {
    	String url;
		String householdName;
		String email;
		String password;
		boolean optin;
		String androidId;
		
		public RegisterThread(String url, String householdName,
				String email, String password, 
				boolean optin, String androidId) {
			super();
			this.url = url;
			this.householdName = householdName;
			this.email = email;
			this.password = password;
			this.optin = optin;
			this.androidId = androidId;
		}

		@Override
    	public void run() {
    		int status = 0;    		
    		Message msg;
    		int messageType;
    		// The stored budget period, or "M1" if none is stored, is sent on both paths.
    		String budgetPeriod = eebaApplication.settings.getString("budget_period", "M1");
    		Map<String, String> kvPairs = new HashMap<String, String>();
    		kvPairs.put("android_id", androidId);
    		boolean thisClass = false;
    		
    		if (householdName != null) {
    			kvPairs.put("username", householdName);
    			kvPairs.put("email", email);
    			kvPairs.put("password", password);
    			if (optin) {
    				kvPairs.put("optin", "1");
        		} else {
        			kvPairs.put("optin", "0");
        		}
    			kvPairs.put("budget_period", budgetPeriod);
    			messageType = MSGID_REGISTER_DONE;
    			thisClass = true;
    		} else {
    			//launched from "register later" button
    			kvPairs.put("unregistered", "1");
    			kvPairs.put("budget_period", budgetPeriod);
    			messageType = MSGID_GHOST_REGISTER_DONE;
    			// Overwrites the field so that household_name in settings reads "unregistered" for
    			// anonymous accounts.
    			householdName = "unregistered";
    			thisClass = false;
    		}
    		
            try {
            	HttpResponse resp = RESTClient.doPost(url, kvPairs);
    			JSONObject json = RESTClient.decodeJSONResponse(resp);
    			if (null != json) {
    				// Empty defaults mean success needs both values present and non-empty. If
    				// getString throws, the status set in the catch is always replaced below,
    				// because at least one value is still empty.
    				String household_id = "";
        			String household_login = "";
        			try {
        				household_id = json.getString("household_uuid");
        				household_login = json.getString("household_login");
        			} catch (JSONException e) {
        				status = json.optInt("error");
        			}
        			if (!"".equals(household_id) && !"".equals(household_login)) {
    				
        				// Written only on success. is_registered is true for the full registration
        				// and false for the later path, and first_time_user is cleared either way.
        				SharedPreferences.Editor editor = eebaApplication.settings.edit();
        				editor.putString("household_uuid", household_id);
        				editor.putString("household_name", householdName);
        				editor.putString("household_login",household_login);
        				editor.putBoolean("first_time_user", false);
        				editor.putBoolean("is_registered", thisClass);
        				editor.commit(); 
        			} else {
        				// The server's error number becomes the dialog id; with no error field it
        				// falls back to DIALOG_MYSQL_ERR (101).
        				status = json.optInt("error", DIALOG_MYSQL_ERR);
        			}
    			} else {
    				// A reply that decodes to null is treated like a network failure (666).
    				status = DIALOG_CONNECTION_ERR;
    			}
            } catch (ClientProtocolException e) {
            	status = DIALOG_CONNECTION_ERR;    	            
        	} catch (IOException e) {
        		status = DIALOG_CONNECTION_ERR;
        	} catch (JSONException e) {
        		status = DIALOG_CONNECTION_ERR;
        	}
        	// A message is sent after every handled outcome, so the handler always gets to dismiss
        	// the spinner.
        	msg = Message.obtain();
            msg.what = messageType;
            msg.arg1 = status;
            mHandler.sendMessage(msg);
    	}
    }
    
  //dummy up search for now
  	@Override
  	public boolean onSearchRequested() {
  		// Returning false launches no search UI.
  		return false;
  	}
}
