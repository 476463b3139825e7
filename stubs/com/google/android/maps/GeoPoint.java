// Stand-in for com.google.android.maps.GeoPoint (Google Maps v1 add-on, served by no registry):
// a point in microdegrees, as the app's callers build it. Written from the callers only.
package com.google.android.maps;

public class GeoPoint {
	private final int _latE6, _lonE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		_latE6 = latitudeE6;
		_lonE6 = longitudeE6;
	}

	public int getLatitudeE6() { return _latE6; }

	public int getLongitudeE6() { return _lonE6; }
}
