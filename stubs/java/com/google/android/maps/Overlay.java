/*
 * Plain stand-in for the Google Maps v1 library (com.google.android.maps), a map renderer that
 * can't be had. Own code, written from the app's callers: something drawn over the map that may
 * take taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	/** Called twice per frame by MapView: first with shadow true, then false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap at this map point; true when the overlay took it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
