package com.soltario.envelopes.widgets;

import helpers.ErrorHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.soltario.envelopes.R;
import com.soltario.envelopes.helper.ThemeResolver;

/**
 * Shows one of two dialogs chosen by allowed: a confirmation whose OK calls the host back, or an
 * error with a single dismiss button. All state comes from setArguments and onAttach.
 */
public class RecordNowDialogFragment extends DialogFragment {

	public interface RecordNowDialogListener {
	    void onRecordNow(String uuid, String type);
	}
	
	public boolean allowed;
	public String uuid;
	public String type;
	public RecordNowDialogListener listener;
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    	// allowed is false unless setArguments stored true, because a boolean field starts false.
    	if (allowed) {
	        builder.setTitle(getString(R.string.record_payments_now_title))
	        	.setMessage(getString(R.string.record_payments_now_message))
	        	.setNegativeButton(getString(2131821086), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // User cancelled the dialog
	            	   dialog.cancel();
	               }
	           })
	           .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	               // listener is set in onAttach only when the host activity implements
	               // RecordNowDialogListener. Otherwise it stays null.
	               public void onClick(DialogInterface dialog, int id) {
	                   // User clicked OK button
	            	   listener.onRecordNow(uuid, type);
	               }
	           });
    	} else {
    		// The icon is a theme attribute, so it is resolved against the activity's theme to get
    		// a concrete resource id.
    		ThemeResolver themeResolver = new ThemeResolver(this.getActivity().getTheme());
    		int id = themeResolver.resolveResourceId(R.attr.ic_sync_alert);
    		builder.setIcon(id)
    			.setMessage(getString(R.string.record_payments_now_error))
       			.setPositiveButton(getString(R.string.record_payments_now_error_ok), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // User clicked OK button
	            	   dialog.cancel();
	               }
	           });
    	}
        return builder.create();
    }

	/**
	 * args must be non-null. Missing keys leave uuid and type null and allowed false.
	 */
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		uuid = args.getString("uuid");
		type = args.getString("type");
		allowed = args.getBoolean("allowed");
	}
    
    /**
     * A host without the interface is reported through ErrorHelper, which throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the RecordNowDialogListener so we can send events to the host
            listener = (RecordNowDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface
            ErrorHelper.report(activity, " must implement RecordNowDialogListener");
        }
    }
}
