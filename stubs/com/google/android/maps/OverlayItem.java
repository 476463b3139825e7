// Stand-in for com.google.android.maps.OverlayItem (Google Maps v1 add-on, served by no registry):
// a point with a title, a snippet and an optional marker. Written from the callers only.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint _point;
	private final String _title, _snippet;
	private Drawable _marker;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		_point = point;
		_title = title;
		_snippet = snippet;
	}

	public GeoPoint getPoint() { return _point; }

	public String getTitle() { return _title; }

	public String getSnippet() { return _snippet; }

	/** The marker set with setMarker, for every state; null if none was set. */
	public Drawable getMarker(int stateBitset) { return _marker; }

	public void setMarker(Drawable marker) { _marker = marker; }
}
