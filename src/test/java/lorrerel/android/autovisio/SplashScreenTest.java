/*
 * Robolectric tests of the launcher activity cover a first start, a start without a network and a
 * later start, plus the zip unpacker on an archive built on the spot. Each test launches
 * SplashScreen through the package manager's launch intent and checks the dialog shown, the logos
 * unpacked into the cache folder, the two station databases, the preferences written and the
 * activity started next. The dialog() and nextStarted() helpers run the main looper so that posted
 * work has happened before the asserts read the result.
 */
package lorrerel.android.autovisio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import baze.Decompress;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
	Context app = TestApp.app();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Starts the launcher activity as Android does: through the package manager. */
	private SplashScreen launch() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the manifest's launcher entry, so the cast below fails if
		// SplashScreen is not the launcher.
		Class<? extends android.app.Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class);
		return (SplashScreen) Robolectric.buildActivity(cls, launcher).setup().get();
	}

	private AlertDialog dialog() {
		TestApp.idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog was ever built or the latest one has been dismissed; laterStart
		// relies on this for its assertNull.
		return d != null && d.isShowing() ? d : null;
	}

	private Intent nextStarted(SplashScreen s) {
		// Peeking first leaves the intent in the queue until the wait succeeds, so the following
		// get returns it; the activity may start only after background work, hence the polling up
		// to 8 s.
		assertTrue(TestApp.waitFor(() -> shadowOf(s).peekNextStartedActivity() != null, 8000));
		return shadowOf(s).getNextStartedActivity();
	}

	private int stations(String db) {
		SQLiteDatabase d = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		// The finally block closes the read-only handle even when the count throws.
		try { return (int) android.database.DatabaseUtils.queryNumEntries(d, "gas"); } finally { d.close(); }
	}

	@Test
	public void firstStartAsksThenYesUnpacksAndOpensTheUpdate() throws Exception {
		SplashScreen s = launch();
		AlertDialog d = dialog();
		assertEquals(s.getString(R.string.dialog_update_info), shadowOf(d).getMessage().toString());
		// Logos appear while the dialog is still open, so unpacking does not wait for the answer;
		// 8.png is polled because it may arrive last.
		assertTrue(TestApp.waitFor(() -> new File(s.getCacheDir(), "8.png").exists(), 10000));
		assertTrue(new File(s.getCacheDir(), "1.png").exists());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent next = nextStarted(s);
		assertEquals(AutovisioActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("update", false));
		assertTrue(stations(Constants.db_name_ru) >= 3000);
		// Both language databases must hold the same number of rows in the gas table.
		assertEquals(stations(Constants.db_name_ru), stations(Constants.db_name_en));
		assertTrue(prefs.getBoolean("first_start", false));
		// A default of true makes this fail when the key was never written.
		assertFalse(prefs.getBoolean("first_database_init", true));
		assertTrue(prefs.getLong("mes_last_update_date", 0) > 0);
		assertTrue(s.isFinishing());
	}

	@Test
	public void firstStartNoOpensTheMapTab() throws Exception {
		SplashScreen s = launch();
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Intent next = nextStarted(s);
		assertFalse(next.hasExtra("update"));
		AutovisioActivity main = TestApp.startMain(next);
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void noNetworkRepeatChecksAgainAndContinueGoesOn() throws Exception {
		TestApp.noNetwork();
		SplashScreen s = launch();
		AlertDialog d = dialog();
		assertEquals(s.getString(R.string.inet_error_title), shadowOf(d).getTitle().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog again = dialog();
		// Repeat builds a new dialog, not the old one shown again.
		assertNotSame(d, again);
		assertEquals(s.getString(R.string.inet_error), shadowOf(again).getMessage().toString());
		again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(AutovisioActivity.class.getName(), nextStarted(s).getComponent().getClassName());
		// Even without a network, Continue still fills the database.
		assertTrue(stations(Constants.db_name_ru) >= 3000);
	}

	@Test
	public void laterStartAsksOnlyAfterThreeDays() throws Exception {
		// In seconds, because mes_last_update_date is stored in seconds here: one day ago is now -
		// 86400.
		long now = System.currentTimeMillis() / 1000;
		// The commit runs synchronously, so the value is stored before the activity reads it.
		prefs.edit().putBoolean("first_start", true).putLong("mes_last_update_date", now - 86400).commit();
		SplashScreen s = launch();
		assertNull(dialog());
		assertFalse(nextStarted(s).hasExtra("update"));

		// Four days back, past the three-day limit, so the next launch must show the update
		// question again.
		prefs.edit().putLong("mes_last_update_date", now - 4 * 86400).commit();
		launch();
		assertEquals(app.getString(R.string.dialog_update_info), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void decompressUnpacksFilesAndFolders() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile();
		File zip = new File(dir, "a.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("one.txt")); out.write("1".getBytes());
		// An entry ending in a slash is a folder; the assert at the end checks that it becomes a
		// real directory.
		out.putNextEntry(new ZipEntry("sub/"));
		out.putNextEntry(new ZipEntry("sub/two.txt")); out.write("22".getBytes());
		out.close();
		// The out folder does not exist yet, so unzip has to create it.
		new Decompress(zip.getPath(), dir.getPath() + "/out/").unzip();
		assertEquals("1", new String(Files.readAllBytes(new File(dir, "out/one.txt").toPath())));
		assertEquals("22", new String(Files.readAllBytes(new File(dir, "out/sub/two.txt").toPath())));
		assertTrue(new File(dir, "out/sub").isDirectory());
	}
}
