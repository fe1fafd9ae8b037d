/*
 * Plain stand-in for the Google Maps v1 library (com.google.android.maps), a map renderer that
 * can't be had. Own code, written from the app's callers: Web Mercator arithmetic between screen
 * pixels and map points, from the map view's centre, zoom and size (256 pixel tiles, so the
 * world is 256 * 2^zoom pixels wide).
 */
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private final double centreX, centreY, world;
	private final int width, height;

	Projection(GeoPoint centre, int zoom, int width, int height) {
		world = 256.0 * Math.pow(2, zoom);
		centreX = worldX(centre.getLongitudeE6() / 1E6, world);
		centreY = worldY(centre.getLatitudeE6() / 1E6, world);
		this.width = width;
		this.height = height;
	}

	static double worldX(double lon, double world) {
		return (lon + 180) / 360 * world;
	}

	static double worldY(double lat, double world) {
		double s = Math.sin(Math.toRadians(lat));
		return (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * world;
	}

	static GeoPoint fromWorld(double x, double y, double world) {
		double lon = x / world * 360 - 180;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public GeoPoint fromPixels(int x, int y) {
		return fromWorld(centreX - width / 2.0 + x, centreY - height / 2.0 + y, world);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6, world) - centreX + width / 2.0);
		out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6, world) - centreY + height / 2.0);
		return out;
	}
}
