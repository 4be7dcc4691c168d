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
     * Cancel stops location updates and unchecks the box. A waiting action is resumed only when
     * pendingLocationAction is 1.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // Turn off location tracking in the activity
        TransactionAdd activity = (TransactionAdd) fragment.listener;
        activity.locationHelper.stop();
        activity.trackLocationCheckBox.setChecked(false);
        if (activity.pendingLocationAction == 1) {
            activity.resumePendingAction();
        }
    }
}
