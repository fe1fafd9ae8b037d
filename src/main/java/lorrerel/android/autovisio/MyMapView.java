/*
 * Map view that turns a double tap into a zoom kept on the tapped point: two ACTION_DOWN events
 * within 300 ms call zoomInFixing at the second tap's pixel position.
 */
package lorrerel.android.autovisio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.MapView;

/**
 * Our map view gesture definitions
 *
 */
public class MyMapView extends MapView {

	private long lastTouchTime = -1;
	
	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	

	// On Double-Tap-Event, call method this.getController().zoomInFixing(xPixel, yPixel); with x = x-Position and y = y-Position of the doubletap in pixels.
	// The point on the map chosen by doubletap should be visible not moved
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	  
		if (ev.getAction()==MotionEvent.ACTION_DOWN) {
			long thisTime = System.currentTimeMillis();
			
				if (thisTime - lastTouchTime < 300) {
					this.getController().zoomInFixing((int) ev.getX(), (int) ev.getY());
					// Reset to -1 so a third quick tap starts a new pair instead of zooming again.
					lastTouchTime = -1;
				} else {
					lastTouchTime = thisTime;
				}
			
		}
	    // The event is still passed on, so panning and other gestures keep working.
	    return super.onInterceptTouchEvent(ev);
	}
}
