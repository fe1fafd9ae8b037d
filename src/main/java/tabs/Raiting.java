/*
 * A single click listener serves every menu view and branches on the view's id; each branch fills
 * the list and sets step, which tells onListItemClick what a tap means: at step 1 a station opens
 * through Fuel.DetailIntent, at step 2 a region loads its brand rating, at step 3 taps do nothing.
 * Choosing any entry but the full rating page hides the menu and shows the list. Language and
 * sensor handling match the Fuel tab.
 */
package tabs;

import adapters.DetailItemAdapter;
import adapters.ImageItem;
import adapters.ImageItemAdapter;
import adapters.NacRaitItem;
import adapters.NacRaitItemAdapter;

import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.db.DBOpenHelper;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import utils.MySensorManager;

/**
 * Shows the menu of ratings: the white and black lists of stations, the regional brand rating
 * (after a region is chosen), the national brand rating and the full rating page. The list takes
 * the menu's place once an entry is chosen.
 */
public class Raiting extends ListActivity {
	private SQLiteDatabase db;
	private Cursor cursorDetail,cursorTemp;
	private DBOpenHelper dbHelper;
	private static SharedPreferences mPrefs;

	public static ImageItemAdapter search_adapter;
	public static DetailItemAdapter de_adapter;
	public static ArrayAdapter<String> adapt;
	/**
	 * The menu view, hidden once a list is shown.
	 */
	View scroll;
	// 0 menu, 1 stations, 2 regions, 3 brands
	int step = 0;
	int title = R.string.raiting_azs;
	// The region ids of the rows of the region list.
	ArrayList<String> ids = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_raiting);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 Configuration config = getBaseContext().getResources().getConfiguration();
		 String languageToLoad  = mPrefs.getString("locale", "ru"); 
		 if (!config.locale.getLanguage().equals(languageToLoad)) 
		 {  Locale locale = new Locale(languageToLoad);
		    Locale.setDefault(locale);  
		    config.locale = locale;   
		    getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		 }
		dbHelper = new DBOpenHelper(this);
		db = dbHelper.getReadableDatabase();
		scroll = findViewById(R.id.rait_scroll);
		
		View.OnClickListener entry = new View.OnClickListener() {
			public void onClick( View v )
			{
				switch (v.getId())
				{
				case R.id.imageWhiteList:
				case R.id.text_white_list:
					// The white list is the gas rows with quality "1", the black list those with
					// "-1".
					GetListOfStations("1", R.string.choose_list_white);
					break;
				case R.id.imageBlackList:
				case R.id.text_black_list:
					GetListOfStations("-1", R.string.choose_list_black);
					break;
				case R.id.imageReginBrand:
				case R.id.text_reg_brand:
					// Step 2 is the region list; every row passes -1 to ImageItem, as Fuel does
					// for non-brand rows.
					step = 2;
					SetTitle(R.string.choose_brand_reg);
					ArrayList<ImageItem> items = new ArrayList<ImageItem>();
					ids.clear();
					cursorTemp = db.rawQuery("SELECT _id, title FROM regions ORDER BY title", null);
					while (cursorTemp.moveToNext())
					{
						ids.add(cursorTemp.getString(0));
						items.add(new ImageItem(-1, cursorTemp.getString(1)));
					}
					cursorTemp.close();
					search_adapter = new ImageItemAdapter(Raiting.this, R.layout.list_black_text, items);
					setListAdapter(search_adapter);
					break;
				case R.id.imageNacBrand:
					// GetBrands sets step 3, so taps on the national rating do nothing.
					SetTitle(R.string.choose_brand_nac);
					GetBrands("SELECT b._id, b.title, r.votes FROM ratings_get_national r, brands b WHERE b._id = r.brand_id ORDER BY r.votes DESC", null);
					break;
				// Reached only by imageAllBrand, the one registered view without a case; it hands
				// the rating page link to an ACTION_VIEW intent and returns before the menu is
				// hidden, so the menu stays.
				default:
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.Links.toplivo_rating)));
					return;
				}
				scroll.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
			}
		};
		// Each picture and its text share the listener, so either view of a pair acts alike.
		int[] entries = {R.id.imageWhiteList, R.id.text_white_list, R.id.imageBlackList, R.id.text_black_list,
				R.id.imageReginBrand, R.id.text_reg_brand, R.id.imageNacBrand, R.id.imageAllBrand};
		for (int e : entries)
			findViewById(e).setOnClickListener(entry);
	}

	private void SetTitle(int title_id)
	{
		// Storing the id lets onResume show the title again.
		title = title_id;
		setTitle(getResources().getString(title));
	}

	private void NoRows()
	{
		// One message row stands in for an empty list; at step 1 the count check in
		// onListItemClick keeps a tap on it from opening anything.
		adapt = new ArrayAdapter<String>(this, R.layout.no_azs,R.id.no_azs,new String[]{getResources().getString(R.string.no_azs)});
		setListAdapter(adapt);
	}

	/**
	 * Lists the stations of the given quality.
	 */
	private void GetListOfStations(String quality, int title_id)
	{
		step = 1;
		SetTitle(title_id);
		cursorDetail = db.query("gas", null, "quality = ?", new String[] {quality}, null, null, null);
		startManagingCursor(cursorDetail);
		if (cursorDetail.getCount() > 0)
		{
			de_adapter = new DetailItemAdapter(getParent(),this,
			R.layout.list_details, cursorDetail, new String[] { BaseColumns._ID },new int[1]);
			setListAdapter(de_adapter);
		}
		else NoRows();
	}

	/**
	 * Lists the brands of a rating query (_id, title, votes), most votes first.
	 */
	private void GetBrands(String sql, String[] args)
	{
		step = 3;
		ArrayList<NacRaitItem> items = new ArrayList<NacRaitItem>();
		cursorTemp = db.rawQuery(sql, args);
		while (cursorTemp.moveToNext())
		{
			// The vote count is shown followed by a space and the localised votes word.
			items.add(new NacRaitItem(cursorTemp.getInt(0), cursorTemp.getString(1),
					cursorTemp.getString(2) + " " + getResources().getString(R.string.votes)));
		}
		cursorTemp.close();
		if (items.size() > 0)
			setListAdapter(new NacRaitItemAdapter(this, R.layout.nac_raiting_item, items));
		else NoRows();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		 super.onListItemClick(l, v, position, id);
		 // A region tap runs the same rating query narrowed to that region; GetBrands then sets
		 // step 3, so further taps do nothing.
		 if (step == 2)
		 {
			 GetBrands("SELECT b._id, b.title, r.votes FROM ratings_get_regional r, brands b WHERE b._id = r.brand_id AND r.region_id = ? ORDER BY r.votes DESC",
					 new String[] {ids.get(position)});
		 }
		 else if (step == 1 && cursorDetail.getCount() > 0) 
		 {
		  cursorDetail.moveToPosition(position);
		  startActivity(Fuel.DetailIntent(this, db, cursorDetail));
		 }
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.setTitle(getResources().getString(title));
        // Starts the sensor manager when none is running; onPause stops it.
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
