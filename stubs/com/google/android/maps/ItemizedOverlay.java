// Stand-in for com.google.android.maps.ItemizedOverlay (Google Maps v1 add-on, served by no
// registry): draws each item's marker (or the default one) at the item's point and turns a tap on
// a marker into onTap(index). Written from the callers only; no renderer.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable _defaultMarker;
	private final ArrayList<Item> _items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		_defaultMarker = defaultMarker;
	}

	/** Sets the bounds so the drawable's bottom centre lies on the item's point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		if (d != null) {
			int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
			d.setBounds(-w / 2, -h, w - w / 2, 0);
		}
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Rereads size() and createItem(). */
	protected final void populate() {
		_items.clear();
		for (int i = 0; i < size(); i++) _items.add(createItem(i));
	}

	public final Item getItem(int position) { return _items.get(position); }

	protected boolean onTap(int index) { return false; }

	private Drawable marker(int i) {
		Drawable m = _items.get(i).getMarker(0);
		return m != null ? m : _defaultMarker;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point t = mapView.toPixels(p);
		for (int i = _items.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(_items.get(i).getPoint());
			if (marker(i).getBounds().contains(t.x - at.x, t.y - at.y)) return onTap(i);
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// On the shadow pass this draws nothing, while Maps v1 draws each marker's shadow on that
		// pass.
		for (int i = 0; !shadow && i < _items.size(); i++) {
			Point at = mapView.toPixels(_items.get(i).getPoint());
			canvas.save();
			canvas.translate(at.x, at.y);
			marker(i).draw(canvas);
			canvas.restore();
		}
	}
}
