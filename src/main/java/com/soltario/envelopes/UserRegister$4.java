package com.soltario.envelopes;

import android.view.View;

class UserRegister$4 implements View.OnClickListener {
    public final UserRegister userRegister;

    public UserRegister$4(UserRegister userRegister) {
        this.userRegister = userRegister;
    }

    /**
     * "Later" button. It needs the terms checkbox or an earlier agreement; otherwise dialog 105
     * asks first.
     */
    public final void onClick(View v) {
        UserRegister userRegister = this.userRegister;
        if ((!userRegister.termsCheckBox.isChecked()) && (!userRegister.app.appPreferences.getBoolean("agree_tos", false))) {
            userRegister.showDialog(105);
        } else {
            userRegister.goToMainScreen();
        }
    }
}
