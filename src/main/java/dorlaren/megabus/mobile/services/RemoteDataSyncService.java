/*
 * Runs a bound Android service that takes numbered request Messages through a Messenger and
 * answers each one with a broadcast limited to this app's package. Schedule queries are answered
 * at once from the in-memory scheduledService. Remote loads, trip saves and trip deletes go to
 * jobs on a thread pool, and each job gets this service as its listener. The listener callbacks
 * turn results or failures into the matching complete or error broadcast. scheduledService stays
 * null until a public schedule load succeeds, so clients must send PUBLIC_SCHEDULE_LOAD_REQUEST
 * and wait for PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT before sending any query request.
 */
package dorlaren.megabus.mobile.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import dorlaren.android.publicschedule.ScheduledService;
import dorlaren.android.publicschedule.ScheduledServiceStopFilters;
import dorlaren.android.publicschedule.ScheduledServiceTripFilters;
import dorlaren.android.publicschedule.domain.ConfiguredTripStatus;
import dorlaren.android.publicschedule.domain.ScheduledServiceImpl;
import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;
import dorlaren.megabus.mobile.domain.remote.ClientLocation;
import dorlaren.megabus.mobile.domain.remote.UserDefinedTrip;
import dorlaren.megabus.mobile.services.remote.ClientLocationsRemoteDataService;
import dorlaren.megabus.mobile.services.remote.ConfiguredTripStatusRemoteDataService;
import dorlaren.megabus.mobile.services.remote.DeleteTripService;
import dorlaren.megabus.mobile.services.remote.ExceptionHandlingRemoteDataService;
import dorlaren.megabus.mobile.services.remote.MegaBusCompanyLocationsRemoteDataService;
import dorlaren.megabus.mobile.services.remote.PublicScheduleRemoteDataService;
import dorlaren.megabus.mobile.services.remote.SaveTripService;
import dorlaren.megabus.mobile.services.remote.SavedTripsLoadService;

/**
 * Each implemented listener interface has a pair of callbacks, one for success and one for
 * failure. A job submitted below receives this instance and reports back through exactly that
 * pair.
 */
public class RemoteDataSyncService extends Service implements 
		ConfiguredTripStatusRemoteDataService.ConfiguredTripStatusDataLoaderListener,
		ClientLocationsRemoteDataService.ClientLocationsDataLoaderListener,
		SavedTripsLoadService.SavedTripsLoaderListener,
		SaveTripService.SaveTripListener,
		DeleteTripService.DeleteTripListener,
		MegaBusCompanyLocationsRemoteDataService.MegaBusCompanyLocationsDataLoaderListener,
		PublicScheduleRemoteDataService.PublicScheduleDataLoaderListener {

	/**
	 * Broadcast actions sent through sendAppBroadcast. The error actions carry an int "errorCode"
	 * extra and a "remoteService" string extra. The complete actions carry the result extras named
	 * in the matching handler case or callback.
	 */
	public static final String DEPARTURE_TIMES_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.DEPARTURE_TIMES_LOAD_COMPLETE_INTENT";
	public static final String ITINERARY_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.ITINERARY_LOAD_COMPLETE_INTENT";
	public static final String PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT";
	public static final String PUBLIC_SCHEDULE_LOAD_ERROR_INTENT = "dorlaren.megabus.mobile.tds.backend.services.PUBLIC_SCHEDULE_LOAD_ERROR_INTENT";
	public static final String DEPARTURE_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.DEPARTURE_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT";
	public static final String DESTINATION_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.DESTINATION_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT";
	public static final String DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT";
	public static final String DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT";
	public static final String COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT";
	public static final String CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT";
	public static final String CLIENT_LOCATIONS_LOAD_ERROR_INTENT = "dorlaren.megabus.mobile.tds.backend.services.CLIENT_LOCATIONS_LOAD_ERROR_INTENT";
	public static final String SAVED_TRIPS_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.SAVED_TRIPS_LOAD_COMPLETE_INTENT";
	public static final String SAVED_TRIPS_LOAD_ERROR_INTENT = "dorlaren.megabus.mobile.tds.backend.services.SAVED_TRIPS_LOAD_ERROR_INTENT";
	public static final String SAVE_TRIP_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.SAVE_TRIP_COMPLETE_INTENT";
	public static final String SAVE_TRIP_ERROR_INTENT = "dorlaren.megabus.mobile.tds.backend.services.SAVE_TRIP_ERROR_INTENT";
	public static final String DELETE_TRIP_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.DELETE_TRIP_COMPLETE_INTENT";
	public static final String DELETE_TRIP_ERROR_INTENT = "dorlaren.megabus.mobile.tds.backend.services.DELETE_TRIP_ERROR_INTENT";
	public static final String MEGA_BUS_COMPANY_LOCATIONS_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.MEGA_BUS_COMPANY_LOCATIONS_LOAD_COMPLETE_INTENT";
	public static final String MEGA_BUS_COMPANY_LOCATIONS_LOAD_ERROR_INTENT = "dorlaren.megabus.mobile.tds.backend.services.MEGA_BUS_COMPANY_LOCATIONS_LOAD_ERROR_INTENT";
	public static final String CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT";
	public static final String CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT = "dorlaren.megabus.mobile.tds.backend.services.CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT";
	/**
	 * Its intent carries the "stops" extra and echoes back the "cityState" string that came with
	 * the request.
	 */
	public static final String STOP_LOAD_COMPLETE_INTENT = "dorlaren.megabus.mobile.tds.backend.services.STOP_LOAD_COMPLETE_INTENT";

	/**
	 * Values for Message.what. IncomingHandler has a case for each code from 1 to 16. Any other
	 * value falls through to Handler's default handling and produces no broadcast.
	 */
	public static final int PUBLIC_SCHEDULE_LOAD_REQUEST = 1;
	public static final int CONFIGURED_TRIP_STATUS_LOAD_REQUEST = 2;
	public static final int DEPARTURE_CITY_STATE_MATRIX_LOAD_REQUEST = 3;
	public static final int DESTINATION_CITY_STATE_MATRIX_LOAD_REQUEST = 4;
	public static final int DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST = 5;
	public static final int DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST = 6;
	public static final int COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST = 7;
	public static final int SCHEDULE_NAMES_LOAD_REQUEST = 8;
	public static final int DEPARTURE_TIMES_LOAD_REQUEST = 9;
	public static final int ITINERARY_LOAD_REQUEST = 10;
	public static final int CLIENT_LOCATIONS_LOAD_REQUEST = 11;
	public static final int SAVED_TRIPS_LOAD_REQUEST = 12;
	public static final int SAVE_TRIP_REQUEST = 13;
	public static final int DELETE_TRIP_REQUEST = 14;
	public static final int MEGA_BUS_COMPANY_LOCATIONS_LOAD_REQUEST = 15;
	public static final int STOP_LOAD_REQUEST = 16;
	public static final int SERVER_NOT_RESPONDING_EXCEPTION = 96;
	public static final int FATAL_EXCEPTION = 97;
	public static final int NETWORK_NOT_CONNECTED_EXCEPTION = 98;
	public static final int AUTHORIZATION_EXCEPTION = 99;
	/**
	 * Created in onCreate and shut down in onDestroy. Remote jobs are submitted to it and run off
	 * the handler's thread.
	 */
	private ScheduledThreadPoolExecutor executor;
	/**
	 * The no-argument Handler constructor binds IncomingHandler to the Looper of the thread that
	 * builds the service. Request handling, including the synchronous schedule queries, therefore
	 * runs on that thread.
	 */
	final Messenger mMessenger = new Messenger(new IncomingHandler());
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Static, so callers can read it without a binding. It only reflects onStartCommand and
	 * onDestroy: a service that is bound but was never started reports false.
	 */
	private static boolean running;
	/**
	 * Written by publicSchedulesLoaded, which may run off the handler's thread, and read by
	 * IncomingHandler. volatile makes the newly assigned instance visible to the reader.
	 */
	volatile ScheduledService scheduledService = null;
	
	/**
	 * True after the first onStartCommand and false again after onDestroy.
	 */
	public static boolean isRunning(){
		return running;
	}

	/*
	 * Deliver a broadcast to this application's own receivers only
	 */
	private void sendAppBroadcast(Intent intent) {
		// Setting the package narrows delivery to receivers in this app, so other installed apps
		// never get these extras. Every broadcast in this class goes through this method.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/*
	 * Fire Thread Pool
	 */
	@Override
	public void onCreate() {
		// Core size 10, so up to ten remote jobs can run at the same time. Any further submissions
		// wait in the executor's queue.
		executor = new ScheduledThreadPoolExecutor(10);
		executor.setMaximumPoolSize(10);
	}

	/*
	 * Kill Thread Pool
	 */
	@Override
	public void onDestroy() {
		// shutdown lets already submitted jobs finish, so their callbacks can still fire after
		// this point.
		executor.shutdown();
		running = false;
	}

	/*
	 * Keep in sticky mode for futures use
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returning START_STICKY asks the system to recreate the service after it is killed.
		// scheduledService is not persisted, so a recreated service needs a new public schedule
		// load.
		running = true;
		return Service.START_STICKY;
	}

	/*
	 * Allow for Inter Process Communication
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The same LocalBinder is returned to every client. Clients cast it to LocalBinder to
		// reach getMessenger, which only works inside this process.
		return mBinder;
	}

	/*
	 * Class for clients to access the service.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Clients send requests through this Messenger. Its handler reads the request parameters
		 * from the message's data Bundle.
		 */
		public Messenger getMessenger() {
			return mMessenger;
		}
	}
	/*
	 * Build the appropriate handler method implementation for the intent message
	 */
	class IncomingHandler extends Handler {
		/**
		 * Bundle keys read here are "scheduledServiceStopFilters", "scheduledServiceTripFilters",
		 * "stopIds" and "cityState". A case whose key is absent gets null and passes that on to
		 * scheduledService.
		 */
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			// getData never returns null; a message sent without data yields an empty Bundle.
			Bundle b = msg.getData();
			ScheduledServiceTripFilters tripFilters;
			ScheduledServiceStopFilters stopFilters;
			
			// Cases 1, 2 and 11 to 15 only start or reuse remote work. Every other case calls
			// scheduledService directly, so a null field before the first load would throw here on
			// the handler thread.
			switch (msg.what) {

			case PUBLIC_SCHEDULE_LOAD_REQUEST:
				// A schedule is downloaded only once per service instance. For example, a second
				// PUBLIC_SCHEDULE_LOAD_REQUEST after a successful load does not fetch again; it
				// just repeats the complete broadcast.
				if (scheduledService == null) {
					loadPublicSchedule(b);
				} else {
					// Announces the schedule that is already loaded, with no extras, exactly as
					// after a fresh load.
					distributePublicSchedule();
				}
				break;
			case CONFIGURED_TRIP_STATUS_LOAD_REQUEST:
				loadConfiguredTripStatus(b);
				break;
			case DEPARTURE_CITY_STATE_MATRIX_LOAD_REQUEST:
				stopFilters = b.getParcelable("scheduledServiceStopFilters");
				intent = new Intent(DEPARTURE_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT);
				// The first argument selects the side: DEPARTURE here, DESTINATION in the
				// destination cases below.
				intent.putExtra("stateCityMatrix", scheduledService.getStateCityMatrixFor(ScheduledService.DEPARTURE, stopFilters));
				// Receivers read the result from the "stateCityMatrix" extra. The destination case
				// below uses the same key, so receivers tell the two apart by action.
				sendAppBroadcast(intent);
				break;
			case DESTINATION_CITY_STATE_MATRIX_LOAD_REQUEST:
				stopFilters = b.getParcelable("scheduledServiceStopFilters");
				intent = new Intent(DESTINATION_CITY_STATE_MATRIX_LOAD_COMPLETE_INTENT);
				intent.putExtra("stateCityMatrix", scheduledService.getStateCityMatrixFor(ScheduledService.DESTINATION, stopFilters));
				sendAppBroadcast(intent);
				break;
			case DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST:
				// The synchronization cases change the stop arrays held by scheduledService and
				// send back the same filters. Later queries see the updated state, so the order of
				// requests matters.
				stopFilters = b.getParcelable("scheduledServiceStopFilters");
				scheduledService.updateStopsArray(ScheduledService.DEPARTURE, stopFilters);
				intent = new Intent(DEPARTURE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT);
				intent.putExtra("scheduledServiceStopFilters", stopFilters);
				sendAppBroadcast(intent);
				break;
			case DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST:
				stopFilters = b.getParcelable("scheduledServiceStopFilters");
				scheduledService.updateStopsArray(ScheduledService.DESTINATION, stopFilters);
				intent = new Intent(DESTINATION_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT);
				intent.putExtra("scheduledServiceStopFilters", stopFilters);
				sendAppBroadcast(intent);
				break;
			case COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST:
				// This case needs both filter objects in the Bundle, because stopFilters and
				// tripFilters are dereferenced below without a null check.
				stopFilters = b.getParcelable("scheduledServiceStopFilters");
				tripFilters = b.getParcelable("scheduledServiceTripFilters");
				scheduledService.completeStopsArrayUpdate(stopFilters);
				intent = new Intent(COMPLETE_STOP_ARRAY_SYNCHRONIZATION_REQUEST_COMPLETE_INTENT);
				intent.putExtra("scheduledServiceStopFilters", stopFilters);
				intent.putExtra("scheduledServiceTripFilters", tripFilters);
				// An itinerary is looked up only when both stop lists and a departure time are
				// present. Otherwise the broadcast carries just the two filter extras, and
				// receivers must allow for "itinerary" being absent.
				if (stopFilters.getDepartureStops() != null && stopFilters.getDestinationStops() != null && tripFilters.getDepartureTime() != null) {
					// Copies the stop lists chosen in the stop filters into the trip filters, so
					// the itinerary lookup uses them.
					tripFilters.setDepartureStops(stopFilters.getDepartureStops());
					tripFilters.setDestinationStops(stopFilters.getDestinationStops());
					intent.putExtra("itinerary", scheduledService.getItinerary(tripFilters));
				}
				sendAppBroadcast(intent);
				break;
			case SCHEDULE_NAMES_LOAD_REQUEST:
				stopFilters = b.getParcelable("scheduledServiceStopFilters");
				// Reuses PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT, so a receiver of that action sees a
				// "scheduleNames" extra only in this case. A plain load notice carries no extras.
				intent = new Intent(PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT);
				intent.putExtra("scheduleNames", scheduledService.getScheduleNamesFor(stopFilters));
				sendAppBroadcast(intent);
				break;
			case DEPARTURE_TIMES_LOAD_REQUEST:
				tripFilters = b.getParcelable("scheduledServiceTripFilters");
				intent = new Intent(DEPARTURE_TIMES_LOAD_COMPLETE_INTENT);
				// Works in two steps: first the itineraries that match the trip filters, then the
				// departure times taken from those itineraries.
				intent.putExtra("departureTimes", scheduledService.getDepartureTimesFor(scheduledService.getItinerariesFor(tripFilters)));
				sendAppBroadcast(intent);
				break;
			case ITINERARY_LOAD_REQUEST:
				tripFilters = b.getParcelable("scheduledServiceTripFilters");
				intent = new Intent(ITINERARY_LOAD_COMPLETE_INTENT);
				intent.putExtra("itineraries", scheduledService.getItinerariesFor(tripFilters));
				sendAppBroadcast(intent);
				break;
			case CLIENT_LOCATIONS_LOAD_REQUEST:
				loadClientLocations(b);
				break;
			case SAVED_TRIPS_LOAD_REQUEST:
				loadSavedTrips(b);
				break;
			case SAVE_TRIP_REQUEST:
				saveTrip(b);
				break;
			case DELETE_TRIP_REQUEST:
				deleteTrip(b);
				break;
			case MEGA_BUS_COMPANY_LOCATIONS_LOAD_REQUEST:
				loadMegaBusCompanyLocations(b);
				break;
			case STOP_LOAD_REQUEST:
				// The ids are passed as given. A null array from a missing key goes straight into
				// getStopsByObjectId.
				long[] stopIds = b.getLongArray("stopIds");
				intent = new Intent(STOP_LOAD_COMPLETE_INTENT);
				intent.putExtra("stops", scheduledService.getStopsByObjectId(stopIds));
				// cityState is not used in the lookup; it is returned unchanged so the receiver
				// can match the answer to its request.
				intent.putExtra("cityState", b.getString("cityState"));
				sendAppBroadcast(intent);
				break;
			default:
				// Unknown codes get Handler's default handling, which sends nothing back.
				super.handleMessage(msg);
			}
		}
	}
	
	/*
	 * Load CLIENT APPLICATION DATA
	 */
	private void loadSavedTrips(Bundle b) {
		// The request Bundle goes to the job unchanged, and the job reports through
		// savedTripsLoaded or savedTripsLoadFailed.
		executor.submit(new SavedTripsLoadService(getApplicationContext(), this, b));
	}

	/*
	 * We got a successful job return, propagate that knowledge to any
	 * subscribing components
	 */
	public void savedTripsLoaded(UserDefinedTrip[] savedTrips) {
		Intent intent = new Intent(SAVED_TRIPS_LOAD_COMPLETE_INTENT);
		// The result array travels as the "savedTrips" extra.
		intent.putExtra("savedTrips", savedTrips);
		sendAppBroadcast(intent);
	}

	/*
	 * We were not able to complete the load, propagate that knowledge to any
	 * subscribing components
	 */
	public void savedTripsLoadFailed(SavedTripsLoadService savedTripsLoadService) {
		Intent intent = new Intent(SAVED_TRIPS_LOAD_ERROR_INTENT);
		// Unlike the location and schedule failures, saved-trip load, save and delete failures
		// always report FATAL_EXCEPTION and do not ask the job what went wrong.
		intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		// The load, save and delete failures all carry this same remoteService text, so receivers
		// tell them apart by action.
		intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.SaveTripsLoadService");
		sendAppBroadcast(intent);
	}
	
	/*
	 * Save a spectific trip
	 */
	private void saveTrip(Bundle b) {
		executor.submit(new SaveTripService(getApplicationContext(), this, b));
	}

	/*
	 * We Saved the trip successfully
	 */
	@Override
	public void tripSaved(UserDefinedTrip[] savedTrips, int savedTripOffset) {
		Intent intent = new Intent(SAVE_TRIP_COMPLETE_INTENT);
		intent.putExtra("savedTrips", savedTrips);
		// The broadcast carries the full savedTrips array together with savedTripOffset, the int
		// the job passes along with it.
		intent.putExtra("savedTripOffset", savedTripOffset);
		sendAppBroadcast(intent);
	}

	/*
	 * Could not Save the trip
	 */
	@Override
	public void tripSaveFailed(SaveTripService saveTripService) {
		Intent intent = new Intent(SAVE_TRIP_ERROR_INTENT);
		intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.SaveTripsLoadService");
		sendAppBroadcast(intent);
	}
	
	/*
	 * Delete a specific trip
	 */
	private void deleteTrip(Bundle b) {
		// The job reports back through tripDeleted or tripDeleteFailed below.
		executor.submit(new DeleteTripService(getApplicationContext(), this, b));
	}

	@Override
	public void tripDeleted(UserDefinedTrip[] savedTrips) {
		// Like a save, a delete answers with a whole savedTrips array, so receivers can replace
		// their list rather than patch it.
		Intent intent = new Intent(DELETE_TRIP_COMPLETE_INTENT);
		intent.putExtra("savedTrips", savedTrips);
		sendAppBroadcast(intent);
	}

	@Override
	public void tripDeleteFailed(
			DeleteTripService deleteTripService) {
		// Carries the same fixed error code and remoteService text as the other saved-trip
		// failures.
		Intent intent = new Intent(DELETE_TRIP_ERROR_INTENT);
		intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.SaveTripsLoadService");
		sendAppBroadcast(intent);
	}
	
	/*
	 * Load Mega Bus Company Location Data
	 */
	private void loadMegaBusCompanyLocations(Bundle b) {
		// Completes through megaBusCompanyLocationsLoaded with a long[] of locations, or through
		// the failure callback.
		executor.submit(new MegaBusCompanyLocationsRemoteDataService(getApplicationContext(), this, b));
	}

	@Override
	public void megaBusCompanyLocationsLoaded(long[] megaBusCompanyLocations) {
		Intent intent = new Intent(MEGA_BUS_COMPANY_LOCATIONS_LOAD_COMPLETE_INTENT);
		intent.putExtra("megaBusCompanyLocations", megaBusCompanyLocations);
		sendAppBroadcast(intent);
	}

	@Override
	public void megaBusCompanyLocationsLoadFailed(
			MegaBusCompanyLocationsRemoteDataService megaBusCompanyLocationsRemoteDataService) {
		Intent intent = new Intent(MEGA_BUS_COMPANY_LOCATIONS_LOAD_ERROR_INTENT);
		// The checks run in a fixed order: authorization, then no network, then fatal, with server
		// connection as the fallback. For example, a job that reports both an authorization fault
		// and a network fault sends AUTHORIZATION_EXCEPTION.
		if (megaBusCompanyLocationsRemoteDataService.hasAuthorizationException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION);
		} else if (megaBusCompanyLocationsRemoteDataService.hasNetworkNotConnectedException()) {
			// The listener asks hasNetworkNotConnectedException but sends the NO_NETWORK_EXCEPTION
			// constant.
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION);
		} else if (megaBusCompanyLocationsRemoteDataService.hasFatalException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		} else {
			// Reached when none of the three flags is set, so it also covers failures the job does
			// not classify.
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
		}
		intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.MegaBusCompanyLocationsRemoteDataService");
		sendAppBroadcast(intent);
	}
	
	/*
	 * Load Client Location Data
	 */
	private void loadClientLocations(Bundle b) {
		// Completes through clientLocationsLoaded or clientLocationsLoadFailed.
		executor.submit(new ClientLocationsRemoteDataService(getApplicationContext(), this, b));
	}

	@Override
	public void clientLocationsLoaded(ClientLocation[] clientLocations) {
		Intent intent = new Intent(CLIENT_LOCATIONS_LOAD_COMPLETE_INTENT);
		intent.putExtra("clientLocations", clientLocations);
		sendAppBroadcast(intent);
	}

	@Override
	public void clientLocationsLoadFailed(ClientLocationsRemoteDataService clientLocationsRemoteDataService) {
		Intent intent = new Intent(CLIENT_LOCATIONS_LOAD_ERROR_INTENT);
		// Uses the same priority order as the company-location failure mapping above.
		if (clientLocationsRemoteDataService.hasAuthorizationException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION);
		} else if (clientLocationsRemoteDataService.hasNetworkNotConnectedException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION);
		} else if (clientLocationsRemoteDataService.hasFatalException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		} else {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
		}
		intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.ClientLocationsRemoteDataService");
		sendAppBroadcast(intent);
	}
	
	/*
	 * Load PUBLIC SCHEDULE
	 */
	private void loadPublicSchedule (Bundle b) {
		// The Bundle is handed to the job, and the same Bundle is later expected back as
		// requestBundle in publicSchedulesLoaded.
		executor.submit(new PublicScheduleRemoteDataService(getApplicationContext(), this, b));
	}

	/*
	 * We got a successful job return, propagate that knowledge to any
	 * subscribing components
	 */
	public void publicSchedulesLoaded(PublicSchedule[] publicSchedules, Bundle requestBundle) {
		// The field is replaced only once loading has finished, so request handlers see either the
		// old instance or the whole new one. A failure while building the schedule is logged and
		// reported like a failed download, and the field keeps what it held.
		try {
			
			// Create a new ScheduledServiceImpl
			ScheduledService loadedScheduledService = new ScheduledServiceImpl();
			
			// Get a list of valid locations used in making the request.
			long[] validCompanyLocationIds = requestBundle.getLongArray("companyLocationId");
			
			// Load the ScheduledServiceImpl from the obtained PublicSchedule objects.
			loadedScheduledService.loadFromPublicSchedules(validCompanyLocationIds, publicSchedules);
			// Everything that can throw has run before this line, so the field is never left
			// half-loaded.
			scheduledService = loadedScheduledService;
			
			// Distribute this information to ANY component that calls upon it.
			distributePublicSchedule();
		} catch (Throwable e) {
			// Any Throwable thrown while building the schedule is caught, including Errors such as
			// running out of memory.
			Log.e("publicSchedule", "ErrorRefreshingSchedule", e);
			e.printStackTrace(System.out);
			System.out.println("Help");
			Intent intent = new Intent(PUBLIC_SCHEDULE_LOAD_ERROR_INTENT);
			// A build failure is reported as SERVER_CONNECTION_EXCEPTION, the same code a failed
			// download gets when it sets none of the job's error flags.
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
			intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.PublicScheduleRemoteDataService");
			sendAppBroadcast(intent);
		}
	}

	/*
	 * We were not able to complete the load, propagate that knowledge to any
	 * subscribing components
	 */
	public void publicSchedulesLoadFailed(
			PublicScheduleRemoteDataService publicScheduleRemoteDataService){
		Intent intent = new Intent(PUBLIC_SCHEDULE_LOAD_ERROR_INTENT);
		if (publicScheduleRemoteDataService.hasAuthorizationException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION);
		} else if (publicScheduleRemoteDataService.hasNetworkNotConnectedException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION);
		} else if (publicScheduleRemoteDataService.hasFatalException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		} else {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
		}
		intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.PublicScheduleRemoteDataService");
		sendAppBroadcast(intent);
	}
	
	/* 
	 * Send Successful Public Schedule Load call to any observing components
	 */
	private void distributePublicSchedule() {
		try {
			// The notice carries no data. Receivers fetch what they need with later query requests
			// against the shared scheduledService.
			Intent intent = new Intent(PUBLIC_SCHEDULE_LOAD_COMPLETE_INTENT);
			sendAppBroadcast(intent);
		} catch (Throwable e) {
			// Any failure here is printed and swallowed, so the caller gets no broadcast and no
			// exception.
			e.printStackTrace(System.out);
			System.out.println("Help");
		}
	}
	
	/*
	 * Load CONFIGURED TRIP STATUS Data
	 */
	private void loadConfiguredTripStatus(Bundle b) {
		// Completes through configuredTripStatusLoaded or configuredTripStatusLoadFailed.
		executor.submit(new ConfiguredTripStatusRemoteDataService(getApplicationContext(), this, b));
	}

	@Override
	public void configuredTripStatusLoaded(
			ConfiguredTripStatus configuredTripStatus, int uniqueId) {
		Intent intent = new Intent(CONFIGURED_TRIP_STATUS_LOAD_COMPLETE_INTENT);
		intent.putExtra("configuredTripStatus", configuredTripStatus);
		// The uniqueId is passed on exactly as the job supplies it.
		intent.putExtra("uniqueId", uniqueId);
		sendAppBroadcast(intent);

	}

	@Override
	public void configuredTripStatusLoadFailed(
			ConfiguredTripStatusRemoteDataService configuredTripStatusRemoteDataService) {
		Intent intent = new Intent(CONFIGURED_TRIP_STATUS_LOAD_ERROR_INTENT);
		// Uses the same authorization, network, fatal and server-connection priority as the other
		// remote failure mappings.
		if (configuredTripStatusRemoteDataService.hasAuthorizationException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.AUTHORIZATION_EXCEPTION);
		} else if (configuredTripStatusRemoteDataService.hasNetworkNotConnectedException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.NO_NETWORK_EXCEPTION);
		} else if (configuredTripStatusRemoteDataService.hasFatalException()) {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.FATAL_EXCEPTION);
		} else {
			intent.putExtra("errorCode", ExceptionHandlingRemoteDataService.SERVER_CONNECTION_EXCEPTION);
		}
		intent.putExtra("remoteService", "dorlaren.megabus.mobile.services.ConfiguredTripStatusRemoteDataService");
		sendAppBroadcast(intent);
	}
}
