/*
 * Shows one gas station's details taken from Intent extras: the title, the address, the city and
 * region looked up in the local database, a quality badge, a cached brand logo, and a photo that
 * is downloaded once and then cached. An orientation sensor listener drives Rotate, which turns
 * the compass arrow toward the station using the position from MyLocationHelper. GetDistance fills
 * the distance label once, at creation. The favourite button toggles a copy of the station's gas
 * row in the favourite table, and onResume rereads that table on a worker thread to set
 * flag_favorite and the button icon. The shared db handle is opened in onCreate and closed in
 * onDestroy, and every query depends on that order.
 */
package lorrerel.android.autovisio;

import lorrerel.android.autovisio.db.DBOpenHelper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import gps.MyLocationHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tabs.Map;

import utils.ImageViewer;
import utils.InternetConnectionManager;
import utils.MD5;

public class GasDetail extends Activity {
	
    /**
     * Ids sent to the map screen. Each menu tap appends the current id again, so the list can hold
     * duplicates.
     */
    ArrayList<String> idList = new ArrayList<String>();
	
    SQLiteDatabase db;
    DBOpenHelper dbHelper;
    Cursor cursor;
    
    
    private InternetConnectionManager inet;
    /**
     * Mirrors whether the station has a favourite row. onResume sets it and the favourite button
     * flips it; the button decides on this flag without rereading the table.
     */
    boolean flag_favorite=false;
    
    /**
     * Created on the main thread in onCreate, so runnables posted from the onResume worker update
     * the favourite button on the UI thread.
     */
    Handler mHandler;
	
	Button favorite;
	Button rait;
	Button track;
	Button more_info;
	Cursor fav_cursor;
	
	/**
	 * Shared by more_info and rait, which are told apart by their view tag.
	 */
	View.OnClickListener go_to_site_click;
	
	/**
	 * Read by onConfigurationChanged. When it is null, that method falls back to Constants.lang.
	 */
	private Locale locale = null;
	
	TextView region;
	TextView address;
	TextView title_azs; 
	TextView quality;
	
	
	private ImageView compass;
	ImageView im_logo;
	ImageView im_big;
	ImageView im_quality;
	
	private TextView distance;

	/**
	 * Static, so it is shared by every instance of this activity. onStop unregisters the listener
	 * from it.
	 */
	private static SensorManager mySensorManager;
	/**
	 * Checked before the listener is built in onCreate, and set to true only after registration
	 * succeeds.
	 */
	private boolean sersorrunning;
	SensorEventListener mySensorEventListener;
	List<Sensor> mySensors;
	
	/**
	 * Sensor azimuth corrected by the bearing to the station, in degrees.
	 */
	private float compas_angle;
	/**
	 * End angle of the previous rotation, used as the start of the next one so the arrow turns
	 * smoothly. A value of 0 means no rotation has run yet.
	 */
	private float last_degree = 0.0f;
	
	String azs_lon;
	String azs_lat;
	
	MyLocationHelper mLocationHelper;
	
	private SharedPreferences mPrefs;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
	   // Reapplies the chosen language after a configuration change so resources keep it. If the
	   // locale field is null, Locale.setDefault throws NullPointerException and the catch applies
	   // Constants.lang instead.
	   try {
		   newConfig.locale = locale;
		   Locale.setDefault(locale);
           getBaseContext().getResources().updateConfiguration(newConfig, getBaseContext().getResources().getDisplayMetrics());
           
           
	   } catch (java.lang.NullPointerException e) {
		   newConfig.locale = new Locale(Constants.lang);
		   Locale.setDefault(new Locale(Constants.lang));
           getBaseContext().getResources().updateConfiguration(newConfig, 
        		   getBaseContext().getResources().getDisplayMetrics());
	   }
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// The favourite lookup runs off the main thread. Only the drawable update is posted back
		// through mHandler, because views may be touched only from the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String arr_col[] = {"_id"};
				// Holds the activity's lock, as the favourite button does, so a tap waits for this
				// read and never toggles a stale flag.
				synchronized (GasDetail.this) {
				db = dbHelper.getReadableDatabase();
				// Any matching row means the station is a favourite. The id extra is the same key
				// that ChangeFavouriteState inserts.
				fav_cursor = db.query("favourite", arr_col, "_id = ?", new String[] {getIntent().getStringExtra("id")}, null, null, null);
				startManagingCursor(fav_cursor);
				
				fav_cursor.moveToFirst();
				flag_favorite = fav_cursor.getCount()>0;
				}
				mHandler.post(new Runnable() {					
					@Override
					public void run() {
						// The flag picks the icon when this runs, so a tap made meanwhile is kept.
						favorite.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(flag_favorite ? R.drawable.fav_on : R.drawable.fav_off), null, null, null);	
					}
				});
			}
		}).start();
		
			
	}
	
	
	/**
	 * Creating the menu item of the homepage
	 * */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.show_on_map_menu, menu);
		return true;
	}

	/**
	 * Process the clicking on items of the homepage
	 * */
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			
			case R.id.menu_show_on_map:
				Intent i = new Intent(this, Map.class);
				// Map receives the whole accumulated list along with from_detail=true.
				idList.add(getIntent().getStringExtra("id"));
		   		i.putStringArrayListExtra("show_on_map", idList);
		   		i.putExtra("from_detail",true);
		   		startActivity(i);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Calculating the distance between the current location
	 * and the location of gas station
	 * */
	private String GetDistance(String dlat, String dlon) {
		float distance[] = new float[3];
		String res_dist;
		try {
			// The arguments arrive swapped, because onCreate passes dlon first, and they are
			// swapped again here, so the station's latitude lands in the latitude slot.
			// getMyGeoPoint gives microdegrees, hence the division by 1e6.
			Location.distanceBetween(MyLocationHelper.getMyGeoPoint().getLatitudeE6()/1e6, MyLocationHelper.getMyGeoPoint().getLongitudeE6()/1e6, Double.valueOf(dlon), Double.valueOf(dlat), distance);
			
			// Converts metres to kilometres, rounded up to one decimal. For example, 1234 m gives
			// 1.234, then 1.3, shown as 1.3km.
			res_dist = String.valueOf(new BigDecimal(distance[0]/1000).setScale(1, RoundingMode.UP).doubleValue())+"km";
		} catch (NullPointerException e) {
			Log.i("DISTANCE","can't calculate distance");
			// With no location fix, getMyGeoPoint is null and the label shows 0.
			res_dist="0";
			
		}
		
		return res_dist;
	}

	
	/**
	 * Getting the angle of rotating of the
	 * compass plane and gas station location point
	 *
	 * */
	public void Rotate(SensorEvent event) {

		try {
			
			// For an orientation event, values[0] is the azimuth in degrees from magnetic north.
			compas_angle = event.values[0];

			// dx is the latitude difference (north) and dy the longitude difference (east).
			// atan2(dy, dx) is then the bearing to the station clockwise from north, in radians,
			// with degrees treated as a flat grid.
			float dx =(float) (Float.valueOf(getIntent().getStringExtra("dlat"))-(MyLocationHelper.getMyGeoPoint().getLatitudeE6()/1E6));
			float dy = (float) (Float.valueOf(getIntent().getStringExtra("dlon"))-(MyLocationHelper.getMyGeoPoint().getLongitudeE6()/1E6));
			float north = (float) Math.atan2(dy, dx);

			// Worked example: for a station due east, dx is 0 and dy is positive, so north is π/2,
			// or 90°. Facing east (azimuth 90) leaves compas_angle at 0, so the arrow points
			// straight up.
			compas_angle += -north * (180 / Math.PI);
			

				RotateAnimation r;
				// On the first event last_degree is 0, so it is set to the target and the
				// animation starts at its own end, which avoids a spin from 0. A real previous
				// angle of exactly 0 also takes this branch.
				if (last_degree!=0) {
					// The pivot is the view's centre in pixels, given with ABSOLUTE coordinates.
					r = new RotateAnimation(last_degree, -compas_angle, Animation.ABSOLUTE, compass.getWidth() / 2, Animation.ABSOLUTE, compass.getHeight() / 2);
				} else {
					last_degree=-compas_angle;
					r = new RotateAnimation(last_degree, -compas_angle, Animation.ABSOLUTE, compass.getWidth() / 2, Animation.ABSOLUTE, compass.getHeight() / 2);
				}
	
			r.setDuration(100);
			r.setRepeatCount(0);
			last_degree=-compas_angle;
			// Keeps the arrow at its end angle until the next event, which starts from
			// last_degree.
			r.setFillAfter(true);
			compass.startAnimation(r);
		} catch (StaleDataException e) {
			e.printStackTrace();
		} catch (CursorIndexOutOfBoundsException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}	
	}
	
	/**
     * Setting up the gas station details screen
     * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gas_detail);
		
		Configuration config = getBaseContext().getResources().getConfiguration();
	    
	    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The default language is ru. The configuration is rewritten only when its language
		// differs from the stored preference.
		String languageToLoad = mPrefs.getString("locale", "ru");
		if (!config.locale.getLanguage().equals(languageToLoad)){
			// This local shadows the locale field, which this code leaves untouched.
			Locale locale = new Locale(languageToLoad); 
			Locale.setDefault(locale);
			config.locale = locale;
			getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		}
	    
		setTitle(getResources().getString(R.string.details)+" "+getIntent().getStringExtra("title_name"));
			
		dbHelper = new DBOpenHelper(this);
		// Opened here and shared by GetCity, GetRegion, the favourite toggle and onResume.
		// onDestroy closes it.
		db = dbHelper.getReadableDatabase();
		
		mHandler = new Handler();
		
		inet = new InternetConnectionManager(this);
		
		distance=(TextView) findViewById(R.id.det_distance);

		compass = (ImageView)findViewById(R.id.im_direction);

		// False for a fresh instance, so the listener is built here.
		if (sersorrunning==false) {
			mySensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mySensors = mySensorManager.getSensorList(Sensor.TYPE_ORIENTATION);

			mySensorEventListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					// Without a location fix the compass and distance are hidden. Every sensor
					// event checks again, so both appear once a fix arrives.
					if (MyLocationHelper.getMyGeoPoint()!=null) {
						Rotate(event);
						compass.setVisibility(View.VISIBLE);
						distance.setVisibility(View.VISIBLE);
					} else {
						compass.setVisibility(View.INVISIBLE);
						distance.setVisibility(View.INVISIBLE);
					}
					
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {

				}                    
			};           
        }  //end checking if sensor manager is running or not

		// Only the first orientation sensor is used. Without one, GONE removes the compass from
		// the layout.
		if(mySensors.size() > 0) { //if there are more than 0 sensors in the List          
			//Then register listener with the 1st orientation sensor
			mySensorManager.registerListener(mySensorEventListener, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			sersorrunning = true;
		} else {
			Toast.makeText(this, "No ORIENTATION Sensor", Toast.LENGTH_LONG).show();
		    compass.setVisibility(View.GONE);
		    sersorrunning = false;
		}
		
		title_azs=(TextView)findViewById(R.id.title_azs);
		address=(TextView)findViewById(R.id.address);
		region=(TextView)findViewById(R.id.region);
		quality=(TextView)findViewById(R.id.quality_text);
		

		//opening the site
		go_to_site_click = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String url = "http://fuel-portal.example/gas_afs/"+getIntent().getStringExtra("id")+".html";
				// The view tagged rait opens the page at its comments anchor; any other view opens
				// the plain page.
				if (v.getTag().equals("rait")) {
						url+="#comments";
				}
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.setData(Uri.parse(url));
				startActivity(i);
				
			}
		};
			
		// Computed once here, so the label is not refreshed as the device moves.
		distance.setText(GetDistance(getIntent().getStringExtra("dlon"),getIntent().getStringExtra("dlat")));
		more_info=(Button)findViewById(R.id.more_info);
		
		more_info.setOnClickListener(go_to_site_click);
		
		//opening gmap and landing the route to the gas station
		track=(Button)findViewById(R.id.track);
		track.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Builds a Google Maps directions request from the current fix to the
					// station's dlat and dlon.
					Intent i = new Intent(android.content.Intent.ACTION_VIEW, 
										  Uri.parse("http://maps.google.com/maps?saddr="+
													MyLocationHelper.getMyGeoPoint().getLatitudeE6()/1e6+","+MyLocationHelper.getMyGeoPoint().getLongitudeE6()/1e6+
													"&daddr="+getIntent().getStringExtra("dlat")+","+getIntent().getStringExtra("dlon")));
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);
					} catch (java.lang.NullPointerException e) {
						// No fix yet: getMyGeoPoint is null, so a toast reports that GPS is
						// loading.
						Toast.makeText(GasDetail.this, getResources().getString(R.string.loading_gps), 250).show();
					}
				
			}
		});
		
		//toggling the station in the favourites table
		favorite=(Button)findViewById(R.id.favorite);
		favorite.setOnClickListener(new OnClickListener() {
			
			
	
			@Override
			public void onClick(View v) {
				ContentValues cv = new ContentValues();
				Drawable drawable = null;
				synchronized (GasDetail.this) {
					ChangeFavouriteState(cv, drawable);
				}
			}



			/**Change favourite state
			 * @param cv my content values
			 * @param drawable variable to store on favourite state
			 * */
			private void ChangeFavouriteState(ContentValues cv,Drawable drawable) {
				// Flag, icon and table change together so they stay in step.
				if (flag_favorite==false) {
					drawable= getResources().getDrawable(R.drawable.fav_on);
					flag_favorite=true;
					favorite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					// Columns are read from the gas row by position, so this mapping depends on
					// the gas table's column order. The favourite row keeps the station's own id.
					Cursor t = db.query("gas", null, "_id = ?", new String[] {getIntent().getStringExtra("id")}, null, null, null);
					t.moveToFirst();
					
					
					cv.put("address", t.getString(5));
					cv.put("brand_id",t.getString(2));
					
					cv.put("city_id", t.getString(4));
					cv.put("image_big", t.getString(11));
					cv.put("image_small", t.getString(10));
					cv.put("latitude",t.getString(7));//lat
					cv.put("longitude", t.getString(8));//lon
					cv.put("quality", t.getString(6));// quality
					cv.put("region_id", t.getString(3));
					cv.put("title", t.getString(1));
					cv.put("zoom", t.getString(9));	
					cv.put("_id", getIntent().getStringExtra("id"));
					t.close();
					db.insert("favourite", null, cv);
				} else {
					drawable = getResources().getDrawable(R.drawable.fav_off);
					flag_favorite=false;
					favorite.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
					// Removes the row by the same id that was inserted, so repeated toggles never
					// leave duplicates behind.
					db.delete("favourite", "_id = ?", new String[] {getIntent().getStringExtra("id")});
					
				}
			}
		});
		
		//writing comments
		rait=(Button)findViewById(R.id.rait);
		rait.setOnClickListener(go_to_site_click);
		
		/*choosing the ids of ImageViews from XML-layout 
		 * to work with it in the future
		 * */
		im_big = (ImageView)findViewById(R.id.im_big);
		im_logo = (ImageView)findViewById(R.id.im_logo);
		im_quality = (ImageView)findViewById(R.id.im_quality);

		//setting the title
		title_azs.setText(getIntent().getStringExtra("title_azs")+" - "+getIntent().getStringExtra("title_name"));
		
		//adress
		address.setText(getIntent().getStringExtra("address"));
		
		//get the city and region
		region.setText(GetCity(getIntent().getStringExtra("city"))+", "+GetRegion(getIntent().getStringExtra("region")));
		
		/* set the flag of quality*/
		switch(Integer.valueOf(getIntent().getStringExtra("quality"))) {
		
		case -1:
			quality.setText(getResources().getString(R.string.minus_one));
			quality.setTextColor(Color.WHITE);
			im_quality.setBackgroundResource(R.drawable.red);
		break;
		
		case 0:
			quality.setText(getResources().getString(R.string.zero));
			quality.setTextColor(Color.BLACK);
			im_quality.setBackgroundResource(R.drawable.grey);
		break;
		
		case 1:
			quality.setText(getResources().getString(R.string.one));
			quality.setTextColor(Color.WHITE);
			im_quality.setBackgroundResource(R.drawable.green);
		break;
		
		}
		
		//loading the logotype
		File f = new File(getCacheDir()+File.separator+getIntent().getStringExtra("brand")+".png");
		if(f.exists())
		{
		    BitmapDrawable b = new BitmapDrawable(f.getPath());
		    im_logo.setImageDrawable(b);
		}
				
		//checking the gas station's pic, and if it is not exists then downloading it
		if (!getIntent().getStringExtra("im_big").equals("")) {
			
			// The cache file is named by the MD5 of the image URL. The same URL therefore always
			// maps to the same file, and the viewer below rebuilds that path.
			File f_rest = new File(getCacheDir()+File.separator+new MD5(getIntent().getStringExtra("im_big")).GetMd5()+".jpg");
			if (!f_rest.exists()) {
				// With no cached copy and no network, the photo is hidden.
				if (inet.isNetworkAvailable()) {
					new FetchImageTask() {
	
		            // Runs on the UI thread after the download. It shows the bitmap, then saves it
		            // as a JPEG at quality 90 under the cache name, so later visits read the file
		            // instead.
		            protected void onPostExecute(Bitmap result) {
		                if(result!=null){
		                    im_big.setImageBitmap(result);
		                }
		                else
		                	
		                    im_big.setVisibility(View.GONE);
		                try{
		               
		                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		                result.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		                File f = new File(getCacheDir()+File.separator+new MD5(getIntent().getStringExtra("im_big")).GetMd5()+".jpg");
		                
		                f.createNewFile();
		                FileOutputStream fo = new FileOutputStream(f);
		                fo.write(bytes.toByteArray());
		                fo.close();
		                } catch (java.lang.NullPointerException e) {
		                	e.printStackTrace();
		                } catch (IOException e) {
		                	e.printStackTrace();
		                }
		            }
	
		    	}.execute(getIntent().getStringExtra("im_big"));
				} else {
					im_big.setVisibility(View.GONE);
				}
			} else {
				
				// A cached copy is decoded straight from disk with no network use.
				im_big.setImageBitmap(BitmapFactory.decodeFile(f_rest.getAbsolutePath()));
			}
		} else {
			im_big.setImageBitmap(null);
			im_big.setVisibility(View.GONE);
		}
		
		//view pic in big detail
		im_big.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GasDetail.this,ImageViewer.class);
				// Passes the cache path, derived the same way as when the photo was saved.
				intent.putExtra("pic", getCacheDir()+File.separator+new MD5(getIntent().getStringExtra("im_big")).GetMd5()+".jpg");
				intent.putExtra("title_name",getIntent().getStringExtra("title_name"));
				startActivity(intent);
				
			}
		});
	}

	/**
	 * Getting the gas station's city
	 * 
	 * @param id the id of city
	 * 
	 * */
	private String GetCity(String id) {
		String arr_col[] = {"_id","title"};
		// Returns the title of the first row with this id. The cursor field is overwritten by each
		// lookup, and startManagingCursor hands its lifecycle to the activity.
		cursor = db.query("cities", arr_col, "_id = ?", new String[] {id}, null, null, null);
		startManagingCursor(cursor);
		
		cursor.moveToFirst();
		return cursor.getString(1);
	}
	
	/**
	 * Getting the gas station's region
	 * 
	 * @param id the id of region
	 * 
	 * */
	private String GetRegion(String id) {
		String arr_col[] = {"_id","title"};
		cursor = db.query("regions", arr_col, "_id = ?", new String[] {id}, null, null, null);
		startManagingCursor(cursor);
		
		cursor.moveToFirst();
		return cursor.getString(1);
	}
	
	/**Connecting to server and downloading the gas photo.
	 * 
	 * */
	public class FetchImageTask extends AsyncTask<String, Integer, Bitmap> {
	 
	    @Override
	    protected Bitmap doInBackground(String... urls) {          
	        Bitmap b = null;        
	        try {             
	            // The URL content is cast to an InputStream and decoded. Any IO or URL failure
	            // leaves b null, and that null goes to onPostExecute.
	            URL url = new URL(urls[0]);
	            InputStream in = (InputStream) url.getContent();
	            b = BitmapFactory.decodeStream(in);             
	            in.close();
	        } catch (MalformedURLException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return b;
	    }
	}
	
	@Override
	protected void onStop() {
		
		super.onStop();
		// Stops orientation updates while the screen is not visible.
		mySensorManager.unregisterListener(mySensorEventListener);
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// Takes orientation updates again, as onCreate did, when the screen comes back.
		if(mySensors.size() > 0)
			mySensorManager.registerListener(mySensorEventListener, mySensors.get(0), SensorManager.SENSOR_DELAY_NORMAL);
	}
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Closes the handle shared by every query in this activity.
		db.close();
	}
	
}
