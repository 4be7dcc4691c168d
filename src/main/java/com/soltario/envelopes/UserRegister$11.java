package com.soltario.envelopes;

import android.content.DialogInterface;

class UserRegister$11 implements DialogInterface.OnClickListener {
    public final UserRegister userRegister;

    public UserRegister$11(UserRegister userRegister) {
        this.userRegister = userRegister;
    }

    /**
     * Accept button of terms dialog 104. The form already passed validation, so registration
     * starts directly.
     */
    public final void onClick(DialogInterface dialog, int which) {
        this.userRegister.startRegistration();
        dialog.cancel();
    }
}
