package com.soltario.util.dialogs;

import helpers.ErrorHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.soltario.envelopes.TransactionAdd;

/**
 * Tells the user that location permission was denied. Offers the app settings page or cancel.
 */
public class LocationPermissionDeniedDialogFragment extends DialogFragment
{
        /**
         * Some activity must implement this interface in order to handle events in the dialog.
         */
        public interface LocationPermissionDeniedDialogListener
        {
        }

        // Hold a reference to the LocationPermissionDeniedDialogListener called through the interface when an event takes place
        public LocationPermissionDeniedDialogListener listener;

        /**
         * Builds the dialog. The positive button opens the settings page and the negative one
         * turns location tracking off.
         */
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(com.soltario.envelopes.R.string.add_location_permission_request_title).setMessage(com.soltario.envelopes.R.string.add_location_permission_denied_message).setPositiveButton(com.soltario.envelopes.R.string.add_label_settings, new OpenSettingsClickListener(this)

                ).setNegativeButton(com.soltario.envelopes.R.string.cancel, new DeniedCancelClickListener(this)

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
                        // The host context acts as the LocationPermissionDeniedDialogListener
                        listener = (LocationPermissionDeniedDialogListener) c;
                }
                catch (ClassCastException e)
                {
                        // On a failed cast the error is reported and listener stays unset.
                        ErrorHelper.report(c, " must implement LocationPermissionDeniedDialogListener");
                }
        }

        static class DeniedCancelClickListener
            implements android.content.DialogInterface.OnClickListener
        {

            public final LocationPermissionDeniedDialogFragment fragment;

            public DeniedCancelClickListener(LocationPermissionDeniedDialogFragment locationpermissiondenieddialogfragment)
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

        static class OpenSettingsClickListener
            implements android.content.DialogInterface.OnClickListener
        {

            public final LocationPermissionDeniedDialogFragment fragment;

            public OpenSettingsClickListener(LocationPermissionDeniedDialogFragment locationpermissiondenieddialogfragment)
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
}
