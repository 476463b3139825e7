// Stand-in for BalloonItemizedOverlay (an outside map-balloon library that no registry serves):
// on a tap on a marker it shows a plain balloon, a TextView with the item's title and snippet,
// above the marker; a tap on the balloon goes to onBalloonTap. Written from the callers only.
package com.quatevio.android.utl;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView _mapView;
	private TextView _balloon;
	private int _bottomOffset;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		_mapView = mapView;
	}

	/** Pixels between the item's point and the bottom of the balloon. */
	public void setBalloonBottomOffset(int pixels) { _bottomOffset = pixels; }

	protected boolean onBalloonTap(int index, Item item) { return false; }

	@Override
	protected boolean onTap(final int index) {
		final Item item = getItem(index);
		if (_balloon == null) {
			_balloon = new TextView(_mapView.getContext());
			_balloon.setBackgroundColor(Color.WHITE);
			_balloon.setTextColor(Color.BLACK);
			_balloon.setPadding(12, 8, 12, 8);
			_mapView.addView(_balloon);
		}
		String snippet = item.getSnippet();
		_balloon.setText(item.getTitle() + (snippet == null || snippet.length() == 0 ? "" : "\n" + snippet));
		_balloon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { onBalloonTap(index, item); }
		});
		Point p = _mapView.toPixels(item.getPoint());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
		lp.leftMargin = Math.max(0, p.x - 24);
		lp.bottomMargin = Math.max(0, _mapView.getHeight() - p.y + _bottomOffset);
		_balloon.setLayoutParams(lp);
		_balloon.setVisibility(View.VISIBLE);
		return true;
	}
}
