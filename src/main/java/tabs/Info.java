/*
 * An information tab that shows the size of the cached .jpg pictures, the number of rows in the
 * gas table, the app version and the last database update date. It also offers buttons to rate the
 * app, open the site, download a fresh database, clear the picture cache and switch between
 * Russian and English. onCreate must run first, because it sets the static db, mPrefs, activity
 * and text views that onResume, GetValues and the static GetAzsCount task all read. A language
 * switch runs off the main thread: it saves favourite ids from the current database, changes the
 * locale and preferences, reopens the other language's database, rebuilds its favourite table and
 * restarts AutovisioActivity.
 */
package tabs;

import lorrerel.android.autovisio.AutovisioActivity;
import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.db.DBOpenHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import baze.DownloadBaze;

import java.io.File;
import java.util.Locale;
import java.util.Vector;

import utils.InternetConnectionManager;

public class Info extends Activity {
	/**
	 * Static so that the static GetAzsCount task can update it without an Info instance.
	 */
	private static TextView text_azs_count;
	private TextView textCacheState;
	public static TextView last_update;
	/**
	 * Shared with GetAzsCount and replaced by PutInToDB when the language changes, so counts read
	 * whichever language database was opened last.
	 */
	private static SQLiteDatabase db;
	private SharedPreferences.Editor editPrefs;
	private static SharedPreferences mPrefs;
	private InternetConnectionManager inet;
	/**
	 * One static cursor slot is used by both counting tasks, and each closes it right after taking
	 * the count.
	 */
	private static Cursor cursor;
	/**
	 * Dialog ids passed to showDialog from the click listeners and matched in onCreateDialog.
	 */
	private final int LANGUAGE_DIALOG = 1;
	private final int CONFIRM_CACHE_CLEAR = 2;
	/**
	 * Holds this activity so the static GetAzsCount can reach string resources.
	 */
	private static Context activity;
	private TextView text_version; 
	private ImageView imbt_clear_cache;
	private ImageView imbt_site;
	private ImageView imbt_rait;
	private ImageView imbt_update_db;
	private ImageView imbt_select_language;
	Handler mHandler;
	private DBOpenHelper dbHelper;
	ProgressDialog progressDialog;
	boolean block_back_button = false;

	
	/**
	 * Read by onConfigurationChanged; when it is null, that method falls back to Constants.lang.
	 */
	private Locale locale = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Locale.setDefault throws NullPointerException for a null locale, which routes a null
		// field into the catch branch below.
		try{
			newConfig.locale = locale;
		    Locale.setDefault(locale);
		    getBaseContext().getResources().updateConfiguration(newConfig, 
		              getBaseContext().getResources().getDisplayMetrics());
		} catch (NullPointerException e) // locale is null
		{
		    newConfig.locale = new Locale(Constants.lang);
		    Locale.setDefault(new Locale(Constants.lang));
		    getBaseContext().getResources().updateConfiguration(newConfig, 
		              getBaseContext().getResources().getDisplayMetrics());
		}
		
	}	
	
	@Override
	protected void onResume() {
		Configuration config = getBaseContext().getResources().getConfiguration();
		String languageToLoad  = mPrefs.getString("locale", "ru");
		if (!config.locale.getLanguage().equals(languageToLoad)){
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		setTitle(getResources().getString(R.string.info));
		super.onResume();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
  	  // The date key follows the "lang" preference: "ru" reads last_update_date_ru and anything
  	  // else reads last_update_date_en. With lang "en" and no stored date, the label ends in " -".
  	  if(mPrefs.getString("lang", "ru").equals("ru")){
      	last_update.setText(getResources().getString(R.string.db_last_update)+ " " + mPrefs.getString("last_update_date_ru", "-"));
        }else{
        	last_update.setText(getResources().getString(R.string.db_last_update)+ " " + mPrefs.getString("last_update_date_en", "-"));
        }
		// Recounts cache size and gas rows on every resume, so the numbers reflect a finished
		// download or a language switch.
		new GetValues().execute("");
	}
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(); 
		// mPrefs has to be loaded before the locale check just below.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration config = getBaseContext().getResources().getConfiguration();
		String languageToLoad  = mPrefs.getString("locale", "ru");
		// For example, if the device language is "en" and the stored preference is "ru", the
		// resources switch to Russian before the layout is inflated.
		if (!config.locale.getLanguage().equals(languageToLoad)){
			Locale locale = new Locale(languageToLoad);
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}		
		setTitle(getResources().getString(R.string.info));
		setContentView(R.layout.tab_info);
		// The static context and database are set before InitViews, because InitViews may trigger
		// a database update immediately.
		activity = this;
		dbHelper = new DBOpenHelper(this);
		db = dbHelper.getReadableDatabase();	
		inet = new InternetConnectionManager(Info.this);
		InitViews();
	}
	
	private void InitViews(){		
		last_update = (TextView) findViewById(R.id.textLastUpdate);
		textCacheState  = (TextView) findViewById(R.id.textCacheState);
		text_azs_count = (TextView) findViewById(R.id.text_azs_count);
		text_version = (TextView) findViewById(R.id.text_version);
		try {
			// Fills the version label from the installed package's versionName; on failure, the
			// label keeps its layout text.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			text_version.setText(pInfo.versionName);
		} catch (NullPointerException e) {
			e.printStackTrace();			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		imbt_rait  	= (ImageView) findViewById(R.id.imageRaiting);
		imbt_rait.setOnClickListener(new View.OnClickListener() {						
    		public void onClick(View v) {
    			Intent i = new Intent(Intent.ACTION_VIEW);
   			 	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=lorrerel.android.autovisio"));
    			Info.this.startActivity(i);
    			
    		}
    		 });
		imbt_update_db = (ImageView) findViewById(R.id.imageRefreshBaze);
		imbt_update_db.setOnClickListener(new View.OnClickListener() {						
    		public void onClick(View v) {
    			// A download starts only when a network is available, passing "gas_get" and the
    			// current resource language code.
    			if(inet.isNetworkAvailable()){
    				new DownloadBaze(Info.this).DoDownload("gas_get", getResources().getConfiguration().locale.getLanguage());
    				}else{
    					Toast.makeText(Info.this, getResources().getString(R.string.no_inet), 300).show();
    				}
    			block_back_button = true;
    		}
    		 });
		imbt_site = (ImageView) findViewById(R.id.imageSite);
		imbt_site.setOnClickListener(new View.OnClickListener() {						
    		public void onClick(View v) {
    			Intent open_site = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://autovisio.com.ua/"));
    			startActivity(open_site);
    		 }
    		 });
		imbt_clear_cache  = (ImageView) findViewById(R.id.imageClearCache);
		imbt_clear_cache.setOnClickListener(new View.OnClickListener() {						
    		public void onClick(View v) {
    			showDialog(CONFIRM_CACHE_CLEAR);    			
    		}
    		 });
		imbt_select_language = (ImageView) findViewById(R.id.imageLang);
		imbt_select_language.setOnClickListener(new View.OnClickListener() {						
    		public void onClick(View v) {
    			showDialog(LANGUAGE_DIALOG);    			
    		}
    		 });
		// A flag set elsewhere in Constants makes a new Info run the update once; resetting it
		// stops the next creation from repeating the download.
		if(Constants.make_update){
			imbt_update_db.performClick();
			Constants.make_update = false;
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
	  // Each case builds and shows its dialog directly, then the method returns whatever the
	  // superclass gives for the id.
	  switch(id) {
		case LANGUAGE_DIALOG: 
			// Index 0 is the Russian entry and index 1 is English, matching ItemZero and ItemOne
			// below.
			final CharSequence[] items = {"\u0420\u0443\u0441c\u043a\u0438\u0439", "English"};        
            int selected_lang = 0;
            
            // Preselects English only when the current language is "en"; any other language
            // preselects index 0.
            if(getResources().getConfiguration().locale.getLanguage().equals("en")){
            	selected_lang = 1;
            }
            
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(getResources().getString(R.string.choose_language));
    		builder.setSingleChoiceItems(items, selected_lang, new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, final int item) {               
               // A non-cancelable progress dialog covers the switch, and the worker thread
               // dismisses it later through mHandler.
               progressDialog = ProgressDialog.show(Info.this, "", 
            		   getResources().getString(R.string.loading), false);
               progressDialog.setCancelable(false);
               progressDialog.show();
    				if (item == 0){  
    					dialog.cancel();
         					// The switch runs on a separate thread. mHandler was created in
         					// onCreate on the main thread, so the posted dismiss and toast run on
         					// the UI thread.
         					new Thread(new Runnable() {
             					public void run() {
             						ItemZero();
                 					mHandler.post(new Runnable() {
                 						public void run() {
                 							progressDialog.dismiss();
                 							// items[item] shows the chosen language's own name in
                 							// the toast.
                 							Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
                 						}
                 					});
                 				}
                 			}).start();
    				}
    				if (item == 1){    
    					dialog.cancel();
    					new Thread(new Runnable() {
                 			public void run() {
                 				ItemOne();
                 				mHandler.post(new Runnable() {
                 					public void run() {
                 						progressDialog.dismiss();
                 						Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
                 					}
                 				});
                 			}
                 		}).start();
    				}
    			}
    		});
    		AlertDialog alert = builder.create();
    		alert.show();            		
        break;
        case CONFIRM_CACHE_CLEAR:
        	// Clearing needs confirmation: Yes starts ClearCache, No cancels, and
        	// setCancelable(false) stops the back key from dismissing the question.
        	AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
       		builder2.setMessage(getResources().getString(R.string.cache_clear))
       		       .setTitle(getResources().getString(R.string.cache))
       		       .setCancelable(false)
       		       .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
       		           public void onClick(DialogInterface dialog, int id) {
       		                ClearCache();
       		           }
       		       })
       		       .setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
       		           public void onClick(DialogInterface dialog, int id) {
       		                dialog.cancel();
       		           }
       		       });
       		AlertDialog alert2 = builder2.create();
       		alert2.show();
       		
        break;   
	  }  
	  return super.onCreateDialog(id);
	}
	
	/**
	 * Carries favourite ids from SaveToVector to PutInToDB during a language switch.
	 */
	Vector <String> favourites = new Vector <String> ();
	
	/**
	 * The order matters here. SaveToVector must read favourites from the old database before
	 * PutInToDB opens the new one, and the locale must change first because PutInToDB picks the
	 * database file from it. The main activity is then restarted with CLEAR_TOP and the "lang"
	 * extra set to true.
	 */
	protected void ItemOne() {
		SaveToVector(favourites);
		Constants.lang = "en";
		String languageToLoad  = "en";
	    Locale locale = new Locale(languageToLoad);
	    Locale.setDefault(locale);
	    // A fresh Configuration carrying only the new locale is applied, rather than the existing
	    // one.
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    editPrefs = mPrefs.edit();
	    editPrefs.putString("locale", "en");
	    editPrefs.putString("lang", "en");
	    // commit writes synchronously, which is acceptable here because this runs on the worker
	    // thread.
	    editPrefs.commit();
		PutInToDB(favourites);
		Intent i = new Intent(this, AutovisioActivity.class);
	 	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					 	
	    i.putExtra("lang", true);
	  	startActivity(i);
	}
	
	/**
	 * Clearing first stops repeated switches from accumulating ids. When the favourite table is
	 * empty, the count check skips the loop and the vector stays empty.
	 */
	private void SaveToVector(Vector favourites) {
    	favourites.clear();
    	Cursor fav_temp = db.query("favourite", new String[] {"_id"}, null, null,null,null,null);
		startManagingCursor(fav_temp);
    	fav_temp.moveToFirst();
    	if(fav_temp.getCount() > 0){
    	do{
    		favourites.add(fav_temp.getString(0));
    	}while(fav_temp.moveToNext());
    	}  
    	fav_temp.close();
	}
	
	/**
	 * Mirrors ItemOne with "ru" in place of "en".
	 */
	protected void ItemZero() {
		SaveToVector(favourites);
		Constants.lang = "ru";
		String languageToLoad  = "ru";
	    Locale locale = new Locale(languageToLoad);
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    editPrefs = mPrefs.edit();
	    editPrefs.putString("locale", "ru");
	    editPrefs.putString("lang", "ru");
	    editPrefs.commit();		
		PutInToDB(favourites);
		Intent i = new Intent(this, AutovisioActivity.class);
	 	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					 	
	    i.putExtra("lang", true);
	  	startActivity(i);
	}
	
	// Reopens the database for the current language and copies the saved favourites into it
	private void PutInToDB(Vector favourites) {
		// A Russian locale selects autovisio.db and any other language selects en_autovisio.db.
		// The name is stored before the new DBOpenHelper is created.
		if(getResources().getConfiguration().locale.getLanguage().equals("ru")){
			Constants.current_db = "autovisio.db";
        }else{
        	Constants.current_db = "en_autovisio.db";
        }
		dbHelper.close();
		dbHelper = new DBOpenHelper(this);		
		db = dbHelper.getReadableDatabase();
        // The new database's favourite table is emptied first, so it ends up holding only the
        // saved ids found in its gas table.
        db.delete("favourite", null, null);   
		// One ContentValues is reused, and every key is overwritten for each row before insert.
		ContentValues cv = new ContentValues();
		for (int i = 0; i < favourites.size(); i++){
			// Each favourite _id is looked up in the gas table of the database just opened, so the
			// ids must match across the two language databases; an id with no row there is skipped.
			Cursor te = db.rawQuery("SELECT * FROM gas WHERE _id = ?", new String[] {String.valueOf(favourites.get(i))});
			if(!te.moveToFirst()){ te.close(); continue; }
	  		// The favourite columns are copied by gas column position: 0 _id, 1 title, 2 brand_id,
	  		// 3 region_id, 4 city_id, 5 address, 6 quality, 7 latitude, 8 longitude, 9 zoom, 10
	  		// image_small, 11 image_big.
	  		cv.put("address", te.getString(5));
			cv.put("brand_id", te.getString(2));
			cv.put("city_id", te.getString(4));
			cv.put("image_big", te.getString(11));
			cv.put("image_small", te.getString(10));
			cv.put("latitude", te.getString(7));
			cv.put("longitude", te.getString(8));
			cv.put("quality", te.getString(6));
			cv.put("region_id", te.getString(3));
			cv.put("title", te.getString(1));
			cv.put("zoom", te.getString(9));
			cv.put("_id", te.getString(0));
			db.insert("favourite", null, cv);
			te.close();
		}		
	}	

	/**
	 * Starts the background deletion with this activity as its parameter.
	 */
	private void ClearCache() {
		new ClearCache().execute(Info.this);
	}

	@Override
	protected void onDestroy() {	
		super.onDestroy();
	}	
	
	@Override
	public boolean onSearchRequested() {
		// Search jumps the tab host to tab index 1, and returning false tells Android no search
		// was started.
		AutovisioActivity.tabHost.setCurrentTab(1);
		return false;
	}
	
	/**
	 * Deletes the cache directory's .jpg files off the main thread, then sets the label to 0 kb
	 * without recounting.
	 */
	protected class ClearCache extends AsyncTask<Context, Integer, String>{
		Context context;
		@Override
		protected String doInBackground(Context... params) {
			context = params[0];
			FileFilter filter = new FileFilter();
			File [] files = getCacheDir().listFiles(filter);
			for (int i = 0; i < files.length ; i++){
				files[i].delete();
			}
		return null;
		}
		@Override
		protected void onPostExecute(String result) {
			textCacheState.setText(getResources().getString(R.string.pic_cache)+" "+0+" kb");
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Matches names ending in ".jpg" regardless of case: "Map.JPG" passes and "map.png" does not.
	 */
	public class FileFilter implements java.io.FileFilter{

		@Override
		public boolean accept(File pathname) {
			String suffix = ".jpg";            
            return pathname.getName().toLowerCase().endsWith(suffix);
		}
	}
	
	/**
	 * The size is summed per file after integer division by 1024, so files of 1500, 900 and 2048
	 * bytes add 1 + 0 + 2 = 3 kb. The gas count comes from the static db current at run time.
	 */
	private class GetValues extends AsyncTask<String, Integer, String>{
		private int size = 0;
		private int gas = 0;
		@Override
		protected String doInBackground(String... params) {
			FileFilter filter = new FileFilter();
			File [] files = getCacheDir().listFiles(filter);
				for (int i = 0; i < files.length ; i++){
					size += files[i].length()/1024;
				}
		String[] arr_col = {"_id"};
          // Only the row count is needed, so only _id is queried, and the cursor is closed.
          cursor = db.query("gas", arr_col,null,null,null,null,null);
          gas = cursor.getCount();
          cursor.close();

		return "";
		}
		@Override
		protected void onPostExecute(String result) {					
			textCacheState.setText(getResources().getString(R.string.pic_cache)+" "
							+size+" kb");
			text_azs_count.setText(String.valueOf(gas));
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Static so code without an Info instance can refresh the count and date, relying on the
	 * static fields onCreate filled. The date key is "last_update_date_" plus the "lang"
	 * preference, for example last_update_date_en, and a missing date gives an empty string.
	 */
	public static class GetAzsCount extends AsyncTask<String, Integer, String>{
		int gas =0;
		@Override
		protected String doInBackground(String... params) {
	          String[] arr_col = {"_id"};
	          cursor = db.query("gas", arr_col,null,null,null,null,null);
	          gas = cursor.getCount();
	          cursor.close();
			return "";
		}		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			text_azs_count.setText(String.valueOf(gas));
			last_update.setText(activity.getResources().getString(R.string.db_last_update) +
								mPrefs.getString("last_update_date_"+mPrefs.getString("lang","ru"),""));
		}
	}
}
