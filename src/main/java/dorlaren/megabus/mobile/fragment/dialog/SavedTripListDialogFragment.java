/*
 * Lists the user's saved trips and reports either the position picked or a cancel to the hosting
 * activity. The trip array comes from arguments or, without arguments, from saved state, is handed
 * to SavedTripAdapter for the list, and is saved again in onSaveInstanceState. Picking a row calls
 * the listener and then dismisses the dialog, while the Cancel button and a back press or outside
 * touch both report a cancel.
 */
package dorlaren.megabus.mobile.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import androidx.fragment.app.DialogFragment;

import dorlaren.megabus.mobile.R;
import dorlaren.megabus.mobile.SavedTripAdapter;
import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;

public class SavedTripListDialogFragment extends DialogFragment {

	public interface SavedTripListListener {

		/**
		 * tripIndex is the clicked list position.
		 */
		void onTripSelected(int tripIndex);

		void onTripListCanceled();
	}

	private SavedTripListListener mListener;

	/**
	 * Shared by the adapter and onSaveInstanceState; it stays null if neither arguments nor saved
	 * state held the array.
	 */
	private UserDefinedTrip[] userDefinedTrips;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (SavedTripListListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement SavedTripListListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		// An array that went through a parcel comes back as a Parcelable[], so it is copied into
		// a UserDefinedTrip[].
		Parcelable[] trips = null;
		if (bundle != null) {
			trips = bundle.getParcelableArray("userDefinedTrips");
		} else if(savedInstanceState != null) {
			trips = savedInstanceState.getParcelableArray("userDefinedTrips");
		}
		if (trips != null) {
			// Arrays.copyOf with UserDefinedTrip[].class gives a typed array of the same length
			// and throws ArrayStoreException if an element is of another type.
			userDefinedTrips = Arrays.copyOf(trips, trips.length, UserDefinedTrip[].class);
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();

		View view = inflater.inflate(R.layout.saved_trips, null);

       //Title
        TextView title = (TextView) view.findViewById(R.id.saved_trips_dialog_title);
        title.setText(R.string.saved_trips_title);

        //trip list
		ListView list = (ListView)view.findViewById(R.id.trip_list);  
		SavedTripAdapter adapter = new SavedTripAdapter(getActivity(), android.R.layout.simple_list_item_1, userDefinedTrips);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int index, long id) {
				mListener.onTripSelected(index);
				// A click on a row in a custom view does not close an AlertDialog the way its
				// buttons do, so the dialog is dismissed after the callback.
				dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim);
	    builder.setView(view)
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								mListener.onTripListCanceled();
							}
						});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		// Button clicks dismiss rather than cancel, so this runs only for a back press or outside
		// touch and a cancel is reported once per close.
		mListener.onTripListCanceled();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		// Saves the array under the key that onCreateDialog reads when it has no arguments.
		bundle.putParcelableArray("userDefinedTrips", userDefinedTrips);
	}

}
