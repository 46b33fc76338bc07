/*
 * Shows a modal alert with a caller-supplied title resource and message text that only OK can
 * close, and OK notifies the hosting activity. The title and message come from arguments or,
 * without arguments, from saved state, and onSaveInstanceState writes them back under the same
 * keys.
 */
package dorlaren.megabus.mobile.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dorlaren.megabus.mobile.R;

public class MessageDialogFragment extends DialogFragment {

	public interface MessageDialogOKSelectedListener {

		void onMessageDialogOKSelected();
	}

	private MessageDialogOKSelectedListener mListener;

	private String message;
	
	/**
	 * Passed to getString, so it must name a string resource; getInt returns 0 when the key is
	 * missing.
	 */
	private int titleResourceId;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the callback interface, or attaching fails with a
			// message naming it.
			mListener = (MessageDialogOKSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement MessageDialogOKSelectedListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			message = bundle.getString("message");
			titleResourceId = bundle.getInt("titleResourceId");
		} else if(savedInstanceState != null) {
			message = savedInstanceState.getString("message");
			titleResourceId = savedInstanceState.getInt("titleResourceId");
		}
		// DialogFragment applies its own cancelable flag to the dialog, so this call, not the
		// builder's, keeps back presses from closing it.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
                .setTitle(getString(titleResourceId))
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mListener.onMessageDialogOKSelected();
                            }
                        })
				.create();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle){
		// Uses the same keys that onCreateDialog reads when it has no arguments.
		bundle.putString("message", message);
		bundle.putInt("titleResourceId", titleResourceId);
	}

}
