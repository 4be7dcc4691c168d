package com.soltario.util.dialogs;

import android.content.DialogInterface;

import com.soltario.envelopes.TransactionAdd;

class LocationPermissionDeniedDialogFragment$1
    implements android.content.DialogInterface.OnClickListener
{

    public final LocationPermissionDeniedDialogFragment fragment;

    public LocationPermissionDeniedDialogFragment$1(LocationPermissionDeniedDialogFragment locationpermissiondenieddialogfragment)
    {
        super();
        fragment = locationpermissiondenieddialogfragment;
    }

    /**
     * Cancel defers the prompt and unchecks the box. A waiting save is retried only when
     * locationRequestState is 1 (retry).
     */
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // Turn off location tracking in the activity
        TransactionAdd activity = (TransactionAdd) fragment.listener;
        activity.locationPermissionUtil.deferPrompt();
        activity.locationCheckBox.setChecked(false);
        if (activity.locationRequestState == 1) {
            activity.saveTransaction();
        }
    }
}
