package com.soltario.envelopes;

import android.content.DialogInterface;

/**
 * Dismiss button of network error dialog 666, which also covers empty replies.
 */
class UserRegister$5 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    public UserRegister$5() {}
}
