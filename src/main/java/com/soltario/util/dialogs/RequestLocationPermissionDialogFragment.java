package com.soltario.util.dialogs;

import helpers.ErrorHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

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
                builder.setTitle(com.soltario.envelopes.R.string.add_location_permission_request_title).setMessage(com.soltario.envelopes.R.string.add_location_permission_request_body).setPositiveButton(com.soltario.envelopes.R.string.allow, new RequestLocationPermissionDialogFragment$2(this)

                ).setNegativeButton(com.soltario.envelopes.R.string.cancel, new RequestLocationPermissionDialogFragment$1(this)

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
}
