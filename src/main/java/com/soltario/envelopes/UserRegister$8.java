package com.soltario.envelopes;

import android.content.DialogInterface;

/**
 * Decline button of terms dialog 105. The user stays on this form.
 */
class UserRegister$8 implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
    public UserRegister$8() {}
}
