/*
 * Shows a city/state heading above one row per stop, each giving the stop's name and directions,
 * inside an alert with no buttons. The heading text and the stop array come from arguments or,
 * without arguments, from saved state, and onSaveInstanceState writes them back. Closing it with a
 * back press or outside touch tells the hosting activity through onStopInfoCanceled.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import dorlaren.android.publicschedule.domain.gtfs.Stop;
import dorlaren.megabus.mobile.R;

public class StopInfoDialogFragment extends DialogFragment {

	public interface StopInfoListener {
		
		void onStopInfoCanceled();
	}

	private StopInfoListener mListener;

	/**
	 * Text shown as the heading value.
	 */
	private String cityState;

	/**
	 * Stops listed under the heading, one inflated row each, in array order.
	 */
	private Stop[] stops;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (StopInfoListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StopInfoListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			cityState = bundle.getString("cityState");
			Parcelable[] parcelableStops =  bundle.getParcelableArray("stops");
			if(parcelableStops!= null) {
				// A parcelled array comes back as Parcelable[]; Arrays.copyOf with Stop[].class
				// gives a typed array and throws ArrayStoreException if an element is not a Stop.
				stops = Arrays.copyOf(parcelableStops, parcelableStops.length, Stop[].class);
			}
		} else if(savedInstanceState != null) {
			cityState = savedInstanceState.getString("cityState");
			Parcelable[] parcelableStops =  savedInstanceState.getParcelableArray("stops");
			if(parcelableStops!= null) {
				stops = Arrays.copyOf(parcelableStops, parcelableStops.length, Stop[].class);
			}
		}

		LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.stop_info, null);

        //Heading
        TextView heading = (TextView) view.findViewById(R.id.stop_info_city_dialog_heading_value);
        heading.setText(cityState);

        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.stop_info_stop_directions_layout);

        LayoutInflater layoutInflater;
        View stopView;
		// The loop needs a non-null stops array, and an empty array leaves only the heading.
		for (int i = 0; i < stops.length; i++) {
	        layoutInflater = getActivity().getLayoutInflater();
	        // Each row is inflated fresh and added to the directions layout, so the stops appear
	        // in the same order as in the array.
	        stopView = layoutInflater.inflate(R.layout.stop_info_stop, null);
	
	        TextView stopNameTV = (TextView) stopView.findViewById(R.id.departureStopName);
	        stopNameTV.setText(stops[i].getName());
	
	        TextView stopDirectionsTV = (TextView) stopView.findViewById(R.id.departureStopDirections);
	        stopDirectionsTV.setText(stops[i].getDirections());
	        
	        linearLayout.addView(stopView);
		}
 
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim);
	    // No buttons are set, so cancelling is the only way to close the dialog and onCancel is
	    // its only callback.
	    builder.setView(view);
			
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		mListener.onStopInfoCanceled();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
		bundle.putString("cityState", cityState);
		// Saved under the keys that onCreateDialog reads when it has no arguments.
		bundle.putParcelableArray("stops", stops);
	}

}
