/*
 * Models a journey made of Leg objects on a service date and derives timings and display strings
 * from each leg's second counts. Duration is the layover time between consecutive legs plus each
 * leg's travel time, with a raw timezone offset correction when a leg's two stop zones differ.
 * Times are formatted by combining a seconds value with serviceDate. Equality, hashing and
 * ordering all read the first leg, so they need a non-empty leg list. The Parcel form writes
 * serviceDate, timezone and legs in the order the Parcel constructor reads them.
 */
package dorlaren.android.publicschedule.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

public class Itinerary implements Parcelable, Comparable<Itinerary> {
    public Itinerary() {
        legs = new ArrayList<Leg>();
    }

    private String serviceDate;
    private String timezone;
    /**
     * The no-argument constructor also assigns a fresh list, so the field is non-null unless
     * setLegs is given null.
     */
    private List<Leg> legs = new ArrayList<Leg>();

    public static final Parcelable.Creator<Itinerary> CREATOR = new Parcelable.Creator<Itinerary>() {
        public Itinerary createFromParcel(Parcel parcel) {
            return new Itinerary(parcel);
        }

        public Itinerary[] newArray(int i) {
            return new Itinerary[i];
        }
    };

    public Itinerary(Parcel parcel) {
        this.serviceDate = parcel.readString();
        this.timezone = parcel.readString();

        this.legs = new ArrayList<Leg>();
        // readList appends into the empty list created just above, using Leg's class loader to
        // rebuild each element.
        parcel.readList(legs, Leg.class.getClassLoader());
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.serviceDate);
        parcel.writeString(this.timezone);
        parcel.writeList(this.legs);
    }

    public List<Leg> getLegs() {
        return legs;
    }

    public void setLegs(List<Leg> legs) {
        this.legs = legs;
    }

    /**
     * Equals getlayoverTime() plus getTravelTime(), computed in a single pass. Example: legs
     * 28800→36000 and 37800→43200 in one zone give 7200 + 1800 + 5400 = 14400 s.
     */
    public int getDuration() {
        // Sum of the layovers between legs and the travel time of each leg
        int duration = 0;
        Leg previousLeg = null;
        for (Leg leg : legs) {
            if (previousLeg != null) {
                duration += (leg.getDepartureStopDepartureSeconds() - previousLeg.getDestinationStopArrivalSeconds());
            }
            // If different timezones, add the difference between the timezones
            if(!leg.getDestinationStopTimezone().equals(leg.getDepartureStopTimezone())) {
                // The added term is departure raw offset minus destination raw offset. Example:
                // departure UTC-5 and destination UTC-6 give (-18000000 - -21600000)/1000 = +3600 s.
                // Raw offsets leave out daylight saving.
                TimeZone departureTz = TimeZone.getTimeZone(leg.getDepartureStopTimezone());
                TimeZone destinationTz = TimeZone.getTimeZone(leg.getDestinationStopTimezone());
                duration += ((leg.getDestinationStopArrivalSeconds() - leg.getDepartureStopDepartureSeconds()) + ((departureTz.getRawOffset() - destinationTz.getRawOffset()) / 1000));
            } else { // If not, duration is normal
                duration += (leg.getDestinationStopArrivalSeconds() - leg.getDepartureStopDepartureSeconds());
            }
            previousLeg = leg;
        }
        return duration;
    }

    /**
     * Sums the gap between each leg's departure and the previous leg's arrival; a single leg or an
     * empty list gives 0, and a leg that departs before the previous one arrives lowers the sum.
     */
    public int getlayoverTime() {
        Leg previousLeg = null;

        int duration = 0;

        for (Leg leg : legs) {
            if (previousLeg != null) {
                duration += (leg.getDepartureStopDepartureSeconds() - previousLeg.getDestinationStopArrivalSeconds());
            }
            previousLeg = leg;
        }
        return duration;
    }
    /**
     * Sums each leg's arrival minus departure seconds, adding the raw offset correction described
     * in getDuration when the two zone ids differ as strings.
     */
    public int getTravelTime() {
        int duration = 0;

        for (Leg leg : legs) {

            if (!leg.getDestinationStopTimezone().equals
                    (leg.getDepartureStopTimezone())) {
                TimeZone departureTz = TimeZone.getTimeZone(leg.getDepartureStopTimezone());
                TimeZone destinationTz = TimeZone.getTimeZone(leg.getDestinationStopTimezone());
                duration += ((leg.getDestinationStopArrivalSeconds() -
                        leg.getDepartureStopDepartureSeconds())
                        + ((departureTz.getRawOffset() - destinationTz.getRawOffset()) / 1000));
            }
            // If not, duration is normal
            else {

                duration += (leg.getDestinationStopArrivalSeconds() -
                        leg.getDepartureStopDepartureSeconds());
            }
        }
        return duration;
    }

    public Leg getFirstLeg() {
        // Throws IndexOutOfBoundsException on an empty list, as do getLastLeg and every method
        // that reads the first leg.
        return legs.get(0);
    }

    public Leg getLastLeg() {
        return legs.get(legs.size() - 1);
    }

    public int getFirstLegDepartureSeconds() {
        return getFirstLeg().getDepartureStopDepartureSeconds();
    }

    public String getFirstLegRouteName() {
        return legs.get(0).getRouteName();
    }

    public String getServiceDate() {
        return this.serviceDate;
    }

    public void setServiceDate(String serviceDate) {
        this.serviceDate = serviceDate;
    }

    public String getFirstLegScheduledDepartureTime() {
        return getScheduledDepartureTime(0);
    }

    public String getScheduledDepartureTime(int legNum) {
        Leg leg = legs.get(legNum);
        return formatSecondsAsTimeString(leg.getDepartureStopTimezone(), leg.getDepartureStopDepartureSeconds());
    }

    public String getFirstLegScheduledArrivalTime() {
        return getScheduledArrivalTime(0);
    }

    public String getScheduledArrivalTime(int legNum) {
        Leg leg = legs.get(legNum);
        return formatSecondsAsTimeString(leg.getDestinationStopTimezone(), leg.getDestinationStopArrivalSeconds());
    }

    /**
     * serviceDate must parse as MM/dd/yyyy, or a RuntimeException is thrown. The seconds are added
     * to 1970-01-01 00:00 in the default zone, the resulting hour, minute and second are set on the
     * service date, and each whole day of the seconds moves that date on by one. Example: 30600 s
     * gives 08:30 AM.
     */
    public String formatTimeStringFromSeconds(String timeZoneId,
                                              int seconds, boolean showDate) {
        SimpleDateFormat sdf;
        // The date is shown only when showDate is set and seconds exceed a full day; exactly 86400
        // prints the time alone.
        if(showDate && seconds > (24 * 60 * 60)) {
            //  if more than 24 hours
            sdf = new SimpleDateFormat("hh:mm aa MM/dd");
        } else {
            sdf = new SimpleDateFormat("hh:mm aa");
        }
        SimpleDateFormat epochSdf = new SimpleDateFormat("MM/dd/yyyy HH:mm");
        Date epochDate;

        try {
            // The epoch is parsed in the device default zone, so the Calendar hour fields read
            // below turn the seconds into a local clock time.
            epochDate = epochSdf.parse("01/01/1970 00:00");
        } catch (ParseException e) {
            throw new RuntimeException("Error parsing internal date string", e);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(epochDate);
        calendar.add(Calendar.SECOND, (seconds));

        Date serviceDateDate;
        try {
            serviceDateDate = epochSdf.parse(serviceDate + " 00:00");
        } catch (ParseException e) {
            throw new RuntimeException("Error parsing internal date string", e);
        }

        Calendar serviceDateCalendar = Calendar.getInstance();
        serviceDateCalendar.setTime(serviceDateDate);
        serviceDateCalendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
        serviceDateCalendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
        serviceDateCalendar.set(Calendar.SECOND, calendar.get(Calendar.SECOND));
        // Example: 90000 s gives 01:00:00 from the epoch calendar, and 90000 / 86400 = 1 day is
        // added, so with showDate the result is "01:00 AM" followed by the MM/dd of the day after
        // serviceDate.
        serviceDateCalendar.add(Calendar.DATE, seconds / (24 * 60 * 60));

        return sdf.format(serviceDateCalendar.getTime());
    }

    public String formatSecondsAsTimeString(String timeZoneId, int seconds,
                                            boolean showDate) {
        return formatTimeStringFromSeconds(timeZoneId, seconds, showDate);
    }

    public String formatSecondsAsTimeString(String timeZoneId, int seconds) {
        return formatSecondsAsTimeString(timeZoneId, seconds, false);
    }

    public boolean needsConfiguredTripStatusUpdate() {
        boolean ret = false;
        // The !ret condition ends the scan at the first leg with no configured trip status; an
        // empty leg list gives false.
        for(Iterator<Leg> legIterator = getLegs().iterator(); legIterator.hasNext() && !ret;) {
            Leg leg = legIterator.next();
            if(leg.getConfiguredTripStatus() == null) {
                ret = true;
            }
        }
        return ret;
    }

    public boolean hasConfiguredTripStatusWithCoachPosition() {
        boolean ret = false;
        for(Iterator<Leg> legIterator = getLegs().iterator(); legIterator.hasNext() && !ret;) {
            Leg leg = legIterator.next();
            // Each null check guards the getter after it, so a leg missing any link in the chain
            // counts as having no coach position.
            if(
                    leg.getConfiguredTripStatus() != null
                            && leg.getConfiguredTripStatus().getCoachPosition() != null
                            && leg.getConfiguredTripStatus().getCoachPosition().getObjectid() != null
                            )
            {
                ret = true;
            }
        }
        return ret;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if(o instanceof Itinerary) {
            Itinerary i = (Itinerary)o;
            // Equal when service date, first departure seconds and leg count match and every leg
            // pair shares departure and destination scheduled stop ids; leg times after the first
            // are not compared. The argument's service date must be non-null.
            if(
                    i.getServiceDate().equals(this.getServiceDate())
                            && i.getFirstLegDepartureSeconds() == this.getFirstLegDepartureSeconds()
                    && ((
                    ( ( i.getLegs() == null && this.getLegs() == null ) ||
                            ( i.getLegs() != null && this.getLegs() != null && i.getLegs().size() == this.getLegs().size() && this.legsAreEqual(i.getLegs()) )
                    )
            ))
                    ) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // Uses only values that equals also requires to match, so equal itineraries get equal
        // hashes.
        return Objects.hash(serviceDate, getFirstLegDepartureSeconds(), legs.size());
    }

    /**
     * Looser than equals: only the service date, the first departure stop and the last destination
     * stop must match, so different connections between the same end points count as the same
     * trip.
     */
    public boolean sameOverallTrip(Itinerary i) {
        boolean ret = false;
        if(i.getServiceDate().equals(this.getServiceDate())
                && i.getFirstLeg().getDepartureScheduledStopObjectid().equals(this.getFirstLeg().getDepartureScheduledStopObjectid())
                && i.getLastLeg().getDestinationStopId().equals(this.getLastLeg().getDestinationStopId())) {
            ret = true;
        }
        return ret;
    }

    /**
     * checkLegs must have at least this.legs.size() entries, which equals ensures by comparing
     * sizes first. The loop stops at the first mismatching pair.
     */
    private boolean legsAreEqual(List<Leg> checkLegs) {
        boolean ret = true;
        for(int i = 0; i < this.legs.size() && ret; i++) {
            Leg l1 = this.legs.get(i);
            Leg l2 = checkLegs.get(i);
            if(l1.getDepartureScheduledStopObjectid().equals(l2.getDepartureScheduledStopObjectid())
                    && l1.getDestinationScheduledStopObjectid().equals(l2.getDestinationScheduledStopObjectid())) {
                ret = true;
            } else {
                ret = false;
            }
        }
        return ret;
    }

    public int compareTo(Itinerary itinerary) {
        // Orders itineraries by first-leg departure; Integer.compare avoids the overflow that
        // subtracting the two values could hit.
        return Integer.compare(this.getFirstLegDepartureSeconds(), itinerary.getFirstLegDepartureSeconds());
    }
}
