package com.soltario.envelopes;

import android.content.DialogInterface;

/**
 * Dismiss button of dialog 107, for an invalid email address.
 */
class UserRegister$12 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    public UserRegister$12() {}
}
