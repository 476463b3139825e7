/*
 * Shows every stored location as a marker on a map, with its title and description in the marker's
 * item. onCreate builds the map and a single overlay once; onResume empties that overlay and
 * refills it from the locations table each time the screen returns, so edits made elsewhere
 * appear. Each item is added together with its UTLLocation, which the overlay keeps alongside the
 * item.
 */
package com.quatevio.android.utl;

import android.database.Cursor;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Shows every location as a marker on a map; tapping a marker shows a balloon with its title.
 * Started from LocationsList with no extras.
 */
public class TaskMap extends MapActivity {
	private MapView _mapView;
	private TaskItemizedOverlay _overlay;
	private LocationsDbAdapter _locDB;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Util.appInit(this);
		Util.setTheme(this);
		Util.log("Launched Task Map");
		setContentView(R.layout.task_map);
		setTitle(R.string.Locations);
		_locDB = new LocationsDbAdapter();
		_mapView = (MapView) findViewById(R.id.task_map_view);
		_overlay = new TaskItemizedOverlay(getResources().getDrawable(R.drawable.map_marker), _mapView);
		_mapView.getOverlays().add(_overlay);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Locations may have changed since the map was last shown.
		_overlay.clearAll();
		// No filter; the order is by account, then title ignoring case.
		Cursor c = _locDB.queryLocations(null, "account_id,lower(title)");
		while (c.moveToNext()) {
			UTLLocation loc = _locDB.cursorToUTLLocation(c);
			// GeoPoint takes integer microdegrees, so degrees are multiplied by one million; e.g.
			// 48.8566 becomes 48856600, and the cast drops any finer fraction.
			OverlayItem item = new OverlayItem(new GeoPoint((int) (loc.lat * 1E6),
					(int) (loc.lon * 1E6)), loc.title, loc.description);
			// TaskItemizedOverlay bounds the item's own marker, so each item needs one.
			item.setMarker(getResources().getDrawable(R.drawable.map_marker));
			_overlay.addOverlay(item, loc);
		}
		c.close();
		// Forces a redraw so the refilled markers appear at once.
		_mapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
