package com.soltario.envelopes;

import android.content.Intent;
import android.view.View;

class SignupSuccess$1 implements View.OnClickListener {
    public final SignupSuccess activity;

    public SignupSuccess$1(SignupSuccess signupsuccess) {
        activity = signupsuccess;
    }

    @Override
    public final void onClick(View v) {
        // With REDIRECT set, the activity just finishes and returns to its caller.
        if (!activity.getIntent().getBooleanExtra("REDIRECT", false)) {
            Intent intent = new Intent(activity, MainScreenActivity.class);
            intent.putExtra("newly_registered", true);
            // CLEAR_TOP closes any activities above an existing main screen instead of stacking a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        }
        activity.finish();
    }
}
