/*
 * Gets the device position from the best enabled location provider, keeps it as a GeoPoint in
 * static fields, and reverse-geocodes it into static city and region strings that any code can
 * read through the static getters. The constructor registers Map.MyLocationListener for updates,
 * reads the last known fix, then calls SetRegionAndCity, which needs myGeoPoint to be set first.
 * Any failure in that sequence ends in a toast. Because the fields are static, every instance
 * shares one manager, listener and position, and StopListen detaches whichever listener was
 * registered last.
 */
package gps;

import lorrerel.android.autovisio.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.LocationListener;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MyLocationOverlay;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import tabs.Map;

public class MyLocationHelper 
{
	/**
	 * Both strings start empty and keep their last values whenever geocoding finds nothing or
	 * fails.
	 */
	static String region = "";
	static String city = "";
	static LocationManager myLocationManager;
	private static GeoPoint myGeoPoint;
	static LocationListener myLocationListener;
	StringBuilder result = new StringBuilder();
	MyLocationOverlay myLocOverlay;
	Context context;
    private static SharedPreferences mPrefs;


	
	public MyLocationHelper(Context ctx) {
		context = ctx;
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		
	    try 
	    {
	     // Any exception from here on, such as getLastKnownLocation returning null for a provider
	     // with no fix yet, skips the rest and shows the toast.
	     myLocationManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		 myLocationListener = new Map.MyLocationListener(); 
	     
	     Criteria criteria = new Criteria();
	     criteria.setAccuracy(Criteria.NO_REQUIREMENT); 
	     // Updates are requested at most every 500 ms or 200 m, from the best provider that is
	     // enabled; NO_REQUIREMENT lets any accuracy qualify.
	     myLocationManager.requestLocationUpdates(myLocationManager.getBestProvider(criteria, true), 500, 200, myLocationListener);
	     // Degrees are scaled to whole microdegrees and truncated, e.g. latitude 55.755826 becomes
	     // 55755826.
	     myGeoPoint = new GeoPoint(
				 (int) (myLocationManager.getLastKnownLocation(myLocationManager.getBestProvider(criteria, true))
						 .getLatitude() * 1E6), (int) (myLocationManager
						 .getLastKnownLocation(myLocationManager.getBestProvider(criteria, true))
						 .getLongitude() * 1E6));
	     // This runs only when the position above was read, so myGeoPoint is not null here.
	     SetRegionAndCity();
         
         
		} catch (Exception e)
		{
			 // On failure myGeoPoint keeps its previous value, which is null if no earlier
			 // instance succeeded.
			 Toast.makeText(ctx, ctx.getResources().getString(R.string.location_search), 250).show();
		}
	}
	
	public void SetRegionAndCity() 
	{
        
        // result is emptied before each lookup and only ever receives "0", on an IOException.
        result.delete(0, result.length());
        try 
        {
         // The geocoder language comes from the "lang" preference, with "ru" as the default.
         Geocoder gcd = new Geocoder(context, new Locale(mPrefs.getString("lang", "ru")));
         // Microdegrees are divided back to degrees; up to 100 matches are requested, but only the
         // first is used.
         List<Address> addresses = gcd.getFromLocation(
	        		  myGeoPoint.getLatitudeE6() / 1E6,myGeoPoint.getLongitudeE6() / 1E6, 100);
		 // An empty result leaves city and region unchanged.
		 if (addresses.size() > 0)
		 {	
		  Address address = addresses.get(0);
			 try{
			  // city is assigned before the substring so it survives the exception path below.
			  city = address.getLocality();
		      // region is the first word of the admin area; a single-word area is kept whole
		      region = address.getAdminArea().substring(0, address.getAdminArea().indexOf(" "));
			  }   catch (StringIndexOutOfBoundsException e) 
			  		{
			    	     // indexOf returns -1 when there is no space, and substring(0, -1) throws,
			    	     // which lands here; for example, "Moscow Oblast" gives "Moscow" above,
			    	     // while "Moscow" gives "Moscow" here.
			    	     region = address.getAdminArea();
			  		}
		 
		 }
		}   catch (IOException e) 
			{
		      // A network or service failure leaves "0" in result, and city and region keep their
		      // old values.
		      result.delete(0, result.length());
		      result.append("0");
		    }
     }		
  public static String getRegion()
  {
	  return region;
  }
 public static String getCity()
 {
	 return city;
 }
  /**
   * Returns null until a constructor succeeds or setMyGeoPoint is called.
   */
  public static GeoPoint getMyGeoPoint() {
	return myGeoPoint;
  }

  /**
   * Although this is an instance method, it writes the static field shared by all instances and
   * the static getter.
   */
  public void setMyGeoPoint(GeoPoint myGeoPoint) {
	MyLocationHelper.myGeoPoint = myGeoPoint;
  }  
  

 /**
  * The NullPointerException is swallowed when no constructor ever got as far as setting
  * myLocationManager.
  */
 public static void StopListen()
 {
		 try
		 {
			myLocationManager.removeUpdates(myLocationListener);             
		 }catch (NullPointerException e){}
	
 }
	  
}
