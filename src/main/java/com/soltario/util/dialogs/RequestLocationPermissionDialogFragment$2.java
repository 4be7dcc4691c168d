package com.soltario.util.dialogs;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.soltario.envelopes.TransactionAdd;

class RequestLocationPermissionDialogFragment$2
    implements android.content.DialogInterface.OnClickListener
{

    public final RequestLocationPermissionDialogFragment fragment;

    public RequestLocationPermissionDialogFragment$2(RequestLocationPermissionDialogFragment requestlocationpermissiondialogfragment)
    {
        super();
        fragment = requestlocationpermissiondialogfragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // Ask for the location permission from the activity
        TransactionAdd activity = (TransactionAdd) fragment.listener;
        // Only coarse location is requested, with request code 0. The result goes to the
        // activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 0);
    }
}
