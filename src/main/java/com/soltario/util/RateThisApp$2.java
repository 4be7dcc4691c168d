package com.soltario.util;

import android.app.Dialog;
import android.view.View;

class RateThisApp$2 implements View.OnClickListener {
        public RateThisApp$2(final RateThisApp owner, final Dialog prefsDialog) {
            this.owner = owner;
            this.prefsDialog = prefsDialog;
        }

        @Override
        public final void onClick(final View v) {
            // Only moves the show date delayDays ahead. No flag is set, so the popup can return
            // later.
            owner.delayUtil.storeDelayDate("delay_show_rate", owner.delayDays);
            prefsDialog.dismiss();
        }

        public final Dialog prefsDialog;
        public final RateThisApp owner;
    }
