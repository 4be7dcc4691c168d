package com.soltario.envelopes;

import android.view.View;

/**
 * Register button handler used once the register prompt has been shown.
 */
class UserRegister$2 implements View.OnClickListener {
    public final UserRegister userRegister;

    public UserRegister$2(UserRegister userRegister) {
        this.userRegister = userRegister;
    }

    public final void onClick(View v) {
        UserRegister.validateAndRegister(this.userRegister);
    }
}
