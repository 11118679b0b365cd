/*
 * Draws a map attribution box in the bottom-right corner and opens its URL when the box is tapped.
 * configure sets the text, the URL and whether the box is shown, and the box is hidden by default.
 * layout measures the text to size the box and also sets the paint's text size, so it has to run
 * before draw. touchState links the touch events: -1 means idle and 1 means a press began inside
 * the box. While a press is active, the background is drawn tinted.
 */
package com.talratec.android.tracker.views.overlays;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

public final class CopyrightOverlay extends MapOverlay {
	private boolean attributionEnabled = false;
	private final Paint paint = new Paint();
	private int touchState = -1;
	private float textOffset = 0.0f, padding = 0.0f;
	private String attribution = "© OpenStreetMap contributors",
			url = "http://www.openstreetmap.org/copyright";

	public CopyrightOverlay() {
		this.paint.setAntiAlias(true);
		this.paint.setTextAlign(Align.RIGHT);
	}

	@Override
	protected final void draw(Canvas canvas, MapView mapView) {
		// The box is drawn only when it is enabled and has been laid out.
		if ((this.bounds == null) || !attributionEnabled) {
			return;
		}
		if (this.touchState == -1) {
			// The idle background is translucent white, and a pressed box gets a translucent blue
			// tint instead.
			this.paint.setColor(0x99ffffff);
		} else {
			this.paint.setColor(0x9933b5e5);
		}
		canvas.drawRect(this.bounds, this.paint);
		this.paint.setColor(Color.BLACK);
		if (this.attribution != null) {
			canvas.drawText(this.attribution, this.bounds.right - this.padding,
					this.bounds.bottom - this.padding - this.textOffset,
					this.paint);
		}
	}

	@Override
	public final int[] layout(int l, int t, int r, int b, int offLeft, int offRight,
			int offTop, int offBottom) {
		Rect r2 = new Rect();
		int offsetX, offsetY;
		ScreenMetrics metrics = TRSWApplication.getUiHelper();
		this.padding = metrics.getMinorPadding();
		this.paint.setTextSize(metrics.getMediumMargin());
		// When attribution is null, r2 stays empty, and the box shrinks to just the padding on
		// each side.
		if (this.attribution != null) {
			this.paint.getTextBounds(this.attribution, 0,
					this.attribution.length(), r2);
		}
		// top plus height equals the bottom of the glyph bounds, which is the descent below the
		// baseline. For example, top -20 and height 26 give 6, which lifts the baseline so that
		// descenders end at the padding line.
		this.textOffset = (float) (r2.top + r2.height());
		// The right edge is moved in by offRight as well as by the text width and padding on both
		// sides.
		offsetX = (int) (r - r2.width() - this.padding * 2.0f - offRight);
		// The box sits above the space used by earlier overlays, offBottom.
		offsetY = (int) (b - r2.height() - this.padding * 2.0f - offBottom);
		this.bounds = new RectF(offsetX, offsetY, r - offRight, b - offBottom);
		// Returning the box height adds it to the bottom offset, so later overlays stack above the
		// box.
		return new int[] { (int) this.bounds.height(), 0, 0, 0 };
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event, CompassControl compass) {
		float x, y;
		
		// A hidden box ignores every touch, which lets the event reach overlays lower in the list.
		if (!this.attributionEnabled) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			x = event.getX();
			y = event.getY();
			// A press that starts outside the box is not consumed and resets the pressed state.
			if ((this.bounds == null) || !this.bounds.contains(x, y)) {
				this.touchState = -1;
				return false;
			}
			this.touchState = 1;
			return true;
		case MotionEvent.ACTION_MOVE:
			// Move events are consumed only while a press that began inside the box is in
			// progress.
			return this.touchState != -1;
		case MotionEvent.ACTION_UP:
			x = event.getX();
			y = event.getY();
			if ((this.bounds == null) || !this.bounds.contains(x, y)) {
				this.touchState = -1;
				return false;
			} else if (this.touchState == 1) {
				this.touchState = -1;
				// The CompassControl passed in must be a MapView here, because its Context is
				// needed to start the viewing activity.
				MapView mapView = (MapView) compass;
				if (this.url != null) {
					mapView.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				return true;
			} else {
				this.touchState = -1;
				return false;
			}
		default:
			return false;
		}
	}

	/**
	 * source and uri may be null: a null source draws an empty box, and a null uri makes a tap do
	 * nothing.
	 */
	public final void configure(boolean enabled, String source, String uri) {
		this.attributionEnabled = enabled;
		this.attribution = source;
		this.url = uri;
	}
}
