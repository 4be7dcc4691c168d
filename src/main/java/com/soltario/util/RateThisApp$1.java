package com.soltario.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

class RateThisApp$1 implements View.OnClickListener {
        public RateThisApp$1(final RateThisApp owner, final Activity activity, final Dialog prefsDialog) {
            this.owner = owner;
            this.activity = activity;
            this.prefsDialog = prefsDialog;
        }

        @Override
        public final void onClick(final View v) {
            final Intent intent = new Intent(
                    Intent.ACTION_VIEW
                    , Uri.parse("market://details?id=" + activity.getPackageName()));
            activity.startActivity(intent);
            final SharedPreferences.Editor editor = owner.prefs.edit();
            editor.putBoolean("has_rated", true);
            editor.commit();
            prefsDialog.dismiss();
        }

        public final Activity activity;
        public final Dialog prefsDialog;
        public final RateThisApp owner;
    }
