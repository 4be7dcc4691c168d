package com.soltario.envelopes;

import android.content.DialogInterface;

/**
 * Dismiss button of dialog 100, for empty or unequal passwords.
 */
class UserRegister$6 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    public UserRegister$6() {}
}
