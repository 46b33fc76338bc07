/*
 * Inflates the trip picker, applies the texts and enabled flags from its arguments, and connects
 * each button to one callback of the host. onAttach requires the host to be a TripPickerListener.
 * The private setText and setEnabled helpers write each value into the arguments Bundle before
 * touching the widget. That Bundle therefore both feeds onCreateView and records later changes,
 * and the public setters are thin wrappers over the helpers. Values set before the view exists are
 * only stored, and they appear once onCreateView reads the arguments.
 */
package dorlaren.megabus.mobile.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dorlaren.megabus.mobile.R;
import dorlaren.megabus.mobile.SwappableFragmentListener;

/**
 * The trip picker: one button for each part of the selection and for each action, and a message
 * line. Button texts and states come from the arguments; the setters change them later and keep
 * them in the arguments, so a re-created view shows them again.
 */
public class TripPickerFragment extends Fragment {

    /**
     * Each button maps to one method here. The map button uses showSwappedOutFragment from
     * SwappableFragmentListener.
     */
    public interface TripPickerListener extends SwappableFragmentListener {
        void departureDateClicked();

        void departureCityClicked();

        void destinationCityClicked();

        void departureTimeClicked();

        void scheduleClicked();

        void goClicked();

        void saveTripClicked();

        void tripsClicked();

        void clearClicked();

        void departureStopInfoClicked();

        void destinationStopInfoClicked();

        void websiteClicked();
    }

    private TripPickerListener mListener;

    /**
     * Null before onCreateView; the helpers and setMessageText skip widget work while it is null.
     */
    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here, with the activity named in the message.
            mListener = (TripPickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement TripPickerListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.trip_picker, container, false);
        // Arguments must be set before the view is created, since every line below reads them
        // directly.
        Bundle args = getArguments();

        // Passing through setText writes each text back under the same key. A null text leaves the
        // layout's prompt on the button.
        setText("departureDateButtonText", R.id.departureDateButton, args.getString("departureDateButtonText"));
        setText("departureStopButtonText", R.id.departureCityButton, args.getString("departureStopButtonText"));
        setText("destinationStopButtonText", R.id.destinationCityButton, args.getString("destinationStopButtonText"));
        setText("departureTimeButtonText", R.id.departureTimeButton, args.getString("departureTimeButtonText"));
        setText("saveButtonText", R.id.saveTripButton, args.getString("saveButtonText"));
        // A missing flag reads as false, so the date button starts disabled unless allowDateChange
        // is given.
        view.findViewById(R.id.departureDateButton).setEnabled(args.getBoolean("allowDateChange"));
        // Unlike the date button, the destination and schedule buttons default to enabled when
        // their keys are absent.
        view.findViewById(R.id.destinationCityButton).setEnabled(args.getBoolean("destinationStopButtonEnabled", true));
        // The time and go flags go through setEnabled, so the public setters later change them
        // under the same keys. Both default to disabled.
        setEnabled("departureTimeButtonEnabled", R.id.departureTimeButton, args.getBoolean("departureTimeButtonEnabled"));
        setEnabled("goButtonEnabled", R.id.goButton, args.getBoolean("goButtonEnabled"));
        view.findViewById(R.id.scheduleButton).setEnabled(args.getBoolean("scheduleButtonEnabled", true));
        // GONE removes the schedule button from the layout entirely unless showScheduleButton is
        // true.
        view.findViewById(R.id.scheduleButton)
                .setVisibility(args.getBoolean("showScheduleButton") ? View.VISIBLE : View.GONE);

        onClick(R.id.departureDateButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.departureDateClicked();
            }
        });
        onClick(R.id.departureCityButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.departureCityClicked();
            }
        });
        onClick(R.id.destinationCityButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.destinationCityClicked();
            }
        });
        onClick(R.id.departureTimeButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.departureTimeClicked();
            }
        });
        onClick(R.id.scheduleButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.scheduleClicked();
            }
        });
        onClick(R.id.goButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.goClicked();
            }
        });
        onClick(R.id.saveTripButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.saveTripClicked();
            }
        });
        onClick(R.id.tripsButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.tripsClicked();
            }
        });
        onClick(R.id.clearButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.clearClicked();
            }
        });
        onClick(R.id.departureStopInfoButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.departureStopInfoClicked();
            }
        });
        onClick(R.id.destinationStopInfoButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.destinationStopInfoClicked();
            }
        });
        onClick(R.id.websiteButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.websiteClicked();
            }
        });
        // The map button needs no flag from the arguments and is always connected; it asks the
        // host to show the fragment it swapped out.
        onClick(R.id.mapButton, new View.OnClickListener() {
            public void onClick(View v) {
                mListener.showSwappedOutFragment();
            }
        });
        return view;
    }

    /**
     * Needs view to be set, so it is only usable inside onCreateView after inflation.
     */
    private void onClick(int id, View.OnClickListener listener) {
        view.findViewById(id).setOnClickListener(listener);
    }

    /**
     * Keeps the text in the arguments and shows it when the view exists; a null text leaves the
     * layout's prompt.
     */
    private void setText(String key, int buttonId, String text) {
        // A null text is neither stored nor shown, so a setter cannot blank a button.
        if (text != null) {
            getArguments().putString(key, text);
            if (view != null) {
                ((Button) view.findViewById(buttonId)).setText(text);
            }
        }
    }

    private void setEnabled(String key, int buttonId, boolean enabled) {
        // Unlike setText, this stores every value, false included.
        getArguments().putBoolean(key, enabled);
        if (view != null) {
            view.findViewById(buttonId).setEnabled(enabled);
        }
    }

    public void setMessageText(String message) {
        // The message is not stored in the arguments. A re-created view starts with the layout's
        // message, and a call made before the view exists is dropped.
        if (view != null) {
            ((TextView) view.findViewById(R.id.tripPickerMessage)).setText(message);
        }
    }

    public void setDepartureDateButtonText(String text) {
        setText("departureDateButtonText", R.id.departureDateButton, text);
    }

    /**
     * Stop texts go to the buttons whose ids say city.
     */
    public void setDepartureStopButtonText(String text) {
        setText("departureStopButtonText", R.id.departureCityButton, text);
    }

    public void setDestinationStopButtonText(String text) {
        setText("destinationStopButtonText", R.id.destinationCityButton, text);
    }

    public void setDepartureTimeButtonText(String text) {
        setText("departureTimeButtonText", R.id.departureTimeButton, text);
    }

    public void setDepartureTimeButtonEnabled(boolean enabled) {
        setEnabled("departureTimeButtonEnabled", R.id.departureTimeButton, enabled);
    }

    public void setGoButtonEnabled(boolean enabled) {
        setEnabled("goButtonEnabled", R.id.goButton, enabled);
    }

    public void setSaveButtonText(String text) {
        setText("saveButtonText", R.id.saveTripButton, text);
    }
}
