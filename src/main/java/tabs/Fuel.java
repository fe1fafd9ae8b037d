/*
 * One piece of state, step, decides what a list tap means: GetChoice fills the list for steps 0 to
 * 2 and records each row's id in ids, onListItemClick stores the tapped id in region, city or
 * brand and moves on, and GetListOfStations turns those choices into a query on gas. The station
 * cursor it keeps also feeds the detail intent and the show-on-map menu. The saved language is
 * applied before the database opens, and a sensor manager is started in onResume and stopped in
 * onPause.
 */
package tabs;

import adapters.DetailItemAdapter;
import adapters.ImageItem;
import adapters.ImageItemAdapter;

import lorrerel.android.autovisio.AutovisioActivity;
import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.GasDetail;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.db.DBOpenHelper;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import utils.MySensorManager;

/**
 * Lists the stations step by step: a region, a city and a brand are chosen ("all" drops that
 * condition), then the stations found are listed and a tapped one opens GasDetail.
 */
public class Fuel extends ListActivity {
	private SQLiteDatabase db;
	/**
	 * cursorDetail stays open while the station list is shown, since taps and the map menu read it
	 * again; cursorTemp lives only while one list is read.
	 */
	private Cursor cursorDetail,cursorTemp;
	private DBOpenHelper dbHelper;
	private static SharedPreferences mPrefs;

	public static ImageItemAdapter search_adapter;
	public static DetailItemAdapter de_adapter;
	public static ArrayAdapter<String> adapt;
	// 0 regions, 1 cities, 2 brands, 3 stations
	int step = 0;
	int title = R.string.choose_region;
	// The chosen ids; null stands for "all".
	String region, city, brand;
	// The ids of the rows of the choosing list, null for its "all" row.
	ArrayList<String> ids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_fuel);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 Configuration config = getBaseContext().getResources().getConfiguration();
		 String languageToLoad  = mPrefs.getString("locale", "ru"); 
		 // When the resources' language differs from the one saved under "locale" (default "ru"),
		 // it is replaced before any string below is read, so titles and "all" rows use it.
		 if (!config.locale.getLanguage().equals(languageToLoad)) 
		 {  Locale locale = new Locale(languageToLoad);
		    Locale.setDefault(locale);  
		    config.locale = locale;   
		    getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		 }
		dbHelper = new DBOpenHelper(this);
		db = dbHelper.getReadableDatabase();
		
		GetChoice(0, R.string.choose_region, R.string.all_regions, "SELECT _id, title FROM regions ORDER BY title", null);
	}

	/**
	 * Shows a choosing step: the "all" row first, then the rows of sql (_id, title); brands
	 * (step 2) show their logos.
	 */
	private void GetChoice(int st, int title_id, int all_id, String sql, String[] args)
	{
		step = st;
		title = title_id;
		setTitle(getResources().getString(title));
		ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		ids.clear();
		// Row 0 is always the "all" row with a null id, keeping ids aligned with list positions:
		// tapping position 3 picks ids.get(3), the third database row.
		ids.add(null);
		items.add(new ImageItem(-1, getResources().getString(all_id)));
		cursorTemp = db.rawQuery(sql, args);
		while (cursorTemp.moveToNext())
		{
			ids.add(cursorTemp.getString(0));
			// Only brand rows pass their numeric id to ImageItem; other rows, like the "all" row,
			// get -1.
			items.add(new ImageItem(st == 2 ? cursorTemp.getInt(0) : -1, cursorTemp.getString(1)));
		}
		cursorTemp.close();
		search_adapter = new ImageItemAdapter(this, R.layout.list_black_text, items);
		setListAdapter(search_adapter);
	}

	public void GetListOfStations()
	{
		step = 3;
		String[] cols = {"region_id", "city_id", "brand_id"};
		String[] vals = {region, city, brand};
		String sel = "";
		ArrayList<String> args = new ArrayList<String>();
		// Each chosen id adds one condition. Example: region "3", city null, brand "7" give
		// "region_id = ? AND brand_id = ?" with arguments ["3", "7"]; with all three null the
		// selection is null and every gas row comes back.
		for (int i=0;i<cols.length;i++)
			if (vals[i] != null)
			{
				sel += (sel.length() > 0 ? " AND " : "") + cols[i] + " = ?";
				args.add(vals[i]);
			}
		cursorDetail = db.query("gas", null, sel.length() > 0 ? sel : null, args.toArray(new String[0]), null, null, null);
		startManagingCursor(cursorDetail);
		if (cursorDetail.getCount() > 0)
		{
			de_adapter = new DetailItemAdapter(getParent(),this,
			R.layout.list_details, cursorDetail, new String[] { BaseColumns._ID },new int[1]);
			setListAdapter(de_adapter);
		}
		else
		{
		   // An empty result shows a single message row instead; the default branch of
		   // onListItemClick checks the count, so a tap on it opens nothing.
		   adapt = new ArrayAdapter<String>(this, R.layout.no_azs,R.id.no_azs,new String[]{getResources().getString(R.string.no_azs)});
		   setListAdapter(adapt);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		 super.onListItemClick(l, v, position, id);
		 switch (step)
		 {
		 case 0:
			 region = ids.get(position);
			 // Choosing "all" regions lists every city; otherwise only the cities of that region.
			 if (region == null)
				 GetChoice(1, R.string.choose_city, R.string.all_cityes, "SELECT _id, title FROM cities ORDER BY title", null);
			 else
				 GetChoice(1, R.string.choose_city, R.string.all_cityes, "SELECT _id, title FROM cities WHERE region_id = ? ORDER BY title", new String[] {region});
			 break;
		 case 1:
			 city = ids.get(position);
			 GetChoice(2, R.string.choose_brand, R.string.all_brands, "SELECT _id, title FROM brands ORDER BY title", null);
			 break;
		 case 2:
			 brand = ids.get(position);
			 GetListOfStations();
			 break;
		 default:
			 if (cursorDetail.getCount() > 0) 
			 {
			  cursorDetail.moveToPosition(position);
			  startActivity(DetailIntent(this, db, cursorDetail));
			 }
		 }
	}

	/**
	 * The GasDetail intent for the station under the cursor (a gas row), with the same extras,
	 * from the same columns, as Favorites gives.
	 */
	static Intent DetailIntent(Context context, SQLiteDatabase db, Cursor cursorDetail)
	{
		 Intent i = new Intent(context, GasDetail.class);
		 // Columns are read by position, so this depends on the gas column order: 0 id, 1 station
		 // title, 2 brand id (also used to look up the brand title for title_azs), 3 region, 4
		 // city, 5 address, 6 quality, 7 and 8 the values sent as dlon and dlat, 11 the big image.
		 i.putExtra("title_name", cursorDetail.getString(1));
		 Cursor cursorTemp = db.rawQuery("SELECT title FROM brands WHERE _id = ?", new String[] {cursorDetail.getString(2)});
		 cursorTemp.moveToFirst();
		 i.putExtra("title_azs", cursorTemp.getString(0));
		 cursorTemp.close();
		 i.putExtra("quality", cursorDetail.getString(6));
		 i.putExtra("im_big", cursorDetail.getString(11));
		 i.putExtra("address", cursorDetail.getString(5));
		 i.putExtra("city", cursorDetail.getString(4));
		 i.putExtra("region", cursorDetail.getString(3));
		 i.putExtra("brand", cursorDetail.getString(2));
		 i.putExtra("id", cursorDetail.getString(0));
		 i.putExtra("dlat", cursorDetail.getString(8));
		 i.putExtra("dlon", cursorDetail.getString(7));
		 return i;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.show_on_map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only the station list, when it has rows, goes to the map.
		if (step == 3 && cursorDetail.getCount() > 0 && item.getItemId() == R.id.menu_show_on_map)
		{
			// The shared id list is cleared and refilled with every station id in cursor order,
			// then handed to Map; taps later move the cursor by position, so where this loop
			// leaves it does not matter.
			Constants.idList.clear();
			cursorDetail.moveToFirst();
			for (int i=0;i<cursorDetail.getCount();i++)
			{
				Constants.idList.add(cursorDetail.getString(0));
				cursorDetail.moveToNext();
			}
			Intent i = new Intent(this, Map.class);
			i.putStringArrayListExtra("show_on_map", Constants.idList);
			this.startActivityForResult(i,5);
			return true;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Map returns result code 5 with the tap x position: the fifth of the screen width it
		// falls in picks the tab, this tab's fifth switches nothing.
		if (resultCode == 5)
		{
			// The width is split into five int-sized parts and x is divided by one part, cut to an
			// int. Example: a 480-pixel screen gives parts of 96, and x "250" gives 2.6, so tab 2;
			// x at the full width gives 5, which the check drops, as it does tab 1, this tab.
			int tab = (int) (Float.valueOf(data.getStringExtra("x")) / (getWindowManager().getDefaultDisplay().getWidth()/5));
			if (tab != 1 && tab < 5)
				AutovisioActivity.tabHost.setCurrentTab(tab);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.setTitle(getResources().getString(title));
        // Starts the sensor manager only when none is running; onPause stops it again.
        if (!MySensorManager.sersorrunning)
        {
        	new MySensorManager(this);
        }
	}

	@Override
	protected void onPause() {
		super.onPause();
		MySensorManager.StopSensor();
	}

}
