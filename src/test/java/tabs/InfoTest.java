/*
 * Robolectric tests of the info tab. Each test installs the databases, opens the tab through the
 * main activity and drives its buttons, then checks what they leave behind: SQLite table counts,
 * preferences, cache files, toasts, dialogs and started intents. open treats a filled station
 * count text as the sign that the tab is ready. refresh blanks that text and waits for it to fill
 * again, so the end of the background update is seen through the view. Tests that update first
 * start a server process on a data directory. tearDown stops that process and restores the static
 * settings a run may change.
 */
package tabs;

import static lorrerel.android.autovisio.TestApp.app;
import static lorrerel.android.autovisio.TestApp.idle;
import static lorrerel.android.autovisio.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import lorrerel.android.autovisio.AutovisioActivity;
import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.TestApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The info tab as the app runs it, updating from the stand-in server (stubs/update_server.py). */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	/**
	 * Tables that counts reads, in this order; every expected count string lists them in the same
	 * order, so adding or reordering a name here changes all of those strings.
	 */
	static final String[] TABLES = {"gas", "regions", "cities", "brands", "ratings_get_regional", "ratings_get_national"};
	/**
	 * Server process that a test starts through TestApp.serve; it stays null in tests that need no
	 * network, which is why tearDown checks it.
	 */
	Process server;
	/**
	 * Default locale captured when the instance is made, before the test body runs, so tearDown
	 * can put it back after a switch to English.
	 */
	Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		// Every test starts from the installed databases, which give the starting counts asserted
		// below, such as 3200 stations.
		TestApp.installDatabases();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) {
			// destroy only signals the process; waitFor then blocks until it has exited, so it is
			// gone before the next test starts its own.
			server.destroy();
			server.waitFor();
		}
		// Restores the static locale, language and pending-update flag, so later tests start in
		// Russian with no update queued.
		Locale.setDefault(locale);
		Constants.lang = "ru";
		Constants.make_update = false;
	}

	Info open(Intent intent) {
		// Starts the main activity with the intent and returns the tab activity it shows; a
		// non-empty station count, within 10 s, marks the tab as loaded.
		AutovisioActivity main = TestApp.startMain(intent);
		Info info = (Info) main.getLocalActivityManager().getCurrentActivity();
		assertTrue(waitFor(() -> !text(info, R.id.text_azs_count).isEmpty(), 10000));
		return info;
	}

	Info openInfo() {
		// Tab index 4 is the info tab, the same index the language test expects the tab host to
		// reopen on.
		return open(new Intent(app(), AutovisioActivity.class).putExtra("tab", 4));
	}

	static Intent nextStarted() {
		// Takes the next activity start that the application recorded, so each call consumes one
		// intent and returns null when none is pending.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static String text(Info info, int id) {
		return ((TextView) info.findViewById(id)).getText().toString();
	}

	static String counts(String db) {
		// Opens the named database read-only and builds one "table=count" pair per table, e.g.
		// "gas=40 regions=3 ..."; trim drops the space after the last pair.
		SQLiteDatabase d = SQLiteDatabase.openDatabase(app().getDatabasePath(db).getPath(), null, SQLiteDatabase.OPEN_READONLY);
		StringBuilder s = new StringBuilder();
		for (String t : TABLES) {
			Cursor c = d.rawQuery("SELECT COUNT(*) FROM " + t, null);
			// COUNT(*) always yields exactly one row, so moveToFirst needs no check before reading
			// column 0.
			c.moveToFirst();
			s.append(t).append('=').append(c.getInt(0)).append(' ');
			c.close();
		}
		d.close();
		return s.toString().trim();
	}

	/** Taps refresh and waits for the update task's end, which shows the station count again. */
	ProgressDialog refresh(Info info) {
		((TextView) info.findViewById(R.id.text_azs_count)).setText("");
		// The count was blanked just before this click, so the wait below ends only once the
		// update writes it again, not on the text already shown.
		info.findViewById(R.id.imageRefreshBaze).performClick();
		// The latest dialog right after the click is taken to be the update's progress dialog; the
		// cast fails if some other kind of dialog was shown last.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Up to 20 s for download and table replacement; the dialog must be closed by then.
		assertTrue(waitFor(() -> !text(info, R.id.text_azs_count).isEmpty(), 20000));
		assertFalse(progress.isShowing());
		return progress;
	}

	@Test
	public void updateReplacesTablesThenSaysUpToDate() throws Exception {
		// The served directory provides the update data for this test.
		server = TestApp.serve("stubs/update_data");
		Info info = openInfo();
		// Counts of the installed database before any update.
		assertEquals("gas=3200 regions=10 cities=25 brands=8 ratings_get_regional=80 ratings_get_national=8", counts("autovisio.db"));
		// The first refresh replaces every table with the served rows: 3200 stations become 40,
		// and the count text then shows 40.
		refresh(info);
		String updated = "gas=40 regions=3 cities=6 brands=4 ratings_get_regional=12 ratings_get_national=4";
		assertEquals(updated, counts("autovisio.db"));
		assertEquals("40", text(info, R.id.text_azs_count));
		// The update stores its date under a key ending in the language code; the last-update text
		// has to end with that stored date.
		String date = PreferenceManager.getDefaultSharedPreferences(app()).getString("last_update_date_ru", "");
		assertFalse(date.isEmpty());
		assertTrue(text(info, R.id.textLastUpdate).endsWith(date));
		// Brand logos are written to the cache as files named after the brand id, here 1.png to
		// 4.png for the four brands.
		for (int b = 1; b <= 4; b++) assertTrue(new File(app().getCacheDir(), b + ".png").exists());
		// No backup database remains after a successful update.
		assertFalse(app().getDatabasePath("backup_autovisio.db").exists());

		// A second refresh against the same data finds nothing new. It toasts good_db and leaves
		// both the tables and the count as they were.
		refresh(info);
		assertEquals(app().getString(R.string.good_db), ShadowToast.getTextOfLatestToast());
		assertEquals(updated, counts("autovisio.db"));
		assertEquals("40", text(info, R.id.text_azs_count));
	}

	@Test
	public void laterUnchangedTableKeepsTheTablesAlreadyPut() throws Exception {
		server = TestApp.serve("stubs/update_data");
		// regions are as the last update left them; the tables before them are new
		String hash = new JSONObject(new String(new URL("http://api.autovisio.example/regions_check").openStream().readAllBytes())).getString("hash");
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("regions_getru", hash + "ru").commit();
		Info info = openInfo();
		// Gas is replaced with 40 stations while regions keep their 10 installed rows; the run
		// still ends with good_db instead of undoing the gas table.
		refresh(info);
		assertEquals(app().getString(R.string.good_db), ShadowToast.getTextOfLatestToast());
		assertTrue(counts("autovisio.db").startsWith("gas=40 regions=10 "));
		assertEquals("40", text(info, R.id.text_azs_count));
	}

	@Test
	public void failedDownloadRestoresTablesAndClearsHashes() throws Exception {
		// A copy of the data directory without the Russian cities file, so the cities download
		// fails during the update.
		Path dir = Files.createTempDirectory("update");
		// waitFor makes sure the copy has finished before a file is deleted from it.
		Runtime.getRuntime().exec(new String[] {"cp", "-r", "stubs/update_data/.", dir.toString()}).waitFor();
		Files.delete(dir.resolve("ru/cities_get.json"));
		server = TestApp.serve(dir.toString());
		Info info = openInfo();
		String before = counts("autovisio.db");
		refresh(info);
		// The failure toasts db_loading_error, and every table and the count of 3200 are back to
		// how they were before the refresh.
		assertEquals(app().getString(R.string.db_loading_error), ShadowToast.getTextOfLatestToast());
		assertEquals(before, counts("autovisio.db"));
		assertEquals("3200", text(info, R.id.text_azs_count));
		// The default "x" tells a missing key apart from an empty one, so each of these stored
		// hashes must have been written as the empty string.
		for (String command : new String[] {"brands_get_images", "gas_get", "regions_get", "cities_get"})
			assertEquals("", PreferenceManager.getDefaultSharedPreferences(app()).getString(command + "ru", "x"));
	}

	@Test
	public void noNetworkSaysSo() {
		Info info = openInfo();
		// The network is cut only after the tab has loaded, so the refresh click is the first
		// thing to meet it.
		TestApp.noNetwork();
		info.findViewById(R.id.imageRefreshBaze).performClick();
		assertEquals(app().getString(R.string.no_inet), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void startWithUpdateRunsItOnce() throws Exception {
		server = TestApp.serve("stubs/update_data");
		// The update extra makes the main activity start the update by itself; the wait ends when
		// the updated count of 40 shows.
		Info info = open(new Intent(app(), AutovisioActivity.class).putExtra("update", true));
		assertTrue(waitFor(() -> text(info, R.id.text_azs_count).equals("40"), 20000));
		// The pending-update flag is cleared and exactly one progress dialog was ever shown, so
		// the update ran once and not again when the tab opened.
		assertFalse(Constants.make_update);
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count());
	}

	@Test
	public void clearCacheAsksThenDeletesPictures() throws Exception {
		File cache = app().getCacheDir();
		// The three files total 3000 + 1024 + 10 = 4034 bytes, and the text reads 3 kb, so the
		// shown size drops the remainder of a whole kilobyte.
		write(new File(cache, "a.jpg"), 3000);
		write(new File(cache, "B.JPG"), 1024);
		write(new File(cache, "1.png"), 10);
		Info info = openInfo();
		assertTrue(text(info, R.id.textCacheState).endsWith(" 3 kb"));
		info.findViewById(R.id.imageClearCache).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(info.getString(R.string.cache_clear), shadowOf(dialog).getMessage().toString());
		// The negative button cancels: the files stay.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(new File(cache, "a.jpg").exists());

		info.findViewById(R.id.imageClearCache).performClick();
		// Confirming deletes both .jpg files whatever the case of their extension, but keeps the
		// .png logo; its 10 bytes show as 0 kb.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> text(info, R.id.textCacheState).endsWith(" 0 kb"), 10000));
		assertFalse(new File(cache, "a.jpg").exists());
		assertFalse(new File(cache, "B.JPG").exists());
		assertTrue(new File(cache, "1.png").exists());
	}

	/**
	 * Writes size zero bytes to f, replacing any file already at that path.
	 */
	static void write(File f, int size) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[size]); }
	}

	@Test
	public void englishCarriesFavouritesAndReopensOnInfo() {
		SQLiteDatabase ru = SQLiteDatabase.openDatabase(app().getDatabasePath("autovisio.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Copies the gas rows of stations 5, 17 and 40 into the Russian favourites.
		ru.execSQL("INSERT INTO favourite SELECT * FROM gas WHERE _id IN (5, 17, 40)");
		ru.close();
		// station 40 is missing from the English database: that favourite is left behind
		SQLiteDatabase en = SQLiteDatabase.openDatabase(app().getDatabasePath("en_autovisio.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		en.execSQL("DELETE FROM gas WHERE _id = 40");
		en.close();
		Info info = openInfo();
		// Before the switch, the title is in Russian.
		assertEquals("Инфо", info.getTitle().toString());
		info.findViewById(R.id.imageLang).performClick();
		// Item 1 of the language list is English. Choosing it restarts the main activity with the
		// lang extra and makes the English database current.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The restart does not happen within the click, so the test waits until an activity start
		// has been recorded.
		assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000));
		Intent next = nextStarted();
		assertTrue(next.getBooleanExtra("lang", false));
		assertEquals("en_autovisio.db", Constants.current_db);

		en = SQLiteDatabase.openDatabase(app().getDatabasePath("en_autovisio.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor fav = en.rawQuery("SELECT _id, title FROM favourite ORDER BY _id", null);
		// Only 5 and 17 are carried over, with titles taken from the English rows; 40 has no
		// English row.
		assertEquals(2, fav.getCount());
		fav.moveToFirst();
		assertEquals("5", fav.getString(0));
		assertTrue(fav.getString(1).contains("station"));
		fav.close();
		en.close();

		// The restart intent reopens on tab 4, now titled in English, with 3199 stations, one
		// fewer after the deletion above.
		Info reopened = open(next);
		assertEquals(4, AutovisioActivity.tabHost.getCurrentTab());
		assertEquals("Info", reopened.getTitle().toString());
		assertEquals("3199", text(reopened, R.id.text_azs_count));
	}

	@Test
	public void siteAndRateOpenLinksAndVersionShows() {
		Info info = openInfo();
		assertEquals("1.0", text(info, R.id.text_version));
		info.findViewById(R.id.imageSite).performClick();
		// The site and rate buttons each start a view intent; nextStarted takes them in click
		// order.
		assertEquals("http://autovisio.com.ua/", nextStarted().getDataString());
		info.findViewById(R.id.imageRaiting).performClick();
		assertEquals(Constants.Links.store_link_for_rait_app, nextStarted().getDataString());
	}
}
