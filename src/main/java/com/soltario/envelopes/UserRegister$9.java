package com.soltario.envelopes;

import android.content.DialogInterface;

class UserRegister$9 implements DialogInterface.OnClickListener {

    public final UserRegister userRegister;

    public UserRegister$9(UserRegister userRegister) {
        this.userRegister = userRegister;
    }

    /**
     * Accept button of dialog 105. goToMainScreen stores the agreement and skips registration.
     */
    public final void onClick(DialogInterface dialog, int which) {
        this.userRegister.goToMainScreen();
        dialog.cancel();
    }
}
