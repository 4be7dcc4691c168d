package com.soltario.envelopes;

import android.content.DialogInterface;

/**
 * Dismiss button of the server email error dialogs 4001 to 4003.
 */
class UserRegister$7 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    public UserRegister$7() {}
}
