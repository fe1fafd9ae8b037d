/*
 * Shows the rows of the favourite table in a list tab, through DetailItemAdapter, or shows a
 * single "no_azs" placeholder row when no rows match. Typing in the search field filters rows by
 * address or title, but only once the field has been clicked (search_flag). Each GetListOfFavorite
 * call replaces cursorDetail, and the menu, context-menu and list-click handlers all read that
 * cursor by position, so they act on whatever query ran last. The options menu sends every listed
 * id to Map, and a returned x coordinate selects a tab. The sensor manager is started on resume
 * and stopped on pause.
 */
package tabs;

import adapters.DetailItemAdapter;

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
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Locale;

import utils.MySensorManager;

public class Favorites extends ListActivity {
	private SQLiteDatabase db;
	private Cursor cursorDetail,cursorTemp;
	private DBOpenHelper dbHelper;
	private static SharedPreferences mPrefs;

	/**
	 * Both adapters are static and public and are replaced on every list load.
	 */
	public static ArrayAdapter<String> adapt;
	public static DetailItemAdapter de_adapter;
	EditText search;
	Button clear_search;
	/**
	 * Set by clicking the search field and cleared by the clear button; it decides whether typing
	 * and onResume run the filtered query.
	 */
	boolean search_flag = false;
	int id;
	ArrayList<String> idList = new ArrayList<String>();
	private Locale locale = null;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	try
	{
	
	// locale is never assigned in this class, so Locale.setDefault(null) throws
	// NullPointerException and the catch branch applies Constants.lang.
	newConfig.locale = locale;
	Locale.setDefault(locale);
	getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
	}
	catch (NullPointerException e) 
	{
	newConfig.locale = new Locale(Constants.lang);
	Locale.setDefault(new Locale(Constants.lang));
	getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
	}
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
		// With no rows, this returns false without calling super, so no menu action runs.
		if (cursorDetail.getCount() > 0)
		{
		switch (item.getItemId())
		{
		case R.id.menu_show_on_map:
			idList.clear();
			// The cursor is rewound because list clicks may have left it on any row; column 0, the
			// _id, is collected for each row.
			cursorDetail.moveToFirst();
			for (int i=0;i<cursorDetail.getCount();i++)
			{
				idList.add(cursorDetail.getString(0));
				cursorDetail.moveToNext();
			}
			if (!idList.isEmpty())
			{
				Intent i = new Intent(this, Map.class);
				i.putStringArrayListExtra("show_on_map", idList);
		    	this.startActivityForResult(i,5);
			}
			break;
		
		}

    return super.onOptionsItemSelected(item);
		}else return false;
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	       super.onActivityResult(requestCode, resultCode, data);
	       // This tests resultCode rather than requestCode, so the switch happens only when Map
	       // returns code 5 with an "x" extra.
	       if (resultCode == 5)
	         {
	           Display display = getWindowManager().getDefaultDisplay(); 
			   // The screen is split into fifths. For example, with width 480 each fifth is 96,
			   // and x = 100 falls between 96 and 192, which selects tab 1. There is no branch for
			   // the third fifth, and an x exactly on a boundary matches no branch, so the tab
			   // stays.
			   int width = display.getWidth()/5; 
		       float pos = Float.valueOf((data.getStringExtra("x")));
			   if (pos < width)
			   {
				   AutovisioActivity.tabHost.setCurrentTab(0);
			   }
			   if (pos > width && pos < width*2)
			   {
				   AutovisioActivity.tabHost.setCurrentTab(1);
			   }
			   
			   if (pos > width*3 && pos < width*4)
			   {
				   AutovisioActivity.tabHost.setCurrentTab(3);
			   }
			   if (pos > width*4 && pos < width*5)
			   {
				   AutovisioActivity.tabHost.setCurrentTab(4);
			   }
			   
			   if (pos > width*5 && pos < width*6)
			   {
				   AutovisioActivity.tabHost.setCurrentTab(5);
			   }
	         }
		}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_favorite);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 Configuration config = getBaseContext().getResources().getConfiguration();
		 // The locale is read from the "locale" preference, default "ru", and is applied only when
		 // it differs from the current one.
		 String languageToLoad  = mPrefs.getString("locale", "ru"); 
		 if (!config.locale.getLanguage().equals(languageToLoad)) 
		 {  Locale locale = new Locale(languageToLoad);
		    Locale.setDefault(locale);  
		    config.locale = locale;   
		    getBaseContext().getResources().updateConfiguration(config,getBaseContext().getResources().getDisplayMetrics());
		 }
		
		search = (EditText) findViewById(R.id.searchEdit);
		clear_search = (Button) findViewById(R.id.buttonClear);
		
		clear_search.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v )
			         {
		
					// The flag is cleared before setText so that the resulting afterTextChanged
					// does not run the filtered query; the empty text there already reloads the
					// full list.
					search_flag = false;
			        search.setText("");
			        	try {
							InputMethodManager inp = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							// getCurrentFocus can return null, and the resulting
							// NullPointerException is ignored.
							inp.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						} catch (NullPointerException e) {
						}
			        	
			        	GetListOfFavorite();
						
						
					}
		});
		
		dbHelper = new DBOpenHelper(this);
		// The database must be open before the first GetListOfFavorite call, and the listeners use
		// the same handle.
		db = dbHelper.getReadableDatabase();
		
		GetListOfFavorite();
		
		// A long press opens the context menu, whose only handled item is delete.
		registerForContextMenu(getListView());  
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		search.requestFocus();

		search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_flag = true;
			}
		});
		
		
		View.OnKeyListener keyListener = new View.OnKeyListener() {

		         @Override
		         public boolean onKey( View v, int keyCode, KeyEvent event )
		         {
		              // Enter on key-down only hides the keyboard, and returning true consumes the
		              // key.
		              if ( (keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN) )
		              {
		            	  try {
		            	  InputMethodManager inp = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            	  inp.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		            	  }
		            	  catch (NullPointerException e) {}
		                   return true;
		              }
		              return false;
		         }

		    };

		    search.setOnKeyListener(keyListener);
		
		
		search.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				
			}	
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			// A search runs only when the favourite table is non-empty.
			if (search_flag )
			{
			
			if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM favourite", null) > 0)
			{
		      // quotes are doubled so the text stays inside the SQL string literal
		      String text = search.getText().toString().replace("'", "''");
		      // The leading " AND " is cut off by GetListOfFavorite(String), so typing Main gives
		      // WHERE address LIKE '%Main%' OR title LIKE '%Main%'.
		      String val1 = " AND address LIKE '%"+text+"%'";
		      String val2 =" OR title LIKE '%"+text+"%'";
			  GetListOfFavorite(val1+val2);
			}

			}
			// An empty field reloads the full list whatever the flag.
			if (s.length() == 0)
				GetListOfFavorite();
			}
		});
		
	}
	
   @Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		 if (cursorDetail.getCount() > 0)
		    {
		 AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		 switch (item.getItemId()) { 
		 case R.id.delete:
			 
					// The list position matches the cursor row because the adapter was built on
					// this cursor; the row's _id in column 0 selects the row to delete, then the
					// full list is reloaded.
					cursorDetail.moveToPosition(info.position);
					db.delete("favourite", "_id = "+cursorDetail.getString(0), null);
					GetListOfFavorite();
					return true;
				
			 default:
				 return super.onContextItemSelected(item);
			 }
		    }else return false;
	}
   
   @Override
	public
	void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		 super.onListItemClick(l, v, position, id);
		 if (cursorDetail.getCount() > 0) 
		 {
		  // The columns map to extras as follows: 1 title, 2 brand id (also used to look up the
		  // brand title), 3 region, 4 city, 5 address, 6 quality, 8 dlat, 7 dlon, 11 large image.
		  cursorDetail.moveToPosition(position);
		  Intent i = new Intent(this, GasDetail.class);
		     i.putExtra("title_name", cursorDetail.getString(1));
	         cursorTemp = db.rawQuery("SELECT title FROM brands WHERE _id = "+cursorDetail.getString(2), null);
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
		     startActivity(i);
		 }
	}
    
	public void GetListOfFavorite(String find)
	{
    // substring(5) drops the five characters " AND ", so find must start with them; a shorter
    // string throws StringIndexOutOfBoundsException.
    String sqlSearch1 = find.substring(5, find.length()); //cut AND
		
	String sql = "SELECT * FROM favourite WHERE "+sqlSearch1;
	cursorDetail = db.rawQuery(sql, null);
	// Each new cursor is handed to the activity to manage; earlier cursors from previous loads
	// stay managed as well.
	startManagingCursor(cursorDetail);
	if (cursorDetail.getCount() > 0)
	{
		de_adapter = new DetailItemAdapter(getParent(),this,
		R.layout.list_details, cursorDetail, new String[] { BaseColumns._ID },new int[1]);
		setListAdapter(de_adapter);
		// Only a non-empty filtered load creates another MySensorManager.
		new MySensorManager(this);
	}
		// When the placeholder row is shown, cursorDetail is empty, so the click and menu handlers
		// do nothing.
		if (cursorDetail.getCount() <= 0)
		{
		   adapt = new ArrayAdapter<String>(this, R.layout.no_azs,R.id.no_azs,new String[]{getResources().getString(R.string.no_azs)});
		   setListAdapter(adapt);
		}

	}
	
	public void GetListOfFavorite()
	{
		
	String sql = "SELECT * FROM favourite";
	cursorDetail = db.rawQuery(sql, null);
	startManagingCursor(cursorDetail);
	if (cursorDetail.getCount() > 0)
	{
		de_adapter = new DetailItemAdapter(getParent(),this,
		R.layout.list_details, cursorDetail, new String[] { BaseColumns._ID },new int[1]);
		setListAdapter(de_adapter);
	}
		if (cursorDetail.getCount() <= 0)
		{
		   adapt = new ArrayAdapter<String>(this, R.layout.no_azs,R.id.no_azs,new String[]{getResources().getString(R.string.no_azs)});
		   setListAdapter(adapt);
		}

	}

	@Override
	public boolean onSearchRequested() 
	{
		// The search key jumps to tab 1, and returning false suppresses the search dialog.
		AutovisioActivity.tabHost.setCurrentTab(1);
      return false;  
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.setTitle(getResources().getString(R.string.favorites));
		// The list is requeried on every resume, with the filter if searching had started, so rows
		// changed while away appear.
		if (search_flag)
		{
	      // quotes are doubled so the text stays inside the SQL string literal
	      String text = search.getText().toString().replace("'", "''");
	      String val1 = " AND address LIKE '%"+text+"%'";
	      String val2 =" OR title LIKE '%"+text+"%'";
	      GetListOfFavorite(val1+val2);
		}else GetListOfFavorite();
		
        
        // The static sersorrunning flag prevents a second manager while one is already running.
        if (!MySensorManager.sersorrunning)
        {
        	new MySensorManager(this);
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the cursor from the last load is closed here.
		cursorDetail.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The sensor is stopped whenever the tab leaves the foreground; onResume restarts it.
		MySensorManager.StopSensor();

	}

}
