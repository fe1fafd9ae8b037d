package lorrerel.android.autovisio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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
