package dorlaren.megabus.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Clock;

/**
 * Starts the app the way its host does, against the stub server, and prints what the screen
 * shows. Run by the README's start command (its name does not end in Test, so the plain test run
 * leaves it out). Options: -Dlaunch.data=FILE serves other data; -Dlaunch.server=stopped leaves
 * the server down; -Dlaunch.network=off starts with no network.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		AppHost.serve(new File(System.getProperty("launch.data", AppHost.DATA.getPath())), Clock.systemDefaultZone());
		if ("stopped".equals(System.getProperty("launch.server"))) {
			AppHost.stopServer();
		}
		if ("off".equals(System.getProperty("launch.network"))) {
			Context app = RuntimeEnvironment.getApplication();
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		}
		WheresMyMegaBus activity = AppHost.launch().get();
		System.out.println("==== Where's My Bus: the screen ====");
		System.out.print(AppHost.screen(activity));
		System.out.println("====================================");
		AppHost.stopServer();
	}
}
