package dorlaren.android.publicschedule.domain.gtfs;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * One company location's timetable: its stops and routes. Stop times are in the schedule's
 * time zone.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicSchedule {
	private String timezone;
	private List<Stop> stops;
	private List<Route> routes;

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public List<Stop> getStops() {
		return stops;
	}

	public void setStops(List<Stop> stops) {
		this.stops = stops;
	}

	public List<Route> getRoutes() {
		return routes;
	}

	public void setRoutes(List<Route> routes) {
		this.routes = routes;
	}
}
