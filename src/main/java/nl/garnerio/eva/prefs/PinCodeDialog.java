package nl.garnerio.eva.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import nl.garnerio.eva.R;

/**
 * Asks for the PIN and notifies the host activity when it matches the stored pincode, or "0000" if
 * none is stored.
 */
public class PinCodeDialog extends DialogFragment {
    /*
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
	public interface PinDialogListener {
	    public void onLoginSuccesfull(DialogFragment dialog);
	}
	
	/**
	 * Static, so the field holds the last created dialog's input across instances; it is
	 * reassigned in every onCreateDialog.
	 */
	static EditText mEnteredPin = null;
	PinDialogListener mListener;
	
	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		try {
            // Instantiate the PinDialogListener so we can send events to the host
        	mListener = (PinDialogListener) act;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(act.toString()
                    + " must implement PinDialogListener");
        }
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    View v = inflater.inflate(R.layout.dialog_pin, null);
	    mEnteredPin = (EditText)v.findViewById(R.id.dialog_pincode);
	    builder.setView(v)
		    // Add action buttons
	           .setTitle("Pincode")
	           .setPositiveButton(R.string.dialog_pin_login, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	            	   String pin = PreferenceManager.getDefaultSharedPreferences(
	            			   getActivity().getBaseContext()).getString(Prefs.PINCODE, "0000");
	            	   // If the input field was not found, the check is skipped and the login
	            	   // counts as successful.
	            	   if(mEnteredPin != null && !(mEnteredPin.getText().toString().equals(pin))) {
                           Toast.makeText(getActivity(), "Pincode incorrect", Toast.LENGTH_SHORT).show();
                       } else {
                           // Send the positive button event back to the host activity
                           if(mListener != null) {
                               mListener.onLoginSuccesfull(PinCodeDialog.this);
                           }
                           // The dialog is closed only on success; a wrong PIN just shows the
                           // toast.
                           getDialog().dismiss();
	            	   }
	            	   
	               }
	           })
	           .setNegativeButton(R.string.dialog_pin_cancel, new DialogInterface.OnClickListener() {
	               @Override
	               public void onClick(DialogInterface dialog, int id) {
	                   getDialog().cancel();
	               }
	           });
	    return builder.create();
	}
}
