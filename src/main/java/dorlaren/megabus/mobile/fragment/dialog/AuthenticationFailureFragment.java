/*
 * Shows a modal alert for a failed authentication whose only exit is the OK button, which hands
 * control back to the hosting activity. The activity becomes the listener when the fragment
 * attaches, so it must implement the nested callback interface.
 */
package dorlaren.megabus.mobile.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dorlaren.megabus.mobile.R;

public class AuthenticationFailureFragment extends DialogFragment {

    public interface AuthenticationFailureOKSelectedListener {

        void onAuthenticationFailureOKSelected();
    }

    private AuthenticationFailureOKSelectedListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting at attach time makes a host without the interface fail as soon as the dialog
            // is added, with a message naming what it must implement.
            mListener = (AuthenticationFailureOKSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement AuthenticationFailureOKSelectedListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment applies its own cancelable flag to the dialog, so this call is what stops
        // back presses and outside touches from closing it; the builder flag repeats it.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.application_auth_error_title))
                .setCancelable(false)
                .setMessage(getString(R.string.application_auth_error_message))
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The callback is the only notice the activity gets, because the
                                // dialog cannot be cancelled.
                                mListener.onAuthenticationFailureOKSelected();
                            }
                        })
                .create();
    }
}
