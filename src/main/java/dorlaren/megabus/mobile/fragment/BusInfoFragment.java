/*
 * Renders one itinerary as a stack of leg rows and sends the four button clicks to the host
 * activity. onAttach requires the host to be a BusInfoListener. The itinerary and the save label
 * are kept in fields that onCreateView and the two setters share. Each setter always stores its
 * value but redraws only once the view exists. onCreateView first loads the arguments into those
 * fields, then replays both setters so the new view shows them.
 */
package dorlaren.megabus.mobile.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.Itinerary;
import dorlaren.android.publicschedule.domain.Leg;
import dorlaren.megabus.mobile.R;
import dorlaren.megabus.mobile.SwappableFragmentListener;

/**
 * Shows the chosen itinerary leg by leg: route, departure stop and time, destination stop and
 * time, and the trip status once it has arrived. The itinerary and the save button label come
 * from the arguments and from the setters.
 */
public class BusInfoFragment extends Fragment {

    /**
     * The host implements this. The map button calls showSwappedOutFragment, which comes from
     * SwappableFragmentListener, and the other three buttons call these methods.
     */
    public interface BusInfoListener extends SwappableFragmentListener {
        void busInfoRefreshClicked();

        void busInfoBackClicked();

        void saveTripClicked();
    }

    private BusInfoListener mListener;

    /**
     * Held so the view can be drawn later. When arguments exist, onCreateView replaces this with
     * the argument value before drawing.
     */
    private Itinerary itinerary;

    private String saveButtonText;

    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that lacks the interface fails at attach time with a message naming it, instead
        // of on the first click.
        try {
            mListener = (BusInfoListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BusInfoListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.bus_info, container, false);
        Bundle args = getArguments();
        // With arguments, their values replace whatever the setters stored earlier. Without
        // arguments, the earlier setter values stay.
        if (args != null) {
            itinerary = args.getParcelable("itinerary");
            saveButtonText = args.getString("saveButtonText");
        }
        // getBoolean defaults to false, so the map button is enabled only when mapButtonEnabled is
        // explicitly true.
        view.findViewById(R.id.busInfoMapButton).setEnabled(args != null && args.getBoolean("mapButtonEnabled"));
        view.findViewById(R.id.busInfoRefreshButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.busInfoRefreshClicked();
            }
        });
        view.findViewById(R.id.busInfoBackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.busInfoBackClicked();
            }
        });
        view.findViewById(R.id.busInfoMapButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.showSwappedOutFragment();
            }
        });
        view.findViewById(R.id.busInfoSaveButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.saveTripClicked();
            }
        });
        // Now that view is set, these setters update the widgets as well as the fields.
        setSaveButtonText(saveButtonText);
        setItinerary(itinerary);
        return view;
    }

    public void setSaveButtonText(String text) {
        saveButtonText = text;
        // A null text is still stored but keeps the button's current label.
        if (view != null && text != null) {
            ((Button) view.findViewById(R.id.busInfoSaveButton)).setText(text);
        }
    }

    /**
     * Draws one row per leg; a null itinerary leaves the list empty.
     */
    public void setItinerary(Itinerary itinerary) {
        this.itinerary = itinerary;
        if (view == null) {
            return;
        }
        LinearLayout legs = (LinearLayout) view.findViewById(R.id.busInfoLegs);
        // Clearing first makes each call replace the rows instead of adding a second set.
        legs.removeAllViews();
        if (itinerary == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Loops by index because the itinerary returns scheduled times by leg position; for
        // example, getScheduledArrivalTime(1) belongs to the second leg.
        for (int i = 0; i < itinerary.getLegs().size(); i++) {
            Leg leg = itinerary.getLegs().get(i);
            View legView = inflater.inflate(R.layout.bus_info_leg, legs, false);
            ((TextView) legView.findViewById(R.id.busInfoRouteName)).setText(leg.getRouteName());
            ((TextView) legView.findViewById(R.id.busInfoDeparture))
                    .setText(leg.getDepartureStopName() + "  " + itinerary.getScheduledDepartureTime(i));
            ((TextView) legView.findViewById(R.id.busInfoDestination))
                    .setText(leg.getDestinationStopName() + "  " + itinerary.getScheduledArrivalTime(i));
            ConfiguredTripStatus status = leg.getConfiguredTripStatus();
            if (status != null) {
                showStatus((TextView) legView.findViewById(R.id.busInfoTripStatus),
                        status.getGlobalStatusText(), status.getGlobalStatusTextColor());
                showStatus((TextView) legView.findViewById(R.id.busInfoServiceAlert),
                        status.getGlobalServiceAlertText(), status.getGlobalServiceAlertTextColor());
            }
            legs.addView(legView);
        }
    }

    /**
     * Touches the view only for non-empty text, so null or empty text leaves it as the layout
     * defined it. A colour string goes through Color.parseColor, which throws on a format it
     * cannot read. Without a colour, the text_color resource is used.
     */
    private void showStatus(TextView textView, String text, String color) {
        if (text != null && !text.equals("")) {
            textView.setText(text);
            textView.setTextColor(color != null ? Color.parseColor(color) : getResources().getColor(R.color.text_color));
            textView.setVisibility(View.VISIBLE);
        }
    }
}
