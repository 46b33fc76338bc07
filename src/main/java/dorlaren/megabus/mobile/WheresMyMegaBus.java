/*
 * Main screen of a bus trip app: the user picks a date, departure and destination city, departure
 * time and destination stop, then sees the trip's legs and live status and a map of the route. The
 * activity binds to RemoteDataSyncService and sends it requests as Messages through a Messenger,
 * and it handles results when they arrive as broadcast intents in the inner receiver. Startup is a
 * chain: binding requests company locations, their arrival shows the trip picker and requests the
 * public schedule, and the schedule's arrival syncs the stop arrays and loads saved trips. The two
 * filter fields hold the current selection shared by all handlers; changes are written to default
 * SharedPreferences and to the saved instance state. One holder swaps between trip picker, bus
 * info and a placeholder, while a second holder keeps the map fragment.
 */
package dorlaren.megabus.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import dorlaren.android.apptrack.RequiredVersion;
import dorlaren.android.apptrack.VersionCheckAsyncLoader;
import dorlaren.android.publicschedule.ScheduledServiceStopFilters;
import dorlaren.android.publicschedule.ScheduledServiceTripFilters;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.Itinerary;
import dorlaren.android.publicschedule.domain.Leg;
import dorlaren.android.publicschedule.domain.ScheduledStopOnDay;
import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;
import dorlaren.megabus.mobile.fragment.BusInfoFragment;
import dorlaren.megabus.mobile.fragment.BusMapFragment;
import dorlaren.megabus.mobile.fragment.SwappedFragment;
import dorlaren.megabus.mobile.fragment.SwappedFragmentListener;
import dorlaren.megabus.mobile.fragment.TripPickerFragment;
import dorlaren.megabus.mobile.fragment.dialog.AuthenticationFailureFragment;
import dorlaren.megabus.mobile.fragment.dialog.CityStateDialogFragment;
import dorlaren.megabus.mobile.fragment.dialog.DatePickerFragment;
import dorlaren.megabus.mobile.fragment.dialog.MessageDialogFragment;
import dorlaren.megabus.mobile.fragment.dialog.NoNetworkConnectionFragment;
import dorlaren.megabus.mobile.fragment.dialog.SavedTripListDialogFragment;
import dorlaren.megabus.mobile.fragment.dialog.ServerConnectionFailureDialogFragment;
import dorlaren.megabus.mobile.fragment.dialog.StopInfoDialogFragment;
import dorlaren.megabus.mobile.fragment.dialog.TypedListDialogFragment;
import dorlaren.megabus.mobile.services.RemoteDataSyncService;
import dorlaren.megabus.mobile.services.remote.ExceptionHandlingRemoteDataService;

/**
 * Acts as the listener for every fragment and dialog it shows, so picker buttons, list choices and
 * dialog buttons all come back here as calls that edit the shared filter state and then send a
 * request to the service.
 */
public class WheresMyMegaBus extends FragmentActivity implements LoaderManager.LoaderCallbacks<Object>,
        DatePickerFragment.DatePickerListener, SwappedFragmentListener,
        ServerConnectionFailureDialogFragment.ServerConnectionFailureButtonListener,
        NoNetworkConnectionFragment.NoNetworkConnectionOKSelectedListener,
        AuthenticationFailureFragment.AuthenticationFailureOKSelectedListener, TripPickerFragment.TripPickerListener,
        BusInfoFragment.BusInfoListener, TypedListDialogFragment.TypedListListener, BusMapFragment.BusMapListener,
        SavedTripListDialogFragment.SavedTripListListener, MessageDialogFragment.MessageDialogOKSelectedListener,
        CityStateDialogFragment.CityStateListener, StopInfoDialogFragment.StopInfoListener {
    /**
     * Holds this activity itself, so that inner classes and helper calls can pass it where a
     * Context is needed.
     */
    private WheresMyMegaBus context;
    /**
     * Fallback map center, read from string resources in onCreate; also used whenever the
     * itinerary is cleared.
     */
    private double defaultLat = 0.0;
    private double defaultLon = 0.0;
    /**
     * View ids stored in currentView and swappedFragment and chosen between in currentViewChanged;
     * -1 in either field means no view.
     */
    private static final int TRIP_PICKER_VIEW = 100;
    private static final int BUS_INFO_VIEW = 101;
    /**
     * Sent with the location, schedule and trip status requests, and passed to the version check
     * loader.
     */
    private String tdsUser = "";
    /**
     * When true, a picked service date is written to preferences; the flag is also passed to the
     * trip picker as allowDateChange.
     */
    private boolean allowDateChange;
    private boolean showScheduleButton;
    /**
     * Sent with save, delete and saved-trip load requests; it keeps its initial -1 within this
     * class.
     */
    private long clientId = -1;
    /**
     * -1 means the current selection is not a saved trip; any other value is an index into
     * userDefinedTrips and turns the save button into "Delete Trip".
     */
    private int savedTripOffset = -1;
    private WheresMyBusBroadcastReceiver wheresMyBusBroadcastReceiver;
    /**
     * Messenger to the service, set in onServiceConnected and cleared on disconnect; most request
     * methods skip sending while it is null.
     */
    private Messenger mBoundService;
    private boolean mIsBound;
    /**
     * The shared trip selection: stop filters hold date, cities, schedule and stop arrays, trip
     * filters hold departure time and destination stop name. Handlers replace both wholesale when
     * a sync result arrives.
     */
    private ScheduledServiceStopFilters scheduledServiceStopFilters;
    private ScheduledServiceTripFilters scheduledServiceTripFilters;
    protected String[] departureCityNames;
    protected String[] departureStateNames;
    protected String[] destinationCityNames;
    protected String[] destinationStateNames;
    /**
     * Company location ids received from the service and sent back with the schedule request;
     * onCreate only restores the current view when these were saved.
     */
    protected long[] megaBusCompanyLocations;
    /**
     * Starts as an empty array so the saved trip list can open before any load finishes.
     */
    private UserDefinedTrip[] userDefinedTrips = new UserDefinedTrip[0];
    /**
     * Which view (TRIP_PICKER_VIEW or BUS_INFO_VIEW) was replaced by the placeholder when the map
     * came forward, so fragmentSwappedBackIn can restore it.
     */
    private int swappedFragment = -1;
    private int currentView = -1;
    private Itinerary itinerary;
    /**
     * Last known map camera and type, passed to a new BusMapFragment and saved both to preferences
     * and to the instance state.
     */
    private int googleMapType;
    private double googleCenterLat;
    private double googleCenterLon;
    private float googleZoom;
    private float googleTilt;

    /**
     * Result of the version check loader; read by showUpdateDialog for its message.
     */
    private RequiredVersion requiredVersion;
    private int currentVersionCode;
    private String bundleIdentifier;
    /**
     * Loader id matched in onCreateLoader; no other id creates a loader.
     */
    public static final int REQUIRED_VERSION_LOADER = 47;
    /**
     * Request code for the Play Services error dialog, matched in onActivityResult.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before any preference access below, since each getDefaultSharedPreferences
        // call in this class uses this field.
        context = this;

        tdsUser = getString(R.string.app_tdsUser);
        // Resource flags are stored as the strings "true" or "false"; any other text counts as
        // false.
        allowDateChange = getString(R.string.allow_date_change).equals("true");
        showScheduleButton = getString(R.string.show_schedule_button).equals("true");
        // The resource strings must parse as numbers, or the Double constructor throws
        // NumberFormatException and onCreate fails.
        defaultLat = new Double(getString(R.string.defaultLatString));
        defaultLon = new Double(getString(R.string.defaultLonString));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The layout must be set before any fragment is placed into fragmentHolder or
        // mapfragmentHolder.
        setContentView(R.layout.activity_wheres_my_bus);


        try {
            // The package name and version code feed the version check: the loader uses the
            // package name, and onLoadFinished compares the required version against this code.
            String bundleIdentifier = this.getApplication().getPackageName();
            int currentVersionCode = this.getApplication().getPackageManager()
                    .getPackageInfo(bundleIdentifier, 0).versionCode;
            this.currentVersionCode = currentVersionCode;
            this.bundleIdentifier = bundleIdentifier;
            // Uses the platform LoaderManager, whose callbacks are onCreateLoader and
            // onLoadFinished below; if the package lookup throws, no version check runs.
            getLoaderManager().initLoader(REQUIRED_VERSION_LOADER, null, this);

        } catch (PackageManager.NameNotFoundException e) {
            //exception should not throw
        }

        // On recreation the filters, map camera, company locations and saved trip offset come from
        // the bundle; on a fresh start they are rebuilt from preferences.
        if (savedInstanceState != null) {
            scheduledServiceStopFilters =
                    savedInstanceState.getParcelable("scheduledServiceStopFilters");
            scheduledServiceTripFilters =
                    savedInstanceState.getParcelable("scheduledServiceTripFilters");
            googleMapType = savedInstanceState.getInt(getResources().getString(R.string.prefs_google_map_type));
            googleCenterLat = savedInstanceState.getDouble(getResources()
                    .getString(R.string.prefs_google_center_lat));
            googleCenterLon = savedInstanceState.getDouble(getResources()
                    .getString(R.string.prefs_google_center_lon));
            googleZoom = savedInstanceState.getFloat(getResources()
                    .getString(R.string.prefs_google_zoom_level));
            googleTilt = savedInstanceState.getFloat(getResources()
                    .getString(R.string.prefs_google_tilt));
            megaBusCompanyLocations = savedInstanceState.getLongArray("megaBusCompanyLocations");
            savedTripOffset = savedInstanceState.getInt("savedTripOffset");

        } else {
            // The stored date is compared with today and replaced whenever it differs, so a fresh
            // start always begins on today's date in MM/dd/yyyy form.
            String serviceDate = prefs.getString("serviceDate", null);
            String currentDate = new SimpleDateFormat("MM/dd/yyyy").format(new java.util.Date());
            if (!currentDate.equals(serviceDate))
                serviceDate = currentDate;
            String departureCityState = prefs.getString("departureCityState", null);
            String destinationCityState = prefs.getString("destinationCityState", null);
            String departureTime = prefs.getString("departureTime", null);
            String destinationStopName = prefs.getString("destinationStopName", null);
            // Only date and the two city-state strings are restored; stop arrays stay unset until
            // the service syncs them after the schedule loads.
            scheduledServiceStopFilters = new ScheduledServiceStopFilters();
            scheduledServiceStopFilters.setDepartureDate(serviceDate);
            scheduledServiceStopFilters.setDepartureCityState(departureCityState);
            scheduledServiceStopFilters.setDestinationCityState(destinationCityState);

            scheduledServiceTripFilters = new ScheduledServiceTripFilters();
            scheduledServiceTripFilters.setDepartureDate(serviceDate);
            scheduledServiceTripFilters.setDepartureTime(departureTime);
            scheduledServiceTripFilters.setDestinationStopName(destinationStopName);

            // A saved trip offset of -1 when the key is missing means nothing is saved.
            savedTripOffset = prefs.getInt("savedTripOffset", -1);
            // Default map type 1, zoom 10 and tilt 0 apply when no camera has been stored yet.
            googleMapType =
                    prefs.getInt(getResources().getString(R.string.prefs_google_map_type), 1);

            // Center coordinates are stored as strings, matching the Double.toString writes in
            // updateMapPreferences.
            String lat = prefs.getString(getResources().getString(R.string.prefs_google_center_lat), null);
            if (lat != null)
                googleCenterLat = Double.valueOf(lat);
            else
                googleCenterLat = defaultLat;

            String lon = prefs.getString(getResources().getString(R.string.prefs_google_center_lon), null);
            if (lon != null)
                googleCenterLon = Double.valueOf(lon);
            else
                googleCenterLon = defaultLon;

            googleZoom = prefs.getFloat(getResources().getString(R.string.prefs_google_zoom_level), 10);
            googleTilt = prefs.getFloat(getResources().getString(R.string.prefs_google_tilt), 0);
        }

        // Only a recreation that already had company locations restores its view here; otherwise
        // the view is first set when the locations broadcast arrives, so the trip picker never
        // shows before that data exists.
        if (megaBusCompanyLocations != null && savedInstanceState != null) {
            initCurrentView(savedInstanceState.getInt("currentView"));
        }
        // The receiver is registered before binding so no result broadcast triggered by the first
        // requests is missed.
        createAndRegisterIntentReceiver();
        startAndBindService();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map fragment is created only when Play Services is available; otherwise
        // checkPlayServices has shown a dialog or finished the activity.
        if (checkPlayServices()) {
            createBusMap();
        }
    }

    /**
     * Returns true only on SUCCESS. A user-recoverable status shows the Play Services dialog; any
     * other failure shows a toast and finishes the activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showErrorDialog(status);
            } else {
                Toast.makeText(this, "This device is not supported.", Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Show a dialog for user to update Google Play Services.
     */
    void showErrorDialog(int errorCode) {
        // The dialog's result comes back to onActivityResult with
        // REQUEST_CODE_RECOVER_PLAY_SERVICES.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES);
        dialog.show();
    }

    /**
     * Processes the results of the Play Services update request. If the request was canceled, the
     * activity is finished.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancel finishes the activity; any other result returns here and the next onResume
        // checks Play Services again.
        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Google Play Services must be installed.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Unregistering once removes every filter added in createAndRegisterIntentReceiver, since
        // all of them share this single receiver.
        if (wheresMyBusBroadcastReceiver != null)
            unregisterReceiver(wheresMyBusBroadcastReceiver);
        doUnbindService();
        super.onDestroy();
    }

    @Override
    public void departureDateClicked() {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();

        // The current departure date, in MM/dd/yyyy form, seeds the picker; Calendar.MONTH is
        // zero-based, so a January date passes month 0.
        final Calendar calendar = Calendar.getInstance();
        java.util.Date date = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            date = simpleDateFormat.parse(scheduledServiceStopFilters.getDepartureDate());
        } catch (ParseException e) {
        }
        calendar.setTime(date);

        args.putInt("year", calendar.get(Calendar.YEAR));
        args.putInt("month", calendar.get(Calendar.MONTH));
        args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void departureCityClicked() {
        // Clears any earlier validation message before the city list request starts.
        setTripPickerMessage("");
        showDepartureCityDialog();
    }

    @Override
    public void destinationCityClicked() {
        setTripPickerMessage("");
        showDestinationCityDialog();
    }

    @Override
    public void departureTimeClicked() {
        // Departure times need both stop arrays, which are filled only after a city pair has been
        // synced by the service; without them a message is shown instead.
        if (scheduledServiceStopFilters.getDepartureStops() == null
                || scheduledServiceStopFilters.getDestinationStops() == null) {
            setTripPickerMessage(getResources().getString(R.string.departure_destination_stop_name_required));
        } else {
            setTripPickerMessage("");
            showDepartureTimesDialog();
        }
    }

    @Override
    public void saveTripClicked() {
        // One button toggles: with no saved trip it sends a save request built from both filter
        // objects, otherwise it sends a delete for the current offset. Results come back as
        // SAVE_TRIP_COMPLETE, SAVE_TRIP_ERROR or DELETE_TRIP_COMPLETE broadcasts.
        if (savedTripOffset == -1) {
            trackerScreenHit("SaveTrip");
            if (mBoundService != null) {
                // The trip mixes fields from both filters: the destination stop name and departure
                // time come from the trip filters, everything else from the stop filters.
                UserDefinedTrip userDefinedTrip = new UserDefinedTrip(scheduledServiceStopFilters.getDepartureDate(),
                        scheduledServiceStopFilters.getDepartureCityState(),
                        scheduledServiceStopFilters.getDepartureStopName(),
                        scheduledServiceStopFilters.getDestinationCityState(),
                        scheduledServiceTripFilters.getDestinationStopName(),
                        scheduledServiceStopFilters.getDepartureSchedule(),
                        scheduledServiceTripFilters.getDepartureTime());
                Message msg = new Message();
                msg.what = RemoteDataSyncService.SAVE_TRIP_REQUEST;
                Bundle data = msg.getData();
                data.putParcelable("userDefinedTrip", userDefinedTrip);
                data.putLong("clientId", clientId);
                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (mBoundService != null) {
                trackerScreenHit("DeleteTrip");
                Message msg = new Message();
                msg.what = RemoteDataSyncService.DELETE_TRIP_REQUEST;
                Bundle data = msg.getData();
                data.putInt("offset", savedTripOffset);
                data.putLong("clientId", clientId);
                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public void goClicked() {
        // Bus info is only shown once an itinerary has been loaded; the itinerary is set by the
        // itinerary or full sync results.
        if (itinerary != null)
            switchCurrentView(BUS_INFO_VIEW, false);
        else
            setTripPickerMessage(getResources().getString(R.string.departure_time_schedule_name_required));


    }

    private void setTripPickerMessage(String message) {
        // Looks the picker up by tag, so it expects the trip picker to be the fragment in the
        // holder.
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        tripPickerFragment.setMessageText(message);
    }

    /**
     * Sends a reduced filter holding only the destination city, date and schedule, so the
     * departure list can be limited by the other side of the trip. The result opens
     * CityStateDialogFragment from the DEPARTURE_CITY_STATE_MATRIX_LOAD_COMPLETE branch of the
     * receiver.
     */
    private void showDepartureCityDialog() {
        if (mBoundService != null) {
            trackerScreenHit("DepartureCityView");
            showLoadingIndicator();
            Message msg = new Message();
            msg.what = RemoteDataSyncService.DEPARTURE_CITY_STATE_MATRIX_LOAD_REQUEST;
            Bundle data = msg.getData();
            ScheduledServiceStopFilters sStopFilters = new ScheduledServiceStopFilters();
            sStopFilters.setDestinationCityState(scheduledServiceStopFilters.getDestinationCityState());
            sStopFilters.setDepartureDate(scheduledServiceStopFilters.getDepartureDate());
            sStopFilters.setDepartureSchedule(scheduledServiceStopFilters.getDepartureSchedule());
            data.putParcelable("scheduledServiceStopFilters", sStopFilters);
            try {
                mBoundService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of showDepartureCityDialog: the reduced filter carries the departure city instead,
     * and the result arrives as DESTINATION_CITY_STATE_MATRIX_LOAD_COMPLETE.
     */
    private void showDestinationCityDialog() {
        if (mBoundService != null) {
            trackerScreenHit("DestinationCityView");
            showLoadingIndicator();
            Message msg = new Message();
            msg.what = RemoteDataSyncService.DESTINATION_CITY_STATE_MATRIX_LOAD_REQUEST;
            Bundle data = msg.getData();
            ScheduledServiceStopFilters sStopFilters = new ScheduledServiceStopFilters();
            sStopFilters.setDepartureCityState(scheduledServiceStopFilters.getDepartureCityState());
            sStopFilters.setDepartureDate(scheduledServiceStopFilters.getDepartureDate());
            sStopFilters.setDepartureSchedule(scheduledServiceStopFilters.getDepartureSchedule());
            data.putParcelable("scheduledServiceStopFilters", sStopFilters);
            try {
                mBoundService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void showDepartureTimesDialog() {
        if (mBoundService != null) {
            trackerScreenHit("DepartureTimesView");
            showLoadingIndicator();
            Message msg = new Message();
            // Replaces the trip filters with a fresh object, so any earlier departure time and
            // destination stop name are dropped from memory before the times are requested.
            scheduledServiceTripFilters = new ScheduledServiceTripFilters();
            scheduledServiceTripFilters.setDepartureDate(scheduledServiceStopFilters.getDepartureDate());
            scheduledServiceTripFilters.setDepartureSchedule(scheduledServiceStopFilters.getDepartureSchedule());
            scheduledServiceTripFilters.setDepartureStops(scheduledServiceStopFilters.getDepartureStops());
            scheduledServiceTripFilters.setDestinationStops(scheduledServiceStopFilters.getDestinationStops());
            msg.getData().putParcelable("scheduledServiceTripFilters", scheduledServiceTripFilters);

            msg.what = RemoteDataSyncService.DEPARTURE_TIMES_LOAD_REQUEST;
            try {
                mBoundService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The returned list dialog reports choices through onListSelected, onListReset and
     * onListCanceled, keyed by the "type" argument.
     */
    private void showTypedListDialogWithArguments(Bundle args) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        TypedListDialogFragment frag = new TypedListDialogFragment();
        frag.setArguments(args);
        // A result that arrives after the state is saved still adds the dialog, which shows on return.
        fragmentTransaction.add(frag, "TypedListDialogFragment").commitAllowingStateLoss();

    }

    /**
     * Choices from this dialog return through onCityStateSelected, onCityStateReset and
     * onCityStateCanceled.
     */
    private void showCityStateTypedListDialogWithArguments(Bundle args) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        CityStateDialogFragment frag = new CityStateDialogFragment();
        frag.setArguments(args);
        // A result that arrives after the state is saved still adds the dialog, which shows on return.
        fragmentTransaction.add(frag, "CityStateDialogFragment").commitAllowingStateLoss();
    }


    /**
     * These lookups return null when the tagged fragment is not currently attached, which is why
     * most callers check before using them.
     */
    private TripPickerFragment getTripPickerFragment() {
        return (TripPickerFragment) getSupportFragmentManager()
                .findFragmentByTag("TripPickerFragment");
    }

    private BusInfoFragment getBusInfoFragment() {
        return (BusInfoFragment) getSupportFragmentManager()
                .findFragmentByTag("BusInfoFragment");
    }

    private BusMapFragment getBusMapFragment() {
        return (BusMapFragment) getSupportFragmentManager()
                .findFragmentByTag("BusMapFragment");
    }


    /*
     * Receives the results broadcast by the remote data sync service.
     */
    private class WheresMyBusBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT)) {
                // With no city chosen there is nothing to sync, so only the button labels are
                // refreshed; otherwise the saved selection is sent back for a full stop array
                // sync, whose answer fills in both stop arrays and the itinerary.
                if (scheduledServiceStopFilters.getDepartureCityState() == null
                        && scheduledServiceStopFilters.getDestinationCityState() == null) {
                    setServiceDateButtonText();
                    setDepartureButtonText();
                    setDestinationButtonText();
                    setDepartureTimeButtonText();
                } else {
                    Message msg = new Message();
                    Bundle data = msg.getData();
                    data.putParcelable("scheduledServiceStopFilters", scheduledServiceStopFilters);
                    data.putParcelable("scheduledServiceTripFilters", scheduledServiceTripFilters);
                    msg.what = RemoteDataSyncService.COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST;
                    try {
                        // Sent without a null check on mBoundService, so this branch expects the
                        // service to still be bound when the schedule finishes loading.
                        mBoundService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Saved trips are loaded after every schedule load, whether or not a sync was
                // requested above.
                Message msg = new Message();
                msg.getData().putLong("clientId", clientId);
                msg.what = RemoteDataSyncService.SAVED_TRIPS_LOAD_REQUEST;
                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else if (intent.getAction().equals(RemoteDataSyncService.DEPARTURE_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Bundle args = new Bundle();
                // The matrix is passed through untouched; the dialog also receives the opposite
                // city as filterCityState and the current stop filters.
                args.putParcelable("stateCityMatrix", intent.getParcelableExtra("stateCityMatrix"));
                args.putParcelable("scheduledServiceStopFilters", scheduledServiceStopFilters);
                args.putString("type", "departureCity");
                args.putInt("titleResourceId", R.string.departure_list_title);
                args.putString("filterCityState", scheduledServiceStopFilters.getDestinationCityState());
                args.putInt("negativeButtonResourceId", R.string.cancel);
                args.putBoolean("withResetButton", true);
                showCityStateTypedListDialogWithArguments(args);
            } else if (intent.getAction().equals(RemoteDataSyncService.DESTINATION_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Bundle args = new Bundle();
                args.putParcelable("stateCityMatrix", intent.getParcelableExtra("stateCityMatrix"));
                args.putParcelable("scheduledServiceStopFilters", scheduledServiceStopFilters);
                args.putString("type", "destinationCity");
                args.putInt("titleResourceId", R.string.destination_list_title);
                args.putString("filterCityState", scheduledServiceStopFilters.getDepartureCityState());
                args.putInt("negativeButtonResourceId", R.string.cancel);
                args.putBoolean("withResetButton", true);
                showCityStateTypedListDialogWithArguments(args);
            } else if (intent.getAction().equals(RemoteDataSyncService.DEPARTURE_TIMES_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Bundle args = new Bundle();
                // The reset button on this list leads to onListReset, which clears both the time
                // and the itinerary.
                args.putStringArray("items", intent.getStringArrayExtra("departureTimes"));
                args.putString("type", "departureTime");
                args.putInt("titleResourceId", R.string.departure_time_list_title);
                args.putInt("negativeButtonResourceId", R.string.cancel);
                args.putBoolean("withResetButton", true);
                showTypedListDialogWithArguments(args);
            } else if (intent.getAction().equals(RemoteDataSyncService.COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                // A full sync replaces both filter objects with the service's versions, so all
                // four labels are redrawn and the itinerary is replaced; a non-null itinerary
                // immediately asks for per-leg status.
                scheduledServiceStopFilters = intent.getParcelableExtra("scheduledServiceStopFilters");
                scheduledServiceTripFilters = intent.getParcelableExtra("scheduledServiceTripFilters");
                setServiceDateButtonText();
                setDepartureButtonText();
                setDestinationButtonText();
                setDepartureTimeButtonText();
                itineraryChanged(intent.getParcelableExtra("itinerary"));
                if (itinerary != null)
                    requestTripStatus();
            } else if (intent.getAction().equals(RemoteDataSyncService.DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT) ||
                    intent.getAction().equals(RemoteDataSyncService.DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                // A one-sided sync only returns the stop filters, which may now have both stop
                // arrays set, so only the departure time button's text and enabled state need
                // refreshing.
                scheduledServiceStopFilters = intent.getParcelableExtra("scheduledServiceStopFilters");
                setDepartureTimeButtonText();
            } else if (intent.getAction().equals(RemoteDataSyncService.ITINERARY_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Parcelable[] ps = intent.getParcelableArrayExtra("itineraries");
                // The Parcelable array is copied element by element into an Itinerary array;
                // System.arraycopy throws ArrayStoreException if any element is not an Itinerary.
                if (ps != null) {
                    Itinerary[] itineraries = new Itinerary[ps.length];
                    System.arraycopy(ps, 0, itineraries, 0, ps.length);
                    // Exactly one itinerary is applied directly. Any other count, including zero,
                    // opens a list of the last leg's destination stop names; the choice returns
                    // through onListSelected with type tripDestinationStopName.
                    if (itineraries.length == 1) {
                        itineraryChanged(itineraries[0]);
                        if (itinerary != null)
                            requestTripStatus();
                    } else {
                        String[] itineraryStrings = new String[itineraries.length];
                        for (int i = 0; i < itineraryStrings.length; i++)
                            itineraryStrings[i] = itineraries[i].getLastLeg().getDestinationStopName();

                        Bundle args = new Bundle();
                        args.putStringArray("items", itineraryStrings);
                        args.putString("type", "tripDestinationStopName");
                        args.putInt("titleResourceId", R.string.destination_stop_name_list_title);
                        args.putInt("negativeButtonResourceId", R.string.cancel);
                        args.putBoolean("withResetButton", false);
                        showTypedListDialogWithArguments(args);
                    }
                }
            } else if (intent.getAction().equals(RemoteDataSyncService.STOP_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Bundle args = new Bundle();
                Parcelable[] ps = intent.getParcelableArrayExtra("stops");
                args.putParcelableArray("stops", ps);
                args.putString("cityState", intent.getStringExtra("cityState"));
                showStopInfoDialog(args);
            } else if (intent.getAction().equals(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                ConfiguredTripStatus cts = intent.getParcelableExtra("configuredTripStatus");
                // uniqueId is the leg index set in requestTripStatus; a missing extra defaults to
                // leg 0.
                int uniqueId = intent.getIntExtra("uniqueId", 0);
                configuredTripStatusChanged(cts, uniqueId);
            } else if (intent.getAction().equals(RemoteDataSyncService.MEGA_BUS_COMPANY_LOCATIONS_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                // Receiving the locations is what first shows the trip picker and starts the
                // schedule download, which in turn triggers the sync and saved trip load.
                megaBusCompanyLocations = intent.getLongArrayExtra("megaBusCompanyLocations");
                initCurrentView(TRIP_PICKER_VIEW);
                requestPublicScheduleDownload();
            } else if (intent.getAction().equals(RemoteDataSyncService.SAVE_TRIP_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Parcelable[] savedTrips = intent.getParcelableArrayExtra("savedTrips");
                // The saved list is reset to empty first, so a missing extra leaves no stale
                // trips.
                userDefinedTrips = new UserDefinedTrip[0];
                if (savedTrips != null) {
                    userDefinedTrips = new UserDefinedTrip[savedTrips.length];
                    System.arraycopy(savedTrips, 0, userDefinedTrips, 0, savedTrips.length);
                }
                // The service's offset for the saved trip switches the button to "Delete Trip" and
                // is persisted so a fresh start remembers it.
                setSavedTripOffset(intent.getIntExtra("savedTripOffset", -1));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putInt("savedTripOffset", savedTripOffset);
                edit.commit();

                Toast.makeText(getApplicationContext(), "Trip Saved",
                        Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals(RemoteDataSyncService.SAVE_TRIP_ERROR_INTENT)) {
                hideLoadingIndicator();
                Toast.makeText(getApplicationContext(), "Trip Save Failed",
                        Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals(RemoteDataSyncService.SAVED_TRIPS_LOAD_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Parcelable[] savedTrips = intent.getParcelableArrayExtra("savedTrips");
                userDefinedTrips = new UserDefinedTrip[0];
                if (savedTrips != null) {
                    userDefinedTrips = new UserDefinedTrip[savedTrips.length];
                    System.arraycopy(savedTrips, 0, userDefinedTrips, 0, savedTrips.length);
                }
            } else if (intent.getAction().equals(RemoteDataSyncService.DELETE_TRIP_COMPLETE_INTENT)) {
                hideLoadingIndicator();
                Parcelable[] savedTrips = intent.getParcelableArrayExtra("savedTrips");
                userDefinedTrips = new UserDefinedTrip[0];
                if (savedTrips != null) {
                    userDefinedTrips = new UserDefinedTrip[savedTrips.length];
                    System.arraycopy(savedTrips, 0, userDefinedTrips, 0, savedTrips.length);
                }

                // After a delete the offset is cleared; if bus info is showing, setSavedTripOffset
                // switches back to the trip picker.
                clearSavedTrip();
            } else if (intent.getAction().equals(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_ERROR_INTENT) || intent.getAction().equals(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT) || intent.getAction().equals(RemoteDataSyncService.MEGA_BUS_COMPANY_LOCATIONS_LOAD_ERROR_INTENT)) {
                hideLoadingIndicator();
                // A missing errorCode is treated as a server connection failure.
                switch (intent.getIntExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION)) {
                    case ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION: {
                        // authentication failure
                        AuthenticationFailureFragment fragment = new AuthenticationFailureFragment();
                        // Showing a dialog after the state is saved throws IllegalStateException;
                        // it is caught so the broadcast does not crash the activity, and the
                        // dialog is not shown.
                        try {
                            fragment.show(getSupportFragmentManager(), "authenticationFailureFragment");
                        } catch (IllegalStateException e) {

                        }
                        break;
                    }
                    case ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION: {
                        // server connection failure
                        ServerConnectionFailureDialogFragment fragment = new ServerConnectionFailureDialogFragment();
                        Bundle serverArgs = new Bundle();
                        // The failing service's name goes to the dialog so that the try again and
                        // cancel handlers know which request to repeat or whether to leave.
                        serverArgs.putString("remoteService", intent.getStringExtra("remoteService"));
                        fragment.setArguments(serverArgs);
                        try {
                            fragment.show(getSupportFragmentManager(), "serverConnectionFailureFragment");
                        } catch (IllegalStateException e) {

                        }
                        break;
                    }
                    case ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION: {
                        // no network connection
                        NoNetworkConnectionFragment fragment = new NoNetworkConnectionFragment();
                        try {
                            fragment.show(getSupportFragmentManager(), "noNetworkConnectionFragment");
                        } catch (IllegalStateException e) {

                        }
                        break;
                    }
                    case ExceptionHandlingRemoteDataService.FATAL_EXCEPTION:
                        // A fatal error is rethrown as an unchecked exception, ending the process
                        // from inside the receiver.
                        throw new RuntimeException("FatalException encountered");
                }
            }
        }
    }

    /**
     * Each action gets its own filter on the same receiver; RECEIVER_NOT_EXPORTED limits delivery
     * to broadcasts from this app. Any new action the service sends needs both a filter here and a
     * branch in onReceive.
     */
    private void createAndRegisterIntentReceiver() {
        if (wheresMyBusBroadcastReceiver == null)
            wheresMyBusBroadcastReceiver = new WheresMyBusBroadcastReceiver();
        IntentFilter filter =
                new IntentFilter(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_ERROR_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.MEGA_BUS_COMPANY_LOCATIONS_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.MEGA_BUS_COMPANY_LOCATIONS_LOAD_ERROR_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.DEPARTURE_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.DESTINATION_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.DEPARTURE_TIMES_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.ITINERARY_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.SAVE_TRIP_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.SAVE_TRIP_ERROR_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.SAVED_TRIPS_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.DELETE_TRIP_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.DELETE_TRIP_ERROR_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        filter = new IntentFilter(RemoteDataSyncService.STOP_LOAD_COMPLETE_INTENT);
        registerReceiver(wheresMyBusBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void startAndBindService() {
        // The service is started only when not already running, then bound; starting it lets it
        // run apart from this binding.
        Intent service = new Intent(context, RemoteDataSyncService.class);
        if (!RemoteDataSyncService.isRunning())
            context.startService(service);
        doBindService();
    }

    private void setServiceDateButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null)
            tripPickerFragment.setDepartureDateButtonText(getTextForServiceDateButton());
    }

    /**
     * Each getTextFor method returns the current filter value, or the prompt string when the
     * filter or value is null.
     */
    private String getTextForServiceDateButton() {
        if (scheduledServiceStopFilters != null && scheduledServiceStopFilters.getDepartureDate() != null) {
            return scheduledServiceStopFilters.getDepartureDate();
        } else {
            return getResources().getString(R.string.trip_picker_departure_date_prompt);
        }
    }

    private void setDepartureButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null)
            tripPickerFragment.setDepartureStopButtonText(getTextForDepartureButton());
    }

    private String getTextForDepartureButton() {
        String departure = getResources().getString(R.string.trip_picker_departure_prompt);
        if (scheduledServiceStopFilters != null && scheduledServiceStopFilters.getDepartureCityState() != null) {
            departure = scheduledServiceStopFilters.getDepartureCityState();
        }
        return departure;
    }

    private void setDestinationButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null)
            tripPickerFragment.setDestinationStopButtonText(getTextForDestinationButton());
    }

    private String getTextForDestinationButton() {
        String destination = getResources().getString(R.string.trip_picker_destination_prompt);
        if (scheduledServiceStopFilters != null && scheduledServiceStopFilters.getDestinationCityState() != null) {
            destination = scheduledServiceStopFilters.getDestinationCityState();
        }
        return destination;
    }

    private void setDepartureTimeButtonText() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setDepartureTimeButtonEnabled(getEnabledForDepartureTimeButton());
            tripPickerFragment.setDepartureTimeButtonText(getTextForDepartureTimeButton());
        }
    }

    private String getTextForDepartureTimeButton() {
        String schedule = getResources().getString(R.string.trip_picker_departure_time_prompt);
        if (scheduledServiceTripFilters != null && scheduledServiceTripFilters.getDepartureTime() != null) {
            schedule = scheduledServiceTripFilters.getDepartureTime();
        }
        return schedule;
    }

    /**
     * The departure time button is enabled only when both stop arrays are set, the same rule
     * departureTimeClicked checks.
     */
    private boolean getEnabledForDepartureTimeButton() {
        return (scheduledServiceStopFilters != null && scheduledServiceStopFilters.getDepartureStops() != null && scheduledServiceStopFilters.getDestinationStops() != null);
    }


    private void setGoButtonEnabled() {
        TripPickerFragment tripPickerFragment = getTripPickerFragment();
        if (tripPickerFragment != null) {
            tripPickerFragment.setGoButtonEnabled(getEnabledForGoButton());
        }
    }

    private boolean getEnabledForGoButton() {
        return itinerary != null;
    }


    private boolean getEnabledForMapButton() {
        return itinerary != null;
    }


    /**
     * The date goes into both filter objects so later requests built from either agree; it is
     * persisted only when date change is allowed.
     */
    private void serviceDateChanged(String newServiceDate) {
        scheduledServiceStopFilters.setDepartureDate(newServiceDate);
        scheduledServiceTripFilters.setDepartureDate(newServiceDate);
        if (allowDateChange) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("serviceDate", newServiceDate);
            edit.commit();
        }
        setServiceDateButtonText();
    }

    /**
     * Sets the city and its stop array; when a stop array was given and a destination city is
     * already set, asks the service to sync the destination stop array against it. Passing null
     * for both clears the departure side. The city is always persisted, and the Go button follows
     * the current itinerary.
     */
    private void departureCityStateChanged(String newDepartureCityState, ScheduledStopOnDay[] newDepartureStops) {

        scheduledServiceStopFilters.setDepartureCityState(newDepartureCityState);
        scheduledServiceStopFilters.setDepartureStops(newDepartureStops);
        //refresh stop array

        if (newDepartureStops != null && scheduledServiceStopFilters.getDestinationCityState() != null) {
            if (mBoundService != null) {
                showLoadingIndicator();
                Message msg = new Message();
                msg.what = RemoteDataSyncService.DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST;

                Bundle data = msg.getData();
                data.putParcelable("scheduledServiceStopFilters", scheduledServiceStopFilters);

                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("departureCityState", scheduledServiceStopFilters.getDepartureCityState());
        edit.commit();
        setDepartureButtonText();
        setGoButtonEnabled();
    }

    /**
     * An itinerary is requested only when the stop name is set and the trip filters already carry
     * both stop arrays; those arrays are copied in by showDepartureTimesDialog.
     */
    private void destinationStopNameChanged(String newDestinationStopName) {
        scheduledServiceTripFilters.setDestinationStopName(newDestinationStopName);

        if (newDestinationStopName != null && scheduledServiceTripFilters.getDepartureStops() != null && scheduledServiceTripFilters.getDestinationStops() != null) {
            if (mBoundService != null) {
                showLoadingIndicator();
                Message msg = new Message();
                msg.what = RemoteDataSyncService.ITINERARY_LOAD_REQUEST;
                Bundle data = msg.getData();
                data.putParcelable("scheduledServiceTripFilters", scheduledServiceTripFilters);

                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("destinationStopName", scheduledServiceTripFilters.getDestinationStopName());
        edit.commit();

        setDestinationButtonText();
        setGoButtonEnabled();
    }

    /**
     * Changing the destination city also clears the chosen destination stop name, in memory and in
     * preferences, since that stop belonged to the old city.
     */
    private void destinationCityStateChanged(String newDestinationCityState, ScheduledStopOnDay[] newDestinationStops) {
        scheduledServiceStopFilters.setDestinationCityState(newDestinationCityState);
        scheduledServiceStopFilters.setDestinationStops(newDestinationStops);
        scheduledServiceTripFilters.setDestinationStopName(null);
        //refresh stop array

        if (newDestinationStops != null && scheduledServiceStopFilters.getDepartureCityState() != null) {
            if (mBoundService != null) {
                showLoadingIndicator();
                Message msg = new Message();
                msg.what = RemoteDataSyncService.DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST;
                Bundle data = msg.getData();
                data.putParcelable("scheduledServiceStopFilters", scheduledServiceStopFilters);
                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("destinationCityState", scheduledServiceStopFilters.getDestinationCityState());
        edit.putString("destinationStopName", null);
        edit.commit();
        setDestinationButtonText();
        setGoButtonEnabled();
    }


    /**
     * A non-null time requests itineraries for the current trip filters; null only clears the
     * time. Either way the value is persisted and the time and Go buttons refreshed.
     */
    private void departureTimeChanged(String newDepartureTime) {
        scheduledServiceTripFilters.setDepartureTime(newDepartureTime);

        if (newDepartureTime != null) {
            if (mBoundService != null) {
                showLoadingIndicator();
                Message msg = new Message();
                msg.what = RemoteDataSyncService.ITINERARY_LOAD_REQUEST;
                Bundle data = msg.getData();
                data.putParcelable("scheduledServiceTripFilters", scheduledServiceTripFilters);

                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("departureTime", scheduledServiceTripFilters.getDepartureTime());
        edit.commit();
        setDepartureTimeButtonText();
        setGoButtonEnabled();
    }


    /**
     * Used on restore and when locations first arrive; it does not pass button texts to the trip
     * picker.
     */
    private void initCurrentView(int newView) {
        currentViewChanged(newView, false, false);
    }

    /**
     * Used for user navigation; the new fragment receives the current button texts and may animate
     * in.
     */
    private void switchCurrentView(int newView, boolean animate) {
        currentViewChanged(newView, true, animate);
    }

    private void trackerScreenHit(String viewName) {
        // Requires the application object to be MyApplication; every screen name passed here
        // becomes one screen view hit.
        Tracker mTracker = ((MyApplication) getApplication()).getTracker();
        mTracker.setScreenName(viewName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void currentViewChanged(int newView, boolean resetContent, boolean animate) {
        // Switching to the view already shown does nothing, which is why showSwappedOutFragment
        // resets currentView to -1 before the placeholder goes in.
        if (currentView != newView) {
            currentView = newView;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt("currentView", currentView);
            edit.commit();

            FragmentTransaction fragmentTransaction = null;
            switch (currentView) {

                case TRIP_PICKER_VIEW:
                    trackerScreenHit("TripPickerView");
                    if (getActionBar() != null)
                        getActionBar().setDisplayHomeAsUpEnabled(false);

                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    TripPickerFragment tpFrag = new TripPickerFragment();
                    Bundle tpFragArgs = new Bundle();
                    // Button texts and enabled flags are passed only when resetContent is set; the
                    // save button text is set again below from savedTripOffset, so its value
                    // always follows the offset.
                    if (resetContent) {
                        tpFragArgs.putString("departureDateButtonText", getTextForServiceDateButton());
                        tpFragArgs.putString("departureStopButtonText", getTextForDepartureButton());
                        tpFragArgs.putString("destinationStopButtonText", getTextForDestinationButton());
                        tpFragArgs.putString("departureTimeButtonText", getTextForDepartureTimeButton());
                        tpFragArgs.putBoolean("destinationStopButtonEnabled", getEnabledForDestinationStopButton());
                        tpFragArgs.putBoolean("departureTimeButtonEnabled", getEnabledForDepartureTimeButton());
                        tpFragArgs.putBoolean("scheduleButtonEnabled", getShowScheduleButton());
                        tpFragArgs.putBoolean("goButtonEnabled", getEnabledForGoButton());
                        tpFragArgs.putString("saveButtonText", "Save Trip");
                    }
                    if (savedTripOffset == -1) {
                        tpFragArgs.putString("saveButtonText", "Save Trip");
                    } else {
                        tpFragArgs.putString("saveButtonText", "Delete Trip");
                    }

                    tpFragArgs.putBoolean("showScheduleButton", isShowScheduleButton());
                    tpFragArgs.putBoolean("allowDateChange", isAllowDateChange());

                    tpFrag.setArguments(tpFragArgs);
                    if (animate)
                        fragmentTransaction.setCustomAnimations(R.animator.enter, 0);
                    fragmentTransaction.replace(R.id.fragmentHolder, tpFrag, "TripPickerFragment");
                    // Allows state loss so a call made after onSaveInstanceState, such as from a
                    // broadcast, still swaps in the picker.
                    fragmentTransaction.commitAllowingStateLoss();
                    break;
                case BUS_INFO_VIEW:
                    trackerScreenHit("BusInfoView");
                    if (getActionBar() != null)
                        getActionBar().setDisplayHomeAsUpEnabled(true);

                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    BusInfoFragment busInfoFrag = new BusInfoFragment();
                    Bundle busInfoFragArgs;

                    // Arguments are only given when an itinerary exists and resetContent is set,
                    // so a restore through initCurrentView creates a BusInfoFragment without
                    // arguments.
                    if (itinerary != null && resetContent) {
                        busInfoFragArgs = new Bundle();
                        busInfoFragArgs.putParcelable("itinerary", itinerary);

                        busInfoFragArgs.putBoolean("mapButtonEnabled", getEnabledForMapButton());
                        if (savedTripOffset == -1) {
                            busInfoFragArgs.putString("saveButtonText", "Save Trip");
                        } else {
                            busInfoFragArgs.putString("saveButtonText", "Delete Trip");
                        }

                        busInfoFrag.setArguments(busInfoFragArgs);
                    }
                    if (animate)
                        fragmentTransaction.setCustomAnimations(R.animator.enter, 0);
                    fragmentTransaction.replace(R.id.fragmentHolder, busInfoFrag,
                            "BusInfoFragment");
                    // Unlike the trip picker branch this uses commit, which throws if called after
                    // the state is saved.
                    fragmentTransaction.commit();
                    // Status is requested on entering bus info only when the itinerary reports
                    // that its status needs updating.
                    if (itinerary != null && itinerary.needsConfiguredTripStatusUpdate())
                        requestTripStatus();
                    break;

            }
        }
    }

    private void createBusMap() {
        BusMapFragment busMapFragment = (BusMapFragment) getSupportFragmentManager()
                .findFragmentByTag("BusMapFragment");
        // The map is created once and kept; later resumes find it by tag and skip this block, so
        // the stored camera is only applied to a new map.
        if (busMapFragment == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            busMapFragment = new BusMapFragment();
            Bundle busMapFragArgs = new Bundle();
            busMapFragArgs.putDouble("mapCenterLat", googleCenterLat);
            busMapFragArgs.putDouble("mapCenterLon", googleCenterLon);
            busMapFragArgs.putFloat("mapZoom", googleZoom);
            busMapFragArgs.putFloat("mapTilt", googleTilt);
            busMapFragArgs.putInt("mapType", googleMapType);

            busMapFragment.setArguments(busMapFragArgs);
            fragmentTransaction
                    .replace(R.id.mapfragmentHolder, busMapFragment, "BusMapFragment");
            fragmentTransaction.commit();

        }
    }

    /**
     * A null itinerary also moves the stored map center back to the default and persists it, so
     * the next new map opens there. Both the bus info and map fragments receive the new value when
     * attached.
     */
    private void itineraryChanged(Itinerary newItinerary) {

        itinerary = newItinerary;
        if (itinerary == null) {
            //reset center
            googleCenterLat = defaultLat;
            googleCenterLon = defaultLon;
            updateMapPreferences();
        }


        BusInfoFragment busInfoFrag = getBusInfoFragment();
        if (busInfoFrag != null)
            busInfoFrag.setItinerary(itinerary);
        BusMapFragment busMapFrag = getBusMapFragment();
        if (busMapFrag != null) {
            busMapFrag.setItinerary(itinerary);
        }
        setGoButtonEnabled();
    }


    /*
     * Stores the status on the leg at the given index and refreshes the bus info and bus map fragments.
     */
    private void configuredTripStatusChanged(ConfiguredTripStatus cts, int uniqueId) {
        // uniqueId is used as an index into the leg list; an index outside the list throws
        // IndexOutOfBoundsException.
        if (itinerary != null)
            itinerary.getLegs().get(uniqueId).setConfiguredTripStatus(cts);
        BusInfoFragment busInfoFrag = getBusInfoFragment();
        if (busInfoFrag != null)
            busInfoFrag.setItinerary(itinerary);
        BusMapFragment busMapFrag = getBusMapFragment();
        if (busMapFrag != null) {
            busMapFrag.setItinerary(itinerary);
        }
    }

    @Override
    public void onDatePicked(int year, int month, int day) {
        // Builds the date on today's Calendar, so hour and minute are kept but only the date is
        // formatted.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
        String asStr = sdf.format(c.getTime());
        // Only a different date clears the selection: both cities, their stop arrays and the
        // departure time are reset, since they were chosen for the old date.
        if (!asStr.equals(scheduledServiceStopFilters.getDepartureDate())) {
            serviceDateChanged(asStr);
            departureCityStateChanged(null, null);
            destinationCityStateChanged(null, null);
            departureTimeChanged(null);
        }
    }

    private void showLoadingIndicator() {

        // The holder is optional in the layout; when present, each call inflates another loading
        // view into it.
        ViewGroup v = (ViewGroup) findViewById(R.id.loadingHolder);
        //check existence
        if (v != null) {
            LayoutInflater li = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.loading, v, true);
        }
    }

    /**
     * Removes every child, so one hide clears any number of earlier shows.
     */
    private void hideLoadingIndicator() {
        ViewGroup v = (ViewGroup) findViewById(R.id.loadingHolder);
        if (v != null) {
            v.removeAllViews();
        }
    }

    //Method to bind the service
    private void doBindService() {
        // mIsBound is set right after the bind call so doUnbindService knows whether to unbind.
        bindService(new Intent(this, RemoteDataSyncService.class),
                mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    //The bind callback to obtain the bound service
    private ServiceConnection mConnection = new ServiceConnection() {
        //Called when the bind is made
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is the service's LocalBinder, so the service runs in this process; its
            // Messenger carries every request.
            mBoundService =
                    ((RemoteDataSyncService.LocalBinder) service).getMessenger();
            // First step of the startup chain: request the company locations as soon as the
            // service is bound.
            requestMegaBusCompanyLocationsDownload();
        }

        //Called when the bound service is lost
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the Messenger makes the guarded request methods skip sending until a new
            // connection.
            mBoundService = null;

        }
    };

    /*
        request the company locations (id's)
    */
    protected void requestMegaBusCompanyLocationsDownload() {
        // Sends without a null check, so callers need the service bound; the loading indicator is
        // shown after sending.
        Message msg = new Message();
        msg.what = RemoteDataSyncService.MEGA_BUS_COMPANY_LOCATIONS_LOAD_REQUEST;
        msg.getData().putString("tdsUser", tdsUser);
        try {
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        showLoadingIndicator();
    }

    protected void requestPublicScheduleDownload() {
        Message msg = new Message();
        msg.what = RemoteDataSyncService.PUBLIC_SCHEDULE_LOAD_REQUEST;
        Bundle data = msg.getData();
        data.putString("tdsUser", tdsUser);
        // Sends the company ids from the locations result; the result is
        // PUBLIC_SCHEDULE_LOAD_COMPLETE or PUBLIC_SCHEDULE_LOAD_ERROR.
        data.putLongArray("companyLocationId", megaBusCompanyLocations);
        try {
            mBoundService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        showLoadingIndicator();
    }

    private void doUnbindService() {
        // Unbinds only once; repeated calls after the first do nothing.
        if (mIsBound) {
            if (mConnection != null) {
                // Detach our existing connection.
                unbindService(mConnection);
                mIsBound = false;
            }
        }
    }

    @Override
    public void onCityStateSelected(final String type, final String cityState, final ScheduledStopOnDay[] stopOnDays) {
        if (type.equals("departureCity")) {
            departureCityStateChanged(cityState, stopOnDays);
        } else {
            destinationCityStateChanged(cityState, stopOnDays);
        }
        departureTimeChanged(null);
        clearSavedTrip();
    }

    @Override
    public void onCityStateReset(final String type) {
        // Reset on either city list clears the whole selection, not just that side.
        clearClicked();
    }


    @Override
    public void onCityStateCanceled(final String type, final String cityState, ScheduledStopOnDay[] stopOnDays) {
    }

    /**
     * The keys here must match those read in onCreate; the map keys come from string resources
     * shared with the preference writes.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save state information
        outState.putParcelable("scheduledServiceStopFilters", scheduledServiceStopFilters);
        outState.putParcelable("scheduledServiceTripFilters", scheduledServiceTripFilters);
        outState.putInt("savedTripOffset", savedTripOffset);
        outState.putInt("currentView", currentView);
        outState.putLongArray("megaBusCompanyLocations", megaBusCompanyLocations);
        outState.putInt(getResources().getString(R.string.prefs_google_map_type), googleMapType);
        outState.putDouble(getResources().getString(R.string.prefs_google_center_lat), googleCenterLat);
        outState.putDouble(getResources().getString(R.string.prefs_google_center_lon), googleCenterLon);
        outState.putFloat(getResources().getString(R.string.prefs_google_zoom_level), googleZoom);
        outState.putFloat(getResources().getString(R.string.prefs_google_tilt), googleTilt);
    }


    @Override
    public void onServerConnectionFailureTryAgainSelected(Bundle args) {
        // Shows the spinner, then repeats the request named by the failing service; an unknown
        // name only shows the spinner.
        LayoutInflater li = LayoutInflater.from(this);
        ViewGroup v = (ViewGroup) findViewById(R.id.loadingHolder);
        li.inflate(R.layout.loading, v, true);

        switch (args.getString("remoteService")) {
            case "dorlaren.megabus.mobile.services.MegaBusCompanyLocationsRemoteDataService":
                requestMegaBusCompanyLocationsDownload();
                break;
            case "dorlaren.megabus.mobile.services.PublicScheduleRemoteDataService":
                requestPublicScheduleDownload();
                break;
            case "dorlaren.megabus.mobile.services.ConfiguredTripStatusRemoteDataService":
                requestTripStatus();
                break;
        }
    }

    @Override
    public void onAuthenticationFailureOKSelected() {
        // Both this and the no network handler leave through FinActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and finish this activity.
        hideLoadingIndicator();
        startActivity(new Intent(this, FinActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void onNoNetworkConnectionOKSelected() {
        hideLoadingIndicator();
        startActivity(new Intent(this, FinActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    //if the public schedule load fails kick to bailout screen
    @Override
    public void onServerConnectionFailureCancelSelected(String remoteService) {
        hideLoadingIndicator();
        // Only a failed schedule load leaves the app, since nothing can be picked without it;
        // other failures just close the dialog.
        if (remoteService.equals("dorlaren.megabus.mobile.services.PublicScheduleRemoteDataService")) {
            startActivity(new Intent(this, FinActivity.class).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Override
    public void scheduleClicked() {
    }

    @Override
    public void busInfoRefreshClicked() {
        showLoadingIndicator();
        requestTripStatus();
    }

    /**
     * Sends one status request per leg, numbering them 0, 1, 2 in leg order as uniqueId so
     * configuredTripStatusChanged can match each answer to its leg. Requires a non-null itinerary.
     */
    private void requestTripStatus() {
        showLoadingIndicator();
        int uniqueIdValue = 0;
        for (Leg leg : itinerary.getLegs()) {
            Message msg = new Message();
            msg.what = RemoteDataSyncService.CONFIGURED_TRIP_STATUS_LOAD_REQUEST;

            msg.getData().putString("tdsUser", tdsUser);
            msg.getData().putInt("uniqueId", uniqueIdValue++);
            msg.getData().putLong("departureStopExternalId", leg.getDepartureScheduledStopObjectid());
            msg.getData().putLong("destinationStopExternalId", leg.getDestinationScheduledStopObjectid());

            SimpleDateFormat sdfOut = new SimpleDateFormat("MM/dd/yyyy");
            SimpleDateFormat sdfYYYYMMdd = new SimpleDateFormat("yyyy-MM-dd");

            // The service date must be in MM/dd/yyyy form; an unparsable value ends in a
            // RuntimeException.
            String date = itinerary.getServiceDate();
            java.util.Date stopTerminalDate;
            try {
                stopTerminalDate = sdfOut.parse(date);
            } catch (ParseException e) {
                //should not get here no need to catch ex
                throw new RuntimeException(e);
            }
            // A trip departure past 86400 seconds (60 * 60 * 24) starts on the next calendar day:
            // for example 90000 seconds moves the date one day forward, and the shifted date is
            // used for both the request date and the time base below.
            if (leg.getTripDepartureSeconds() > 60 * 60 * 24) {
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(stopTerminalDate);
                calendar.add(Calendar.DATE, 1);
                stopTerminalDate = calendar.getTime();
                date = sdfOut.format(stopTerminalDate);
            }

            // The request date goes out as yyyy-MM-dd even though the service date is kept as
            // MM/dd/yyyy.
            msg.getData().putString("departureDate", sdfYYYYMMdd.format(stopTerminalDate));

            SimpleDateFormat sdfHHmm = new SimpleDateFormat("HH:mm");
            SimpleDateFormat sdfInputTerminal = new SimpleDateFormat("MM/dd/yyyy HH:mm");

            java.util.Date terminalDate;
            try {
                // The date is parsed at noon and 12 hours subtracted below, landing at the start
                // of that day before seconds are added.
                terminalDate = sdfInputTerminal.parse(date + " 12:00");
            } catch (ParseException e) {
                //date did not parse this would be indicative of a bad algorithm
                throw new RuntimeException("Error parsing internal date string", e);
            }

            // noon minus 12 hours gives the start of the service day, then add the departure seconds
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(terminalDate);
            cal1.add(Calendar.HOUR_OF_DAY, -12);
            Calendar cal = Calendar.getInstance();
            cal.setTime(cal1.getTime());

            // Adds the stop's departure seconds to the day start: 30600 seconds gives 08:30. Only
            // HH:mm is sent, so a total past midnight, such as 90000, shows as 01:00.
            cal.add(Calendar.SECOND, leg.getDepartureStopDepartureSeconds());

            msg.getData().putString("departureTime", sdfHHmm.format(cal.getTime()));
            try {
                mBoundService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showSwappedOutFragment() {
        trackerScreenHit("BusMap");
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragmentHolder);
        if (currentFragment != null) {
            if (currentFragment instanceof TripPickerFragment) {
                swappedFragment = TRIP_PICKER_VIEW;
            } else if (currentFragment instanceof BusInfoFragment) {
                swappedFragment = BUS_INFO_VIEW;
            }
            currentView = -1;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        SwappedFragment newFragment = new SwappedFragment();

        fragmentTransaction.setCustomAnimations(0, R.animator.exit);
        fragmentTransaction.replace(R.id.fragmentHolder, newFragment, "SwappedFragment");
        fragmentTransaction.commit();
        Fragment mapFragment = fragmentManager.findFragmentById(R.id.mapfragmentHolder);
        if (mapFragment != null && mapFragment instanceof BusMapFragment) {
            ((BusMapFragment) mapFragment).setMapInBackground(false);
        }
        invalidateOptionsMenu();

    }


    @Override
    public void fragmentSwappedBackIn() {
        if (swappedFragment == TRIP_PICKER_VIEW)
            trackerScreenHit("TripPickerView");
        else
            trackerScreenHit("BusInfoView");

        switchCurrentView(swappedFragment, true);
        Fragment mapFragment = getSupportFragmentManager().findFragmentById(R.id.mapfragmentHolder);
        if (mapFragment != null && mapFragment instanceof BusMapFragment) {
            ((BusMapFragment) mapFragment).setMapInBackground(true);
        }
        invalidateOptionsMenu();
    }


    @Override
    public void busInfoBackClicked() {
        switchCurrentView(TRIP_PICKER_VIEW, false);
    }

    @Override
    public void busMapRefreshClicked() {
        showLoadingIndicator();
        // With no itinerary there is nothing to refresh, so the spinner just shown is hidden
        // again.
        if (itinerary != null)
            requestTripStatus();
        else
            hideLoadingIndicator();
    }

    @Override
    public void onListSelected(String type, String value) {
        // A departure time choice also clears the saved trip. A destination stop choice is set on
        // the trip filters both inside destinationStopNameChanged and again right after.
        if (type.equals("departureTime")) {
            departureTimeChanged(value);
            clearSavedTrip();
        } else if (type.equals("tripDestinationStopName")) {
            destinationStopNameChanged(value);
            scheduledServiceTripFilters.setDestinationStopName(value);
        }
    }

    @Override
    public void onListCanceled(String type) {
        // Canceling the client list leaves through FinActivity; other list cancels do nothing.
        if (type.equals("clientList")) {
            startActivity(new Intent(this, FinActivity.class).setFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
    }

    @Override
    public void tripsClicked() {
        Bundle args = new Bundle();
        // Passes the array loaded by the last saved trips, save or delete result; a pick returns
        // through onTripSelected with its position.
        args.putParcelableArray("userDefinedTrips", userDefinedTrips);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        SavedTripListDialogFragment frag = new SavedTripListDialogFragment();
        frag.setArguments(args);
        frag.show(fragmentTransaction, "SavedTripListDialogFragment");
        trackerScreenHit("SavedTrips");
    }

    /**
     * Resets the offset, updates whichever picker or info fragment is attached, and persists -1.
     */
    private void clearSavedTrip() {
        setSavedTripOffset(-1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("savedTripOffset", savedTripOffset);
        edit.commit();
    }

    @Override
    public void clearClicked() {
        clearSavedTrip();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        String currentDate = dateFormat.format(new java.util.Date());

        serviceDateChanged(currentDate);
        departureCityStateChanged(null, null);
        destinationCityStateChanged(null, null);
        departureTimeChanged(null);
        itineraryChanged(null);
        setGoButtonEnabled();
    }

    @Override
    public void onListReset(String type) {
        // Only the departure time list is reset here; resetting it also drops the itinerary built
        // from that time.
        if (type.equals("departureTime")) {
            departureTimeChanged(null);
            itineraryChanged(null);
        }
    }

    @Override
    public void busMapPaused(int mapType, Double centerLat, Double centerLon, Float zoom, Float tilt) {
        googleMapType = mapType;
        googleCenterLat = centerLat;
        googleCenterLon = centerLon;
        googleZoom = zoom;
        googleTilt = tilt;
        updateMapPreferences();
    }

    private void updateMapPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putInt(getResources().getString(R.string.prefs_google_map_type), googleMapType);
        edit.putString(getResources().getString(R.string.prefs_google_center_lat), Double.toString(googleCenterLat));
        edit.putString(getResources().getString(R.string.prefs_google_center_lon), Double.toString(googleCenterLon));
        edit.putFloat(getResources().getString(R.string.prefs_google_zoom_level), googleZoom);
        edit.putFloat(getResources().getString(R.string.prefs_google_tilt), googleTilt);

        edit.commit();
    }


    @Override
    public void onBackPressed() {
        // In bus info, Back returns to the trip picker instead of leaving the activity.
        if (currentView != BUS_INFO_VIEW) {
            super.onBackPressed();
            return;
        } else
            switchCurrentView(TRIP_PICKER_VIEW, false);
    }

    public boolean isShowScheduleButton() {
        return showScheduleButton;
    }

    public void setShowScheduleButton(boolean showScheduleButton) {
        this.showScheduleButton = showScheduleButton;
    }

    public boolean getShowScheduleButton() {
        return showScheduleButton;
    }

    @Override
    public void onTripSelected(int position) {
        setSavedTripOffset(position);

        UserDefinedTrip userDefinedTrip = userDefinedTrips[savedTripOffset];
        scheduledServiceStopFilters.setDepartureDate(userDefinedTrip.getDepartureDate());
        scheduledServiceStopFilters.setDepartureCityState(userDefinedTrip.getDepartureCityState());
        scheduledServiceStopFilters.setDestinationCityState(userDefinedTrip.getDestinationCityState());
        scheduledServiceStopFilters.setDepartureSchedule(userDefinedTrip.getDepartureSchedule());
        scheduledServiceTripFilters.setDepartureDate(userDefinedTrip.getDepartureDate());
        scheduledServiceTripFilters.setDepartureTime(userDefinedTrip.getDepartureTime());

        scheduledServiceTripFilters.setDestinationStopName(userDefinedTrip.getDestinationStopName());

        //save prefs

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("savedTripOffset", savedTripOffset);
        edit.putString("departureCityState", scheduledServiceStopFilters.getDepartureCityState());
        edit.putString("destinationCityState", scheduledServiceStopFilters.getDestinationCityState());
        edit.putString("serviceDate", scheduledServiceStopFilters.getDepartureDate());
        edit.putString("departureTime", scheduledServiceTripFilters.getDepartureTime());
        edit.putString("destinationStopName", scheduledServiceTripFilters.getDestinationStopName());
        edit.commit();
        // A full stop sync is requested when either city is set; its answer fills in the stop
        // arrays and itinerary. This send has no null check on mBoundService.
        if (scheduledServiceStopFilters.getDepartureCityState() != null ||
                scheduledServiceStopFilters.getDestinationCityState() != null) {
            Message msg = new Message();
            Bundle data = msg.getData();
            data.putParcelable("scheduledServiceStopFilters", scheduledServiceStopFilters);
            data.putParcelable("scheduledServiceTripFilters", scheduledServiceTripFilters);

            msg.what = RemoteDataSyncService.COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST;
            try {
                mBoundService.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates whichever of the picker or info fragment is attached. In bus info a -1 offset, after
     * a delete, also switches back to the trip picker.
     */
    public void setSavedTripOffset(int savedTripOffset) {
        this.savedTripOffset = savedTripOffset;
        TripPickerFragment trip = getTripPickerFragment();
        if (trip != null) {
            if (savedTripOffset == -1) {
                trip.setSaveButtonText("Save Trip");
            } else {
                trip.setSaveButtonText("Delete Trip");
            }
        } else {
            BusInfoFragment bus = getBusInfoFragment();
            if (bus != null) {
                if (savedTripOffset == -1) {
                    bus.setSaveButtonText("Save Trip");

                    switchCurrentView(TRIP_PICKER_VIEW, false);
                } else {
                    bus.setSaveButtonText("Delete Trip");
                }
            }
        }
    }

    private boolean getEnabledForDestinationStopButton() {
        return true;
    }

    public boolean isAllowDateChange() {
        return allowDateChange;
    }

    public void setAllowDateChange(boolean allowDateChange) {
        this.allowDateChange = allowDateChange;
    }


    @Override
    public void departureStopInfoClicked() {
        // Sends the unique stop ids of the departure side with its city; the answer opens
        // StopInfoDialogFragment from the STOP_LOAD_COMPLETE branch.
        if (scheduledServiceStopFilters.getDepartureStops() != null) {
            if (mBoundService != null) {
                trackerScreenHit("DepartureStopInfo");
                Message msg = new Message();
                Bundle data = msg.getData();
                data.putLongArray("stopIds", getUniqueStopIdArrayFrom(scheduledServiceStopFilters.getDepartureStops()));
                data.putString("cityState", scheduledServiceStopFilters.getDepartureCityState());
                msg.what = RemoteDataSyncService.STOP_LOAD_REQUEST;
                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showStopInfoDialog(Bundle args) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        StopInfoDialogFragment frag = new StopInfoDialogFragment();
        frag.setArguments(args);
        // A result that arrives after the state is saved still adds the dialog, which shows on return.
        fragmentTransaction.add(frag, "messageDialogFragment").commitAllowingStateLoss();
    }

    @Override
    public void destinationStopInfoClicked() {
        if (scheduledServiceStopFilters.getDestinationStops() != null) {
            if (mBoundService != null) {
                trackerScreenHit("DestinationStopInfo");
                Message msg = new Message();
                Bundle data = msg.getData();
                data.putLongArray("stopIds", getUniqueStopIdArrayFrom(scheduledServiceStopFilters.getDestinationStops()));
                data.putString("cityState", scheduledServiceStopFilters.getDestinationCityState());
                msg.what = RemoteDataSyncService.STOP_LOAD_REQUEST;
                try {
                    mBoundService.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStopInfoCanceled() {
    }

    /**
     * Drops duplicate ids through a HashSet, so ids 5, 7, 5 give two entries; the output follows
     * set iteration order, not input order. The array passed in must be non-null.
     */
    private long[] getUniqueStopIdArrayFrom(ScheduledStopOnDay[] stops) {
        Set<Long> stopIdsSet = new HashSet<Long>();
        for (ScheduledStopOnDay stop : stops) {
            stopIdsSet.add(stop.getScheduledStopObjectid());
        }
        List<Long> stopIdsList = new ArrayList<Long>(stopIdsSet);
        int stopIdCount = stopIdsList.size();
        long[] stopIds = new long[stopIdCount];
        for (int i = 0; i < stopIdCount; ++i) {
            stopIds[i] = stopIdsList.get(i);
        }
        return stopIds;
    }

    @Override
    public void websiteClicked() {
        trackerScreenHit("BuyTickets");
        // Opens the link from the website_link resource in whatever app handles ACTION_VIEW.
        String url = getString(R.string.website_link);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);

    }

    @Override
    public void onTripListCanceled() {

    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case REQUIRED_VERSION_LOADER:
                return new VersionCheckAsyncLoader(this, bundleIdentifier, tdsUser);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Clears the loading holder when the version check finishes, even while another request is
        // still loading.
        ViewGroup v = (ViewGroup) findViewById(R.id.loadingHolder);
        if (v != null) {
            v.removeAllViews();
        }

        if (loader instanceof VersionCheckAsyncLoader && data != null) {
            this.requiredVersion = (RequiredVersion) data;
            int requiredVersionInt = 0;
            try {
                // The required version is parsed as an integer; a missing or non-numeric value
                // stays 0 and never triggers the dialog. For example "12" against a current
                // version code of 10 shows it.
                requiredVersionInt = Integer.parseInt(requiredVersion.getRequiredVersion());
            } catch (NumberFormatException e) {
            } catch (NullPointerException e) {
            }
            if (requiredVersionInt > currentVersionCode) {
                showUpdateDialog();
            }
        }
    }

    public void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with Back; both buttons finish the activity, and Update
        // first opens a market details URI for this package.
        builder.setCancelable(false);
        builder.setMessage(requiredVersion.getRequiredMessage());

        builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id="+bundleIdentifier));
                startActivity(i);
                finish();

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }


    @Override
    public void onMessageDialogOKSelected() {

    }

}
