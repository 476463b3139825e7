/*
 * Holds the map markers for tasks, keeping each overlay item alongside its location at the same
 * index; adding or clearing updates both lists and then calls populate so the base overlay
 * re-reads items through size and createItem.
 */
package com.quatevio.android.utl;

import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class TaskItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
    
    private ArrayList<OverlayItem> _overlays = new ArrayList<OverlayItem>();
    private ArrayList<UTLLocation> _locations = new ArrayList<UTLLocation>();

    public TaskItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super( boundCenterBottom(defaultMarker), mapView);
        // Raises the balloon by the marker's height so it sits above the marker instead of over
        // it.
        this.setBalloonBottomOffset(defaultMarker.getIntrinsicHeight());
    }
    
    @Override
    protected OverlayItem createItem(int i) {
        return _overlays.get(i);
    }
    
    public int size() {
        return _overlays.size();
    }
    
    public void addOverlay(OverlayItem overlay, UTLLocation loc) {
        boundCenterBottom(overlay.getMarker(0));
        _overlays.add(overlay);
        _locations.add(loc);
        // Must follow every change to the lists, or the map keeps showing stale items.
        populate();
    }
    
    public void clearAll() {
        _overlays.clear();
        _locations.clear();
        populate();
    }
    
    @Override
    protected boolean onBalloonTap(int index, OverlayItem item) {
        // Returning true marks the tap as handled.
        return true;
    }

}
