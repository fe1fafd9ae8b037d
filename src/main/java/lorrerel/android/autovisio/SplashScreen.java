/*
 * Shows the splash layout, applies the saved language and prepares the databases before it opens
 * AutovisioActivity. InitApp is the entry point. It checks the network, then either asks whether
 * to update (on the first start or after enough days) or goes straight to StartApplication. The
 * static preferences and timestamp are shared between the instance flow and the static
 * SaveLastUpdateDay helpers. StartApplication and the dialog buttons all end in a background
 * thread that builds or checks the databases, waits two seconds, then starts the main activity and
 * finishes this one.
 */
package lorrerel.android.autovisio;

import lorrerel.android.autovisio.db.DBOpenHelper;
import lorrerel.android.autovisio.db.ExternalDbOpenHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.preference.PreferenceManager;

import baze.Decompress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import utils.InternetConnectionManager;

public class SplashScreen extends Activity {

	/**
	 * Static so the static SaveLastUpdateDay methods can reach the preferences that onCreate
	 * loads.
	 */
	private static SharedPreferences mPrefs;

	private File file_path;
    private DBOpenHelper DBHelper;
	
	private InternetConnectionManager inet;
	private final int INTE_FAIL_DIALOG = 1;
	private final int THREE_DAYS_UPDATE = 2;
	private final int timeout = 2000; //2 сек ожидания запуска вкладки
	/**
	 * Set only by MakeUpdate, so the main activity receives the "update" extra only after the user
	 * accepts the update dialog.
	 */
	private boolean update_flag = false;
	
	private static SharedPreferences.Editor editPrefs;
	/**
	 * Milliseconds taken in InitApp, and read later by MakeUpdate and SaveLastUpdateDay; until
	 * InitApp sets it, it is null.
	 */
	private static Long tsLong;
	
	private Locale locale = null;
	  public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);
	    try{
	    	 // When the locale field is null, Locale.setDefault throws NullPointerException, and
	    	 // the catch below applies Constants.lang instead.
	    	 config.locale = locale;
	    	Locale.setDefault(locale);
	    	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }catch (NullPointerException e) {
			config.locale = new Locale(Constants.lang);
	    	Locale.setDefault(new Locale(Constants.lang));
	    	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	}

    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		Constants.shurtcut_lang = Locale.getDefault().getLanguage();
		
		// применяем сохранённый в настройках язык
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Configuration config = this.getBaseContext().getResources().getConfiguration();
		String languageToLoad= mPrefs.getString("locale", "ru");
		// Resources are updated only when the saved language (default "ru") differs from the
		// current one.
		if (!config.locale.getLanguage().equals(languageToLoad)) {            
			Locale locale = new Locale(languageToLoad);             
			Locale.setDefault(locale);             
			config.locale = locale;              
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
		
		file_path = getCacheDir();
        if (!file_path.exists()){
        	file_path.mkdirs();
        }
        
        // Runs only when the flag is stored true; opening a writable database lets DBOpenHelper
        // create it, and the helper is closed again at once.
        if(mPrefs.getBoolean("first_database_init", false)) {
			DBHelper = new DBOpenHelper(this);		// для создания базы данных при первом запуске
			DBHelper.getWritableDatabase();
			DBHelper.close();
			}
        
		inet = new InternetConnectionManager(this);
		InitApp();	
	}

	

	private void InitApp() {
		
	if(inet.isNetworkAvailable()) {	 // если есть сеть
		tsLong = System.currentTimeMillis(); // сегодшнее число
		// Two cases lead here: first_start was never saved, or CheckDays reports that the update
		// interval has passed.
		if (!mPrefs.getBoolean("first_start", false) || CheckDays(tsLong) )	{// если первый запуск или 3 дня
			showDialog(THREE_DAYS_UPDATE); //диалог запрашивает согласие на обновления
			editPrefs = mPrefs.edit();
			editPrefs.putBoolean("first_start", true);            
			editPrefs.commit();
			
			SaveLastUpdateDay(); // запоминаем дату последнего обновления
			
			// The commit above has just stored true, so the brand image archive is unpacked here
			// in a background thread, while the update dialog waits on the UI.
			if(mPrefs.getBoolean("first_start", false)){
				/////////// Распаковка архива с изображениями брендов 
				new Thread( new Runnable() {
					public void run(){
				String file_name = "brands_im.zip";
				String file_path = getCacheDir().getPath();
				try{
					InputStream myInput = getAssets().open(file_name); // открываем поток из ассета
		            // Путь к временной копии архива
		            String outFileName = file_path+file_name;
		            // The asset is copied 1024 bytes at a time into a temporary file, because
		            // Decompress reads from a path rather than from the asset stream.
		            OutputStream myOutput = new FileOutputStream(outFileName);
		            // перемещаем байты из входящего файла в исходящий
		            byte[] buffer = new byte[1024];
		            int length;
		            while ((length = myInput.read(buffer))>0){
		                myOutput.write(buffer, 0, length);
		            }
		            myOutput.close();
		            myInput.close();
		            
		    		Decompress d = new Decompress(file_path+file_name, file_path+"/");
					d.unzip();
					
					
					}catch (IOException e) {
						e.printStackTrace();
					}
				
				                
                // Deleted even when the copy or unzip threw, since this runs after the catch.
                File temp_image_file = new File(file_path+file_name);
                temp_image_file.delete();
				}
			}).start();}
		
			}else{ 
				StartApplication();
			}
			
			

		}else {		 							// если нет
		// Without a network, the dialog lets the user retry InitApp or continue offline through
		// StartApplication.
		showDialog(INTE_FAIL_DIALOG);
		}
		
		
	}
	
	private void StartApplication() {
		
		new Thread( new Runnable() {
			public void run(){
				//проверяем наличие базы данных
				
				if(mPrefs.getBoolean("first_database_init", true))
				{
					// Here the preference defaults to true, so databases are created whenever the
					// flag was never stored.
					CreateDatabases(); // пытаемся создать базу данных
				}else 
					{
					try { 
						String[] arr_col = {"_id",  };
						DBHelper = new DBOpenHelper(SplashScreen.this);
						SQLiteDatabase db = DBHelper.getReadableDatabase(); // база данных
						Cursor cursor = db.query("gas", arr_col, null, null, null, null, null);
						SplashScreen.this.startManagingCursor(cursor);
						// A "gas" table with fewer than 3000 rows counts as incomplete, and both
						// databases are rebuilt.
						if(cursor.getCount() < 3000){
							CreateDatabases();
						}
					cursor.close();
					db.close();
					}catch(SQLiteException e){ 
						// The query failed, for example because the table is missing; the helper
						// is closed before the files are recreated.
						DBHelper.close();
						CreateDatabases();
					e.printStackTrace();
					}
				}

		        Intent i = new Intent(SplashScreen.this, AutovisioActivity.class);
		        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        if (update_flag) i.putExtra("update", true);
		        try {
					// The thread sleeps 2000 ms before the main activity starts, so the splash
					// stays visible at least that long.
					Thread.sleep(timeout);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		        SplashScreen.this.startActivity(i);		        
		        SplashScreen.this.finish();
			}

			private void CreateDatabases() {
			 
			 // Both the Russian and English databases are created in turn, with a short pause
			 // between them.
			 try{	new ExternalDbOpenHelper(getApplicationContext(), "autovisio.db").createDataBase();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {	e.printStackTrace();		}
				new ExternalDbOpenHelper(getApplicationContext(), "en_autovisio.db").createDataBase();
				}catch (SQLiteDiskIOException e1) { 
					// After a disk I/O error, one more attempt runs on a separate thread with a
					// longer pause; its result is not awaited.
					new Thread( new Runnable() {
							public void run(){
								try{
									new ExternalDbOpenHelper(getApplicationContext(), "autovisio.db").createDataBase();
									try {Thread.sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
									new ExternalDbOpenHelper(getApplicationContext(), "en_autovisio.db").createDataBase();
								}catch (SQLiteDiskIOException e2) {e2.printStackTrace();}}
							}).start();
					}
				
			Resources res = getResources();
			// Only the language "ru" selects autovisio.db; every other language selects
			// en_autovisio.db.
			if(res.getConfiguration().locale.getLanguage().equals("ru")){
				Constants.current_db = "autovisio.db";
			}else
				Constants.current_db= "en_autovisio.db";	// смотрим какой язык и выбираем соответсвующую БД
			
			SimpleDateFormat sdf = new SimpleDateFormat(" dd.MM.yyyy HH:mm");
			
			// Clearing first_database_init makes the next start check row counts instead of
			// recreating the databases.
			editPrefs = mPrefs.edit();
			editPrefs.putBoolean("first_database_init", false);
			editPrefs.putString("last_update_date_en", "23.07.2012 09.34");
			editPrefs.putString("last_update_date_ru", "23.07.2012 09.34");
			editPrefs.commit();
			}
			
		},"splash_thread").start();
	}
	private void MakeUpdate() {		
		editPrefs = mPrefs.edit();
		// Ten digits of a thirteen-digit millisecond value give seconds; for example,
		// 1343000000123 becomes 1343000000.
		editPrefs.putLong("mes_last_update_date", Long.valueOf(tsLong.toString().substring(0,10)));            
		editPrefs.commit();
		update_flag = true;
		StartApplication();
	}

	/**
	 * Сохранение вспом даты последного запуска или обновления
	 */
	public static void SaveLastUpdateDay() {
		// A NullPointerException, thrown when mPrefs or tsLong has not been set yet, is swallowed,
		// and nothing is saved.
		try {
		editPrefs = mPrefs.edit();
		editPrefs.putLong("mes_last_update_date", Long.valueOf(tsLong.toString().substring(0,10)));            
		editPrefs.commit();
		}catch (NullPointerException e)	{		}
		
	}
	/**	Сохранение вспом даты последного запуска или обновления
	 */
	public static void SaveLastUpdateDay(SharedPreferences mPrefs) {
		try{
		// Unlike the overload above, this one takes its own timestamp, so it does not depend on
		// InitApp having run.
		tsLong = System.currentTimeMillis();
		editPrefs =mPrefs.edit();
		editPrefs.putLong("mes_last_update_date", Long.valueOf(tsLong.toString().substring(0,10)));            
		editPrefs.commit();
		} catch (NullPointerException e) {	}
	}

	/**
	 * Проверка, прошло ли от 3 до 365 дней с последнего обновления
	 */
	private boolean CheckDays(Long tsLong) {
		// Both sides are in seconds. A stored value of 0, meaning never saved, gives a difference
		// far above 365 days, so the check fails.
		long timeDiff = (Long.valueOf(tsLong.toString().substring(0,10)) - mPrefs.getLong("mes_last_update_date", 0));
		// For example, a difference of 259200 seconds divided by 86400 gives 3 days, which returns
		// true when Constants.days_to_update is at most 3.
		long days = timeDiff / (60*60*24);
		if(days >= Constants.days_to_update && days <=365 )	return true;
		else return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The ids come from the showDialog calls in InitApp; any other id is passed to the
		// superclass.
		switch (id) {
		case INTE_FAIL_DIALOG:
			AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
	    	builder1.setMessage(getString(R.string.inet_error))
   		 	.setTitle(getString(R.string.inet_error_title))
    		.setCancelable(false)
    		.setPositiveButton(getString(R.string.inet_error_bt_repeat), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {        
    				// dropped first, so that a check that fails again shows a new dialog
    				removeDialog(INTE_FAIL_DIALOG);
    				InitApp();
    				dialog.dismiss();        
    			}
    		})
    		.setNegativeButton(getString(R.string.inet_error_bt_continue), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				dialog.cancel();
    				StartApplication();			// запускаем программу
    			}
    		});

    		AlertDialog alert1 = builder1.create();
    		// returned, so the activity shows and manages it
    		return alert1;
		case THREE_DAYS_UPDATE:
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
	    	builder2.setMessage(getString(R.string.dialog_update_info))
   		 	.setTitle(getString(R.string.app_name))
    		.setCancelable(false)
    		.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
    			// Accepting stores the current day, sets update_flag and then starts the
    			// application.
    			public void onClick(DialogInterface dialog, int id) {        
    				MakeUpdate();
    			}
    		})
    		.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				StartApplication();			// запускаем программу
    			}
    		});

    		AlertDialog alert2 = builder2.create();
    		return alert2;
		}
		return super.onCreateDialog(id);
	}
	
}
