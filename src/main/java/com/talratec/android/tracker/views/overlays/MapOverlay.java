package com.talratec.android.tracker.views.overlays;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;

/**
 * Base for widgets drawn over the map. Both draw hooks do nothing by default; a subclass overrides
 * the one its host calls.
 */
public abstract class MapOverlay
{
	RectF bounds = null;

	private boolean enabled = true;

	public final boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	void draw(Canvas canvas, MapView mapView)
	{
	}

	void draw(Canvas canvas)
	{
	}

	public boolean onTouchEvent(MotionEvent event, CompassControl control)
	{
		return false;
	}

	/**
	 * Lays the overlay out in the given frame and insets and returns four ints, which OverlayList
	 * adds to offBottom, offTop, offLeft and offRight in that order, or null to take no space.
	 */
	public abstract int[] layout(int l, int t, int r, int b,
	                             int offLeft, int offRight, int offTop, int offBottom);
}
