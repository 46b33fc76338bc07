/*
 * Shows a modal alert after a failed server request, lets the user retry or give up, and tells the
 * hosting activity which remote service was involved. The service name comes from arguments or
 * saved state and travels with both callbacks: as a plain string on cancel, and inside a new
 * Bundle under "remoteService" on retry.
 */
package dorlaren.megabus.mobile.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dorlaren.megabus.mobile.R;

public class ServerConnectionFailureDialogFragment extends DialogFragment {

	public interface ServerConnectionFailureButtonListener {

		void onServerConnectionFailureTryAgainSelected(Bundle data);

		void onServerConnectionFailureCancelSelected(String remoteService);
	}

    private ServerConnectionFailureButtonListener mListener;

	/**
	 * Name of the remote service the failed request went to; it stays null if neither arguments
	 * nor saved state supplies it.
	 */
	private String remoteService = null;

    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
            mListener = (ServerConnectionFailureButtonListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
							+ " must implement ServerConnectionFailureButtonListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			remoteService = bundle.getString("remoteService");
		} else if(savedInstanceState != null) {
			remoteService = savedInstanceState.getString("remoteService");
		}

		AlertDialog alertDialog =
                // No connection, show message and give them the option to retry or cancel.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.server_connection_error_title))
						.setCancelable(false)
                        .setMessage(getString(R.string.server_connection_error_message))
                        .setPositiveButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							// The positive button holds the cancel action and the negative button
							// holds try again, so any change to the labels must keep this mapping.
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								mListener.onServerConnectionFailureCancelSelected(remoteService);
							}
						})
						.setNegativeButton(getString(R.string.try_again),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// A new Bundle is built on each click, so the listener
										// gets the service name under the same key the dialog
										// reads when it is created.
										Bundle bundle = new Bundle();
										bundle.putString("remoteService", remoteService);
										mListener.onServerConnectionFailureTryAgainSelected(bundle);
									}
								}).create();
        // DialogFragment applies its own cancelable flag to the dialog, so this call, not the
        // builder's, is what keeps back presses from closing it.
        setCancelable(false);
		return alertDialog;
	}

    @Override
   	public void onSaveInstanceState(Bundle bundle){
		// Only the service name is saved, and it is read back when the fragment is recreated
		// without arguments.
		bundle.putString("remoteService", remoteService);
	}
}
