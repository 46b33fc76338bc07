/*
 * Lets the user pick a state and then a city from a two-level matrix for either the departure or
 * the destination side, and reports the choice to the hosting activity. onCreateDialog reads its
 * setup from fragment arguments, or from saved state when there are no arguments, then works out
 * the starting city and state, builds the heading and wires two spinners. The state spinner
 * reloads the city list, and the city spinner updates city and may capture stops. OK reports the
 * chosen city/state with its stops. The negative button and cancel report the starting city/state
 * with any stops captured for it, and an optional neutral button asks for a reset.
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
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import dorlaren.android.publicschedule.ScheduledServiceStopFilters;
import dorlaren.android.publicschedule.StateCityMatrix;
import dorlaren.android.publicschedule.StopInCity;
import dorlaren.android.publicschedule.domain.ScheduledStopOnDay;
import dorlaren.megabus.mobile.R;

public class CityStateDialogFragment extends DialogFragment {

	/**
	 * Every callback carries type, so one activity can tell a departure pick from a destination
	 * pick.
	 */
	public interface CityStateListener {
		
		void onCityStateSelected(String type, String cityState, ScheduledStopOnDay[] scheduledStops);
		
		void onCityStateCanceled(String type, String cityState, ScheduledStopOnDay[] scheduledStops);
		
		void onCityStateReset(String type);
	}

	private CityStateListener mListener;
	
	/**
	 * The value "departureCity" selects the departure texts and filter field; any other value is
	 * treated as the destination side.
	 */
	private String type;

	/**
	 * City/state shown as the heading value when the list is filtered; null means all choices are
	 * shown and the heading value view is removed.
	 */
	private String filterCityState;
	
	/**
	 * City/state the dialog opened with, in "City, State" form; the spinners never change it, so
	 * cancel reports it back as it was.
	 */
	private String cityState; 
	
	private String city; 
	
	private String state; 

	/**
	 * Stops for cityState, set by the city spinner only when its selection matches cityState, and
	 * null until then.
	 */
	private ScheduledStopOnDay[] scheduledStops;

	private int titleResourceId;

	private int negativeButtonResourceId;

	private boolean withResetButton;

	private StateCityMatrix stateCityMatrix;

	private ScheduledServiceStopFilters scheduledServiceStopFilters;
	
	private Spinner stateSpinner;

    private Spinner citySpinner;

    /**
     * Lets the state spinner skip its first selection callback, so the city preselected during
     * creation is not replaced by the first city of the state.
     */
    private boolean firstTime = true;

    /**
     * An empty public constructor lets the fragment be recreated; all setup arrives through
     * arguments or saved state.
     */
    public CityStateDialogFragment() {

    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (CityStateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement CityStateListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments take priority, and saved state is read only when the fragment has no
        // arguments.
        Bundle bundle = this.getArguments();
		if (bundle != null) {
            type = bundle.getString("type");
            filterCityState = bundle.getString("filterCityState");
            titleResourceId = bundle.getInt("titleResourceId");
            negativeButtonResourceId = bundle.getInt("negativeButtonResourceId");
            withResetButton = bundle.getBoolean("withResetButton");
            stateCityMatrix = bundle.getParcelable("stateCityMatrix");
            scheduledServiceStopFilters = bundle.getParcelable("scheduledServiceStopFilters");
            // Start from the city/state currently set in the filters.
            if (type.equals("departureCity")) {
                cityState = scheduledServiceStopFilters.getDepartureCityState();
            } else {
                cityState = scheduledServiceStopFilters.getDestinationCityState();
            }
            if ( cityState != null ) {
                // Splits on the last comma and skips the comma and the space after it:
                // "Springfield, IL" gives comma 11, city "Springfield" and state "IL"; a value
                // with no comma makes substring throw.
                int comma = cityState.lastIndexOf(',');
                city = cityState.substring(0, comma);
                state = cityState.substring(comma + 2);
            }else{
                // Respond with the first city/state in the matrix.
                state = stateCityMatrix.getStateStops()[0].getState();
                // This fallback needs a matrix with at least one state that has at least one city.
                city = stateCityMatrix.getStateStops()[0].cityNames()[0];
            }
		} else if(savedInstanceState != null) {
            type = savedInstanceState.getString("type");
            filterCityState = savedInstanceState.getString("filterCityState");
            titleResourceId = savedInstanceState.getInt("titleResourceId");
            negativeButtonResourceId = savedInstanceState.getInt("negativeButtonResourceId");
            withResetButton = savedInstanceState.getBoolean("withResetButton");
            stateCityMatrix = savedInstanceState.getParcelable("stateCityMatrix");
            scheduledServiceStopFilters = savedInstanceState.getParcelable("scheduledServiceStopFilters");

            cityState = savedInstanceState.getString("cityState");
            city = savedInstanceState.getString("city");
            state = savedInstanceState.getString("state");

            // A parcelled array comes back as Parcelable[], so its elements are copied into a
            // ScheduledStopOnDay[] of the same length.
            Parcelable[] parcelableScheduledStops = savedInstanceState.getParcelableArray("scheduledStops");
            if(parcelableScheduledStops != null) {
                scheduledStops = new ScheduledStopOnDay[parcelableScheduledStops.length];
                System.arraycopy(parcelableScheduledStops, 0, scheduledStops, 0, parcelableScheduledStops.length);
            }
        }
		LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.state_city, null);

        //Title
        TextView title = (TextView) view.findViewById(R.id.state_city_dialog_title);
        title.setText(titleResourceId);

        // Heading
        TextView heading = (TextView) view.findViewById(R.id.state_city_dialog_heading_label);

        if( filterCityState == null) {
            // If this is not a filtered view, remove the headline symbol value and just
        	// keep the static label.
        	if(type.equals("departureCity")) {
        		heading.setText(R.string.showing_all_possible_departures);
        	} else {
        		heading.setText(R.string.showing_all_possible_destinations);
        	}
        	LinearLayout headingLayout = (LinearLayout) view.findViewById(R.id.state_city_dialog_heading_layout);
        	View headingValue = view.findViewById(R.id.state_city_dialog_heading_value);
        	headingLayout.removeView(headingValue);
        } else {
        	String headingLabel;
        	// With a filter, the label names the direction and the value view shows the city/state
        	// that filters the list.
        	if(type.equals("departureCity")) {
        		headingLabel = this.getResources().getString(R.string.showing_departures_to);
        	} else {
        		headingLabel = this.getResources().getString(R.string.showing_destinations_from);
        	}
        	heading.setText(headingLabel);
        	TextView headingValue = (TextView) view.findViewById(R.id.state_city_dialog_heading_value);
        	headingValue.setText(filterCityState);
        }

        //stateSpinner
        stateSpinner = (Spinner) view.findViewById(R.id.spinner_state);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, stateCityMatrix.stateNames());
        stateSpinner.setAdapter(adapter);
        // The state listener maps position i back through getStateStops()[i], so spinner positions
        // are used as offsets into that array.
        int index = stateCityMatrix.getStateOffsetFor(state);
        stateSpinner.setSelection(index);

        //citySpinner
        citySpinner = (Spinner) view.findViewById(R.id.spinner_city);
        // The city list is built for the starting state, so the starting city can be preselected
        // before any listener is attached.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, stateCityMatrix.getCityNamesForStateName(state));
        citySpinner.setAdapter(adapter);
        index = stateCityMatrix.getStateStopsFor(state).getCityOffsetFor(city);
        citySpinner.setSelection(index);

        stateSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // state is updated on every callback, including the first, so OK and the city
                // listener always look up the state currently shown.
                state = stateCityMatrix.getStateStops()[i].getState();
                // The first call comes from the initial selection; keep the preselected city then.
                if(!firstTime){
                    String[] cityNames = stateCityMatrix.getCityNamesForStateName(state);
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, cityNames);
                    citySpinner.setAdapter(adapter);
                    // A new state resets the city to its first entry, and the city spinner's own
                    // callback then updates city and may update scheduledStops.
                    citySpinner.setSelection(0);
                } else {
                    firstTime = false;
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        citySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes the cities of the current state, which matches the adapter
                // because the state listener rebuilds that adapter whenever state changes.
                String[] cityNames = stateCityMatrix.getCityNamesForStateName(state);
                city = cityNames[i];
                // Only the city the dialog opened with loads the stops that a cancel reports.
                StopInCity stopInCity = stateCityMatrix.getStateStopsFor(state).getCityStopsFor(city);
                if (stopInCity.getCityStateName().equals(cityState))
                    scheduledStops = stopInCity.getScheduledStopOnDays();
            }

            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogSlideAnim);
        builder.setView(view)
                .setNegativeButton(negativeButtonResourceId,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancel reports the city/state the dialog opened with and its
                                // stops, or null stops if it opened with none.
                                mListener.onCityStateCanceled(type, cityState, scheduledStops);
                            }
                        })
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The city record is looked up again from the current state and
                                // city, so the reported name and stops come from the matrix and
                                // not from the spinner text.
                                StopInCity stopInCity = stateCityMatrix.getStateStopsFor(state).getCityStopsFor(city);
                                mListener.onCityStateSelected(type, stopInCity.getCityStateName(), stopInCity.getScheduledStopOnDays());
                            }
                        });
        // Reset is shown only when the arguments ask for it, and its callback carries only type.
        if (withResetButton) {
            builder.setNeutralButton("RESET",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            mListener.onCityStateReset(type);
                        }
                    });
        }
		return builder.create();
	}

    public String getType() {
        return type;
    }

    public void setType(String type ) {
        this.type = type;
    }


    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // A back press or outside touch reports the same values as the negative button; button
        // clicks dismiss instead of cancelling, so only one of the two calls happens per close.
        mListener.onCityStateCanceled(type, cityState, scheduledStops);    }

    @Override
    public void onSaveInstanceState(Bundle bundle){
        super.onSaveInstanceState(bundle);
        // Writes the keys that the saved-state branch of onCreateDialog reads back, including the
        // current city and state selections and the captured stops.
        bundle.putString("type", type);
        bundle.putString("filterCityState", filterCityState);
        bundle.putInt("titleResourceId", titleResourceId);
        bundle.putInt("negativeButtonResourceId", negativeButtonResourceId);
        bundle.putBoolean("withResetButton", withResetButton);
        bundle.putParcelable("stateCityMatrix", stateCityMatrix);
        bundle.putString("cityState", cityState);
        bundle.putString("city", city);
        bundle.putString("state", state);

        bundle.putParcelableArray("scheduledStops", scheduledStops);
    }
}
