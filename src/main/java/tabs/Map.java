/*
 * Shows fuel stations from the SQLite "gas" table as markers on a Google map, in one of two modes
 * picked by the "show_on_map" intent extra. Without it, the map centres on a fixed point and
 * starts location tracking. A background thread waits until the first location fix clears
 * wait_refresh, then loads up to 20 stations inside the visible area, and the map reloads them
 * each time a touch is released. With the extra, only the listed station ids are plotted and
 * zoomed to, and the transparent tr_view can return a tapped screen position to the caller.
 * InitMap must run before RefreshOverlays or ShowOnMap, because it sets mapView, mapOverlays and
 * the static controller that the nested listener also uses.
 */
package tabs;

import lorrerel.android.autovisio.AutovisioActivity;
import lorrerel.android.autovisio.Constants;
import lorrerel.android.autovisio.MyMapView;
import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.db.DBOpenHelper;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import gps.MyLocationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import map_overlay.CustomItemizedOverlay;
import map_overlay.CustomOverlayItem;

/**
*
* Map class is used to represent main activity for searching gas stations in area arround you
*
*/
public class Map extends MapActivity {
	
	/**
	 * Static flag that the loader thread started in onCreate polls every 100 ms;
	 * MyLocationListener.onLocationChanged sets it to false. Nothing in this class sets it back to
	 * true, so once it is cleared it stays cleared for the life of the process, and a later
	 * onCreate loads stations at once. Volatile, so the loader sees the listener's write.
	 */
	public static volatile boolean wait_refresh=true;
	/**
	 * The loader thread started in onCreate; onDestroy interrupts it, which ends its wait.
	 */
	Thread loader;
	
	MyLocationOverlay myLocOverlay;
	/**
	 * Static so that the static MyLocationListener and AnimateToLocation can move the map; it is
	 * assigned in InitMap and again in onResume, and AnimateToLocation catches the
	 * NullPointerException raised while it is still unset.
	 */
	private static MapController mMapController;
	/**
	 * Points at the overlay made for the last marker added, because every marker gets its own
	 * overlay instance; hideAllBalloons is only ever called on this one.
	 */
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay;
	CustomItemizedOverlay<CustomOverlayItem> itemizedOverlay2;
	Cursor cursor;
	/**
	 * True while the street style is shown; the switch button passes it to setSatellite and then
	 * flips it.
	 */
	boolean is_street_view=true;
	List<Overlay> mapOverlays;
	Drawable icon_fuel_good,icon_fuel_bad;
	private MyMapView mapView;
	/**
	 * Static so that MyLocationListener can push each new fix into it through setMyGeoPoint.
	 */
	private static MyLocationHelper mLocationHelper;
	Handler mHandler;
	private Button bt_change_view;
	View tr_view;
	
	/**
	 * Typed Object so it can hold the boxed Integer 0 at start and later the boxed Float from
	 * MotionEvent.getX; toString then gives "0" before any touch, or a value such as "123.5".
	 */
	protected Object touchX=0;
	protected Object touchY=0;
	    
	static GeoPoint myGeoPoint=null;
	
	/**
	 * Created on every onCreate and shared statically; db below is its readable database, and
	 * every station query goes through it.
	 */
	public static DBOpenHelper dbHelper;
	public static Cursor cursorTemp;
	
	
	public static SQLiteDatabase db;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	 super.onConfigurationChanged(newConfig);
    	 try{
    		 // The locale field is never assigned here, so Locale.setDefault gets null and throws
    		 // NullPointerException; the catch then applies Constants.lang to the configuration
    		 // instead.
    		 newConfig.locale = locale;
    		 Locale.setDefault(locale);
    		 getBaseContext().getResources().updateConfiguration ( newConfig, getBaseContext().getResources().getDisplayMetrics() );
    	}catch(NullPointerException e){
    		 newConfig.locale = new Locale (Constants.lang);
    		 Locale.setDefault (new Locale (Constants.lang) );
    		 getBaseContext().getResources().updateConfiguration ( newConfig, getBaseContext().getResources().getDisplayMetrics() );
    	}
    }
    
    private Locale locale = null;

    
    @Override
    protected void onResume() {
    	super.onResume();
    	try{
    		itemizedOverlay.hideAllBalloons();
    		// A missing extra makes getStringArrayListExtra return null, and isEmpty then throws.
    		// On the first resume itemizedOverlay is also still null unless ShowOnMap ran. Either
    		// way the catch sets the plain map title.
    		if(!this.getIntent().getStringArrayListExtra("show_on_map").isEmpty()){
    			setTitle(getResources().getString(R.string.azs_on_map));
    		} else{
    			setTitle(getResources().getString(R.string.azs_map));
   		 	}
    	}catch(NullPointerException e){
    		setTitle(getResources().getString(R.string.azs_map));
   		}
    	
    	// Normal mode rebuilds the map references on every resume; list mode only swaps the touch
    	// handler.
    	if(this.getIntent().getStringArrayListExtra("show_on_map")==null){
    		new Thread(new Runnable() {
   		 	public void run() {
   		 			try {
   		 				// Waits 700 ms before rebuilding; the rebuild itself is posted back to the
   		 				// UI thread through mHandler, since views and overlays must not be touched
   		 				// from this worker thread.
   		 				Thread.sleep(700);
   		 			} catch (InterruptedException e) {
   		 				e.printStackTrace();
   		 			}
   		 		mHandler.post(new Runnable() {
   		 		    public void run() {
   		 		    	mapView = (MyMapView)findViewById(R.id.mapView);
   		 		    	mapOverlays = mapView.getOverlays();		    	        	
   		 		    	mMapController = mapView.getController();
   		 		    	InitMyCurrentLocation();
   		 		    	// refresh map token addresses  		 		    	  		 		    		   		 		        
   		 		    	try {
   		 					RefreshOverlays();
   		 				} catch (SQLiteException e) {
   		 					e.printStackTrace();
   		 				}
   		 		    	  		 		    	
   		 		    }
   		 		});	    			
   		 		}
   		 		}).start();
   		 	}
    	else{
    		// Replaces the InitMap listener, because a view keeps only one touch listener; in list
    		// mode a touch now just closes balloons and no longer reloads stations by area.
    		mapView.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					try{
						itemizedOverlay.hideAllBalloons();
					}
					catch(NullPointerException e){e.printStackTrace();}
					// Returning false leaves the event to the map, so panning and zooming still
					// work.
					return false;
				}
			});
    	}
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {	
        super.onCreate(savedInstanceState);		            
        
        AutovisioActivity.mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        
       Configuration config = getBaseContext().getResources().getConfiguration();

       // Reads the "locale" preference, defaulting to "ru", and rewrites the resource
       // configuration only when it differs from the current language. This runs before
       // setContentView so that the layout inflates with the chosen strings.
       String languageToLoad = AutovisioActivity.mPrefs.getString("locale", "ru"); 
       if (! config.locale.getLanguage().equals(languageToLoad))  {
              Locale locale = new Locale(languageToLoad); 
              Locale.setDefault(locale);
              config.locale = locale;
              getBaseContext().getResources().updateConfiguration(config, 
                           getBaseContext().getResources().getDisplayMetrics());
       }
       
        setContentView(R.layout.tab_map);  
              
        // The helper and database are static and shared with anything else that reads Map.db.
        dbHelper = new DBOpenHelper(this);		
		db=dbHelper.getReadableDatabase();
		
		// Markers images source
		icon_fuel_good=getResources().getDrawable(R.drawable.ico_fuel_good);
		icon_fuel_bad=getResources().getDrawable(R.drawable.ico_fuel_bad);	
		
		// handler is used for running code in this UI thread
		mHandler = new Handler();
		
		// tr_view is the transparent screen overlay used for choosing locations and returning coordinates to activity from which it is called
		tr_view=findViewById(R.id.tr_view);
		
		// catching clicks for tr_view
		tr_view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ACTION DOWN is used to save X,Y position
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					touchX=event.getX();
					touchY=event.getY();
				}
				// Returning false lets the same gesture go on to the click listener below, which
				// sends the stored coordinates.
				return false;
			}
		});
		tr_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// on click passing X,Y position and closing this activity
				Intent returnIntent = new Intent();
				// Coordinates travel as strings of screen pixels relative to tr_view, not map
				// coordinates.
				returnIntent.putExtra("x", touchX.toString());
				returnIntent.putExtra("y", touchY.toString());
				
				// Result code 5 together with the x and y extras is what the calling activity
				// receives.
				setResult(5, returnIntent);
				finish();
				
			}
		});
		                
         
// === === === INIT MAP === === ===
        
          InitMap();   
          
          // === === === DYNAMICALY FILLING CABINET WITH STATIONS === === ===
         if(this.getIntent().getStringArrayListExtra("show_on_map")==null){
         // The picking overlay is only used in list mode, so it is hidden here.
         tr_view.setVisibility(View.GONE);
         	// thread for dynamicaly loading database records and displaying them as overlays on the map
         	// with restrictions that condition till onLocationChange will be invoked we wait
         	loader = new Thread(new Runnable() {
	   		 	public void run() {	   		 		
	   		 		try {
	   		 			// Busy-waits on the static flag; an interrupt (onDestroy) ends the thread.
	   		 			while(wait_refresh)
	   		 			{
	   		 				Thread.sleep(100);	   		 				    		 					   		 				    		 			
	   		 			}
	   		 			
	   		 		} catch (InterruptedException e) {
	   		 					return;
	   		 			}
	
	   		 			// RefreshOverlays reads the view projection and changes overlays, so it is
	   		 			// posted to the UI thread.
	   		 			mHandler.post(new Runnable() {
		   		 		    public void run() {		   					
		   		 		    	try {
			   		 		    		RefreshOverlays(); 
			   		 				} catch (SQLiteException e) {
		   		 					e.printStackTrace();
		   		 				}
		   		 		    	
		   		 		    }
		   		 		});	    			
	   		 		}
		   		 	});
		   		 	loader.start();
		   		 					
	 		
         }
         	// === === === AZS_ON_MAP () === === ===
         	else
         	{         		
         		// if show_on_map parameter is not null - display AZS on map from id's list
         		if(!this.getIntent().getStringArrayListExtra("show_on_map").isEmpty()){
         			// Shown by default in list mode, then hidden again when from_detail is true,
         			// so only callers without that flag can pick a point.
         			tr_view.setVisibility(View.VISIBLE);
         			
         			// from_detail parameter mean that activity is called from azs detail and we need to hide add button layout
         			if(this.getIntent().getBooleanExtra("from_detail", false))
         				tr_view.setVisibility(View.GONE);
         			// Runs after InitMap, which is required because ShowOnMap uses mapOverlays,
         			// mapView and the static controller.
         			ShowOnMap(this.getIntent().getStringArrayListExtra("show_on_map"));
         			         			
         			setTitle(getResources().getString(R.string.azs_on_map));
         		}
         	}
   		 	         
     }
      
      /**
       * Show AZS on map
       */
      public void ShowOnMap(ArrayList<String> id)
      {
    	  // Keeps the position of the most recent station parsed, which is where the map is
    	  // animated to.
    	  GeoPoint point=null;
    	  
    	  try{
    		  // clear all overlays (before azs adding)
				for(int i=1;i<mapOverlays.size()-1;i++)
					 mapOverlays.remove(i);				
    	  }
    	  catch(NullPointerException e){e.printStackTrace();}
    	  catch(IndexOutOfBoundsException e){e.printStackTrace();}
    	  
    	  // filling cabinet
    	  String[] arr_col = { "latitude", // 0
					 "longitude", // 1
					 "quality", // 2
					 "brand_id", // 3
					 "title", // 4
					 "address", // 5
					 "region_id", // 6
					 "city_id", // 7
					 "image_big", // 8
					 "_id", // 9
					 "zoom"}; // 10
    	  // Runs one query per id, with the id bound as a selection argument. After each row the
    	  // map animates to that station at a zoom of 21 minus the row's zoom column when more
    	  // than one station marker is present, and 23 minus it otherwise. For example, a zoom
    	  // value of 5 gives 16 or 18.
    	  for(int i=0;i<id.size();i++){
			
			// making query with azs id condition
			cursor = db.query("gas", arr_col, "_id" + " = ?", new String[] { id.get(i) }, null, null, null);
			// Hands the cursor to the activity so it is deactivated and requeried with the
			// activity lifecycle; the cursor field is overwritten on each pass.
			startManagingCursor(cursor);
				 
				 try{
					 // === === === DI LOGIC (don't touch please!!!) === === ===
					 cursor.moveToFirst();							
					 // A quality value of "-1" picks the bad-fuel icon; any other value picks the
					 // good one.
					 if(cursor.getString(2).equals("-1")) 
						 itemizedOverlay= new CustomItemizedOverlay<CustomOverlayItem>(icon_fuel_bad,mapView);
					 else
						 itemizedOverlay= new CustomItemizedOverlay<CustomOverlayItem>(icon_fuel_good,mapView);		
										 
						 // Coordinates are stored as decimal text and scaled by 1E6 to integer
						 // micro-degrees, for example 30.5 becomes 30500000.
						 point = new GeoPoint((int)(Double.valueOf(cursor.getString(1))*1E6),
								(int)(Double.valueOf(cursor.getString(0))*1E6));		 
						 CustomOverlayItem overlayItem = new CustomOverlayItem(point,
								 cursor.getString(4),
								 cursor.getString(5),
								 cursor.getString(3),
								 cursor.getString(8),
								 cursor.getString(6),
								 cursor.getString(7),
								 cursor.getString(2),
								 cursor.getString(9));								 								 
									 
						 itemizedOverlay.addOverlay(overlayItem);
						 cursor.moveToNext();
						 // Raises the balloon 15 pixels above the marker point.
						 itemizedOverlay.setBalloonBottomOffset(15);
						 mapOverlays.add(itemizedOverlay);							
							
				 }catch (Exception e) {
					 // Any failure here skips this station's marker but still reaches the zoom
					 // step below.
					 e.printStackTrace();
					}
					// === === === DI LOGIC END (don't touch please!!!) === === ===		
						
					cursor.moveToFirst();
					
					// if we have more than one element we animate to location with lower zoom
				 // in case of one azs animate to location with highest zoom; the list also holds the
				 // my-location overlay
				 if(mapOverlays.size()>2)
					AnimateToLocation(point,21-Integer.valueOf(cursor.getString(10)));
				 else
					 AnimateToLocation(point,23-Integer.valueOf(cursor.getString(10)));
	      }
      }
      
      /**
       * Initialize my current location overlay
       */
      public void InitMyCurrentLocation()
      {
   		 try{
   			 // Constructing the helper starts location updates; the exceptions listed are only
   			 // logged, so tracking can silently fail to start.
   			 mLocationHelper= new MyLocationHelper(this);
   		 }
   		 catch(IllegalArgumentException e){
   			 e.printStackTrace();
   		 }
   		 catch(NullPointerException e){e.printStackTrace();}
   		  		   		 
  		 
      }
      
      /**
       * Animate to some specific geo point
       * @param centerGeoPoint GeoPoint object
       * @param zoom Zoom level
       */
      public static void AnimateToLocation(GeoPoint centerGeoPoint,int zoom)
      {
    		  try{
    		  // Centres first and then applies the zoom, both through the static controller.
    		  mMapController.animateTo(centerGeoPoint);
    		  mMapController.setZoom(zoom);
    		  }catch(NullPointerException e){e.printStackTrace();}
      }
      
     
      // OVERRIDED BACK BUTTON PROCESSING
      /**
       * {@inheritDoc}
       */
      @Override
      public void onBackPressed() {
        // Constants.previous_tab records the tab to go back to; it is reset to 0 after use, so a
        // second back press closes the activity. A "show on map" map outside the tab host closes.
        if (Constants.previous_tab != 0 && isChild()) {
          AutovisioActivity.tabHost.setCurrentTab(Constants.previous_tab);
          Constants.previous_tab = 0;
        } else {    	  
          finish();
        }
      }
      
      
      /**
       * Initialize map overlay
       */
      private void InitMap()
      {
    	  // Must run before any overlay work, because it assigns mapView, mapOverlays and
    	  // mMapController.
    	  mapView = (MyMapView) findViewById(R.id.mapView);
    	     	  
    	  
          mapOverlays = mapView.getOverlays();
          myLocOverlay = new MyLocationOverlay(this, mapView);
  		
          // calculating visible AZS on new user location (caused by user interaction)
          mapView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try{
					// Reloads stations for the new visible area only when the finger lifts, not on
					// every move event.
					if(event.getAction()==MotionEvent.ACTION_UP){
						try {
		     				RefreshOverlays();
		     			} catch (SQLiteException e) {
		     				e.printStackTrace();
		     			}
					}
					itemizedOverlay.hideAllBalloons();
				}
				catch(NullPointerException e){e.printStackTrace();}
		
				return false;
			}
		});
          
          // === === === ZOOM CONTROL === === ===         
          mapView.setSatellite(false);
          // ZOOM CONTROLS FOR ANDROID >= 2.1
          if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR_MR1) {
              // Build.VERSION.SDK is a string, so it is parsed. Built-in zoom buttons are shown
              // only on devices without multitouch, where pinch zoom is not available.
              boolean hasMultitouch = mapView.getContext().getPackageManager()
                      .hasSystemFeature("android.hardware.touchscreen.multitouch");
              mapView.setBuiltInZoomControls(!hasMultitouch);
          }
          // === === === === === === === === === === ===
                    
          // === === === MY LOCATION UPDATE === === ===
          mMapController = mapView.getController();          
         
    	  // The location overlay is added after the controller is set, so it sits near the start
    	  // of mapOverlays, before station overlays appended later.
    	  myLocOverlay.enableMyLocation();
    	  myLocOverlay.enableCompass();
          mapView.getOverlays().add(myLocOverlay);   
          // === === === === === === === === === === ===
          
          // === === === SWAPING MAP VIEWS === === ===
          bt_change_view=(Button)findViewById(R.id.bt_change_view);
          
          bt_change_view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing the current flag before flipping it moves from street to satellite and
				// back; the label shows the style the next press will switch to.
				mapView.setSatellite(is_street_view);
				
				if(is_street_view)
				bt_change_view.setText(getResources().getString(R.string.map));				
				else
				bt_change_view.setText(getResources().getString(R.string.map_style));		
				
				is_street_view=!is_street_view;			
			}
		});
          // === === === === === === === === === === ===
          
          // === === === ANIMATE TO UKRAINE AT APP START === === ===
          if(this.getIntent().getStringArrayListExtra("show_on_map")==null){
 	         // Normal mode only: it starts from the country-wide view and begins location
 	         // tracking, whose first fix releases the loader thread.
 	         AnimateToUkraine();
 	         InitMyCurrentLocation();}
          // === === === === === === === === === === ===
                
      }
        
      /**
       * Global view to Ukraine
       */
      private void AnimateToUkraine()
      {    	        	  
    	  String[] coordinates = {"48.385442","31.157227"};     
          String lattit = coordinates[0];
          String longit = coordinates[1];
          double lattitude = Double.parseDouble(lattit);
          double longtitude = Double.parseDouble(longit);
                  
          // Scales to micro-degrees, for example 48.385442 becomes 48385442.
          GeoPoint p = new GeoPoint( (int) (lattitude * 1E6), (int) (longtitude * 1E6));
          mMapController.setCenter(p);
          
          // Zoom level 6 shows the whole country before any fix arrives.
          mMapController.setZoom(6);     
      }
      
      /**
       * Refresh overlays depending on screen region
       */
      private void RefreshOverlays()
      {
    	// Drops station overlays left from the previous refresh before new ones are added; the
    	// exceptions raised by a null list or changing indices are only logged.
    	try{
    		// clear all overlays (before azs adding)
			for(int i=mapOverlays.size()-1;i>=1;i--)
				 mapOverlays.remove(i);	
    	}
    	catch(NullPointerException e){e.printStackTrace();}
    	catch(IndexOutOfBoundsException e){e.printStackTrace();}
  		// calculating top screen geopoint and bottom screen geopoint
      	Log.d("TOUCH","detected touch event");	
     	 // The projection turns the screen's top-left and bottom-right pixels into map points,
     	 // which bound the database query below.
     	 GeoPoint top_p=mapView.getProjection().fromPixels(0, 0);
   		 GeoPoint bootom_p=mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
     	         		 		 		 		
     		 		 		 
     		 // filling cabinet
             String[] arr_col = {"latitude",		//0
     				 "longitude",	//1
     				 "quality",		//2
     				 "brand_id",	//3
     				 "title",		//4
     				 "address",		//5
     				 "region_id",	//6
     				 "city_id",		//7
     				 "image_big",	//8
     				 "_id"};		//9
     			
        		 
     		 // querying table with requested columns, latitude and longitude is separated into 4 intervals cause we calculated top and bottom point of the screen
     		 cursor = db.query("gas", arr_col, ("latitude" + " > " + top_p.getLongitudeE6()/1e6 + " AND "+
     				 "longitude" + " < " + top_p.getLatitudeE6()/1e6+" AND "+
     				 "latitude" + " < " + bootom_p.getLongitudeE6()/1e6+" AND "+
     				 "longitude" + " > " + bootom_p.getLatitudeE6()/1e6)
     				, null, null, null, null);
    		 startManagingCursor(cursor);		 		 		 		
     		 
     		 		 		 		 	
     		 	try{
     				// === === === AZS FILLED INTO CABINET PRINTING ON THE MAP (don't touch please!!!) === === ===					
     				cursor.moveToFirst();						
     		     	// Caps the markers at 20 per refresh and walks the cursor one row per marker.
     		     	for(int i=0;i<cursor.getCount() && i<20;i++){
     		     			
     		     						 
     		     		if(cursor.getString(2).equals("-1")){ 
     		     			//bad marker  
     		     			itemizedOverlay= new CustomItemizedOverlay<CustomOverlayItem>(icon_fuel_bad,mapView);
     		     		}
     		     		else {
     		     			//good marker    	    		
     		     			itemizedOverlay= new CustomItemizedOverlay<CustomOverlayItem>(icon_fuel_good,mapView);	   	    		 
     		     		}
     		     			GeoPoint point = new GeoPoint((int)(Double.valueOf(cursor.getString(1))*1E6),
     										(int)(Double.valueOf(cursor.getString(0))*1E6));		 
     									CustomOverlayItem overlayItem = new CustomOverlayItem(point,
     										cursor.getString(4),
     										cursor.getString(5),
     										cursor.getString(3),
     										cursor.getString(8),
     										cursor.getString(6),
     										cursor.getString(7),
     										cursor.getString(2),
     										cursor.getString(9)										
     										);								 								 
     										 
     									itemizedOverlay.addOverlay(overlayItem);
     									// Moving to the next row inside the loop is what pairs
     									// iteration i with row i.
     									cursor.moveToNext();
     									itemizedOverlay.setBalloonBottomOffset(15);
     		     						mapOverlays.add(itemizedOverlay);							
     		     				}
     		     						
     														 
     		     			}catch (Exception e) {
     							// One bad row ends the loop, so the remaining rows get no markers.
     							e.printStackTrace();
     							}
    	  // === === === ENDLOGIC (don't touch please!!!) === === ===
    	 
      }
      
      /**
       * CallBack required by MapActivity class for routing of overlays
       * 
       * @return false
       */
      @Override
      protected boolean isRouteDisplayed() {
          // No route is drawn, which MapActivity requires the activity to report.
          return false;
      }
      
      /**
       * Overriding search activation
       * 
       * @return false and switching sub tab
       */
      @Override
      public boolean onSearchRequested() {
      	// search from tab map
      	AutovisioActivity.tabHost.setCurrentTab(1);
      	// Switches to tab 1 and returns false, so the system search dialog does not open.
      	return false;      	
      }

      /**
       * {@inheritDoc}
       */
      @Override
      protected void onDestroy() {
      	// Stops compass, location overlay and helper updates when the activity goes away.
      	super.onDestroy();
      	// disabling compass
      	 DisableGps();
      	 if(loader!=null) loader.interrupt();
      }
      
      /**
       * Disable compass updates
       */
      public void DisableGps(){
    	  myLocOverlay.disableCompass();
    	  myLocOverlay.disableMyLocation();
    	  // Static call, so it acts on the shared helper rather than on an instance held by this
    	  // activity.
    	  MyLocationHelper.StopListen();

      }
      
           
  	/** Menu */
  	/**
  	 * {@inheritDoc}
  	 */
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		MenuInflater inflater = getMenuInflater();
  		// Loads R.menu.menu; only the two items handled below do anything here.
  		inflater.inflate(R.menu.menu, menu);
  		return true;
  	}
  	/**
  	 * {@inheritDoc}
  	 */
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		switch (item.getItemId()) {
  		case R.id.menu_my_location:
  			// Jumps to the last fix at zoom 15 only once the helper has one; otherwise nothing
  			// happens.
  			if(MyLocationHelper.getMyGeoPoint()!=null)
  				AnimateToLocation(MyLocationHelper.getMyGeoPoint(),15);
  			break;
  		case R.id.menu_compass:
  			// Toggles the compass on the location overlay each time the item is chosen.
  			if(!myLocOverlay.isCompassEnabled())
  				myLocOverlay.enableCompass();	
  			else
  				myLocOverlay.disableCompass();
  			break;
  		
  	}
  		// Every item still goes to the superclass, so unhandled items keep their default
  		// behaviour.
  		return super.onOptionsItemSelected(item);
  }
  	/**
  	 * my location helper class is used for updating myGeoPoint
  	 */
  	public static class MyLocationListener implements LocationListener
  	{
  		@Override
  		public void onLocationChanged(Location argLocation)
  		{
  			// Every fix recentres the map at zoom 15, stores the point in the helper and clears
  			// wait_refresh, which releases the loader thread started in onCreate. The static
  			// controller and helper must already be set, or this throws.
  			myGeoPoint = new GeoPoint((int)(argLocation.getLatitude()*1E6), (int)(argLocation.getLongitude()*1E6) );
  			mMapController.setCenter(myGeoPoint);
  			mMapController.setZoom(15);
  			mLocationHelper.setMyGeoPoint(myGeoPoint);
  			wait_refresh=false;
  			
  			 GeomagneticField geoField = new GeomagneticField( 
  					Double.valueOf( argLocation.getLatitude() ).floatValue(), 
  					Double.valueOf( argLocation.getLongitude() ).floatValue(), 
  					Double.valueOf( argLocation.getAltitude() ).floatValue(), 
  					System.currentTimeMillis() 
  					);  	  
  			
  			  geoField.getDeclination(); 
  				
  			  geoField.getInclination(); 				
  			
  		}
  		@Override
  		public void onProviderDisabled(String provider) {}
  		@Override
  		public void onProviderEnabled(String provider) {}
  		@Override
  		public void onStatusChanged(String provider, int status, Bundle arg2) {}
  	};
  
	  	  
}
