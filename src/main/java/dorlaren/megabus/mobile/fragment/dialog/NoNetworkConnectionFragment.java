/*
 * Shows a fixed modal alert saying there is no network connection, and passes the OK press to the
 * hosting activity. The activity is cast to the nested listener when the fragment attaches, and
 * the dialog cannot be cancelled, so OK is the only way out.
 */
package dorlaren.megabus.mobile.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dorlaren.megabus.mobile.R;

public class NoNetworkConnectionFragment extends DialogFragment {

	public interface NoNetworkConnectionOKSelectedListener {

		void onNoNetworkConnectionOKSelected();
	}

	private NoNetworkConnectionOKSelectedListener mListener;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host without the interface fails here, at attach time, with a message naming the
			// interface.
			mListener = (NoNetworkConnectionOKSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement NoNetworkConnectionOKSelectedListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// DialogFragment applies its own cancelable flag to the dialog, so this call is what
		// blocks back presses; the builder flag repeats it.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.no_network_connection_error_title))
				.setCancelable(false)
				.setMessage(getString(R.string.no_network_connection_error_message))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								mListener.onNoNetworkConnectionOKSelected();
							}
						})
				.create();
	}
	
}
