/*
 * Robolectric tests of the rating tab, opened in the tab host before each test. Each test clicks
 * one entry of the menu and checks either the list that replaces the menu or the activity the
 * entry starts. Rows are built straight from the list adapter with getView, so assertions read the
 * same views the list would show, and tap performs the list's item click with that row. Expected
 * counts, titles and votes are the installed rows. listsWithoutRowsShowTheNoStationsRow deletes
 * rows first to reach the empty case.
 */
package tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.GasDetail;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.TestApp;
import lorrerel.android.autovisio.db.DBOpenHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rating tab in the tab host, on the Russian asset database. */
@RunWith(RobolectricTestRunner.class)
public class RaitingTest {
	/**
	 * Activity under test; a test may reopen the tab and reassign it.
	 */
	Raiting rait;

	@Before
	public void open() {
		rait = (Raiting) TestApp.openTab(3);
	}

	View row(int pos) {
		// Builds a new view for position pos without a recycled view, so it works whether or not
		// that row is on screen.
		ListView l = rait.getListView();
		return l.getAdapter().getView(pos, null, l);
	}

	String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	void entry(int id) {
		// Clicks a menu entry, then lets queued main-thread work run.
		rait.findViewById(id).performClick();
		TestApp.idle();
	}

	void tap(int pos) {
		ListView l = rait.getListView();
		// Performs the click the list would report for that row, with its position and adapter id.
		l.performItemClick(row(pos), pos, l.getAdapter().getItemId(pos));
		TestApp.idle();
	}

	int count() {
		return rait.getListAdapter().getCount();
	}

	/** Checks the brand rows: titles and votes in this order. */
	void brands(String[] titles, int[] votes) {
		assertEquals(titles.length, count());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], text(row(i), R.id.list_content));
			assertEquals(votes[i] + " " + rait.getString(R.string.votes), text(row(i), R.id.rait_count));
		}
	}

	@Test
	public void whiteListShowsGoodStationsInPlaceOfTheMenuAndOpensOne() {
		// Before any entry the menu scroll view shows and the list is hidden; choosing the white
		// list swaps the two.
		assertEquals(View.VISIBLE, rait.findViewById(R.id.rait_scroll).getVisibility());
		assertEquals(View.GONE, rait.getListView().getVisibility());
		entry(R.id.imageWhiteList);
		assertEquals(View.GONE, rait.findViewById(R.id.rait_scroll).getVisibility());
		assertEquals(View.VISIBLE, rait.getListView().getVisibility());
		assertEquals(rait.getString(R.string.choose_list_white), rait.getTitle());
		assertEquals(Raiting.de_adapter, rait.getListAdapter());
		// 1228 stations; the first and last rows both carry the quality-one label.
		assertEquals(1228, count());
		assertEquals("Виток АЗС №3", text(row(0), R.id.det_title_name));
		assertEquals(rait.getString(R.string.fuel_tab_quality_one), text(row(0), R.id.det_quality));
		assertEquals(rait.getString(R.string.fuel_tab_quality_one), text(row(1227), R.id.det_quality));

		tap(0);
		Intent i = shadowOf(rait).getNextStartedActivity();
		assertEquals(GasDetail.class.getName(), i.getComponent().getClassName());
		// Every extra is asserted with its key as the failure message, so a wrong value names the
		// key at fault.
		String[][] extras = {{"id", "3"}, {"title_name", "Виток АЗС №3"}, {"title_azs", "Виток"}, {"brand", "7"},
				{"region", "1"}, {"city", "1"}, {"address", "Киев, ул. Заводская, 57"}, {"quality", "1"},
				{"dlat", "50.450265"}, {"dlon", "30.520033"}};
		for (String[] e : extras)
			assertEquals(e[0], e[1], i.getStringExtra(e[0]));
	}

	@Test
	public void blackListShowsBadStations() {
		entry(R.id.text_black_list);
		assertEquals(rait.getString(R.string.choose_list_black), rait.getTitle());
		// 674 stations, led by a row with the minus-one quality label.
		assertEquals(674, count());
		assertEquals("Бензолюкс АЗС №1", text(row(0), R.id.det_title_name));
		assertEquals(rait.getString(R.string.fuel_tab_quality_minus_one), text(row(0), R.id.det_quality));
	}

	@Test
	public void regionalRatingListsTheRegionsBrandsMostVotesFirst() {
		entry(R.id.imageReginBrand);
		assertEquals(rait.getString(R.string.choose_brand_reg), rait.getTitle());
		assertEquals(Raiting.search_adapter, rait.getListAdapter());
		assertEquals(10, count());
		// Region rows hide the logo. Tapping row 7 lists that region's 8 brands in order of votes,
		// highest first.
		assertEquals("Винницкая область", text(row(0), R.id.list_content));
		assertEquals(View.GONE, row(0).findViewById(R.id.logo).getVisibility());
		assertEquals("Харьковская область", text(row(7), R.id.list_content));
		tap(7);
		brands(new String[] {"Новая АЗС", "Виток", "Нафтоград", "Степной", "Бензолюкс", "Магистраль", "Колос", "Дорожник"},
				new int[] {445, 436, 379, 284, 205, 157, 65, 44});
		// Tapping a brand row keeps the same 8 rows and starts no activity.
		tap(0);
		assertEquals(8, count());
		assertNull(shadowOf(rait).getNextStartedActivity());
	}

	@Test
	public void nationalRatingListsAllBrandsMostVotesFirst() {
		entry(R.id.imageNacBrand);
		assertEquals(rait.getString(R.string.choose_brand_nac), rait.getTitle());
		// All 8 brands, ordered by national votes from 3989 down to 292.
		brands(new String[] {"Магистраль", "Степной", "Бензолюкс", "Колос", "Новая АЗС", "Виток", "Дорожник", "Нафтоград"},
				new int[] {3989, 3211, 2737, 2413, 988, 519, 479, 292});
	}

	@Test
	public void allRatingsOpensThePageAndKeepsTheMenu() {
		// The all-ratings entry starts a view intent for the rating page and leaves the menu
		// visible, since no list replaces it.
		entry(R.id.imageAllBrand);
		Intent i = shadowOf(rait).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(Constants.Links.toplivo_rating, i.getDataString());
		assertEquals(View.VISIBLE, rait.findViewById(R.id.rait_scroll).getVisibility());
	}

	@Test
	public void listsWithoutRowsShowTheNoStationsRow() {
		// Deletes region 3's regional ratings. Row 7 of the region list leads to that region, so
		// its list falls back to the adapt adapter with a single no_azs row.
		new DBOpenHelper(rait).getWritableDatabase().delete("ratings_get_regional", "region_id = ?", new String[] {"3"});
		entry(R.id.text_reg_brand);
		tap(7);
		assertEquals(Raiting.adapt, rait.getListAdapter());
		assertEquals(rait.getString(R.string.no_azs), text(row(0), R.id.no_azs));

		// Reopens the tab to return to the menu, then deletes every quality-1 station: the white
		// list keeps only the no_azs row, and tapping that row starts nothing.
		rait = (Raiting) TestApp.openTab(3);
		new DBOpenHelper(rait).getWritableDatabase().delete("gas", "quality = ?", new String[] {"1"});
		entry(R.id.text_white_list);
		assertEquals(1, count());
		assertEquals(rait.getString(R.string.no_azs), text(row(0), R.id.no_azs));
		tap(0);
		assertNull(shadowOf(rait).getNextStartedActivity());
	}
}
