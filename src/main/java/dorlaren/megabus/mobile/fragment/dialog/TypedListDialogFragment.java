package dorlaren.megabus.mobile.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import dorlaren.megabus.mobile.R;

/**
 * Dialog that shows a list of strings and reports the chosen item, a cancel or a reset back to its
 * host activity, tagged with the list's type.
 */
public class TypedListDialogFragment extends DialogFragment {
	/*
	 * The activity that creates an instance of this dialog must implement this
	 * interface in order to receive event callbacks. Each method passes the
	 * type of the list so the host can tell the lists apart.
	 */
	public interface TypedListListener {
		/**
		 * Called when an item in the list is clicked
		 * 
		 * @param type
		 *            the type of the list identifying the list, could be null
		 * @param selection the text of the item that was selected
		 */
		void onListSelected(String type, String selection);

		/**
		 * Called when the dialog is canceled
		 * 
		 * @param type
		 *            the type of the list identifying the list, could be null
		 */
		void onListCanceled(String type);
		
		/**
		 * Called when the reset button is pressed on the dialog
		 * 
		 * @param type
		 *            the type of the list identifying the list, could be null
		 */
		void onListReset(String type);
	}

	// Use this instance of the interface to deliver action events
	private TypedListListener mListener;

	// Used to keep track of the TypedList type
	private String type;
	private String[] items;
	private int titleResourceId;
	private int negativeButtonResourceId;
	private boolean withResetButton;
	
	/**
	 * Override onAttach to make sure that the container activity has implemented the callback interface. If not, it throws
	 * an exception
	 * 
	 * @param activity the hosting activity
	 */
	@Override
	public void onAttach(Activity activity) {
		// mListener is set here, before onCreateDialog, so every click handler below can use it
		// without a null check.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the TypedListListener so we can send events to the host
			mListener = (TypedListListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement TypedListListener");
		}
	}

	/**
	 * @param savedInstanceState the Bundle with the saved data to recreate the dialogs state
	 * 
	 * @return A Dialog that contains an AlertDialog with a title, a list showing all the Items for the typed list, a Negative
	 * Button and optionally a reset button
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Get items, title, negative button resourceId and type from the provided arguments creation bundle
		Bundle args = getArguments();
		// Arguments take precedence. Because fragment arguments survive recreation, the
		// saved-state branch runs only when no arguments were set. If neither bundle exists, items
		// stays null and the resource ids stay 0.
		if (args != null) {
			items = args.getStringArray("items");
			type = args.getString("type");
			titleResourceId = args.getInt("titleResourceId");
			negativeButtonResourceId = args.getInt("negativeButtonResourceId");
			withResetButton = args.getBoolean("withResetButton");
			
		} else if (savedInstanceState != null) {
			// If we are recreating this from a saved state
			items = savedInstanceState.getStringArray("items");
			type = savedInstanceState.getString("type");
			titleResourceId = savedInstanceState.getInt("titleResourceId");
			negativeButtonResourceId = savedInstanceState.getInt("negativeButtonResourceId");
			withResetButton = savedInstanceState.getBoolean("withResetButton");
			
		}
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim)
				.setTitle(titleResourceId).setItems(items, new DialogInterface.OnClickListener() {
					// whichButton is an index into the same items array passed to setItems, so it
					// always lies within range.
					public void onClick(DialogInterface dialog, int whichButton) {
						// Handler for the item in a list being clicked
						mListener.onListSelected(type, items[whichButton]);
					}
				}).setNegativeButton(negativeButtonResourceId, new DialogInterface.OnClickListener() {
					// Handler for negative button click (Cancel)
					public void onClick(DialogInterface dialogInterface, int i) {
						// Tell listener that dialog was canceled
						mListener.onListCanceled(type);
					}
				});
		
		// The reset button is added only when requested. With withResetButton false, onListReset
		// is never called.
		if (withResetButton) {
			builder.setNeutralButton("RESET", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					mListener.onListReset(type);
				}
			});
		}

		// Create the AlertDialog object and return it
		return builder.create();
	}

	/**
	 * Tells the listener that the dialog was canceled
	 * 
	 * @param dialogInterface the DialogInterface that was canceled
	 */
	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Call onCancel in mListener, dialogInterface should be this.Dialog anyways
		mListener.onListCanceled(type);
	}
	
	/**
	 * The system calls this to get the DialogFragment's state as a Bundle after onPause()
	 * 
	 * @param outState The Bundle to saved the TypedListDialogFragment state to
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must stay identical to the ones read in onCreateDialog, or the restored
		// dialog comes back empty.
		super.onSaveInstanceState(outState);
		outState.putString("type", type);
		outState.putInt("titleResourceId", titleResourceId);
		outState.putStringArray("items", items);
		outState.putInt("negativeButtonResourceId", negativeButtonResourceId);
		outState.putBoolean("withResetButton", withResetButton);
		
	}
}
