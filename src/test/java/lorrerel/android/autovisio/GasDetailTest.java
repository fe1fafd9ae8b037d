/*
 * Exercises the station detail screen, opened with extras that detail builds from the database.
 * Each test installs fresh databases and clears the stored location fix before and after; open
 * waits for the favourite icon set by onResume's worker, so the screen has settled before any
 * check. Tests cover texts, quality badges and logo, the distance and arrow driven by the fix and
 * simulated orientation events, photo download and caching against a local stub server, the
 * favourite toggle against stored rows, and the outgoing links and map menu.
 */
package lorrerel.android.autovisio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import gps.MyLocationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.security.MessageDigest;

import lorrerel.android.autovisio.db.DBOpenHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import tabs.Map;
import utils.ImageViewer;

@RunWith(RobolectricTestRunner.class)
public class GasDetailTest {
	/**
	 * Photo address of station 1; the photo test derives the expected cache file name from its
	 * MD5.
	 */
	static final String PHOTO = "http://autovisio.example:80/photos/1.jpg";
	Context app = TestApp.app();
	Process server;
	SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * Created here but registered with the sensor manager only in the distance test, so the other
	 * tests run with no orientation sensor.
	 */
	Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);

	static {
		// Host, not app: Android's URL.getContent() of a picture is its stream, not an AWT image
		try {
			// Image content types get the connection's stream; returning null for the others keeps
			// the default handlers. The factory can be installed once per JVM and a second call
			// throws an Error, which the catch ignores.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	@Before
	public void setUp() {
		TestApp.installDatabases();
		// Clearing the stored fix before and after each test keeps one test's location out of the
		// next.
		fix(null);
	}

	@After
	public void tearDown() {
		if (server != null) server.destroy();
		fix(null);
	}

	/** The location fix, stored as Map's location listener stores it. */
	void fix(GeoPoint p) {
		new MyLocationHelper(app).setMyGeoPoint(p);
	}

	/** The extras the map balloon and the favourites list hand GasDetail for a station. */
	Intent detail(String id) {
		SQLiteDatabase db = new DBOpenHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT g.title, b.title, quality, g.image_big, address, city_id, region_id, brand_id,"
				+ " latitude, longitude FROM gas g JOIN brands b ON b._id = g.brand_id WHERE g._id = ?", new String[] {id});
		c.moveToFirst();
		Intent i = new Intent(app, GasDetail.class).putExtra("id", id).putExtra("title_name", c.getString(0))
				.putExtra("title_azs", c.getString(1)).putExtra("quality", c.getString(2)).putExtra("im_big", c.getString(3))
				.putExtra("address", c.getString(4)).putExtra("city", c.getString(5)).putExtra("region", c.getString(6))
				.putExtra("brand", c.getString(7)).putExtra("dlon", c.getString(8)).putExtra("dlat", c.getString(9));
		db.close();
		return i;
	}

	/** Opens the detail and waits for onResume's worker to set the favourite icon. */
	GasDetail open(String id) {
		GasDetail d = Robolectric.buildActivity(GasDetail.class, detail(id)).setup().get();
		// The icon is 0 until the favourite button has a left drawable; the wait gives up after 10
		// seconds and the assert fails.
		assertTrue(TestApp.waitFor(() -> icon(d) != 0, 10000));
		return d;
	}

	static int icon(GasDetail d) {
		Drawable left = ((Button) d.findViewById(R.id.favorite)).getCompoundDrawables()[0];
		return left == null ? 0 : shadowOf(left).getCreatedFromResId();
	}

	static String text(GasDetail d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	static Bitmap bitmap(ImageView v) {
		// Null means no image was set; otherwise the drawable is taken as a BitmapDrawable.
		return v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	void heading(float azimuth) {
		// Delivers one orientation reading, the azimuth as value 0 with pitch and roll 0, to every
		// listener registered for that sensor.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {azimuth, 0, 0}).build());
	}

	public static float degrees(View v, String field) throws Exception {
		// The from and to angles are private fields of RotateAnimation, read by reflection from
		// the animation currently on the view.
		Field f = RotateAnimation.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.getFloat(v.getAnimation());
	}

	@Test
	public void showsTextsQualityBadgeAndLogo() throws Exception {
		// brand 6's logo in the cache folder, where SplashScreen unpacks them
		FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "6.png"));
		// A 30 by 20 image, so a logo width of 30 shows this file was used.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		GasDetail d = open("9");
		assertEquals("Магистраль - Магистраль АЗС №9", text(d, R.id.title_azs));
		assertEquals("Киев, трасса М-05, 41", text(d, R.id.address));
		assertEquals("Киев, Киевская область", text(d, R.id.region));
		assertEquals(d.getString(R.string.details) + " Магистраль АЗС №9", d.getTitle().toString());
		// a station without a photo has none
		assertEquals(View.GONE, d.findViewById(R.id.im_big).getVisibility());
		assertEquals(30, bitmap((ImageView) d.findViewById(R.id.im_logo)).getWidth());
		// no orientation sensor here: the arrow is taken away
		assertEquals(View.GONE, d.findViewById(R.id.im_direction).getVisibility());

		// station 9 sells bad fuel, 5 is unchecked, 3 good
		String[] ids = {"9", "5", "3"};
		// Each row: the quality text's string, its colour and the badge drawable expected for the
		// station at the same index.
		int[][] grades = {{R.string.minus_one, Color.WHITE, R.drawable.red}, {R.string.zero, Color.BLACK, R.drawable.grey},
				{R.string.one, Color.WHITE, R.drawable.green}};
		for (int n = 0; n < 3; n++) {
			d = open(ids[n]);
			TextView q = (TextView) d.findViewById(R.id.quality_text);
			assertEquals(d.getString(grades[n][0]), q.getText().toString());
			assertEquals(grades[n][1], q.getCurrentTextColor());
			assertEquals(grades[n][2], shadowOf(d.findViewById(R.id.im_quality).getBackground()).getCreatedFromResId());
		}
		// brand 7 has no cached logo: the layout's placeholder stays
		assertEquals(R.drawable.nobrandlarge, shadowOf(((ImageView) d.findViewById(R.id.im_logo)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void distanceAndArrowFollowTheFixAndHeading() throws Exception {
		// Registering the sensor keeps the arrow on screen, unlike in the previous test.
		shadowOf(sensors).addSensor(orientation);
		GasDetail d = open("3");
		View arrow = d.findViewById(R.id.im_direction);
		// With no fix the distance reads "0" and the arrow stays invisible even after a heading
		// arrives.
		assertEquals("0", text(d, R.id.det_distance));
		heading(30);
		assertEquals(View.INVISIBLE, arrow.getVisibility());

		// station 3 stands at 50.450265 N 30.520033 E; the fix is 0.01 degree due south of it
		fix(new GeoPoint(50440265, 30520033));
		// A new screen is built so it starts with the fix already stored.
		ActivityController<GasDetail> shown = Robolectric.buildActivity(GasDetail.class, detail("3")).setup();
		d = shown.get();
		arrow = d.findViewById(R.id.im_direction);
		assertEquals("1.2km", text(d, R.id.det_distance));
		// facing 30 degrees east of north, the station (due north) is 30 degrees to the left
		heading(30);
		assertEquals(View.VISIBLE, arrow.getVisibility());
		// With the station due north, the target angle is minus the heading: 0 - 30 = -30.
		assertEquals(-30, degrees(arrow, "mToDegrees"), 0.1);
		// turning on to 120 turns the arrow on from where it stood
		heading(120);
		assertEquals(-30, degrees(arrow, "mFromDegrees"), 0.1);
		assertEquals(-120, degrees(arrow, "mToDegrees"), 0.1);
		// left and come back to: it turns on again
		shown.pause().stop().restart().start().resume();
		heading(200);
		// 0 - 200 gives -200: the angle is not wrapped into the range -180 to 180.
		assertEquals(-200, degrees(arrow, "mToDegrees"), 0.1);
	}

	@Test
	public void photoIsDownloadedOnceThenReadFromTheCache() throws Exception {
		// %032x pads the hex to 32 digits, since BigInteger drops leading zeros; the name then
		// matches the lowercase hex MD5 of the address, plus ".jpg".
		File cached = new File(app.getCacheDir(),
				String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(PHOTO.getBytes()))) + ".jpg");
		// The photo is fetched in the background, hence the wait for both the cached file and the
		// shown bitmap.
		server = TestApp.serve("stubs/update_data");
		GasDetail d = open("1");
		ImageView big = (ImageView) d.findViewById(R.id.im_big);
		assertTrue(TestApp.waitFor(() -> cached.length() > 0 && bitmap(big) != null, 10000));
		server.destroy();
		// Waiting for the server to exit makes sure it can no longer answer the next open.
		server.waitFor();

		// no network: the cached file is shown
		TestApp.noNetwork();
		d = open("1");
		ImageView again = (ImageView) d.findViewById(R.id.im_big);
		assertEquals(View.VISIBLE, again.getVisibility());
		assertNotNull(bitmap(again));

		// a tap shows that file in the viewer, titled with the station
		again.performClick();
		Intent shown = shadowOf(d).getNextStartedActivity();
		assertEquals(ImageViewer.class.getName(), shown.getComponent().getClassName());
		assertEquals(cached.getPath(), shown.getStringExtra("pic"));
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, shown).setup().get();
		assertEquals("Бензолюкс АЗС №1", viewer.getTitle().toString());
		assertEquals(64, bitmap((ImageView) viewer.findViewById(R.id.im)).getWidth());

		// no network and no cache: the photo is hidden
		assertTrue(cached.delete());
		d = open("1");
		assertEquals(View.GONE, d.findViewById(R.id.im_big).getVisibility());
	}

	int favourites(String id) {
		SQLiteDatabase db = new DBOpenHelper(app).getReadableDatabase();
		// the stored row is a copy of the station's
		Cursor c = db.rawQuery("SELECT * FROM favourite JOIN gas USING (_id, title, address, latitude, longitude, image_big)"
				+ " WHERE _id = ?", new String[] {id});
		int n = c.getCount();
		db.close();
		return n;
	}

	@Test
	public void favouriteButtonTogglesTheStoredRowAndIcon() {
		GasDetail d = open("4");
		Button fav = (Button) d.findViewById(R.id.favorite);
		assertEquals(R.drawable.fav_off, icon(d));
		fav.performClick();
		assertEquals(R.drawable.fav_on, icon(d));
		assertEquals(1, favourites("4"));
		fav.performClick();
		assertEquals(R.drawable.fav_off, icon(d));
		assertEquals(0, favourites("4"));

		// A third tap stores it again; a fresh screen then reads the stored row and shows the on
		// icon.
		fav.performClick();
		d = open("4");
		assertEquals(R.drawable.fav_on, icon(d));
		// the stored state decides the next tap
		((Button) d.findViewById(R.id.favorite)).performClick();
		assertEquals(0, favourites("4"));
	}

	@Test
	public void linksTrackAndShowOnMap() {
		GasDetail d = open("3");
		// Both links are the station's page built from its id, 3; the rating link adds #comments.
		d.findViewById(R.id.more_info).performClick();
		Intent page = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://fuel-portal.example/gas_afs/3.html", page.getAction() + " " + page.getDataString());
		d.findViewById(R.id.rait).performClick();
		assertEquals("http://fuel-portal.example/gas_afs/3.html#comments", shadowOf(d).getNextStartedActivity().getDataString());

		// no fix yet: no route, only a word that GPS is loading
		d.findViewById(R.id.track).performClick();
		assertNull(shadowOf(d).getNextStartedActivity());
		assertEquals(d.getString(R.string.loading_gps), ShadowToast.getTextOfLatestToast());
		// With a fix at 50.5 N 30.5 E, the route link runs from the fix to the station's
		// coordinates, both in degrees.
		fix(new GeoPoint(50500000, 30500000));
		d.findViewById(R.id.track).performClick();
		assertEquals("http://maps.google.com/maps?saddr=50.5,30.5&daddr=50.450265,30.520033",
				shadowOf(d).getNextStartedActivity().getDataString());

		shadowOf(d).clickMenuItem(R.id.menu_show_on_map);
		Intent map = shadowOf(d).getNextStartedActivity();
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		// The map gets a list holding only this station's id, with from_detail set.
		assertEquals("[3]", map.getStringArrayListExtra("show_on_map").toString());
		assertTrue(map.getBooleanExtra("from_detail", false));
	}
}
