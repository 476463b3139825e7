// Stand-in for com.google.android.maps.MapView (Google Maps v1 add-on, served by no registry):
// a plain view with no tiles. It draws its overlays on a plain background, placing points by
// projecting latitude/longitude linearly into the bounds of all items of its ItemizedOverlays, and
// offers a tap to its overlays (top first). Written from the callers only; no renderer.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> _overlays = new ArrayList<Overlay>();

	/**
	 * Maps v1 throws when a MapView is built in a context that is not a MapActivity; this
	 * constructor accepts any context.
	 */
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(224, 232, 216));
	}

	public List<Overlay> getOverlays() { return _overlays; }

	/** Bounds of all items in microdegrees: {minLat, maxLat, minLon, maxLon}. */
	private int[] bounds() {
		int[] b = {90000000, -90000000, 180000000, -180000000};
		for (Overlay o : _overlays) {
			if (!(o instanceof ItemizedOverlay)) continue;
			ItemizedOverlay<?> io = (ItemizedOverlay<?>) o;
			for (int i = 0; i < io.size(); i++) {
				GeoPoint g = io.getItem(i).getPoint();
				b[0] = Math.min(b[0], g.getLatitudeE6()); b[1] = Math.max(b[1], g.getLatitudeE6());
				b[2] = Math.min(b[2], g.getLongitudeE6()); b[3] = Math.max(b[3], g.getLongitudeE6());
			}
		}
		return b;
	}

	private int pad() { return Math.min(getWidth(), getHeight()) / 8; }

	/** Pixel position of a point; a single point (zero span) lies in the centre. */
	public Point toPixels(GeoPoint g) {
		int[] b = bounds();
		int pad = pad(), w = getWidth() - 2 * pad, h = getHeight() - 2 * pad;
		long lonSpan = (long) b[3] - b[2], latSpan = (long) b[1] - b[0];
		int x = lonSpan <= 0 ? getWidth() / 2 : pad + (int) ((g.getLongitudeE6() - (long) b[2]) * w / lonSpan);
		int y = latSpan <= 0 ? getHeight() / 2 : pad + (int) (((long) b[1] - g.getLatitudeE6()) * h / latSpan);
		return new Point(x, y);
	}

	private GeoPoint fromPixels(int x, int y) {
		int[] b = bounds();
		int pad = pad(), w = Math.max(1, getWidth() - 2 * pad), h = Math.max(1, getHeight() - 2 * pad);
		long lonSpan = Math.max(0, (long) b[3] - b[2]), latSpan = Math.max(0, (long) b[1] - b[0]);
		return new GeoPoint((int) (b[1] - (y - pad) * latSpan / h), (int) (b[2] + (x - pad) * lonSpan / w));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay o : _overlays) o.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Every lifted touch counts as a tap, even after a drag, and the view never pans or zooms
		// as the Maps v1 view does.
		if (e.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = fromPixels((int) e.getX(), (int) e.getY());
			for (int i = _overlays.size() - 1; i >= 0; i--) {
				if (_overlays.get(i).onTap(p, this)) break;
			}
		}
		return true;
	}
}
