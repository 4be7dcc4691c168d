package com.soltario.util.dialogs;

import android.content.DialogInterface;

import com.soltario.envelopes.TransactionAdd;

class RequestLocationPermissionDialogFragment$1
    implements android.content.DialogInterface.OnClickListener
{

    public final RequestLocationPermissionDialogFragment fragment;

    public RequestLocationPermissionDialogFragment$1(RequestLocationPermissionDialogFragment requestlocationpermissiondialogfragment)
    {
        super();
        fragment = requestlocationpermissiondialogfragment;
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
