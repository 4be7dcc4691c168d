package com.soltario.util.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.soltario.envelopes.TransactionAdd;

class LocationPermissionDeniedDialogFragment$2
    implements android.content.DialogInterface.OnClickListener
{

    public final LocationPermissionDeniedDialogFragment fragment;

    public LocationPermissionDeniedDialogFragment$2(LocationPermissionDeniedDialogFragment locationpermissiondenieddialogfragment)
    {
        super();
        fragment = locationpermissiondenieddialogfragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // Open the app's settings page from the activity
        Context context = (TransactionAdd) fragment.listener;
        Intent intent = new Intent();
        // This is the system settings page for one app, where the denied permission can be
        // granted.
        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        // The package name of the host selects this app's own page.
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }
}
