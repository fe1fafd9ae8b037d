/*
 * Binds rows of a station cursor to list items, resolving brand, city and region titles with extra
 * queries on a readable database opened in the constructor. getView moves the shared cursor to the
 * row's position and fills a cached view holder. It then calls Rotate, which reads coordinates at
 * that same cursor position and animates a compass arrow toward the station from the device
 * heading and location. Each row's last arrow angle is kept in angles, so the next animation
 * starts where the previous one ended.
 */
package adapters;

import lorrerel.android.autovisio.R;
import lorrerel.android.autovisio.db.DBOpenHelper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import gps.MyLocationHelper;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Vector;

import utils.MySensorManager;

public class DetailItemAdapter extends SimpleCursorAdapter {

	Context context;
	int layoutResourceId;
	/**
	 * Read by both getView and Rotate; Rotate relies on getView having already moved it to the
	 * row's position.
	 */
	private Cursor data = null;
	/**
	 * End angle of the last arrow animation for each cursor position, used as the start angle of
	 * the next one.
	 */
	Vector<Float> angles;	
	private SQLiteDatabase db;
	private DBOpenHelper dbHelper;
	private Cursor cursorBrandD, cursorGetCity, cursorGetRegion;
	private String city, reg;
	Activity ac;
	RotateAnimation r = null;
	/**
	 * Output buffer for Location.distanceBetween, reused by every GetDistance call; index 0
	 * receives the distance in metres.
	 */
	float results[] = new float[3];
	
	public DetailItemAdapter(Activity ac, Context context, int layoutResourceId, Cursor data, String[] from,
		int[] to) {
		super(context, layoutResourceId, data, from, to);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		this.ac = ac;
		dbHelper = new DBOpenHelper(context);
		// Shared by the brand, city and region lookups that getView runs for each row.
		db = dbHelper.getReadableDatabase();
		angles = new Vector<Float>();
		// Seeds one start angle per cursor row so Rotate can read angles.get(pos) for any position;
		// rows added to the cursor later get no seed.
		for (int i = 0; i < data.getCount(); i++) {
			angles.add(-MySensorManager.angle);
		}
	}
	
	/**
	 * Keeps a row's child views in the row's tag so a recycled row skips findViewById.
	 */
	static class DetailItemHolder {
		ImageView imgIcon;
		ImageView compass;
		TextView title_name;
		TextView title_azs;
		TextView address;
		TextView region;
		TextView quality;
		TextView distance;
		Double lat, lon;
		String id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		DetailItemHolder holder = null;

		if (row == null) {
			// The cast requires the context passed to the constructor to be an Activity.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, null);
			
			holder = new DetailItemHolder();
			holder.imgIcon = (ImageView) row.findViewById(R.id.det_logo);
			holder.title_name = (TextView) row.findViewById(R.id.det_title_name);
			holder.title_azs = (TextView) row.findViewById(R.id.det_title_azs);
			holder.address = (TextView) row.findViewById(R.id.det_address);
			holder.region = (TextView) row.findViewById(R.id.det_region);
			holder.quality = (TextView) row.findViewById(R.id.det_quality);
			holder.distance = (TextView) row.findViewById(R.id.det_distance);
			holder.compass = (ImageView) row.findViewById(R.id.im_direction);
			
			row.setTag(holder);
		} 
		else {
			holder = (DetailItemHolder) row.getTag();
		}
		
		// Columns read below: 0 id, 1 name, 2 brand id, 3 region id, 4 city id, 5 address, 6
		// quality, 7 and 8 coordinates. An empty cursor shows the no_azs_krit message and hides
		// the other views.
		if ( data.getCount()>0 ){
			data.moveToPosition(position);
			holder.title_name.setText(data.getString(1));
			String selectQuery = "SELECT title FROM brands WHERE _id = " + data.getString(2);
			cursorBrandD = db.rawQuery(selectQuery, null);
			// A brand id with no match leaves moveToFirst false, and getString then throws; the
			// title is then left empty.
			try{
				cursorBrandD.moveToFirst();
				holder.title_azs.setText(cursorBrandD.getString(0) + " -");
			}catch(CursorIndexOutOfBoundsException e) {
				e.printStackTrace();
				holder.title_azs.setText("");
			}
			cursorBrandD.close();
			
			// The logo is the file <brand id>.png in the app cache directory; without it the
			// bundled no-brand image is shown.
			File f = new File(context.getCacheDir() + File.separator + data.getString(2)+".png");
			if (f.exists()){
				BitmapDrawable b = new BitmapDrawable(f.getPath());
				holder.imgIcon.setImageDrawable(b);
				holder.imgIcon.setVisibility(View.VISIBLE);
			}
			else {	
				holder.imgIcon.setImageResource(R.drawable.nobrandlarge);
				holder.imgIcon.setVisibility(View.VISIBLE);
			}
			holder.address.setText(data.getString(5));
			// City comes from column 4 and region from column 3, each resolved to its title by a
			// separate query.
			holder.region.setText(GetCity(data.getString(4)) + ", " + GetRegion(data.getString(3)));
			// The quality column holds -1, 0 or 1, shown as red, gray and green text; any other
			// number leaves the view as it was.
			switch (Integer.valueOf(data.getString(6))) {
			case -1:
					holder.quality.setText(context.getResources().getString(R.string.fuel_tab_quality_minus_one));
					holder.quality.setTextColor(Color.RED);
				break;
				
			case 0:
				holder.quality.setText(context.getResources().getString(R.string.fuel_tab_quality_zero));
				holder.quality.setTextColor(Color.GRAY);
				break;
			
			case 1:
				holder.quality.setText(context.getResources().getString(R.string.fuel_tab_quality_one));
				holder.quality.setTextColor(Color.parseColor("#00CC66"));
				break;

			default:
				break;
			}
	    	holder.distance.setText(GetDistance(data.getString(7), data.getString(8)));
	    	holder.id = data.getString(0);
	    	// Must run after moveToPosition, since Rotate reads columns 7 and 8 at the cursor's
	    	// current row.
	    	Rotate(position, MySensorManager.angle, holder);
		}
		else {
			holder.title_name.setVisibility(View.GONE);
			holder.title_azs.setText(context.getResources().getString(R.string.no_azs_krit));
			holder.imgIcon.setVisibility(View.GONE);
			holder.address.setVisibility(View.GONE);
			holder.region.setVisibility(View.GONE);
			holder.quality.setVisibility(View.GONE);
			holder.distance.setVisibility(View.GONE);
			holder.compass.setVisibility(View.GONE);
		}
		return row;
	}
	
	/**
	 * ang is the device heading, and -1 means no reading, which hides the arrow.
	 */
	public void Rotate(int pos, float ang, DetailItemHolder holder){
		if (ang!=-1){
			try{
			// Column 8 is compared with the device latitude and column 7 with the device
			// longitude; the E6 values are divided by 1E6 to get degrees.
			float dlon = (float)(Float.valueOf(data.getString(8)) - MyLocationHelper.getMyGeoPoint().getLatitudeE6()/1E6);
			float dlat = (float)(Float.valueOf(data.getString(7)) - MyLocationHelper.getMyGeoPoint().getLongitudeE6()/1E6);
			// atan2 of the longitude difference over the latitude difference gives a bearing in
			// radians from north toward east; a station due east gives pi/2.
			float point_angle = (float)Math.atan2(dlat, dlon);
			// The constant converts radians to degrees, and the arrow gets bearing minus heading:
			// heading 30 and bearing 90 give arrow_angle -60, so the arrow rotates to 60.
			float arrow_angle = (float)(ang+(-point_angle*57.29577951308232));
			// The arrow turns from the angle the row drew last, which is then replaced by this one.
			r = new RotateAnimation(angles.get(pos), -arrow_angle, Animation.ABSOLUTE, 10.0f, Animation.ABSOLUTE, 10.0f);
			angles.set(pos, -arrow_angle);
			// The rotation pivots on the fixed point 10,10 pixels into the view. The half-second
			// turn keeps its end state through setFillAfter.
			r.setDuration(500);
			r.setRepeatCount(0);
			r.setFillAfter(true);
			holder.compass.startAnimation(r);
			holder.compass.setVisibility(View.VISIBLE);
			}catch(StaleDataException e){
				e.printStackTrace();
				holder.compass.setVisibility(View.GONE);
			}catch(CursorIndexOutOfBoundsException e){
				e.printStackTrace();
				holder.compass.setVisibility(View.GONE);
			}catch(NullPointerException e){
				e.printStackTrace();
				holder.compass.setVisibility(View.GONE);
			}
		}
		else{
			holder.compass.setVisibility(View.GONE);
		}
	}
	/**
	 * Returns the distance from the device to the point in kilometres, rounded up to one decimal:
	 * 1234 m gives 1.234, then 1.3 and the text 1.3km. A NullPointerException yields 0 with no
	 * unit.
	 */
	private String GetDistance(String dlat, String dlon){
		
		String s = "0";
		try{
		// The argument order makes dlon the target latitude and dlat the target longitude.
		Location.distanceBetween(MyLocationHelper.getMyGeoPoint().getLatitudeE6()/1E6, MyLocationHelper.getMyGeoPoint().getLongitudeE6()/1E6, Double.valueOf(dlon), Double.valueOf(dlat), results);
		s = String.valueOf(new BigDecimal(results[0]/1000).setScale(1,RoundingMode.UP).doubleValue()) + "km";
		}catch(NullPointerException e){}
		return s;		
	}
	
	/**
	 * Returns the title (column 1) of the city whose _id matches and also stores it in the city
	 * field. An id with no row makes getString throw, and nothing here catches it.
	 */
	private String GetCity(String id){
		
		String arr_col[] = new String[] {"_id", "title"};
		cursorGetCity = db.query("cities", arr_col, "_id" + " = " + id, null, null, null, null);
		cursorGetCity.moveToFirst();
		city = cursorGetCity.getString(1);
		cursorGetCity.close();
		return city;
		
	}
	/**
	 * Same lookup as GetCity against the regions table, storing the title in reg.
	 */
	private String GetRegion(String id){
		
		String arr_col[] = new String[] {"_id", "title"};
		cursorGetRegion = db.query("regions", arr_col, "_id" + " = " + id, null, null, null, null);
		cursorGetRegion.moveToFirst();
		reg = cursorGetRegion.getString(1);
		cursorGetRegion.close();
		return reg;
		
	}

}
