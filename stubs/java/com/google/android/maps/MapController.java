/*
 * Plain stand-in for the Google Maps v1 library (com.google.android.maps), a map renderer that
 * can't be had. Own code, written from the app's callers: moves and zooms its MapView (at once,
 * without animation).
 */
package com.google.android.maps;

import android.graphics.Point;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point, mapView.getZoomLevel());
	}

	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.getMapCenter(), zoomLevel);
		return mapView.getZoomLevel();
	}

	/** One level in, keeping the map point under pixel (x, y) where it is. */
	public boolean zoomInFixing(int x, int y) {
		if (mapView.getZoomLevel() >= MapView.MAX_ZOOM)
			return false;
		GeoPoint fixed = mapView.getProjection().fromPixels(x, y);
		mapView.moveTo(mapView.getMapCenter(), mapView.getZoomLevel() + 1);
		Point now = mapView.getProjection().toPixels(fixed, null);
		mapView.moveTo(mapView.getProjection().fromPixels(
				mapView.getWidth() / 2 + now.x - x, mapView.getHeight() / 2 + now.y - y),
				mapView.getZoomLevel());
		return true;
	}
}
