package lorrerel.android.autovisio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.net.Socket;

import java.util.function.BooleanSupplier;

import lorrerel.android.autovisio.db.ExternalDbOpenHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared test steps: the databases of a first start, the main window on a tab, waiting. */
public class TestApp {
	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** What SplashScreen does on a first start. */
	public static void installDatabases() {
		new ExternalDbOpenHelper(app(), Constants.db_name_ru).createDataBase();
		new ExternalDbOpenHelper(app(), Constants.db_name_en).createDataBase();
	}

	public static void noNetwork() {
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Starts the update server stand-in on port 80 with a data folder and waits until it answers. */
	public static Process serve(String dir) throws Exception {
		Process server = new ProcessBuilder("python3", "stubs/update_server.py", dir)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) { return server; } catch (Exception e) { Thread.sleep(50); }
		}
		throw new AssertionError("update server did not start");
	}

	public static AutovisioActivity startMain(Intent intent) {
		AutovisioActivity main = Robolectric.buildActivity(AutovisioActivity.class, intent).setup().get();
		idle();
		return main;
	}

	/** Installs the databases and opens the main window on tab n; returns that tab's activity. */
	public static Activity openTab(int n) {
		installDatabases();
		AutovisioActivity main = startMain(new Intent(app(), AutovisioActivity.class).putExtra("tab", n));
		return main.getLocalActivityManager().getCurrentActivity();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for at most ms milliseconds. */
	public static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (cond.getAsBoolean()) return true;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
		idle();
		return cond.getAsBoolean();
	}
}
