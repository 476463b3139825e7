// Stand-in for com.google.android.maps.Overlay (Google Maps v1 add-on, served by no registry):
// something a MapView draws over its plain background and offers taps to.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {}

	public boolean onTap(GeoPoint p, MapView mapView) { return false; }
}
