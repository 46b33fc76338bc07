/*
 * Fills saved-trip list rows, each showing a trip's departure city and state, departure time, and
 * destination city and state. A row is inflated only when no recycled view is offered. Its three
 * TextViews are cached in a ViewHolder stored as the view's tag, so reuse skips findViewById.
 */
package dorlaren.megabus.mobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;

public class SavedTripAdapter extends ArrayAdapter<UserDefinedTrip> {
	
	/**
	 * Same array handed to the superclass; getView indexes it directly, so row positions follow
	 * this array.
	 */
	private UserDefinedTrip[] items;
    private final Activity context;

    public SavedTripAdapter(Activity context, int resource, UserDefinedTrip[] items) {
            super(context, resource, items);
            this.items = items;
            this.context = context;
    }
    
	static class ViewHolder {
		public TextView departureStopNameTv;
		public TextView departureTimeTv;
		public TextView destinationStopTv;
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.saved_trip_row, null, true);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.departureStopNameTv = (TextView) rowView.findViewById(R.id.savedTripDepartureStopName);
            viewHolder.departureTimeTv = (TextView) rowView.findViewById(R.id.savedTripDepartureTime);
            viewHolder.destinationStopTv = (TextView) rowView.findViewById(R.id.savedTripDestinationStopName);
            rowView.setTag(viewHolder);
        }

        // fill data
        viewHolder = (ViewHolder) rowView.getTag();
        UserDefinedTrip s = items[position];
        viewHolder.departureStopNameTv.setText(s.getDepartureCityState());
        viewHolder.departureTimeTv.setText(s.getDepartureTime());
        viewHolder.destinationStopTv.setText(s.getDestinationCityState());

        return rowView;
    }

}
