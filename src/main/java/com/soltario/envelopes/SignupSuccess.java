/*
 * Confirmation screen shown after signup or registration. onCreate closes the activity this one
 * started with request code 1001, sets RESULT_OK and wires the OK button. onResume chooses the
 * title, balloon text and help items from the "REGISTER" extra, and onNewIntent keeps a later
 * intent so that choice follows it.
 */
package com.soltario.envelopes;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignupSuccess extends EEBAActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Closes the activity this one started for result with request code 1001, if it is still
        // running.
        finishActivity(1001);
        setTitle(R.string.signup_success);
        setContentView(R.layout.signup_success);

        // Set at creation, so the caller receives RESULT_OK however this screen closes.
        setResult(RESULT_OK);

        Button save = (Button) findViewById(R.id.save);

        save.setOnClickListener(new OkClickListener(this));
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the main screen, without the clear-top flag that OK uses, and finishes this
        // screen.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.setClass(SignupSuccess.this,MainScreenActivity.class);
            startActivity(intent);
            finish();

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Without setIntent, getIntent would keep returning the first intent, and onResume would
        // ignore the new "REGISTER" value.
        setIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        String mode = getIntent().getStringExtra("REGISTER");
        // Each branch clears the content before refilling it, so repeated resumes do not stack
        // help items. "LATER" adds the unregistered items before the common success items.
        if ("LATER".equals(mode)) {
            LinearLayout content = (LinearLayout) findViewById(R.id.signup_success_content);
            content.removeAllViews();
            setTitle(R.string.signup_success_later);
            TextView balloon = (TextView) findViewById(R.id.signup_success_balloon);
            balloon.setText(R.string.success_balloon_later);
            populateHelpText(content, R.array.signup_unregistered);
            populateHelpText(content, R.array.signup_success);
        } else if ("COMPLETE".equals(mode)) {
            LinearLayout content = (LinearLayout) findViewById(R.id.signup_success_content);
            content.removeAllViews();
            setTitle(R.string.register_success);
            TextView balloon = (TextView) findViewById(R.id.signup_success_balloon);
            balloon.setText(R.string.success_balloon_registered);
            populateHelpText(content, R.array.signup_success);
        } else {
            LinearLayout content = (LinearLayout) findViewById(R.id.signup_success_content);
            content.removeAllViews();
            setTitle(R.string.signup_success);
            TextView balloon = (TextView) findViewById(R.id.signup_success_balloon);
            balloon.setText(R.string.success_balloon);
            populateHelpText(content, R.array.signup_success);
        }
    }

    static class OkClickListener implements View.OnClickListener {
        public final SignupSuccess activity;

        public OkClickListener(SignupSuccess signupsuccess) {
            activity = signupsuccess;
        }

        @Override
        public final void onClick(View v) {
            // With "REDIRECT" true, OK only finishes and returns to the caller. Otherwise it opens
            // the main screen with clear-top, which closes the activities above that screen if it
            // is already in the task.
            if (!activity.getIntent().getBooleanExtra("REDIRECT", false)) {
                Intent intent = new Intent(activity, MainScreenActivity.class);
                intent.putExtra("newly_registered", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
            }
            activity.finish();
        }
    }
}
