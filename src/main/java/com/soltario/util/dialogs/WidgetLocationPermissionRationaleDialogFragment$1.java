package com.soltario.util.dialogs;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import com.soltario.envelopes.appwidget.ConfigureWidgetActivity;

class WidgetLocationPermissionRationaleDialogFragment$1
    implements android.content.DialogInterface.OnClickListener
{

    public final WidgetLocationPermissionRationaleDialogFragment fragment;

    public WidgetLocationPermissionRationaleDialogFragment$1(WidgetLocationPermissionRationaleDialogFragment widgetlocationpermissionrationaledialogfragment)
    {
        super();
        fragment = widgetlocationpermissionrationaledialogfragment;
    }

    /**
     * Allow requests coarse location only, with request code 0. The result goes to the activity's
     * onRequestPermissionsResult.
     */
    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        // Ask for the location permission from the activity
        ConfigureWidgetActivity activity = (ConfigureWidgetActivity) fragment.listener;
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 0);
    }
}
