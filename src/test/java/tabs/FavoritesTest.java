/*
 * Robolectric tests of the favourites tab inside the main window, run on the Russian asset
 * database. open() installs the databases, copies chosen rows from the gas table into the
 * favourite table and starts the main activity on tab 2. Each test then reads rows through the
 * adapter to check listing, logos, search, deletion from the context menu, the show-on-map
 * request, opening a station's detail and the empty state.
 */
package tabs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lorrerel.android.autovisio.AutovisioActivity;
import lorrerel.android.autovisio.GasDetail;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.TestApp;
import lorrerel.android.autovisio.db.DBOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The favourites tab in the tab host, on the Russian asset database. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {
	Context app = TestApp.app();
	AutovisioActivity main;

	/** The main window opened on the favourites tab, with the given stations stored as favourites. */
	Favorites open(String... ids) {
		TestApp.installDatabases();
		SQLiteDatabase db = new DBOpenHelper(app).getWritableDatabase();
		// INSERT ... SELECT * copies whole rows, so favourite must have the same columns as gas;
		// the id is bound as a parameter, and rows are inserted in the order given.
		for (String id : ids)
			db.execSQL("INSERT INTO favourite SELECT * FROM gas WHERE _id = ?", new Object[] {id});
		// Closed before the activity starts so that it opens the database with the rows already
		// written.
		db.close();
		main = TestApp.startMain(new Intent(app, AutovisioActivity.class).putExtra("tab", 2));
		return (Favorites) main.getLocalActivityManager().getCurrentActivity();
	}

	static View row(Favorites f, int pos) {
		// A null convertView makes the adapter build a fresh row, so the result does not depend on
		// what is on screen.
		return f.getListAdapter().getView(pos, null, f.getListView());
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The station names listed, or the text of the single "no stations" row. */
	static List<String> names(Favorites f) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < f.getListAdapter().getCount(); i++) {
			View row = row(f, i);
			// Only the empty-list row has the no_azs view; every other row is read by its station
			// name.
			out.add(text(row, row.findViewById(R.id.no_azs) != null ? R.id.no_azs : R.id.det_title_name));
		}
		return out;
	}

	void search(Favorites f, String s) {
		TextView edit = (TextView) f.findViewById(R.id.searchEdit);
		// The tap must come before the text: the last test shows that typing without a tap does
		// not filter.
		edit.performClick();
		edit.setText(s);
		// Lets the filtering posted to the main looper finish before the list is read.
		TestApp.idle();
	}

	@Test
	public void listsStoredStationsWithBrandCityAndRegion() throws Exception {
		// brand 6's logo in the cache folder, where SplashScreen unpacks them
		FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "6.png"));
		// A 30 by 20 bitmap, so a logo width of 30 shows that the row read this file rather than a
		// built-in image.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		Favorites f = open("9", "3", "5");
		// Rows keep the insert order 9, 3, 5.
		assertEquals(Arrays.asList("Магистраль АЗС №9", "Виток АЗС №3", "Нафтоград АЗС №5"), names(f));
		View first = row(f, 0);
		// The brand line is the brand name followed by " -".
		assertEquals("Магистраль -", text(first, R.id.det_title_azs));
		assertEquals("Киев, трасса М-05, 41", text(first, R.id.det_address));
		assertEquals("Киев, Киевская область", text(first, R.id.det_region));
		assertEquals(f.getString(R.string.fuel_tab_quality_minus_one), text(first, R.id.det_quality));
		assertEquals(30, ((BitmapDrawable) ((ImageView) first.findViewById(R.id.det_logo)).getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.nobrandlarge,
				shadowOf(((ImageView) row(f, 1).findViewById(R.id.det_logo)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void searchByAddressOrTitleAndClear() {
		Favorites f = open("9", "3", "5");
		search(f, "Заводская");
		// The text is in station 3's address, not its title, so the search covers addresses too.
		assertEquals(Arrays.asList("Виток АЗС №3"), names(f));
		search(f, "Нафтоград");
		assertEquals(Arrays.asList("Нафтоград АЗС №5"), names(f));
		// a quote stays inside the search text
		search(f, "Нафтоград'");
		// With the quote added nothing matches, and the no-stations row is shown instead of an
		// error.
		assertEquals(Arrays.asList(f.getString(R.string.no_azs)), names(f));
		// and a wider text finds again
		search(f, "Нафтоград");
		assertEquals(Arrays.asList("Нафтоград АЗС №5"), names(f));

		f.findViewById(R.id.buttonClear).performClick();
		assertEquals("", ((TextView) f.findViewById(R.id.searchEdit)).getText().toString());
		// Clear empties the field and lists all three stations again.
		assertEquals(3, names(f).size());
		// until the field is tapped again, typing does not search
		((TextView) f.findViewById(R.id.searchEdit)).setText("Заводская");
		assertEquals(3, names(f).size());
	}

	@Test
	public void contextMenuDeletesOneStation() {
		Favorites f = open("9", "3", "5");
		ListView list = f.getListView();
		// Child 1 is station 3, so after the delete only 9 and 5 remain.
		list.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(f.getString(R.string.delete), ((MenuItem) shadowOf(menu).getAdapter().getItem(0)).getTitle().toString());
		shadowOf(menu).clickOnItem(0);
		TestApp.idle();
		assertEquals(Arrays.asList("Магистраль АЗС №9", "Нафтоград АЗС №5"), names(f));
	}

	@Test
	public void showOnMapOpensTheMapWithAllStations() {
		Favorites f = open("9", "3", "5");
		shadowOf(f).clickMenuItem(R.id.menu_show_on_map);
		ShadowActivity.IntentForResult sent = shadowOf(f).getNextStartedActivityForResult();
		// Map is the class in this package, since java.util.Map is not imported.
		assertEquals(5, sent.requestCode);
		assertEquals(Map.class.getName(), sent.intent.getComponent().getClassName());
		assertEquals(Arrays.asList("9", "3", "5"), sent.intent.getStringArrayListExtra("show_on_map"));
	}

	@Test
	public void tapOpensTheStationsDetail() {
		Favorites f = open("9", "3", "5");
		ListView list = f.getListView();
		// Clicks position 1 with that row's id, the way a user tap reaches the list.
		list.performItemClick(row(f, 1), 1, list.getAdapter().getItemId(1));
		Intent i = shadowOf(f).getNextStartedActivity();
		assertEquals(GasDetail.class.getName(), i.getComponent().getClassName());
		assertEquals("3", i.getStringExtra("id"));
		// the north coordinate goes as dlat, the east one as dlon
		assertEquals("50.450265", i.getStringExtra("dlat"));
		assertEquals("30.520033", i.getStringExtra("dlon"));
		GasDetail d = Robolectric.buildActivity(GasDetail.class, i).setup().get();
		assertEquals("Виток - Виток АЗС №3", ((TextView) d.findViewById(R.id.title_azs)).getText().toString());
		assertEquals("Киев, Киевская область", ((TextView) d.findViewById(R.id.region)).getText().toString());
	}

	@Test
	public void emptyTableShowsTheNoStationsRow() {
		Favorites f = open();
		assertEquals(Arrays.asList(f.getString(R.string.no_azs)), names(f));
		// nothing to show on the map or to open
		shadowOf(f).clickMenuItem(R.id.menu_show_on_map);
		f.getListView().performItemClick(row(f, 0), 0, 0);
		assertNull(shadowOf(f).getNextStartedActivity());
	}
}
