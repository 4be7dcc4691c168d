package com.soltario.util.dialogs;

import helpers.ErrorHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.soltario.envelopes.TransactionAdd;

/**
 * Asks the user before the system location permission prompt. Allow requests the permission and
 * cancel turns tracking off.
 */
public class RequestLocationPermissionDialogFragment extends DialogFragment
{
        /**
         * Some activity must implement this interface in order to handle events in the dialog
         * asking for location permission.
         */
        public interface RequestLocationDialogListener
        {
        }

        // Hold a reference to the RequestLocationDialogListener called through the interface when an event takes place
        public RequestLocationDialogListener listener;

        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(com.soltario.envelopes.R.string.add_location_permission_request_title).setMessage(com.soltario.envelopes.R.string.add_location_permission_request_body).setPositiveButton(com.soltario.envelopes.R.string.allow, new RequestAllowClickListener(this)

                ).setNegativeButton(com.soltario.envelopes.R.string.cancel, new RequestCancelClickListener(this)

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
                        // The host context acts as the RequestLocationDialogListener
                        listener = (RequestLocationDialogListener) c;
                }
                catch (ClassCastException e)
                {
                        // On a failed cast the error is reported and listener stays unset.
                        ErrorHelper.report(c, " must implement RequestLocationDialogListener");
                }
        }

        static class RequestCancelClickListener
            implements android.content.DialogInterface.OnClickListener
        {

            public final RequestLocationPermissionDialogFragment fragment;

            public RequestCancelClickListener(RequestLocationPermissionDialogFragment requestlocationpermissiondialogfragment)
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

        static class RequestAllowClickListener
            implements android.content.DialogInterface.OnClickListener
        {

            public final RequestLocationPermissionDialogFragment fragment;

            public RequestAllowClickListener(RequestLocationPermissionDialogFragment requestlocationpermissiondialogfragment)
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
}
