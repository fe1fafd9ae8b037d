/*
 * Robolectric tests of the fuel tab, which narrows the listing step by step from region to city to
 * brand and then lists stations on the Russian asset database. tap() picks rows by their text, and
 * the tests check titles, row counts, row contents, the detail intent, the show-on-map request,
 * returns from the map strip and redraws driven by the heading sensor. The location point and
 * MySensorManager.angle are static, so they are reset before and after every test so that no value
 * carries over to the next one.
 */
package tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.hardware.Sensor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import gps.MyLocationHelper;

import java.util.Arrays;

import lorrerel.android.autovisio.AutovisioActivity;
import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.GasDetail;
import lorrerel.android.autovisio.GasDetailTest;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import utils.MySensorManager;

/** The fuel-list tab in the tab host, on the Russian asset database. */
@RunWith(RobolectricTestRunner.class)
public class FuelTest {
	Fuel fuel;

	@Before
	public void open() {
		// Cleared before the tab opens so that no distance is computed from an earlier point.
		setPoint(null);
		fuel = (Fuel) TestApp.openTab(1);
	}

	@After
	public void noPoint() {
		setPoint(null);
		MySensorManager.angle = 0;
	}

	static void setPoint(GeoPoint p) {
		new MyLocationHelper(TestApp.app()).setMyGeoPoint(p);
	}

	View row(int pos) {
		ListView l = fuel.getListView();
		return l.getAdapter().getView(pos, null, l);
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps the row whose text is t (or row pos when t is null). */
	void tap(String t, int pos) {
		ListView l = fuel.getListView();
		ListAdapter a = l.getAdapter();
		if (t != null)
			for (pos = 0; !text(row(pos), R.id.list_content).equals(t); pos++);
		l.performItemClick(row(pos), pos, a.getItemId(pos));
		// The next step's list is built by work on the main looper, so it must run before the rows
		// are read.
		TestApp.idle();
	}

	void choose(String region, String city, String brand) {
		// A null choice takes the "all" row of that step.
		tap(region == null ? fuel.getString(R.string.all_regions) : region, 0);
		tap(city == null ? fuel.getString(R.string.all_cityes) : city, 0);
		tap(brand == null ? fuel.getString(R.string.all_brands) : brand, 0);
	}

	@Test
	public void choosingStepsListTheStationsAndOpenOne() {
		// GeoPoint takes microdegrees: 50450000 is 50.45 degrees north.
		setPoint(new GeoPoint(50450000, 30520000));
		assertEquals(fuel.getString(R.string.choose_region), fuel.getTitle());
		// The region step has 11 rows: the all-regions row and 10 regions.
		assertEquals(11, fuel.getListAdapter().getCount());
		assertEquals(fuel.getString(R.string.all_regions), text(row(0), R.id.list_content));
		// No logo is shown in the region step; the brand step shows them.
		assertEquals(View.GONE, row(0).findViewById(R.id.logo).getVisibility());
		assertEquals("Винницкая область", text(row(1), R.id.list_content));

		tap("Харьковская область", 0);
		assertEquals(fuel.getString(R.string.choose_city), fuel.getTitle());
		assertEquals(4, fuel.getListAdapter().getCount());
		assertEquals(fuel.getString(R.string.all_cityes), text(row(0), R.id.list_content));
		assertEquals("Изюм", text(row(1), R.id.list_content));

		tap("Лозовая", 0);
		assertEquals(fuel.getString(R.string.choose_brand), fuel.getTitle());
		assertEquals(9, fuel.getListAdapter().getCount());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.logo).getVisibility());

		tap("Степной", 0);
		// Once a brand is chosen, the tab switches to the station adapter held in a static field.
		assertEquals(Fuel.de_adapter, fuel.getListAdapter());
		assertEquals(25, Fuel.de_adapter.getCount());
		View r = row(0);
		assertEquals("Степной -", text(r, R.id.det_title_azs));
		assertEquals("Степной АЗС №39", text(r, R.id.det_title_name));
		assertEquals("Лозовая, трасса М-05, 116", text(r, R.id.det_address));
		assertEquals("Лозовая, Харьковская область", text(r, R.id.det_region));
		assertEquals(fuel.getString(R.string.fuel_tab_quality_zero), text(r, R.id.det_quality));
		// A point is set, so each row shows a distance like "12.3km".
		assertTrue(text(r, R.id.det_distance).matches("\\d+\\.\\dkm"));
		assertEquals(fuel.getString(R.string.fuel_tab_quality_one), text(row(1), R.id.det_quality));

		tap(null, 0);
		Intent i = shadowOf(fuel).getNextStartedActivity();
		assertEquals(GasDetail.class.getName(), i.getComponent().getClassName());
		String[][] extras = {{"id", "39"}, {"title_name", "Степной АЗС №39"}, {"title_azs", "Степной"},
				{"brand", "3"}, {"region", "3"}, {"city", "9"}, {"address", "Лозовая, трасса М-05, 116"},
				{"quality", "0"}, {"dlat", "49.002578"}, {"dlon", "36.275469"}};
		for (String[] e : extras)
			assertEquals(e[0], e[1], i.getStringExtra(e[0]));
		assertTrue(i.hasExtra("im_big"));
	}

	@Test
	public void allWidensEachStep() {
		choose("Харьковская область", null, "Степной");
		assertEquals(64, fuel.getListAdapter().getCount());

		fuel = (Fuel) TestApp.openTab(1);
		tap(fuel.getString(R.string.all_regions), 0);
		// Picking all regions moves on to the city step with 26 rows, the all-cities row included.
		assertEquals(26, fuel.getListAdapter().getCount());
		tap(fuel.getString(R.string.all_cityes), 0);
		tap(fuel.getString(R.string.all_brands), 0);
		// All regions, all cities and all brands together list 3200 stations.
		assertEquals(3200, fuel.getListAdapter().getCount());
	}

	@Test
	public void choiceWithoutStationsShowsTheNoStationsRow() {
		choose(null, null, "Новая АЗС");
		// With no stations found, the tab shows the one-row adapter instead of the station list.
		assertEquals(Fuel.adapt, fuel.getListAdapter());
		assertEquals(1, Fuel.adapt.getCount());
		assertEquals(fuel.getString(R.string.no_azs), text(row(0), R.id.no_azs));
		tap(null, 0);
		assertNull(shadowOf(fuel).getNextStartedActivity());
		// False means the item was not handled because nothing is listed.
		assertFalse(fuel.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_on_map)));
	}

	@Test
	public void showOnMapOpensTheMapWithTheListedIds() {
		assertFalse(fuel.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_on_map)));
		choose("Харьковская область", "Лозовая", "Степной");
		assertTrue(fuel.onOptionsItemSelected(new RoboMenuItem(R.id.menu_show_on_map)));
		assertEquals(25, Constants.idList.size());
		// The ids keep the order of the listed rows, with station 39 first.
		assertEquals(Arrays.asList("39", "58", "91"), Constants.idList.subList(0, 3));
		Intent i = shadowOf(fuel).getNextStartedActivity();
		assertEquals(Map.class.getName(), i.getComponent().getClassName());
		assertEquals(Constants.idList, i.getStringArrayListExtra("show_on_map"));
	}

	@Test
	public void mapStripTapSwitchesToTheTabUnderIt() {
		// The strip is split into five equal parts, and the width is divided as an int before it
		// becomes a float. For a width of 320, a fifth is 64: x = 96 falls in the second part (tab
		// 1) and x = 224 in the fourth (tab 3).
		float fifth = fuel.getWindowManager().getDefaultDisplay().getWidth() / 5;
		fuel.onActivityResult(5, 5, new Intent().putExtra("x", String.valueOf(fifth * 1.5f)));
		assertEquals(1, AutovisioActivity.tabHost.getCurrentTab());
		fuel.onActivityResult(5, 5, new Intent().putExtra("x", String.valueOf(fifth * 3.5f)));
		assertEquals(3, AutovisioActivity.tabHost.getCurrentTab());
	}

	@Test
	public void headingChangeRedrawsTheListOnlyWithAFixAndOverTwoDegrees() {
		choose("Харьковская область", "Лозовая", null);
		final int[] redraws = {0};
		Fuel.de_adapter.registerDataSetObserver(new DataSetObserver() {
			public void onChanged() { redraws[0]++; }
		});
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		MySensorManager.angle = 0;
		// Each pair holds a heading and the redraw count expected after it. Going from 0 to 10
		// redraws (1), 11.5 is only 1.5 degrees on and does not (still 1), and 20 is more than 2
		// degrees past either of them and redraws (2).
		float[][] turns = {{10, 1}, {11.5f, 1}, {20, 2}};
		setPoint(new GeoPoint(49000000, 36270000));
		for (float[] t : turns) {
			MySensorManager.mySensorEventListener.onSensorChanged(
					SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[] {t[0], 0, 0}).build());
			// The redraw count is compared as a float with zero tolerance.
			assertEquals(t[1], redraws[0], 0);
		}
		assertTrue(text(row(0), R.id.det_distance).matches("\\d+\\.\\dkm"));
		setPoint(null);
		MySensorManager.mySensorEventListener.onSensorChanged(
				SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[] {90, 0, 0}).build());
		assertEquals(2, redraws[0]);
		assertEquals(-1, MySensorManager.angle, 0);
	}

	@Test
	public void rowArrowTurnsOnFromItsLastAngleAndHidesWithoutAFix() throws Exception {
		choose("Харьковская область", "Лозовая", null);
		// Without a fix the row's arrow is hidden.
		assertEquals(View.GONE, row(0).findViewById(R.id.im_direction).getVisibility());
		setPoint(new GeoPoint(49000000, 36270000));
		Sensor s = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		float[] to = new float[2];
		for (int n = 0; n < 2; n++) {
			MySensorManager.mySensorEventListener.onSensorChanged(
					SensorEventBuilder.newBuilder().setSensor(s).setValues(new float[] {30 + 90 * n, 0, 0}).build());
			View arrow = row(0).findViewById(R.id.im_direction);
			assertEquals(View.VISIBLE, arrow.getVisibility());
			to[n] = GasDetailTest.degrees(arrow, "mToDegrees");
			// The second rotation starts from where the first one ended.
			if (n == 1) assertEquals(to[0], GasDetailTest.degrees(arrow, "mFromDegrees"), 0.01);
		}
		// Turning the device 90 degrees further turns the arrow back by 90.
		assertEquals(to[0] - 90, to[1], 0.01);
	}
}
