package dorlaren.megabus.mobile.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dorlaren.android.publicschedule.domain.CoachPosition;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.Itinerary;
import dorlaren.android.publicschedule.domain.LatLng2;
import dorlaren.android.publicschedule.domain.Leg;
import dorlaren.android.publicschedule.domain.StartStop;
import dorlaren.android.publicschedule.domain.gtfs.Path;
import dorlaren.megabus.mobile.R;
import dorlaren.megabus.mobile.domain.remote.PolyLineEncoder;

/**
 * The google map fragment used to house the trip's map. This fragment will handle
 * painting the bus, stops, etc locations onto the map and handling refresh events.
 * <p/>
 * It will also expose interfaces to get the current map data back to the activity so refresh can
 * happen and the activity can restore the view.
 */
public class BusMapFragment extends Fragment {

    /**
     * These values are the stopType codes used by createViewListMatcher and the status lookups.
     */
    private static final int DEPARTURE_STOP = 0;
    private static final int DESTINATION_STOP = 1;

    protected Bitmap STOP_BITMAP;
    protected int STOP_BITMAP_HEIGHT;
    protected int STOP_BITMAP_WIDTH;

    private Itinerary itinerary;
    private BusMapListener mListener;

    private TextView serviceAlertTextViewTop;
    private TextView tripStatusTextViewTop;

    MapView mapView;

    private LinearLayout serviceAlertLinearLayoutTop;
    private LinearLayout tripStatusLinearLayoutTop;

    GoogleMap map;

    // map default center position
    private static double defaultLat = 42.291226, defaultLon = -88.027536;
    private double mapCenterLat, mapCenterLon;
    private float mapZoom, mapTilt;
    private int mapType;

    /**
     * Each list holds at most one entry per leg, at that leg's index, and the entries are live map
     * objects that must be removed from the map as well as from the list.
     */
    private List<Polyline> currentLine = new ArrayList<Polyline>();
    private List<Polyline> currentPath = new ArrayList<Polyline>();
    private List<Marker> departureStopMarker = new ArrayList<Marker>();
    private List<Marker> destinationStopMarker = new ArrayList<Marker>();
    private List<Marker> busDownMarker = new ArrayList<Marker>();
    private List<Marker> busUpMarker = new ArrayList<Marker>();

    /**
     * These are static and are decoded again on every onCreateView. The most recent decode is
     * shared by every instance.
     */
    public static Bitmap DIRECTION_UP, DIRECTION_DOWN;
    /**
     * This mirrors mapInBackground through setMapInBackground and selects the banner padding in
     * setSwappedOut.
     */
    private boolean swappedOut = true;  // default true to start fragment out as background
    private boolean mapInBackground = true; // default true to start fragment out as background

    public interface BusMapListener {
        void busMapPaused(int mapType, Double mapCenterLat, Double mapCenterLon, Float mapZoom, Float mapTilt);

        void busMapRefreshClicked();
    }

    /**
     * The host activity must implement BusMapListener. The cast failure is rethrown with a message
     * naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mListener = (BusMapFragment.BusMapListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement BusMapListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.bus_map, container, false);

        // get reference to the alert text view and layout views
        serviceAlertLinearLayoutTop = (LinearLayout) view.findViewById(R.id.busMapServiceAlertLLTop);
        tripStatusLinearLayoutTop = (LinearLayout) view.findViewById(R.id.busMapTripStatusLLTop);
        tripStatusTextViewTop = (TextView) view.findViewById(R.id.busMapTripStatusTvTop);
        serviceAlertTextViewTop = (TextView) view.findViewById(R.id.busMapServiceAlertTvTop);

        // *Very* important to have the following lines.

        // get map view
        mapView = (MapView) view.findViewById(R.id.mapview);
        Itinerary restoredItinerary = null;
        // The map view's own state lives in a nested bundle written by onSaveInstanceState, so
        // MapView.onCreate sees only what it saved itself.
        Bundle mapViewSaveState = savedInstanceState != null ? savedInstanceState.getBundle("mapViewSaveState") : null;
        mapView.onCreate(mapViewSaveState); // onCreate for the mapView has to be manually called. For a map fragment, this is handled by
        //   the fragment but for map views, it's on us to do this creation.

        STOP_BITMAP = BitmapFactory.decodeResource(getResources(), R.drawable.busstop);
        DIRECTION_UP = BitmapFactory.decodeResource(getResources(), R.drawable.direction_up);
        DIRECTION_DOWN = BitmapFactory.decodeResource(getResources(), R.drawable.direction_down);

        // restore map zoom level
        Bundle theBundle = getArguments();
        if (savedInstanceState != null) { // restore fragment state if we have values
            restoredItinerary = savedInstanceState.getParcelable("itinerary");
            mapCenterLat = savedInstanceState.getDouble("mapCenterLat");
            mapCenterLon = savedInstanceState.getDouble("mapCenterLon");
            mapZoom = savedInstanceState.getFloat("mapZoom");
            mapTilt = savedInstanceState.getFloat("mapTilt");
            mapType = savedInstanceState.getInt("mapType");
            mapInBackground = savedInstanceState.getBoolean("mapInBackground");
            setSwappedOut(savedInstanceState.getBoolean("swappedOut"));
        } else if (theBundle != null) {
            restoredItinerary = theBundle.getParcelable("itinerary");
            mapCenterLat = theBundle.getDouble("mapCenterLat");
            mapCenterLon = theBundle.getDouble("mapCenterLon");
            mapZoom = theBundle.getFloat("mapZoom");
            mapTilt = theBundle.getFloat("mapTilt");
            mapType = theBundle.getInt("mapType");
        }
        // This runs after any restored swappedOut value, so the layouts always start with the
        // background padding whatever flag was saved. It must stay after the findViewById calls
        // because setSwappedOut pads those layouts.
        setSwappedOut(true); // since it will be starting up in the background

        final Itinerary itineraryToRestore = restoredItinerary;
        OnMapReadyCallback callback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                // A saved type of 0 means no type was stored, so the map keeps its own default.
                if (mapType != 0) {
                    map.setMapType(mapType);
                }

                map.getUiSettings().setMyLocationButtonEnabled(true);

                // if not already configured on a map (will animate to our default)
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLon), 7);
                map.animateCamera(cu);

                // set info window for stop/bus markers to not be nothing
                map.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                    @Override
                    public View getInfoWindow(Marker marker) {
                        return null;
                    }

                    @Override
                    public View getInfoContents(Marker marker) {
                        return getViewForMarker(marker);
                    }
                });

                // configure map based on if a trip was selected and we're showing the map; the
                // markers and lines need the map, which is only here once it is ready
                if (itineraryToRestore != null) {
                    setItinerary(itineraryToRestore);
                }
            }
        };

        // initialize map for use
        MapsInitializer.initialize(getActivity());
        mapView.getMapAsync(callback);

        setHasOptionsMenu(true);

        return view;
    }


    /**
     * Set the to be displayed itinerary and handle adding paths to and between stops,
     * stops, adding bus locations and service alerts and repositioning the map to contain it all.
     *
     * @param itinerary the trip to display in the map, or null to clear the service alert and status text
     */
    public void setItinerary(Itinerary itinerary) {

        boolean itinerarySame = false;
        // Sameness is decided by Itinerary.equals, and a null previous itinerary always counts as
        // different.
        if (this.itinerary != null && this.itinerary.equals(itinerary)) {
            itinerarySame = true;
        }

        this.itinerary = itinerary;

        // populate map with trip information
        MapBounder mapBounder = null;

        // After the loop this holds the last leg index. The cleanup calls replace it with the leg
        // count whenever an itinerary is set, so it only matters when the itinerary is null. In
        // that case it stays 0 and every marker is removed.
        int useIndex = 0; // index to use outside of redraw for values
        if (this.itinerary != null) {

            for (int i = 0; i < this.itinerary.getLegs().size(); i++) {

                useIndex = i;

                if (mapBounder == null) {
                    mapBounder = new MapBounder();
                }

                Leg leg = this.itinerary.getLegs().get(i);

                // place route path on map
                Polyline temp = makeRoutePathOnMap(leg, mapBounder);
                if (temp != null) {
                    // Each list is indexed by leg, so entry i belongs to leg i. When the list
                    // holds fewer than i + 1 entries a new item is appended. Otherwise the one
                    // already drawn for this leg is reused or replaced.
                    if (i + 1 > currentPath.size()) { // add if need larger list space
                        currentPath.add(temp);
                    } else { // modify if already exists in list (swapping)
                        Polyline toReplace = currentPath.get(i);
                        // The old polyline must be removed from the map before it is dropped from
                        // the list, or it would stay drawn with nothing referencing it. Polylines
                        // are replaced because their points change, while markers are moved in
                        // place.
                        toReplace.remove();
                        currentPath.remove(toReplace);
                        currentPath.add(i, temp);
                    }
                }

                // create departure stop
                if (leg.getDepartureLatitude() != 0 && leg.getDepartureLongitude() != 0) {

                    LatLng loc = new LatLng(leg.getDepartureLatitude(), leg.getDepartureLongitude());
                    if (i + 1 > departureStopMarker.size()) { // add if need larger list space
                        departureStopMarker.add(createStop(leg.getDepartureStopName(), loc, mapBounder));
                    } else { // modify if already exists in list (swapping)
                        Marker depMarker = departureStopMarker.get(i);
                        depMarker.setPosition(loc);
                        if (mapBounder != null) {
                            mapBounder.expandToInclude(loc);
                        }
                        depMarker.setTitle(leg.getDepartureStopName());
                    }
                }

                // create destination stop
                if (leg.getDestinationLatitude() != 0 && leg.getDestinationLongitude() != 0) {

                    LatLng loc = new LatLng(leg.getDestinationLatitude(), leg.getDestinationLongitude());
                    if (i + 1 > destinationStopMarker.size()) { // add if need larger list space
                        destinationStopMarker.add(createStop(leg.getDestinationStopName(), loc, mapBounder));
                    } else { // modify if already exists in list (swapping)
                        Marker destMarker = destinationStopMarker.get(i);
                        destMarker.setPosition(loc);
                        if (mapBounder != null) {
                            mapBounder.expandToInclude(loc);
                        }
                        destMarker.setTitle(leg.getDestinationStopName());
                    }
                }


                // set status message and status message color (if there is one)
                if (leg.getConfiguredTripStatus() != null) {
                    // Status and alert text is written once per leg that has a status, so with
                    // several legs the last such leg decides what the top banners show.
                    ConfiguredTripStatus configuredTripStatus = leg.getConfiguredTripStatus();

                    // set text view contents and color (will handle service status if it's set instead of global status)
                    setServiceAlertAndStatusText(tripStatusLinearLayoutTop, tripStatusTextViewTop, configuredTripStatus.getGlobalStatusText(), configuredTripStatus.getGlobalStatusTextColor(),
                            serviceAlertLinearLayoutTop, serviceAlertTextViewTop, configuredTripStatus.getGlobalServiceAlertText(), configuredTripStatus.getGlobalServiceAlertTextColor());

                    // handle setting the bus location and the line along the past coverage of the bus
                    if (configuredTripStatus.getCoachPosition() != null) {
                        CoachPosition coachPosition = configuredTripStatus.getCoachPosition();
                        temp = makeVehicleHistoryLineOnMap(coachPosition.getVehiclePath(), mapBounder);
                        if (temp != null) {
                            if (i + 1 > currentLine.size()) { // add if need larger list space
                                currentLine.add(temp);
                            } else { // modify if already exists in list (swapping)
                                Polyline toReplace = currentLine.get(i);
                                toReplace.remove();
                                currentLine.remove(toReplace);
                                currentLine.add(i, temp);
                            }
                        }

                        // Only latitude is checked for null and zero. The longitude is unboxed as
                        // given.
                        if (coachPosition.getLatitude() != null && coachPosition.getLatitude() != 0.0) {
                            LatLng loc = new LatLng(coachPosition.getLatitude(), coachPosition.getLongitude());
                            // add if larger list space
                            if (mapBounder != null) {
                                mapBounder.expandToInclude(loc);
                            }

                            // Each coach gets two overlapping markers, a down icon and an up icon,
                            // and only one is shown. A course above 180 shows the down icon turned
                            // by course minus 180, and a course below 180 shows the up icon turned
                            // by the course. For example, a course of 270 shows the down icon at
                            // 90, and a course of 90 shows the up icon at 90.
                            if (i + 1 > busDownMarker.size()) { // need custom logic to handle adding two markers for a "direction_down" and "direction_up" icons
                                // create a down facing bus in given location
                                busDownMarker.add(createBusMarker(DIRECTION_DOWN, loc, coachPosition.getCourse(),
                                        coachPosition.getName(), coachPosition.getCourse() > 180, coachPosition.getCourse() - 180));
                            } else { // modify if already exists in list (swapping)
                                Marker iconMarker = busDownMarker.get(i);
                                iconMarker.setPosition(loc);
                                iconMarker.setVisible(coachPosition.getCourse() > 180);
                                iconMarker.setRotation(coachPosition.getCourse() - 180);
                                iconMarker.setTitle(coachPosition.getName());
                            }

                            if (i + 1 > busUpMarker.size()) { // need custom logic to handle adding two markers for a "direction_down" and "direction_up" icons
                                // create an up facing bus in given location
                                busUpMarker.add(createBusMarker(DIRECTION_UP, loc, coachPosition.getCourse(),
                                        coachPosition.getName(), coachPosition.getCourse() < 180, coachPosition.getCourse()));
                            } else { // modify if already exists in list (swapping)
                                Marker iconMarker = busUpMarker.get(i);
                                iconMarker.setPosition(loc);
                                iconMarker.setVisible(coachPosition.getCourse() < 180);
                                iconMarker.setRotation(coachPosition.getCourse());
                                iconMarker.setTitle(coachPosition.getName());
                            }
                        }
                    }
                }
            }

            // no itinerary given, disable the service alert and status text
        } else {
            // With no itinerary both banners are hidden and cleared. The cleanup below then
            // removes every marker and line.
            setServiceAlertAndStatusText(tripStatusLinearLayoutTop, tripStatusTextViewTop, null, null,
                    serviceAlertLinearLayoutTop, serviceAlertTextViewTop, null, null);
        }

        // clean up any excess map stuff
        cleanUpExtraMarkers(useIndex, destinationStopMarker);
        cleanUpExtraMarkers(useIndex, departureStopMarker);
        cleanUpExtraMarkers(useIndex, busUpMarker);
        cleanUpExtraMarkers(useIndex, busDownMarker);
        cleanUpLines(useIndex, currentLine);
        cleanUpLines(useIndex, currentPath);

        // The camera moves only when the itinerary differs by equals from the previous one. A
        // refresh that returns the same trip leaves the user's pan and zoom alone.
        if (!itinerarySame) {
            // if this is a different itinerary (based on refresh or onCreate)
            if (mapCenterLat != 0 && (mapBounder == null || !mapBounder.hasBeenSet())) {
                // restore to previous zoom level, bounds have not been set or are invalid and camera was previously moved
                CameraPosition pos = new CameraPosition.Builder().target(new LatLng(mapCenterLat, mapCenterLon))
                        .tilt(mapTilt)
                        .zoom(mapZoom)
                        .build();
                map.animateCamera(CameraUpdateFactory.newCameraPosition(pos));
            } else {
                CameraUpdate cu;
                if (mapBounder != null) { // move camera to fit inside this itinerary
                    // two different implementations to handle getting the screen dimensions
                    int displayWidth;
                    int displayHeight;
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    if (Build.VERSION.SDK_INT < 13) { // using a API < 13 which does not support getSize()
                        displayWidth = display.getWidth();
                        displayHeight = display.getHeight();
                    } else {
                        Point size = new Point();
                        display.getSize(size);
                        displayWidth = size.x;
                        displayHeight = size.y;
                    }
                    // The form that takes explicit width and height can be used before the map has
                    // been laid out, whereas the padding-only form throws until layout. The whole
                    // display size is used, not the map view's size, with a 100 pixel margin
                    // around the bounds.
                    cu = CameraUpdateFactory.newLatLngBounds(
                            mapBounder.getBounds(), displayWidth, displayHeight, 100);
                } else { // no previous location, show default area
                    cu = CameraUpdateFactory.newLatLngZoom(new LatLng(defaultLat, defaultLon), 7);
                }

                map.animateCamera(cu);
            }
        }
    }

    /**
     * Removes and drops lines beyond the number of legs of the current itinerary
     *
     * @param index unused
     * @param lines the list which will have values removed from it
     */
    private void cleanUpLines(int index, List<Polyline> lines) {
        int internalSize = 0;
        if (itinerary != null) {
            internalSize = itinerary.getLegs().size();
        }
        if (lines.size() > internalSize) {
            for (int i = lines.size(); i > internalSize; i--) {
                lines.get(i - 1).remove();
                lines.remove(i - 1);
            }
        }
    }

    /**
     * Removes and drops markers beyond the number of legs of the current itinerary
     *
     * @param index   the number of markers to keep when there is no itinerary
     * @param markers the list which will have values removed from it
     */
    private void cleanUpExtraMarkers(int index, List<Marker> markers) {
        if (itinerary != null) {
            index = itinerary.getLegs().size();
        }
        if (markers.size() > index) {
            for (int i = markers.size(); i > index; i--) {
                markers.get(i - 1).remove();
                markers.remove(i - 1);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.busMapMenuRefresh:
                // The current camera is captured before asking for a refresh. If the refreshed
                // itinerary differs and yields no bounds, the view is restored to where the user
                // left it.
                updateLocalsFromMap();
                mListener.busMapRefreshClicked();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // add in the refresh button front and center
        super.onCreateOptionsMenu(menu, inflater);
        // The refresh item is inflated only while the map is in front.
        if (!mapInBackground) {
            inflater.inflate(R.menu.bus_map_menu, menu);
        }
    }

    /**
     * Construct a view for a given marker.
     * <p/>
     * This method will handle deciding what data to display in the marker info display box.
     *
     * @param marker which is the unique map marker to be displayed
     * @return a view to be used in the info window fragment
     */
    protected View getViewForMarker(Marker marker) {

        View view = createViewListMatcher(departureStopMarker, marker, DEPARTURE_STOP);
        if (view == null) {
            view = createViewListMatcher(destinationStopMarker, marker, DESTINATION_STOP);
        }
        return view;
    }

    /**
     * Create a view from a list if it contains a reference to the passed in marker.
     *
     * @param markerList the list to search through
     * @param marker     the marker to look for
     * @param stopType   integer referencing if this is to be a departure (when 0) or destination
     *                   (when 1) marker view
     * @return a new view of the found list item or null if not found
     */
    private View createViewListMatcher(List<Marker> markerList, Marker marker, int stopType) {

        // The position of the marker in the list is taken as its leg index. This holds only while
        // markers are added and kept in leg order, as setItinerary does. The loop stops at the
        // first match.
        View view = null;
        for (int i = 0; i < markerList.size() && view == null; i++) {
            if (marker.equals(markerList.get(i))) { // found leg which matches, `i` says which one
                Leg useLeg = itinerary.getLegs().get(i);

                view = View.inflate(getActivity().getApplicationContext(), R.layout.stop_marker_info_layout, null);

                TextView stopName = (TextView) view.findViewById(R.id.stopMarkerStopNameTv);
                TextView stopTime = (TextView) view.findViewById(R.id.stopMarkerStopTimeTv);

                if (stopType == DEPARTURE_STOP) {
                    stopName.setText(useLeg.getDepartureStopName());
                    stopTime.setText(itinerary.formatSecondsAsTimeString(useLeg.getDepartureStopTimezone(),
                            useLeg.getDepartureStopDepartureSeconds(), true));
                } else {
                    stopName.setText(useLeg.getDestinationStopName());
                    stopTime.setText(itinerary.formatSecondsAsTimeString(useLeg.getDestinationStopTimezone(),
                            useLeg.getDestinationStopArrivalSeconds(), true));
                }

                // the line with the status text
                TextView stopStatus = (TextView) view.findViewById(R.id.stopMarkerStopStatusTv);

                if (useLeg.getConfiguredTripStatus() != null) {

                    // if there is a departure/destination display status, fill in the textview
                    String displayStatusText = getStopDisplayStatusText(useLeg.getConfiguredTripStatus(), stopType);
                    // An empty string counts as absent. A per-stop status takes precedence over
                    // the global status text.
                    if (displayStatusText != null && !displayStatusText.equals("")) {
                        stopStatus.setText(displayStatusText);

                        // if there is a per stop color for the status text, use it
                        String statusTextColor = getStopDisplayStatusColor(useLeg.getConfiguredTripStatus(), stopType);
                        if (statusTextColor != null && !statusTextColor.equals("")) {
                            // Color.parseColor throws IllegalArgumentException for a string it
                            // cannot parse, so the color text must be in a form it accepts.
                            stopStatus.setTextColor(Color.parseColor(statusTextColor));
                        } else {  // otherwise set to the default color
                            stopStatus.setTextColor(getResources().getColor(R.color.text_color));
                        }
                    }
                    // if there is no departure/destination display status, use the global status text
                    else if (useLeg.getConfiguredTripStatus().getGlobalStatusText() != null &&
                            !useLeg.getConfiguredTripStatus().getGlobalStatusText().equals("")) {

                        stopStatus.setText(useLeg.getConfiguredTripStatus().getGlobalStatusText());

                        // if there is a global status color, use it
                        if (useLeg.getConfiguredTripStatus().getGlobalStatusTextColor() != null) {
                            stopStatus.setTextColor(Color.parseColor(useLeg.getConfiguredTripStatus().getGlobalStatusTextColor()));
                        } else {  // otherwise set to the default color
                            stopStatus.setTextColor(getResources().getColor(R.color.text_color));

                        }
                    }
                }
            }
        }
        return view;
    }

    /**
     * Retrieves the correct display status text per the given leg and the stopType requested
     *
     * @param configuredTripStatus the status to retrieve from
     * @param stopType             the type of stop to get the status text of
     * @return the requested per stop status text
     */
    private String getStopDisplayStatusText(ConfiguredTripStatus configuredTripStatus,
                                            int stopType) {
        String result;
        // Any value other than DEPARTURE_STOP is treated as a destination stop.
        if (stopType == DEPARTURE_STOP) { // get departure status text
            result = configuredTripStatus.getDepartureDisplayStatus();
        } else { // get destination status text
            result = configuredTripStatus.getDestinationDisplayStatus();
        }
        return result;
    }

    /**
     * Retrieves the correct display status color per the given leg and the stopType requested
     *
     * @param configuredTripStatus the status to retrieve from
     * @param stopType             the type of stop to get the status color of
     * @return the requested per stop status color
     */
    private String getStopDisplayStatusColor(ConfiguredTripStatus configuredTripStatus,
                                             int stopType) {
        String result;
        // Any value other than DEPARTURE_STOP is treated as a destination stop.
        if (stopType == DEPARTURE_STOP) { // get departure status color
            result = configuredTripStatus.getDepartureDisplayStatusColor();
        } else { // get destination status color
            result = configuredTripStatus.getDestinationDisplayStatusColor();
        }
        return result;
    }

    /**
     * Creates and adds a given bus marker to a google maps view.
     *
     * @return a newly created and configured marker to be used in the map
     */
    private Marker createBusMarker(Bitmap bitmap, LatLng latlng, float course, String title,
                                   boolean visible, float rotation) {
        //Add the position
        MarkerOptions options = new MarkerOptions();
        options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        options.rotation(rotation);
        // Centering the anchor makes the rotation pivot on the coach position instead of on the
        // icon's bottom edge.
        options.anchor(0.5f, 0.5f);
        options.position(latlng);
        options.visible(visible);
        // A flat marker rotates relative to the map, so the rotation reads as a compass heading.
        options.flat(true); // lie flat on the map
        if (title != null) {   // important so that the marker will be part of the on info window call
            options.title(title);
        }

        // create the newly configured marker
        return map.addMarker(options);
    }

    /**
     * Add a stop, facing the screen, to the map landing on the given location with the given name info
     * window
     *
     * @param name     the name to be shown in the info window
     * @param location the LatLng on the google maps which locates where on the map to draw the stop
     * @param mapBounder   which is the bounding box to expand to include the new lat lng
     * @return the newly created stop marker
     */
    private Marker createStop(String name, LatLng location, MapBounder mapBounder) {
        // if needed, add lat lng to bounds
        if (mapBounder != null) {
            mapBounder.expandToInclude(location);
        }
        MarkerOptions options = new MarkerOptions();

        // set name
        if (name != null) { // important so that the marker will be part of the on info window call
            options.title(name);
        }

        options.icon(BitmapDescriptorFactory.fromBitmap(STOP_BITMAP)); // add custom stop image icon

        // set location
        options.position(location);

        if (mapBounder != null) {
            mapBounder.expandToInclude(location);
        }

        options.visible(true);
        options.flat(false); // always face camera

        // add to map and return
        return map.addMarker(options);
    }

    @Override
    public void onSaveInstanceState(Bundle thisBundle) {
        // store mapView save state onto a sub bundle to avoid key conflicts
        Bundle mapViewSaveState = new Bundle(thisBundle);
        mapView.onSaveInstanceState(mapViewSaveState);
        thisBundle.putBundle("mapViewSaveState", mapViewSaveState);

        // store fragment save states
        thisBundle.putParcelable("itinerary", itinerary);
        thisBundle.putFloat("mapZoom", mapZoom);
        thisBundle.putFloat("mapTilt", mapTilt);
        thisBundle.putDouble("mapCenterLat", mapCenterLat);
        thisBundle.putDouble("mapCenterLon", mapCenterLon);
        thisBundle.putInt("mapType", mapType);
        thisBundle.putBoolean("mapInBackground", mapInBackground);
        thisBundle.putBoolean("swappedOut", swappedOut);

        super.onSaveInstanceState(thisBundle);
    }

    @Override
    public void onPause() {
        // The map is null until onMapReady has run, and then there is no camera state to capture
        // or report.
        if (map != null) { // map not display soon after being paused
            // update local variables with current map state
            updateLocalsFromMap();
            mListener.busMapPaused(mapType, mapCenterLat, mapCenterLon, mapZoom, mapTilt);
        }

        // A MapView needs each lifecycle call forwarded by its host, unlike a map fragment.
        mapView.onPause();
        super.onPause();
    }

    /**
     * The map must already be ready, because this reads its camera and type directly.
     */
    private void updateLocalsFromMap() {
        final CameraPosition cameraPosition = map.getCameraPosition();
        final LatLng center = cameraPosition.target;
        mapCenterLat = center.latitude;
        mapCenterLon = center.longitude;
        mapZoom = cameraPosition.zoom;
        mapTilt = cameraPosition.tilt;
        mapType = map.getMapType();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Creates a route path along the correct route, boarding/alighting points of a leg and places
     * it on the internal map. This method will look at the list of start and end stop ids in the leg
     * and then finds the collection of lat/lng points from the corresponding path object.
     * <p/>
     * In addition, this method will call on the local bounding box object and update it to include
     * any new lat/lng positions it places on the internal map.
     *
     * @param mapBounder is the bounding box object to be updated with any new lat/lng that get places on the map
     * @return the newly created line on the map object in case the caller wants to do something with it
     */
    private Polyline makeRoutePathOnMap(Leg leg, MapBounder mapBounder) {
        // For each start stop, the first path whose start and end stop ids both match is used.
        // Start stops without a matching path add no points. The matched points are joined in
        // start-stop order into one polyline per leg.
        List<LatLng> pointList = new ArrayList<LatLng>();
        for (StartStop startStop : leg.getStartStops()) {
            Path usePath = null;
            boolean pathFound = false;
            for (Iterator<Path> iter = leg.getPaths().iterator(); iter.hasNext() && !pathFound; ) {
                Path temp = iter.next();
                if (temp.getStartStopId().equals(startStop.getStartStopId()) &&
                        temp.getEndStopId().equals(startStop.getEndStopId())) {
                    pathFound = true;
                    usePath = temp;
                }
            }

            // add correct point list to our path polyline drawer if path actually found
            if (pathFound) {
                pointList.addAll(PolyLineEncoder.decode(usePath.getPath()));
            }
        }

        // create polyline rendering options
        PolylineOptions options = new PolylineOptions();
        // An empty or missing color falls back to green. The width is in screen pixels.
        if (leg.getColor() != null && !leg.getColor().equals("")) {
            options.color(Color.parseColor(leg.getColor()));
        } else { // no color given, defaulting
            options.color(Color.GREEN);
        }
        options.width(15);

        // add each point to the options
        for (LatLng latLng : pointList) {
            if (mapBounder != null) {
                mapBounder.expandToInclude(latLng);
            }
            options.add(latLng);
        }

        // render the polyline
        return map.addPolyline(options);
    }

    /**
     * Draws a polyline on the map for where the bus has traveled, from the given vehicle path.
     * This method will also update the bounding box object if a lat/lng is used on the map for creating
     * this polyline.
     *
     * @param coach     is the list of positions needed for creating this polyline
     * @param mapBounder is an object representing the bounding box of the current map
     * @return the newly created vehicle history polyline on the map object, or null if no path was given
     */
    private Polyline makeVehicleHistoryLineOnMap(List<LatLng2> coach, MapBounder mapBounder) {
        Polyline result = null;
        // A null vehicle path returns null. In that case setItinerary leaves any existing history
        // line for that leg in place.
        if (coach != null) {
            // create polyline rendering options
            PolylineOptions options = new PolylineOptions();
            options.color(Color.BLUE);
            options.width(15);

            // add each LatLng position to it
            for (LatLng2 latLng2 : coach) {
                LatLng latLng = new LatLng(latLng2.getLat(), latLng2.getLng());
                if (mapBounder != null) {  // update bounding box with new lat/lng
                    mapBounder.expandToInclude(latLng);
                }
                options.add(latLng);
            }

            // render the polyline
            result = map.addPolyline(options);
        }
        return result;
    }


    /**
     * Sets up given views with responsible text and text color.  If no color is given
     * the default will be picked up
     *
     * @param statusViewLayout  layout to potentially show or hide
     * @param statusTextView    text view to hold the status text, the textview to set the color of, and
     *                          the textview which may have its default text color restored
     * @param serviceViewLayout layout to potentially show or hide
     * @param serviceTextView   text view to hold the service alert text, the textview to set the color of, and
     *                          the textview which may have its default text color restored
     */
    public void setServiceAlertAndStatusText(LinearLayout statusViewLayout, TextView statusTextView, String statusMessageText, String statusTextColor,
                                             LinearLayout serviceViewLayout, TextView serviceTextView, String serviceMessageText, String serviceTextColor) {

        // A service alert takes precedence. While one is shown the status banner is hidden and
        // cleared, whatever status text was given. Empty strings count as absent.
        if (serviceMessageText != null && !serviceMessageText.equals("")) {
            // display service alert but not status
            serviceViewLayout.setVisibility(View.VISIBLE);
            serviceTextView.setText(serviceMessageText);

            // add service text color if specified
            if (serviceTextColor != null) {
                serviceTextView.setTextColor(Color.parseColor(serviceTextColor));
            } else { // is null
                serviceTextView.setTextColor(getResources().getColor(R.color.text_color));
            }

            // disable the status text because of an alert
            statusViewLayout.setVisibility(View.GONE);
            statusTextView.setText("");
        } else { // no service alert text given, disable it
            serviceViewLayout.setVisibility(View.GONE);
            serviceTextView.setText("");

            // display status (if there is a given message)
            if (statusMessageText != null && !statusMessageText.equals("")) {

                // fill in the status text
                statusViewLayout.setVisibility(View.VISIBLE);
                statusTextView.setText(statusMessageText);

                // add status text color if specified
                if (statusTextColor != null) {
                    statusTextView.setTextColor(Color.parseColor(statusTextColor));
                } else { // is null
                    statusTextView.setTextColor(getResources().getColor(R.color.text_color));
                }
            } else {  // no status defined, disable
                statusViewLayout.setVisibility(View.GONE);
                statusTextView.setText("");
            }
        }
    }

    /**
     * Checks to see if the bus map is currently in the background.
     *
     * @return true if the map is in the background and false if not
     */
    public boolean isMapInBackground() {
        return mapInBackground;
    }

    /**
     * Attempt to set if the map is in the background or not in front of the stop data.
     * <p/>
     * In the case of false input, the view has been moved forward into the vision of the user.
     *
     * @param mapInBackground true if the map will be placed into the background and false otherwise
     *
     */
    public void setMapInBackground(boolean mapInBackground) {
            this.mapInBackground = mapInBackground;
            setSwappedOut(this.mapInBackground);
    }

    /**
     * Changes the variable for map swapped and adjusts the padding of the service alert and
     * status layouts.
     *
     * @param swappedOut true if the map is now in the background
     */
    public void setSwappedOut(boolean swappedOut) {

        this.swappedOut = swappedOut;

        if (this.swappedOut) {
            // normal padding
            serviceAlertLinearLayoutTop.setPadding(20, 4, 20, 4);
            tripStatusLinearLayoutTop.setPadding(20, 4, 20, 4);
        } else {
            // extra padding to show above google map stuff
            serviceAlertLinearLayoutTop.setPadding(20, 100, 20, 4);
            tripStatusLinearLayoutTop.setPadding(20, 100, 20, 4);
        }
    }
}
