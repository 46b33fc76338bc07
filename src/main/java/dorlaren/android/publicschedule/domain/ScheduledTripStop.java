/*
 * Holds one stop time of a scheduled trip: arrival and departure as seconds from midnight, pickup
 * and dropoff types, weekday bitmasks and day increments, and links to its stop, trip and service.
 * Instances are chained through two separate pairs of previous/next links. compareTo orders stop
 * times by whichever time fields are positive. The formatting methods turn a seconds count into a
 * clock string in the stop's own time zone, so the stop must be set before toString or any
 * formatting call.
 */
package dorlaren.android.publicschedule.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import dorlaren.android.publicschedule.ScheduledService;

public class ScheduledTripStop implements Comparable<ScheduledTripStop> {
	
	/**
	 * Pickup type codes. The dropoff codes below reuse the same numbers, so a value only has
	 * meaning together with the field it is stored in, and 0 in either field means a regular stop.
	 */
	public static int NO_PICKUP_AVAILABLE = 1;
	public static int MUST_PHONE_AGENCY_TO_ARRANGE_PICKUP = 2;
	public static int MUST_COORDINATE_WITH_DRIVER_TO_ARRANGE_PICKUP = 3;
	
	public static int NO_DROPOFF_AVAILABLE = 1;
	public static int MUST_PHONE_AGENCY_TO_ARRANGE_DROPOFF = 2;
	public static int MUST_COORDINATE_WITH_DRIVER_TO_ARRANGE_DROPOFF = 3;

	public static int REGULARLY_SCHEDULED_PICKUP = 0;
	public static int REGULARLY_SCHEDULED_DROPOFF = 0;
	
	private Integer arrivalSeconds;
	private Integer departureSeconds;
	/**
	 * Neighbour links in two independent chains. Each setter assigns only this object's side, so a
	 * caller linking two stops must also set the reverse link on the other one.
	 */
	private ScheduledTripStop nextScheduledTripStop;
	private ScheduledTripStop prevScheduledTripStop;
	private ScheduledStop scheduledStop;
	private ScheduledTrip scheduledTrip;
	private ScheduledTripStop nextScheduledStopStop;
	private ScheduledTripStop prevScheduledStopStop;
	private Long objectid;
	private Integer stopSequence;
	private Integer pickupDayIncrement;
	private Integer dropoffDayIncrement;
	private ScheduledService scheduledService;
	/**
	 * Bitmasks tested by picksUpOnWeekDay and dropsOffOnWeekDay, where a set bit c means the day
	 * with index c; the default 0 matches no day.
	 */
	private int pickupOnWeekDay = 0;
	private int dropoffOnWeekDay = 0;
	private int pickupType = REGULARLY_SCHEDULED_PICKUP;
	private int dropoffType = REGULARLY_SCHEDULED_DROPOFF;
	
	public ScheduledTrip getScheduledTrip() {
		return scheduledTrip;
	}
	public void setScheduledTrip(ScheduledTrip scheduledTrip) {
		this.scheduledTrip = scheduledTrip;
	}
	public Integer getArrivalSeconds() {
		return arrivalSeconds;
	}
	public void setArrivalSeconds(Integer secondsFromMidnight) {
		this.arrivalSeconds = secondsFromMidnight;
	}
	public Integer getDepartureSeconds() {
		return departureSeconds;
	}
	public void setDepartureSeconds(Integer secondsFromMidnight) {
		this.departureSeconds = secondsFromMidnight;
	}
	
	public ScheduledTripStop getNextScheduledTripStop() {
		return nextScheduledTripStop;
	}
	public void setNextScheduledTripStop(ScheduledTripStop nextScheduledTripStop) {
		this.nextScheduledTripStop = nextScheduledTripStop;
	}
	public ScheduledTripStop getPrevScheduledTripStop() {
		return prevScheduledTripStop;
	}
	public void setPrevScheduledTripStop(ScheduledTripStop prevScheduledTripStop) {
		this.prevScheduledTripStop = prevScheduledTripStop;
	}
	public int getPickupType() {
		return pickupType;
	}
	public void setPickupType(int pickupType) {
		this.pickupType = pickupType;
	}
	public int getDropoffType() {
		return dropoffType;
	}
	public void setDropoffType(int dropoffType) {
		this.dropoffType = dropoffType;
	}
	public ScheduledStop getScheduledStop() {
		return scheduledStop;
	}
	public void setScheduledStop(ScheduledStop scheduledStop) {
		this.scheduledStop = scheduledStop;
	}
	public ScheduledTripStop getNextScheduledStopStop() {
		return nextScheduledStopStop;
	}
	public void setNextScheduledStopStop(ScheduledTripStop nextScheduledStopStop) {
		this.nextScheduledStopStop = nextScheduledStopStop;
	}
	public ScheduledTripStop getPrevScheduledStopStop() {
		return prevScheduledStopStop;
	}
	public void setPrevScheduledStopStop(ScheduledTripStop prevScheduledStopStop) {
		this.prevScheduledStopStop = prevScheduledStopStop;
	}
	
	/**
	 * Compares departures when both are positive, else arrivals when both are positive, else this
	 * arrival with the other departure, else this departure with the other arrival. For example,
	 * departure 0 and arrival 3600 against departure 3700 and arrival 0 takes the third branch and
	 * returns a negative value. The fields are unboxed, so a null time on either side throws
	 * NullPointerException.
	 */
	@Override
	public int compareTo(ScheduledTripStop another) {
		if ((getDepartureSeconds() > 0) && (another.getDepartureSeconds() > 0))
			return getDepartureSeconds().compareTo(another.getDepartureSeconds());
		else if ((getArrivalSeconds() > 0) && (another.getArrivalSeconds() > 0))
			return getArrivalSeconds().compareTo(another.getArrivalSeconds());
		else if ((getArrivalSeconds() > 0) && (another.getDepartureSeconds() > 0))
			return getArrivalSeconds().compareTo(another.getDepartureSeconds());
		else
			return getDepartureSeconds().compareTo(another.getArrivalSeconds());
	}
	
	public Long getObjectid() {
		return objectid;
	}
	public void setObjectid(Long objectid) {
		this.objectid = objectid;
	}
	
	public Integer getStopSequence() {
		return stopSequence;
	}
	public void setStopSequence(Integer stopSequence) {
		this.stopSequence = stopSequence;
	}
	
	public Integer getDropoffDayIncrement() {
		return dropoffDayIncrement;
	}
	public void setDropoffDayIncrement(Integer dropoffDayIncrement) {
		this.dropoffDayIncrement = dropoffDayIncrement;
	}
	public Integer getPickupDayIncrement() {
		return pickupDayIncrement;
	}
	public void setPickupDayIncrement(Integer pickupDayIncrement) {
		this.pickupDayIncrement = pickupDayIncrement;
	}
	
	public int getPickupOnWeekDay() {
		return pickupOnWeekDay;
	}
	public void setPickupOnWeekDay(int pickupOnWeekDay) {
		this.pickupOnWeekDay = pickupOnWeekDay;
	}
	public int getDropoffOnWeekDay() {
		return dropoffOnWeekDay;
	}
	public void setDropoffOnWeekDay(int dropoffOnWeekDay) {
		this.dropoffOnWeekDay = dropoffOnWeekDay;
	}
	
	@Override
	public String toString() {
		Integer depSeconds = getDepartureSeconds();
		String time;
		// A null or zero departure falls back to arrival, which must then be non-null because it
		// is unboxed into the int parameter.
		if ((depSeconds == null) || (depSeconds.equals(0)))
			time = formatTimeStringFromSeconds("01/01/1970", getArrivalSeconds(), true);
		else 
			time = formatTimeStringFromSeconds("01/01/1970", depSeconds, true);
		return getScheduledStop().getName() + " @ " + time;
	}
	
	public String getFormattedDepartureTime() {
		// Unboxes departureSeconds, so a null departure throws. With includeAmPm false the result
		// still shows AM/PM; only the date suffix is left off.
		return formatTimeStringFromSeconds("01/01/1970", departureSeconds, false);
	}

	public String formatTimeStringFromSeconds(String d, int seconds, boolean includeAmPm) {
		SimpleDateFormat df;
		// The MM/dd suffix is added only when includeAmPm is set and seconds is strictly above
		// 86400. For d 01/01/1970, 90000 prints like 01:00 AM 01/02, while 86400 itself prints
		// 12:00 AM with no date.
		if (includeAmPm && (seconds > (60 * 60 * 24)))
			df= new SimpleDateFormat("hh:mm aa MM/dd");
		else
			df= new SimpleDateFormat("hh:mm aa");
		df.setTimeZone(TimeZone.getTimeZone(getScheduledStop().getTimezone()));
		Date date = null;
		SimpleDateFormat df2 = new SimpleDateFormat("MM/dd/yyyy HH:mm");
		df2.setTimeZone(TimeZone.getTimeZone(getScheduledStop().getTimezone()));
		// Parses noon of date d in the stop's zone, then steps back twelve elapsed hours to get
		// the base instant; seconds are added to that, so 30600 gives 08:30 AM. A malformed d
		// surfaces as RuntimeException.
		try {
			date = df2.parse(d + " 12:00");
		} catch (ParseException e) {
			throw new RuntimeException("Error parsing internal date string", e);
		}
		Calendar midnightCal = Calendar.getInstance();
		midnightCal.setTime(date);
		midnightCal.add(Calendar.HOUR_OF_DAY, -12);
		Calendar realCal = Calendar.getInstance();
		realCal.setTime(midnightCal.getTime());
		realCal.add(Calendar.SECOND, seconds);
		return df.format(realCal.getTime());
	}
	
	
	public ScheduledService getScheduledService() {
		return scheduledService;
	}
	public void setScheduledService(ScheduledService scheduledService) {
		this.scheduledService = scheduledService;
	}
	/**
	 * Tests bit c of the mask: with dropoffOnWeekDay 5 (binary 101), c=2 gives 4 and 5&4==4, so
	 * true, while c=1 gives 2 and 5&2==0, so false.
	 */
	public boolean dropsOffOnWeekDay(int c) {
		double pow = Math.pow(2.0d, c);
		return ((dropoffOnWeekDay & (int) pow) == (int) pow);
	}
	public boolean picksUpOnWeekDay(int c) {
		double pow = Math.pow(2.0d, c);
		return ((pickupOnWeekDay & (int) pow) == (int) pow);
	}

}
