package dorlaren.megabus.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import dorlaren.android.apptrack.VersionData;
import dorlaren.megabus.mobile.services.RemoteDataSyncService;
import dorlaren.megabus.mobile.services.remote.ExceptionHandlingRemoteDataService;
import stubserver.StubServer;

/**
 * Does the host's part for the launcher and the tests: serves the stub server on one port for
 * the whole JVM (the app reads its addresses once), binds RemoteDataSyncService to the activity,
 * runs the main looper while requests finish, and reads what the screen shows.
 */
public final class AppHost {
	public static final File DATA = new File("stubs/server/data.json");

	private static StubServer server;
	private static int port;
	private static ThreadPoolExecutor serviceExecutor;

	private AppHost() {
	}

	/**
	 * (Re)starts the stub server on the JVM's port with the given data and clock, for an app that
	 * starts afresh: the request keys the app keeps for its process are dropped.
	 */
	public static synchronized StubServer serve(File data, Clock clock) throws Exception {
		// first, as the app reads the addresses when its classes load
		StubServer started = restartServer(data, clock);
		for (Class<?> keyHolder : new Class<?>[] { VersionData.class, ExceptionHandlingRemoteDataService.class }) {
			for (String name : new String[] { "dateKey", "mobileKey" }) {
				Field field = keyHolder.getDeclaredField(name);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
		return started;
	}

	/** (Re)starts the stub server, which forgets the server times it issued. */
	public static synchronized StubServer restartServer(File data, Clock clock) throws IOException {
		stopServer();
		server = new StubServer(data, clock, port).start();
		port = Integer.parseInt(server.portalUrl().replaceAll(".*:(\\d+)/$", "$1"));
		System.setProperty("forecasting.base.url", server.forecastingUrl());
		System.setProperty("portal.base.url", server.portalUrl());
		return server;
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/** Creates the service, hands its binder to the activity's bindService and starts the activity. */
	public static ActivityController<WheresMyMegaBus> launch() throws Exception {
		bindService();
		ActivityController<WheresMyMegaBus> controller = Robolectric.buildActivity(WheresMyMegaBus.class).setup();
		settle();
		return controller;
	}

	/** Creates the service that the activity's bindService is handed. */
	public static void bindService() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RemoteDataSyncService service = Robolectric.buildService(RemoteDataSyncService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RemoteDataSyncService.class), service.onBind(null));
		Field executor = RemoteDataSyncService.class.getDeclaredField("executor");
		executor.setAccessible(true);
		serviceExecutor = (ThreadPoolExecutor) executor.get(service);
	}

	/** Whether the service's requests or the loaders' tasks are still running. */
	private static boolean working() {
		for (ThreadPoolExecutor executor : new ThreadPoolExecutor[] { serviceExecutor, (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR }) {
			if (executor != null && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty())) {
				return true;
			}
		}
		return false;
	}

	/** A clock standing at the given time of today (the app's date) in Chicago. */
	public static Clock todayAt(int hour, int minute) {
		return Clock.fixed(ZonedDateTime.of(LocalDate.now(), LocalTime.of(hour, minute), ZoneId.of("America/Chicago")).toInstant(),
				ZoneId.of("America/Chicago"));
	}

	/** Waits, running the main looper, for the first broadcast since the last call with one of the actions. */
	public static Intent awaitBroadcast(String... actions) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : app.getBroadcastIntents()) {
				if (Arrays.asList(actions).contains(intent.getAction())) {
					app.clearBroadcastIntents();
					return intent;
				}
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		throw new AssertionError("no broadcast " + Arrays.toString(actions));
	}

	/** Runs the main looper until, for 0.3 s, nothing has been posted to it and no request runs. */
	public static void settle() {
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 6 && System.currentTimeMillis() < end) {
			if (shadowOf(Looper.getMainLooper()).isIdle() && !working()) {
				quiet++;
			} else {
				quiet = 0;
				shadowOf(Looper.getMainLooper()).idle();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public static void click(WheresMyMegaBus activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	public static String text(WheresMyMegaBus activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		settle();
	}

	/** Clicks the item of the list dialog in front. */
	public static void chooseItem(String item) {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(Arrays.asList(dialog.getItems()).indexOf(item));
		settle();
	}

	/** Opens the city dialog with the button and chooses the city, e.g. "Chicago, IL", with OK. */
	public static void chooseCity(WheresMyMegaBus activity, int buttonId, String cityState) {
		click(activity, buttonId);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String[] parts = cityState.split(", ");
		select((Spinner) dialog.findViewById(R.id.spinner_state), parts[1]);
		select((Spinner) dialog.findViewById(R.id.spinner_city), parts[0]);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (spinner.getAdapter().getItem(i).equals(item)) {
				spinner.setSelection(i);
				settle();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	/** Chicago to Minneapolis Downtown at 08:00 AM, through the trip picker. */
	public static void chooseTrip(WheresMyMegaBus activity) {
		chooseCity(activity, R.id.departureCityButton, "Chicago, IL");
		chooseCity(activity, R.id.destinationCityButton, "Minneapolis, MN");
		click(activity, R.id.departureTimeButton);
		chooseItem("08:00 AM");
		chooseItem("Minneapolis Downtown");
	}

	/** The texts of the visible views of the activity, and of the dialog in front, one a line. */
	public static String screen(WheresMyMegaBus activity) {
		StringBuilder out = new StringBuilder();
		texts(activity.getWindow().getDecorView(), out);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("-- dialog --\n");
			texts(dialog.getWindow().getDecorView(), out);
			if (dialog instanceof AlertDialog && ((AlertDialog) dialog).getListView() != null) {
				for (CharSequence item : shadowOf((AlertDialog) dialog).getItems()) {
					out.append("* ").append(item).append('\n');
				}
			}
		}
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view instanceof android.widget.Button ? "[" + ((TextView) view).getText() + "]"
					: ((TextView) view).getText()).append(view.isEnabled() ? "" : " (disabled)").append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
