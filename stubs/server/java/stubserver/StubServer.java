/*
 * Stand-in for the two vendor servers the app calls (the forecasting services and the app-track
 * portal), which can't be reached from here. It serves every path the app calls on 127.0.0.1,
 * computed from the data file it is given (stubs/server/data.json): company locations, client
 * locations, public schedules, the required app version, and the trip status worked out from its
 * clock against the schedule. Keyed calls are answered only when the key is
 * AESEncryptor.getEncryptedKey of a user the data knows and a server time this server issued;
 * otherwise the answer is 403.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import com.google.android.gms.maps.model.LatLng;

import dorlaren.android.backend.remote.AESEncryptor;
import dorlaren.megabus.mobile.domain.remote.PolyLineEncoder;

/**
 * Answers every request from one handler that routes on the path and reads only the JSON tree
 * loaded once at construction. The one piece of state that changes is issuedTimes: each gettime.do
 * answer is recorded there, and keyIsValid accepts a key only if it matches some user paired with
 * some recorded time, so a client must fetch a time before any keyed call can succeed. Trip status
 * runs in three steps: tripStatus finds the trip, status works out its state from the injected
 * clock, and coachPosition places the vehicle along decoded route paths. Construct, then start,
 * then stop.
 */
public class StubServer {
	private static final int SECONDS_IN_A_DAY = 86400;

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final Clock clock;
	private final HttpServer http;
	/**
	 * Every time string handed out by gettime.do. It only grows, so keyIsValid has more to try
	 * after each such call.
	 */
	private final Set<String> issuedTimes = ConcurrentHashMap.newKeySet();

	/**
	 * @param port 0 for any free port
	 */
	public StubServer(File dataFile, Clock clock, int port) throws IOException {
		this.data = mapper.readTree(dataFile);
		this.clock = clock;
		// Bound to the loopback address only. A backlog of 0 leaves the queue length to the system
		// default, and port 0 takes any free port.
		this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// A single root context sends every path to handle, which does its own routing and its own
		// 404.
		http.createContext("/", this::handle);
	}

	/**
	 * Returns this so that construction and start can be chained.
	 */
	public StubServer start() {
		http.start();
		return this;
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		http.stop(0);
	}

	/** The base URL of the forecasting services, for ExceptionHandlingRemoteDataService. */
	public String forecastingUrl() {
		// The port is read from the bound socket, so the URL holds the real port even when 0 was
		// asked for.
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/forecasting-services";
	}

	/** The base URL of the app-track portal, for VersionData. */
	public String portalUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
		int status = 200;
		String body;
		try {
			// Needs no key, since this is how a client gets the time it builds a key from. For
			// example, a clock at 1234 ms returns and records "1234".
			if (path.endsWith("/gettime.do")) {
				body = Long.toString(clock.millis());
				issuedTimes.add(body);
			} else if (!keyIsValid(first(query, "key"))) {
				status = 403;
				body = "";
			} else if (path.equals("/forecasting-services/megabuslocations.ws")) {
				List<Long> ids = new ArrayList<Long>();
				// Only the objectids are sent, in data order.
				for (JsonNode company : data.get("companyLocations")) {
					ids.add(company.get("objectid").asLong());
				}
				body = mapper.writeValueAsString(ids);
			} else if (path.equals("/forecasting-services/companyclientlocations.ws")) {
				JsonNode company = company(Long.parseLong(first(query, "companyID")));
				// An unknown company gives an empty list. A missing or non-numeric companyID
				// throws instead and ends as 400.
				body = company == null ? "[]" : mapper.writeValueAsString(company.get("clientLocations"));
			} else if (path.equals("/forecasting-services/mobile/publicSchedules/json")) {
				body = publicSchedules(query.get("companyLocationID"));
			} else if (path.equals("/forecasting-services/configuredTripStatus24Hour.ws")) {
				body = tripStatus(query);
			} else if (path.equals("/app-track-webapp/appdata/requiredVersion.mws")) {
				body = "";
				// There is no early exit, so the last entry with a matching bundleIdentifier wins.
				// When none matches, the body stays empty.
				for (JsonNode version : data.get("requiredVersions")) {
					if (version.get("bundleIdentifier").asText().equals(first(query, "bundleIdentifier"))) {
						body = mapper.writeValueAsString(version);
					}
				}
			} else {
				status = 404;
				body = "";
			}
		} catch (IllegalArgumentException | NullPointerException e) {
			status = 400;
			// valueOf turns a null message into the text "null", so the body is never null.
			body = String.valueOf(e.getMessage());
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 tells HttpServer there is no body. A length of 0 would mean a chunked
		// body of unknown length.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Splits on & and then on the first =, decoding each side. Repeated names keep every value in
	 * order, and a name without = gets "". For example, a=1&a=2&b gives a→[1,2] and b→[""].
	 */
	private static Map<String, List<String>> parseQuery(String rawQuery) {
		Map<String, List<String>> query = new HashMap<String, List<String>>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				query.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
			}
		}
		return query;
	}

	/**
	 * Returns null when the name is absent. Only the first of several values is used.
	 */
	private static String first(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values == null ? null : values.get(0);
	}

	/**
	 * Tries every user against every issued time, so the cost is users × times. An encryption
	 * failure is rethrown as IllegalStateException, which handle does not turn into 400.
	 */
	private boolean keyIsValid(String key) {
		if (key == null) {
			return false;
		}
		for (JsonNode user : data.get("users")) {
			for (String time : issuedTimes) {
				try {
					if (AESEncryptor.getEncryptedKey(user.asText(), time).equals(key)) {
						return true;
					}
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return false;
	}

	/**
	 * A linear search by objectid that gives null when nothing matches.
	 */
	private JsonNode company(long objectid) {
		for (JsonNode company : data.get("companyLocations")) {
			if (company.get("objectid").asLong() == objectid) {
				return company;
			}
		}
		return null;
	}

	/**
	 * One schedule per requested id, in the order asked, as the app pairs them with its ids.
	 */
	private String publicSchedules(List<String> ids) throws IOException {
		List<Map<String, JsonNode>> schedules = new ArrayList<Map<String, JsonNode>>();
		for (String id : ids) {
			JsonNode company = company(Long.parseLong(id));
			if (company == null) {
				// An unknown id fails the whole request with 400 instead of being skipped, which
				// keeps the answers paired with the ids.
				throw new IllegalArgumentException("unknown company location " + id);
			}
			Map<String, JsonNode> schedule = new LinkedHashMap<String, JsonNode>();
			// Only these three fields are copied, in this order. A field the company lacks is
			// written as null.
			for (String field : new String[] { "timezone", "stops", "routes" }) {
				schedule.put(field, company.get(field));
			}
			schedules.add(schedule);
		}
		return mapper.writeValueAsString(schedules);
	}

	/**
	 * Finds the trip that calls at the departure stop at departureTime (HH:mm in that stop's zone)
	 * on serviceDate, and later at the destination stop. An empty body when none does.
	 */
	private String tripStatus(Map<String, List<String>> query) throws IOException {
		long from = Long.parseLong(first(query, "departureStopExternalId"));
		long to = Long.parseLong(first(query, "destinationStopExternalId"));
		LocalDate serviceDate = LocalDate.parse(first(query, "serviceDate"));
		for (JsonNode company : data.get("companyLocations")) {
			ZoneId scheduleZone = ZoneId.of(company.get("timezone").asText());
			for (JsonNode route : company.get("routes")) {
				for (JsonNode trip : route.get("trips")) {
					JsonNode stopTimes = trip.get("stopTimes");
					int dep = indexOf(stopTimes, from, 0);
					// The destination is searched for only after the departure index, so a trip
					// that reaches it earlier does not match.
					int arr = dep < 0 ? -1 : indexOf(stopTimes, to, dep + 1);
					if (arr < 0) {
						continue;
					}
					// Schedule seconds turned into the stop's own clock the way the app does it,
					// with raw offsets.
					ZoneId stopZone = stopZone(company, from);
					// Example: a schedule zone at raw -18000 and a stop zone at -21600 with leave
					// 1800 give -1800. floorDiv is -1, so tripDay is the day after serviceDate,
					// and floorMod gives 84600, which is 23:30. A leave of 90000 in the same zone
					// gives tripDay one day before serviceDate at 01:00.
					int seconds = leaveSeconds(stopTimes.get(dep)) + (rawOffset(stopZone) - rawOffset(scheduleZone));
					LocalDate tripDay = serviceDate.minusDays(Math.floorDiv(seconds, SECONDS_IN_A_DAY));
					// LocalTime.toString gives HH:mm only when the seconds are 0, so a time that
					// has seconds never equals departureTime.
					String hhmm = LocalTime.ofSecondOfDay(Math.floorMod(seconds, SECONDS_IN_A_DAY)).toString();
					// The time and the weekday must both match. The first trip in data order that
					// matches is used.
					if (hhmm.equals(first(query, "departureTime")) && runsOn(trip, tripDay)) {
						// seconds count from noon less 12 hours, so times keep their clock on DST days
						return status(company, route, trip, ZonedDateTime.of(tripDay, LocalTime.NOON, scheduleZone).minusHours(12), dep, arr);
					}
				}
			}
		}
		return "";
	}

	private static int indexOf(JsonNode stopTimes, long stopId, int start) {
		// Returns the first index at or after start whose stopId matches, or -1.
		for (int i = start; i < stopTimes.size(); i++) {
			if (stopTimes.get(i).get("stopId").asLong() == stopId) {
				return i;
			}
		}
		return -1;
	}

	private static int leaveSeconds(JsonNode stopTime) {
		int departure = stopTime.get("departureSeconds").asInt();
		// A departureSeconds of 0 counts as none, and arrivalSeconds is used instead.
		return departure != 0 ? departure : stopTime.get("arrivalSeconds").asInt();
	}

	private static int rawOffset(ZoneId zone) {
		// The standard offset in seconds, ignoring daylight saving. For example, a zone five hours
		// behind UTC gives -18000.
		return TimeZone.getTimeZone(zone).getRawOffset() / 1000;
	}

	private static ZoneId stopZone(JsonNode company, long stopId) {
		for (JsonNode stop : company.get("stops")) {
			if (stop.get("objectid").asLong() == stopId) {
				return ZoneId.of(stop.get("timezone").asText());
			}
		}
		// Falls back to the company's zone when the stop is not listed.
		return ZoneId.of(company.get("timezone").asText());
	}

	/** Weekdays are Calendar's, Sunday 1 to Saturday 7. */
	private static boolean runsOn(JsonNode trip, LocalDate day) {
		// Maps ISO Monday 1 to Sunday 7 onto Calendar numbering. Monday gives 1%7+1=2, Saturday
		// gives 7, and Sunday gives 7%7+1=1.
		int dayOfWeek = day.getDayOfWeek().getValue() % 7 + 1;
		for (JsonNode schedule : trip.get("schedules")) {
			if (schedule.get("dayOfWeek").asInt() == dayOfWeek) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before the (delayed) departure the trip is on time or delayed, then departed, then arrived.
	 * While the trip runs its vehicle, if the data names one, is placed along the route's paths in
	 * proportion to the time between its stops.
	 */
	private String status(JsonNode company, JsonNode route, JsonNode trip, ZonedDateTime dayStart, int dep, int arr)
			throws IOException {
		JsonNode stopTimes = trip.get("stopTimes");
		int count = stopTimes.size();
		// path() yields a missing node, so an absent delayMinutes counts as 0. From here on the
		// delay is in seconds, so 5 minutes becomes 300.
		long delay = trip.path("delayMinutes").asLong(0) * 60;
		Instant[] arrive = new Instant[count];
		Instant[] leave = new Instant[count];
		for (int i = 0; i < count; i++) {
			// Every stop, not only dep and arr, is shifted by the same delay, because
			// coachPosition needs all of them.
			arrive[i] = dayStart.plusSeconds(stopTimes.get(i).get("arrivalSeconds").asInt() + delay).toInstant();
			leave[i] = dayStart.plusSeconds(leaveSeconds(stopTimes.get(i)) + delay).toInstant();
		}
		Instant now = clock.instant();
		String text;
		String color;
		// With a delay of 300 s and now before the delayed leave, the text is "Delayed 5 min" in
		// red.
		if (now.isBefore(leave[dep])) {
			text = delay > 0 ? "Delayed " + delay / 60 + " min" : "On time";
			color = delay > 0 ? "#C62828" : "#2E7D32";
		} else if (now.isBefore(arrive[arr])) {
			text = "Departed";
			color = "#1565C0";
		} else {
			text = "Arrived";
			color = "#616161";
		}
		Map<String, Object> status = new LinkedHashMap<String, Object>();
		status.put("globalStatusText", text);
		status.put("globalStatusTextColor", color);
		JsonNode alert = route.get("serviceAlert");
		// Both text and color are read only when the route has a serviceAlert.
		if (alert != null) {
			status.put("globalServiceAlertText", alert.get("text").asText());
			status.put("globalServiceAlertTextColor", alert.get("color").asText());
		}
		ZoneId depZone = stopZone(company, stopTimes.get(dep).get("stopId").asLong());
		ZoneId arrZone = stopZone(company, stopTimes.get(arr).get("stopId").asLong());
		// Shown in the departure stop's own zone, for example "Departs 09:05 AM". The wording
		// switches at the same instant as the status.
		status.put("departureDisplayStatus", (now.isBefore(leave[dep]) ? "Departs " : "Departed ") + clockTime(leave[dep], depZone));
		status.put("departureDisplayStatusColor", color);
		status.put("destinationDisplayStatus", (now.isBefore(arrive[arr]) ? "Arrives " : "Arrived ") + clockTime(arrive[arr], arrZone));
		status.put("destinationDisplayStatusColor", color);
		JsonNode vehicle = trip.get("vehicle");
		// Placed only between the first stop's leave and the last stop's arrival, a span that can
		// be wider than dep to arr. After the last arrival, coachPosition would find no leg and
		// leave heading null.
		if (vehicle != null && !now.isBefore(leave[0]) && now.isBefore(arrive[count - 1])) {
			status.put("coachPosition", coachPosition(route, stopTimes, vehicle, arrive, leave, now));
		}
		return mapper.writeValueAsString(status);
	}

	private static String clockTime(Instant instant, ZoneId zone) {
		// A 12-hour US clock, so 14:05 gives "02:05 PM".
		return DateTimeFormatter.ofPattern("hh:mm a", Locale.US).format(instant.atZone(zone));
	}

	private Map<String, Object> coachPosition(JsonNode route, JsonNode stopTimes, JsonNode vehicle, Instant[] arrive,
			Instant[] leave, Instant now) {
		List<LatLng> driven = new ArrayList<LatLng>();
		LatLng heading = null;
		// Walks each leg between consecutive stops and appends the points already driven, until it
		// reaches the stop or leg that holds now.
		for (int i = 0; i + 1 < stopTimes.size(); i++) {
			List<LatLng> points = path(route, stopTimes.get(i).get("stopId").asLong(), stopTimes.get(i + 1).get("stopId").asLong());
			if (now.isBefore(leave[i])) {
				// waiting at stop i, facing along the next path
				driven.add(points.get(0));
				// Needs every path to have at least two points.
				heading = points.get(1);
				break;
			}
			if (now.isBefore(arrive[i + 1])) {
				// The share of the leg's time already gone. For example, leaving 10:00, due 10:10
				// and now 10:04 gives 0.4.
				double fraction = (double) (now.toEpochMilli() - leave[i].toEpochMilli())
						/ (arrive[i + 1].toEpochMilli() - leave[i].toEpochMilli());
				// Mapped onto path segments. With 0.5 on a 4-point path, at is 1.5 and k is 1, so
				// points 0 and 1 are kept, the midpoint of points 1 and 2 is added, and the coach
				// heads toward point 2.
				double at = fraction * (points.size() - 1);
				int k = (int) Math.floor(at);
				driven.addAll(points.subList(0, k + 1));
				LatLng a = points.get(k);
				LatLng b = points.get(Math.min(k + 1, points.size() - 1));
				driven.add(new LatLng(a.latitude + (b.latitude - a.latitude) * (at - k),
						a.longitude + (b.longitude - a.longitude) * (at - k)));
				heading = b;
				break;
			}
			// A leg already finished counts as fully driven.
			driven.addAll(points);
		}
		LatLng position = driven.get(driven.size() - 1);
		// The bearing from position toward heading, clockwise from north. The longitude difference
		// is scaled by cos(latitude) so east and north distances compare; a point due east gives
		// atan2(+,0)=90.
		double course = Math.toDegrees(Math.atan2((heading.longitude - position.longitude) * Math.cos(Math.toRadians(position.latitude)),
				heading.latitude - position.latitude));
		List<Map<String, Double>> vehiclePath = new ArrayList<Map<String, Double>>();
		for (LatLng point : driven) {
			Map<String, Double> latLng2 = new LinkedHashMap<String, Double>();
			latLng2.put("lat", point.latitude);
			latLng2.put("lng", point.longitude);
			vehiclePath.add(latLng2);
		}
		Map<String, Object> coach = new LinkedHashMap<String, Object>();
		coach.put("objectid", vehicle.get("objectid").asLong());
		coach.put("name", vehicle.get("name").asText());
		coach.put("latitude", position.latitude);
		coach.put("longitude", position.longitude);
		// Maps atan2's -180..180 onto 0..360, so -90 becomes 270.
		coach.put("course", (course + 360) % 360);
		coach.put("vehiclePath", vehiclePath);
		return coach;
	}

	private static List<LatLng> path(JsonNode route, long startStopId, long endStopId) {
		// Matches the leg by its exact start and end stop ids, so direction counts. A missing leg
		// throws IllegalStateException, which handle does not turn into 400.
		for (JsonNode path : route.get("paths")) {
			if (path.get("startStopId").asLong() == startStopId && path.get("endStopId").asLong() == endStopId) {
				return PolyLineEncoder.decode(path.get("path").asText());
			}
		}
		throw new IllegalStateException("no path " + startStopId + " - " + endStopId);
	}
}
