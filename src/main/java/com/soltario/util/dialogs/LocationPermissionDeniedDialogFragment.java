package com.soltario.util.dialogs;

import helpers.ErrorHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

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
                builder.setTitle(com.soltario.envelopes.R.string.add_location_permission_request_title).setMessage(com.soltario.envelopes.R.string.add_location_permission_denied_message).setPositiveButton(com.soltario.envelopes.R.string.add_label_settings, new LocationPermissionDeniedDialogFragment$2(this)

                ).setNegativeButton(com.soltario.envelopes.R.string.cancel, new LocationPermissionDeniedDialogFragment$1(this)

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
}
