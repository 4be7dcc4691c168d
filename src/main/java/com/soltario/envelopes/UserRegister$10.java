package com.soltario.envelopes;

import android.content.DialogInterface;

/**
 * Decline button of terms dialog 104. It only closes the dialog, so nothing is registered.
 */
class UserRegister$10 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    public UserRegister$10() {}
}
