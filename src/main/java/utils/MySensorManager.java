/*
 * Listens to the orientation sensor and keeps the latest heading in the static angle. While a
 * location is known, a heading change of more than 2 degrees makes the list adapters of the
 * visible tab redraw. All state is static and shared: the constructor registers the listener, and
 * StopSensor unregisters it and clears sersorrunning.
 */
package utils;

import lorrerel.android.autovisio.AutovisioActivity;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.widget.Toast;

import gps.MyLocationHelper;

import java.util.List;

import tabs.Favorites;
import tabs.Fuel;
import tabs.Raiting;

public class MySensorManager {
	public static SensorManager mySensorManager;
	public static SensorEventListener mySensorEventListener;
	public static List<Sensor> mySensors;
	public static boolean sersorrunning=false;
	public static float angle=0;
	
	
	/**
	 * Tab 1 refreshes Fuel, tab 2 refreshes Favorites and tab 3 refreshes Raiting. Each adapter
	 * may still be null, which is caught so the other adapters still refresh.
	 */
	public static void RefreshAdapter(){
		switch (AutovisioActivity.tabHost.getCurrentTab()) {
		case 1:
			try{ Fuel.search_adapter.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			try{ Fuel.de_adapter.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			try{ Fuel.adapt.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			break;
		case 2:
			try{ Favorites.de_adapter.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			try{ Favorites.adapt.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			break;
		case 3:
			try{ Raiting.search_adapter.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			try{ Raiting.de_adapter.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			try{ Raiting.adapt.notifyDataSetChanged(); }catch(NullPointerException ignored){}
			break;
		default:
			break;
		}
	}
	
 public MySensorManager(Context co) {
	
	 // Builds the manager, sensor list and listener only when the sensor is not already running.
	 if (sersorrunning==false){
		 
		mySensorManager = (SensorManager) co.getSystemService(Context.SENSOR_SERVICE);
		mySensors = mySensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
		
		mySensorEventListener = new SensorEventListener() {
		 
		 public void onSensorChanged(SensorEvent sensorEvent) {
			 if (MyLocationHelper.getMyGeoPoint()!=null){
		
				 // refresh lists only when the heading changed noticeably
				 if (Math.abs(angle-sensorEvent.values[0])>2){
						// With angle at 10, a reading of 13 differs by 3 and triggers a refresh,
						// while 11.5 does not.
						MySensorManager.RefreshAdapter();
						// Stored only here, so the threshold compares with the heading the lists
						// were drawn for, and a slow turn adds up to a refresh.
						angle= sensorEvent.values[0];
				 }
			 }else{
				 // -1 marks that no location was known at the last event.
				 angle=-1;
				 Math.abs(angle-sensorEvent.values[0]);
			 }
		 }
		 public void onAccuracyChanged(Sensor sensor, int i) {}
		 
		};
	 }
	 
	 // With no orientation sensor, a toast is shown and the flag stays false.
	 if (mySensors.size() > 0) {
	 mySensorManager.registerListener(mySensorEventListener,mySensors.get(0),
	 
	SensorManager.SENSOR_DELAY_NORMAL);
	 sersorrunning=true;
	 } else {
	 Toast.makeText(co, "No ORIENTATION Sensor", Toast.LENGTH_LONG).show();
	 sersorrunning=false;
	 }
 }
 
 public static float GetAngle()
 {
	 return angle;
 }
 public static void StopSensor()
 {
	 
	 if (sersorrunning==true) {
	 mySensorManager.unregisterListener(mySensorEventListener);
	 sersorrunning=false;
	 }
	 	
 }
}
