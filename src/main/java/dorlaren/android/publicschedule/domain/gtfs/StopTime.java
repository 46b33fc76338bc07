package dorlaren.android.publicschedule.domain.gtfs;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A trip's call at a stop. Times are seconds past midnight of the service day, past 86400 for
 * a trip that runs past midnight. Pickup and drop-off types are ScheduledTripStop's codes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StopTime {
	private Long objectid;
	private Long stopId;
	private Integer sequence;
	private Integer arrivalSeconds;
	private Integer departureSeconds;
	private int pickupType;
	private int dropoffType;

	public Long getObjectid() {
		return objectid;
	}

	public void setObjectid(Long objectid) {
		this.objectid = objectid;
	}

	public Long getStopId() {
		return stopId;
	}

	public void setStopId(Long stopId) {
		this.stopId = stopId;
	}

	public Integer getSequence() {
		return sequence;
	}

	public void setSequence(Integer sequence) {
		this.sequence = sequence;
	}

	public Integer getArrivalSeconds() {
		return arrivalSeconds;
	}

	public void setArrivalSeconds(Integer arrivalSeconds) {
		this.arrivalSeconds = arrivalSeconds;
	}

	public Integer getDepartureSeconds() {
		return departureSeconds;
	}

	public void setDepartureSeconds(Integer departureSeconds) {
		this.departureSeconds = departureSeconds;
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
}
