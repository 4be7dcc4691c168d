package com.soltario.util;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

class RateThisApp$3 implements View.OnClickListener {
        public RateThisApp$3(final RateThisApp owner, final Dialog prefsDialog) {
            this.owner = owner;
            this.prefsDialog = prefsDialog;
        }

        @Override
        public final void onClick(final View v) {
            final SharedPreferences.Editor editor = owner.prefs.edit();
            // Stays declined only until the next version change, when shouldShowRatePopup resets
            // this flag.
            editor.putBoolean("declined_to_rate", true);
            editor.commit();
            prefsDialog.dismiss();
        }

        public final Dialog prefsDialog;
        public final RateThisApp owner;
    }
