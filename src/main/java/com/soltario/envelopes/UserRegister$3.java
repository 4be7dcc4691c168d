package com.soltario.envelopes;

import android.view.View;

/**
 * Register button handler for first-time users. It takes the same validation path.
 */
class UserRegister$3 implements View.OnClickListener {
    public final UserRegister userRegister;

    public UserRegister$3(UserRegister userRegister) {
        this.userRegister = userRegister;
    }

    public final void onClick(View v) {
        UserRegister.validateAndRegister(this.userRegister);
    }
}
