/*
 * Plain stand-in for the Google Maps v1 library (com.google.android.maps), a map renderer that
 * can't be had. Own code, written from the app's callers: an Activity that must say whether it
 * shows a route.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
