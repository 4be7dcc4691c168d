package com.soltario.envelopes;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Opens the about screen on the Menu key, dismisses the dialog on the Back key
 * and consumes the Search key.
 */
class FirstTimeDialogKeyListener implements DialogInterface.OnKeyListener {
    
    private final FirstTime activity;
    
    public FirstTimeDialogKeyListener(FirstTime activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.startActivityForResult(new Intent(activity, AboutEEBAActivity.class), 1);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();
            return true;
        }
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }

}
