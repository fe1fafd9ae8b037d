/*
 * Robolectric tests of the map, both as tab 0 of the main activity and as an activity opened from
 * favourites or a station's detail. openWithFix feeds a GPS fix through the shadowed location
 * manager and waits for zoom 15, markers and the delayed reload. Each station is its own
 * CustomItemizedOverlay; markers and assertVisibleStations read the stations back from the map's
 * overlays. Touches and key presses go through the views' dispatch methods and then idle the main
 * looper. Map.wait_refresh, Map.db and FakeGeocoder's fields are static, so they carry over
 * between tests unless set again.
 */
package tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import gps.MyLocationHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;

import lorrerel.android.autovisio.AutovisioActivity;
import lorrerel.android.autovisio.GasDetail;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.TestApp;
import lorrerel.android.autovisio.db.DBOpenHelper;
import map_overlay.CustomBalloonOverlayView;
import map_overlay.CustomItemizedOverlay;
import map_overlay.CustomOverlayItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;

/** Map tab: started in the tab host, fed a fix at N 50.45, E 30.52 by the host's location manager. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * The fix of fix() in microdegrees: 50.45 × 1e6 = 50450000 and 30.52 × 1e6 = 30520000, so a
	 * map centred on the fix compares equal to this point.
	 */
	static final GeoPoint FIX = new GeoPoint(50450000, 30520000);

	/** The host's reverse geocoding: one address; remembers the point asked. */
	@Implements(Geocoder.class)
	public static class FakeGeocoder {
		/**
		 * Admin area that the next address carries; each test sets it before the geocoder is
		 * asked.
		 */
		static String adminArea;
		/**
		 * Latitude and longitude of the last request, compared with the fix.
		 */
		static double[] asked;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			asked = new double[] { lat, lon };
			Address a = new Address(Locale.US);
			a.setAdminArea(adminArea);
			a.setLocality("Kyiv");
			return Arrays.asList(a);
		}
	}

	@Before
	public void setUp() {
		Map.wait_refresh = true;
	}

	static Location fix() {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(50.45);
		l.setLongitude(30.52);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Map tab in the tab host, then a fix; waits for the loader thread's and onResume's (700 ms) loads. */
	static Map openWithFix() {
		Map map = (Map) TestApp.openTab(0);
		LocationManager lm = (LocationManager) map.getSystemService(Activity.LOCATION_SERVICE);
		// The same fix is set both as the last known location and as a new update, so the map
		// receives it whichever of the two it reads.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix());
		shadowOf(lm).simulateLocation(fix());
		MapView mv = mapView(map);
		// Zoom 15 together with at least one marker shows that the fix was handled and that
		// stations were loaded.
		assertTrue(TestApp.waitFor(() -> mv.getZoomLevel() == 15 && !markers(mv).isEmpty(), 10000));
		// The condition never holds, so this only lets 900 ms pass, more than the 700 ms reload
		// delay.
		TestApp.waitFor(() -> false, 900);
		return map;
	}

	static MapView mapView(Activity a) {
		return (MapView) a.findViewById(R.id.mapView);
	}

	static List<CustomOverlayItem> markers(MapView mv) {
		List<CustomOverlayItem> items = new ArrayList<CustomOverlayItem>();
		// Each station overlay holds one item, so item 0 is that station's marker; overlays of
		// other types, such as the location overlay, are skipped.
		for (Overlay o : mv.getOverlays())
			if (o instanceof CustomItemizedOverlay)
				items.add(((CustomItemizedOverlay<?>) o).getItem(0));
		return items;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same; the event is recycled after dispatch because
		// obtain hands it out from a pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		TestApp.idle();
	}

	static void tap(View v, float x, float y) {
		// A tap is a down and then an up at the same point, each followed by idling.
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	/** Bitmaps an overlay draws. */
	static class Recorder extends Canvas {
		/**
		 * Records the bitmaps passed to either drawBitmap form, so a marker's icon can be compared
		 * by identity without any pixels being drawn.
		 */
		final List<Bitmap> drawn = new ArrayList<Bitmap>();

		@Override
		public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint p) {
			drawn.add(b);
		}

		@Override
		public void drawBitmap(Bitmap b, float left, float top, Paint p) {
			drawn.add(b);
		}
	}

	/** Markers: the first 20 of the stations inside the visible area, each with its quality's icon. */
	static void assertVisibleStations(Map map, MapView mv) {
		// The top-left pixel gives the north-west corner of the visible area, and the bottom-right
		// pixel gives the south-east corner.
		GeoPoint nw = mv.getProjection().fromPixels(0, 0);
		GeoPoint se = mv.getProjection().fromPixels(mv.getWidth(), mv.getHeight());
		// Coordinates are stored as text, hence the casts; microdegrees are divided by 1e6 into
		// degrees, e.g. 50450000 becomes 50.45.
		Cursor c = Map.db.rawQuery("SELECT count(*) FROM gas WHERE CAST(latitude AS REAL) BETWEEN ? AND ?"
				+ " AND CAST(longitude AS REAL) BETWEEN ? AND ?", new String[] { "" + nw.getLongitudeE6() / 1e6,
				"" + se.getLongitudeE6() / 1e6, "" + se.getLatitudeE6() / 1e6, "" + nw.getLatitudeE6() / 1e6 });
		c.moveToFirst();
		assertTrue(c.getInt(0) > 0);
		// At most 20 markers are shown: 35 stations in view give 20 markers, 7 stations give 7.
		assertEquals(Math.min(20, c.getInt(0)), markers(mv).size());
		int bad = 0;
		for (Overlay o : mv.getOverlays()) {
			if (!(o instanceof CustomItemizedOverlay))
				continue;
			CustomOverlayItem item = ((CustomItemizedOverlay<?>) o).getItem(0);
			Point p = mv.getProjection().toPixels(item.getPoint(), null);
			// Every marker projects inside the view, edges included.
			assertTrue(p.x >= 0 && p.x <= mv.getWidth() && p.y >= 0 && p.y <= mv.getHeight());
			Recorder r = new Recorder();
			o.draw(r, mv, false);
			// Quality "-1" selects the bad-fuel icon and any other value the good one; the first
			// bitmap drawn must be that exact icon object.
			boolean isBad = item.getmQualiti().equals("-1");
			bad += isBad ? 1 : 0;
			assertSame(((BitmapDrawable) (isBad ? map.icon_fuel_bad : map.icon_fuel_good)).getBitmap(), r.drawn.get(0));
		}
		// The area must contain at least one bad station, so that both icon choices get checked.
		assertTrue(bad > 0);
	}

	@Test
	public void fixShowsStationsOfTheVisibleAreaAndADragReloadsThem() {
		Map map = openWithFix();
		MapView mv = mapView(map);
		assertEquals(FIX, mv.getMapCenter());
		assertEquals(15, mv.getZoomLevel());
		assertVisibleStations(map, mv);

		// A 200 px drag to the left moves the centre east by more than 8000 microdegrees (0.008°),
		// and the markers must match the new area.
		int y = mv.getHeight() / 2;
		touch(mv, MotionEvent.ACTION_DOWN, 300, y);
		touch(mv, MotionEvent.ACTION_MOVE, 200, y);
		touch(mv, MotionEvent.ACTION_MOVE, 100, y);
		touch(mv, MotionEvent.ACTION_UP, 100, y);
		assertTrue(mv.getMapCenter().getLongitudeE6() > FIX.getLongitudeE6() + 8000);
		assertVisibleStations(map, mv);
	}

	@Test
	public void menuDoubleTapAndStyleButton() {
		Map map = openWithFix();
		MapView mv = mapView(map);
		RoboMenu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		assertEquals(map.getString(R.string.my_location), menu.findItem(R.id.menu_my_location).getTitle());
		assertEquals(map.getString(R.string.compass), menu.findItem(R.id.menu_compass).getTitle());

		// double tap: one level in, the tapped point stays under the finger
		GeoPoint under = mv.getProjection().fromPixels(100, 100);
		// Two taps at the same point make up a double tap.
		tap(mv, 100, 100);
		tap(mv, 100, 100);
		assertEquals(16, mv.getZoomLevel());
		Point p = mv.getProjection().toPixels(under, null);
		assertTrue(Math.abs(p.x - 100) <= 1 && Math.abs(p.y - 100) <= 1);

		// My location recentres on the fix and goes back from zoom 16 to 15.
		map.onOptionsItemSelected(menu.findItem(R.id.menu_my_location));
		assertEquals(FIX, mv.getMapCenter());
		assertEquals(15, mv.getZoomLevel());

		// The compass starts on, and each pick of the compass item toggles it.
		assertTrue(map.myLocOverlay.isCompassEnabled());
		map.onOptionsItemSelected(menu.findItem(R.id.menu_compass));
		assertFalse(map.myLocOverlay.isCompassEnabled());
		map.onOptionsItemSelected(menu.findItem(R.id.menu_compass));
		assertTrue(map.myLocOverlay.isCompassEnabled());

		// The style button toggles satellite view; its label switches between map_style and map at
		// each click.
		Button style = (Button) map.findViewById(R.id.bt_change_view);
		assertEquals(map.getString(R.string.map_style), style.getText().toString());
		style.performClick();
		assertTrue(mv.isSatellite());
		assertEquals(map.getString(R.string.map), style.getText().toString());
		style.performClick();
		assertFalse(mv.isSatellite());
		assertEquals(map.getString(R.string.map_style), style.getText().toString());
	}

	@Test
	public void markerTapOpensBalloonAndBalloonTapOpensDetail() throws Exception {
		Map map = openWithFix();
		MapView mv = mapView(map);
		List<CustomOverlayItem> items = markers(mv);
		CustomOverlayItem item = items.get(items.size() - 1);
		// Writes a 5 × 7 PNG as this brand's cached logo, so the image in the balloon can be
		// recognised by its size.
		File logo = new File(map.getCacheDir(), item.getBrandId() + ".png");
		ImageIO.write(new BufferedImage(5, 7, BufferedImage.TYPE_INT_RGB), "png", logo);
		Point p = mv.getProjection().toPixels(item.getPoint(), null);
		tap(mv, p.x, p.y);

		CustomBalloonOverlayView<?> balloon = null;
		// Keeps the visible balloon among the map view's children, if there is one.
		for (int i = 0; i < mv.getChildCount(); i++)
			if (mv.getChildAt(i) instanceof CustomBalloonOverlayView && mv.getChildAt(i).getVisibility() == View.VISIBLE)
				balloon = (CustomBalloonOverlayView<?>) mv.getChildAt(i);
		assertNotNull(balloon);
		assertEquals(item.getTitle(), ((TextView) balloon.findViewById(R.id.balloon_item_title)).getText().toString());
		assertEquals(item.getmAddress(), ((TextView) balloon.findViewById(R.id.balloon_item_snippet)).getText().toString());
		// The balloon's bottom edge sits at the marker's point, and it is centred on the marker
		// horizontally within 1 px for rounding.
		assertEquals(p.y, balloon.getBottom());
		assertEquals(p.x, (balloon.getLeft() + balloon.getRight()) / 2, 1);
		Bitmap shown = ((BitmapDrawable) ((ImageView) balloon.findViewById(R.id.balloon_item_image)).getDrawable()).getBitmap();
		assertEquals(5, shown.getWidth());
		assertEquals(7, shown.getHeight());

		// Tapping the balloon starts GasDetail with the station's id, and with the names and
		// quality read from the gas and brands tables for that id.
		balloon.findViewById(R.id.balloon_inner_layout).performClick();
		Intent detail = shadowOf(map).getNextStartedActivity();
		assertEquals(GasDetail.class.getName(), detail.getComponent().getClassName());
		Cursor c = Map.db.rawQuery("SELECT g.title, b.title, g.quality FROM gas g, brands b WHERE g.brand_id = b._id AND g._id = ?",
				new String[] { detail.getStringExtra("id") });
		assertTrue(c.moveToFirst());
		assertEquals(item.getmId(), detail.getStringExtra("id"));
		assertEquals(c.getString(0), detail.getStringExtra("title_name"));
		assertEquals(c.getString(1), detail.getStringExtra("title_azs"));
		assertEquals(c.getString(2), detail.getStringExtra("quality"));
	}

	@Test
	public void showOnMapFromFavoritesReturnsTheStripTapAndFromDetailHidesIt() {
		TestApp.installDatabases();
		SQLiteDatabase db = new DBOpenHelper(TestApp.app()).getWritableDatabase();
		// Stations 3 and 40 become favourites; the show-on-map item then starts the map for a
		// result, with their ids in the request.
		db.execSQL("INSERT INTO favourite SELECT * FROM gas WHERE _id IN (?, ?)", new Object[] { 3, 40 });
		Favorites fav = (Favorites) TestApp.startMain(new Intent(TestApp.app(), AutovisioActivity.class).putExtra("tab", 2))
				.getLocalActivityManager().getCurrentActivity();
		RoboMenu menu = new RoboMenu(fav);
		fav.onCreateOptionsMenu(menu);
		fav.onOptionsItemSelected(menu.findItem(R.id.menu_show_on_map));
		Intent request = shadowOf(fav).getNextStartedActivityForResult().intent;

		// The map is built from that request outside the tab host.
		Map map = Robolectric.buildActivity(Map.class, request).setup().get();
		MapView mv = mapView(map);
		List<String> ids = new ArrayList<String>();
		for (CustomOverlayItem i : markers(mv))
			ids.add(i.getmId());
		// Markers follow the order of the favourites.
		assertEquals(Arrays.asList("3", "40"), ids);
		assertEquals(new GeoPoint(46502597, 30708282), mv.getMapCenter());
		assertEquals(21 - 5, mv.getZoomLevel());

		// tr_view is the strip shown when the map comes from favourites.
		View strip = map.findViewById(R.id.tr_view);
		assertEquals(View.VISIBLE, strip.getVisibility());
		// A tap at x 300 on the strip finishes the map with result code 5 and the tap's x as
		// "300.0"; handing that result back switches the main activity to tab 4.
		tap(strip, 300, 10);
		assertEquals(5, shadowOf(map).getResultCode());
		assertEquals("300.0", shadowOf(map).getResultIntent().getStringExtra("x"));
		assertTrue(map.isFinishing());
		shadowOf(fav).receiveResult(request, 5, shadowOf(map).getResultIntent());
		assertEquals(4, AutovisioActivity.tabHost.getCurrentTab());

		// When the map is opened from a detail with a single station, the strip is hidden and that
		// station is the first marker.
		Intent fromDetail = new Intent(TestApp.app(), Map.class)
				.putStringArrayListExtra("show_on_map", new ArrayList<String>(Arrays.asList("3"))).putExtra("from_detail", true);
		map = Robolectric.buildActivity(Map.class, fromDetail).setup().get();
		assertEquals(View.GONE, map.findViewById(R.id.tr_view).getVisibility());
		assertEquals("3", markers(mapView(map)).get(0).getmId());
		assertEquals(23 - 6, mapView(map).getZoomLevel());
	}

	/** The back key as the user presses it, on the activity shown. */
	static void back(Activity shown) {
		// Down then up, as a real press reaches the activity, followed by running the main looper.
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.idle();
	}

	@Test
	public void backOnTheMapTabReturnsToTheTabTheUserCameFrom() {
		TestApp.installDatabases();
		Intent main = new Intent(TestApp.app(), AutovisioActivity.class);
		// Starts on tab 2 and then clicks tab 0, so the map tab is entered from tab 2.
		AutovisioActivity a = TestApp.startMain(new Intent(main).putExtra("tab", 2));
		a.getTabWidget().getChildAt(0).performClick();
		Map map = (Map) a.getLocalActivityManager().getCurrentActivity();
		// Back on the map tab returns to tab 2 and does not finish the map.
		back(map);
		assertEquals(2, a.getTabHost().getCurrentTab());
		assertFalse(map.isFinishing());

		a = TestApp.startMain(new Intent(main).putExtra("tab", 3));
		a.getTabWidget().getChildAt(0).performClick();
		map = (Map) a.getLocalActivityManager().getCurrentActivity();
		// a "show on map" map over the map tab closes on its first back; the tab behind stays
		Map shown = Robolectric.buildActivity(Map.class, new Intent(TestApp.app(), Map.class)
				.putStringArrayListExtra("show_on_map", new ArrayList<String>(Arrays.asList("3")))).setup().get();
		// The first back closes the shown map, and the host stays on the map tab.
		back(shown);
		assertTrue(shown.isFinishing());
		assertEquals(0, a.getTabHost().getCurrentTab());
		// Back on the map tab goes to tab 3, the tab it was entered from; a second back then
		// finishes the map.
		back(map);
		assertEquals(3, a.getTabHost().getCurrentTab());
		back(map);
		assertTrue(map.isFinishing());
		// the maps' reloads 700 ms after resuming run here, not in the next test
		TestApp.waitFor(() -> false, 900);
	}

	@Test
	public void withoutAFixTheLoaderEndsWithTheMap() {
		TestApp.installDatabases();
		// Threads alive before the app starts, so that new loader threads can be told apart from
		// them.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<AutovisioActivity> main = Robolectric.buildActivity(AutovisioActivity.class).setup();
		// the loader waiting for a fix (and onResume's reload, while it waits)
		List<Thread> loaders = new ArrayList<Thread>();
		// For 300 ms, collects each new thread that has the map's class in its stack; the
		// condition returns false, so the full time is spent collecting.
		TestApp.waitFor(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && !loaders.contains(t) && Arrays.toString(t.getStackTrace()).contains("tabs.Map"))
					loaders.add(t);
			return false;
		}, 300);
		assertFalse(loaders.isEmpty());
		// Destroying the main activity must end every collected loader within 2 s, even though no
		// fix ever arrived.
		main.destroy();
		assertTrue(TestApp.waitFor(() -> loaders.stream().noneMatch(Thread::isAlive), 2000));
	}

	@Test
	@Config(shadows = FakeGeocoder.class)
	public void regionAndCityComeFromReverseGeocodingOfTheFix() {
		// The fix's admin area is "Kyivska oblast", and the region read back is "Kyivska";
		// "Crimea" below comes back unchanged.
		FakeGeocoder.adminArea = "Kyivska oblast";
		Map map = openWithFix();
		// The geocoder is asked about the fix's own coordinates, within 1e-6.
		assertArrayEquals(new double[] { 50.45, 30.52 }, FakeGeocoder.asked, 1e-6);
		assertEquals("Kyivska", MyLocationHelper.getRegion());
		assertEquals("Kyiv", MyLocationHelper.getCity());

		FakeGeocoder.adminArea = "Crimea";
		// Constructing the helper again geocodes again and replaces the static region.
		new MyLocationHelper(map);
		assertEquals("Crimea", MyLocationHelper.getRegion());
	}
}
