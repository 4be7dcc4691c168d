/*
 * Click handler for a cancel button: any click dismisses the dialog given at construction,
 * whichever view was clicked.
 */
package com.soltario.envelopes;

import android.app.Dialog;
import android.view.View;

/**
 * Dismisses the current dialog.
 */
class CancelButtonClickListener implements View.OnClickListener {
    
    private final Dialog dialog;

    public CancelButtonClickListener(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) { dialog.dismiss(); }

}
