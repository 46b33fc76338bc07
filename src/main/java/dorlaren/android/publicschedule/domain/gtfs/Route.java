/*
 * Filled from JSON with a route's name, color, trips and paths, with no logic of its own. Any list
 * the JSON leaves out stays null rather than empty.
 */
package dorlaren.android.publicschedule.domain.gtfs;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A named route with its display color, its trips and the paths between its stops.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route {
	private String name;
	private String color;
	private List<Trip> trips;
	/**
	 * Entries are per stop pair. Nothing here checks them against the stops of the trips.
	 */
	private List<Path> paths;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public List<Trip> getTrips() {
		return trips;
	}

	public void setTrips(List<Trip> trips) {
		this.trips = trips;
	}

	public List<Path> getPaths() {
		return paths;
	}

	public void setPaths(List<Path> paths) {
		this.paths = paths;
	}
}
