/*
 * Declares the operations a schedule source offers for picking stops and trips: stop and schedule
 * names, state and city lists, itineraries with their departure times, and stops looked up by
 * object id, each narrowed by the parcelable filter objects.
 */
package dorlaren.android.publicschedule;

import dorlaren.android.publicschedule.domain.Itinerary;
import dorlaren.android.publicschedule.domain.gtfs.PublicSchedule;
import dorlaren.android.publicschedule.domain.gtfs.Stop;

public interface ScheduledService {
	/** direction constants **/
	public static final int DEPARTURE = 1;
	public static final int DESTINATION = 2;

	/**
	 * direction takes DEPARTURE or DESTINATION from this interface.
	 */
	public String[] getStopNamesFor(int direction,
			ScheduledServiceStopFilters filter);

	public String[] getScheduleNamesFor(ScheduledServiceStopFilters filter);
	
	public StateCityMatrix getStateCityMatrixFor(int direction, ScheduledServiceStopFilters filter);

	public void updateStopsArray(int direction,
			ScheduledServiceStopFilters filter);

	public void completeStopsArrayUpdate(ScheduledServiceStopFilters filter);
	
	public abstract Itinerary getItinerary(ScheduledServiceTripFilters filter);
	public abstract Itinerary[] getItinerariesFor(ScheduledServiceTripFilters filter);
	
	public abstract String[] getDepartureTimesFor(Itinerary[] source);
	
	public abstract void loadFromPublicSchedules(long[] objectIds,
			PublicSchedule[] publicSchedules);
	
	public abstract Stop[] getStopsByObjectId(long[] objectIds);
}
