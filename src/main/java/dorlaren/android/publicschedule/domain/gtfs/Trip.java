package dorlaren.android.publicschedule.domain.gtfs;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One run of a route: the weekdays it runs on and its stop times, in stop order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Trip {
	private String name;
	private List<Schedule> schedules;
	private List<StopTime> stopTimes;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Schedule> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<Schedule> schedules) {
		this.schedules = schedules;
	}

	public List<StopTime> getStopTimes() {
		return stopTimes;
	}

	public void setStopTimes(List<StopTime> stopTimes) {
		this.stopTimes = stopTimes;
	}
}
