/*
 * Click handler for the login dialog's login button. When RESTClient reports the device online, it
 * joins two string resources into the login URL, swaps the dialog for dialog 101 and starts a
 * LoginThread, which reads the dialog's fields; when offline, it shows dialog 106.
 */
package com.soltario.envelopes;

import android.app.Dialog;
import android.view.View;

import com.soltario.util.RESTClient;

/**
 * Starts the login procedure.
 */
class LoginButtonClickListener implements View.OnClickListener {
    
    private final FirstTime activity;
    private final Dialog dialog;
    
    public LoginButtonClickListener(FirstTime activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        
        if (RESTClient.isOnline(activity)) {
            String serverUrl;
            serverUrl = activity.getString(2131820546) + activity.getString(2131820932);
            dialog.dismiss();
            activity.showDialog(101);
            activity.new LoginThread(serverUrl, dialog).start();
        } else {
            dialog.dismiss();
            activity.showDialog(106);
        }
    }

}
