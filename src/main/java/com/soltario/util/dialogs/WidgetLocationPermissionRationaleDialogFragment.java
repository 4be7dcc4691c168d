package com.soltario.util.dialogs;

import helpers.ErrorHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.soltario.envelopes.appwidget.ConfigureWidgetActivity;

/**
 * Explains why the widget needs location. This dialog has a single allow button and no cancel.
 */
public class WidgetLocationPermissionRationaleDialogFragment extends DialogFragment
{
        /**
         * Some activity must implement this interface in order to handle events in the dialog
         * asking for location permission.
         */
        public interface WidgetLocationPermissionRationaleDialogListener
        {
        }

        // Hold a reference to the WidgetLocationPermissionRationaleDialogListener called through the interface when an event takes place
        public WidgetLocationPermissionRationaleDialogListener listener;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(com.soltario.envelopes.R.string.add_location_permission_widget_title).setMessage(com.soltario.envelopes.R.string.helper_configure_widget_from_app_location_permission).setPositiveButton(com.soltario.envelopes.R.string.allow, new WidgetAllowClickListener(this)

                );
                // Create the AlertDialog object and return it
                return builder.create();
        }

         @Override
        public final void onAttach(Context c)
        {
                super.onAttach(c);
                try
                {
                        // The host context acts as the WidgetLocationPermissionRationaleDialogListener
                        listener = (WidgetLocationPermissionRationaleDialogListener) c;
                }
                catch (ClassCastException e)
                {
                        // On a failed cast the error is reported and listener stays unset.
                        ErrorHelper.report(c, " must implement WidgetLocationPermissionRationaleDialogListener");
                }
        }

        static class WidgetAllowClickListener
            implements android.content.DialogInterface.OnClickListener
        {

            public final WidgetLocationPermissionRationaleDialogFragment fragment;

            public WidgetAllowClickListener(WidgetLocationPermissionRationaleDialogFragment widgetlocationpermissionrationaledialogfragment)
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
}
