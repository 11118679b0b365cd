/*
 * Draws a crosshair at the centre of the area it is laid out in. The crosshair is a ring with two
 * halo rings, a smaller inner ring, four short tick marks across the ring and a red centre dot.
 * layout computes every size and builds the tick path from the screen metrics, and draw skips
 * everything until that path exists or while the crosshair is hidden. setColors supplies the line
 * and halo colours. Both colours stay 0, which is fully transparent, until setColors is called.
 */
package com.talratec.android.tracker.views.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

public final class CrosshairOverlay extends MapOverlay {
	private final Paint linePaint = new Paint(), dotPaint = new Paint(),
			haloPaint = new Paint();
	private int lineColor = 0, haloColor = 0;
	private float lineWidth, strokeWidth, centerX, centerY, dotRadius,
			ringRadius;
	private boolean visible = true;
	private Path crossPath;

	public CrosshairOverlay() {
		this.linePaint.setAntiAlias(true);
		this.haloPaint.setAntiAlias(true);
	}

	@Override
	protected final void draw(Canvas canvas, MapView mapView) {
		if (!visible || (this.crossPath == null)) {
			return;
		}
		this.haloPaint.setStyle(Paint.Style.STROKE);
		this.haloPaint.setColor(this.haloColor);
		this.haloPaint.setStrokeWidth(this.lineWidth);
		// setAlpha after setColor replaces the halo colour's own alpha, so the inner halo ring is
		// always drawn at alpha 170.
		this.haloPaint.setAlpha(170);
		// The inner halo ring sits one line width inside the main ring, and the white ring sits
		// one line width outside it, so the main ring is framed on both sides.
		canvas.drawCircle(this.centerX, this.centerY, this.ringRadius
				- this.lineWidth, this.haloPaint);
		this.haloPaint.setColor(0xaaffffff);
		canvas.drawCircle(this.centerX, this.centerY, this.ringRadius
				+ this.lineWidth, this.haloPaint);
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.linePaint.setColor(this.lineColor);
		this.linePaint.setStrokeWidth(this.lineWidth);
		canvas.drawCircle(this.centerX, this.centerY, ringRadius,
				this.linePaint);
		this.linePaint.setStrokeWidth(this.lineWidth);
		canvas.drawCircle(this.centerX, this.centerY, this.dotRadius * 3,
				this.linePaint);
		this.haloPaint.setStrokeWidth(this.strokeWidth);
		// setColor brings back haloColor's own alpha here, not the 170 used for the inner ring.
		this.haloPaint.setColor(this.haloColor);
		// The ticks are stroked first with the wider halo stroke, then again with the thin line
		// stroke, which leaves a halo-coloured border around each tick.
		canvas.drawPath(this.crossPath, this.haloPaint);
		this.linePaint.setStrokeWidth(this.lineWidth);
		canvas.drawPath(this.crossPath, this.linePaint);
		this.dotPaint.setStyle(Paint.Style.FILL);
		this.dotPaint.setColor(Color.RED);
		canvas.drawCircle(this.centerX, this.centerY, this.dotRadius,
				this.dotPaint);
	}

	@Override
	public final int[] layout(int l, int t, int r, int b, int offLeft, int offRight,
			int offTop, int offBottom) {
		ScreenMetrics metrics = TRSWApplication.getUiHelper();
		this.dotRadius = metrics.getDensity();
		this.ringRadius = metrics.getTouchTarget() / 2.0f;
		this.strokeWidth = metrics.getThinSpacing();
		this.lineWidth = metrics.getHairline();
		// (r - l) / 2 is integer division, so for l 0 and r 1081 the centre x is 540, not 540.5.
		this.centerX = l + (r - l) / 2;
		this.centerY = t + (b - t) / 2;
		// Each tick extends size on both sides of the ring. For example, ringRadius 24 and
		// strokeWidth 4 give size 8, so the left tick runs from centerX - 32 to centerX - 16.
		final float size = this.strokeWidth * 2.0f;
		crossPath = new Path();
		crossPath.moveTo(centerX - ringRadius - size, centerY);
		crossPath.lineTo(centerX - ringRadius + size, centerY);
		crossPath.moveTo(centerX + ringRadius - size, centerY);
		crossPath.lineTo(centerX + ringRadius + size, centerY);
		crossPath.moveTo(centerX, centerY - ringRadius - size);
		crossPath.lineTo(centerX, centerY - ringRadius + size);
		crossPath.moveTo(centerX, centerY + ringRadius - size);
		crossPath.lineTo(centerX, centerY + ringRadius + size);
		// Returning null adds nothing to OverlayList's offsets, so the crosshair takes up no edge
		// space.
		return null;
	}

	public final void setColors(int line, int halo) {
		this.lineColor = line;
		this.haloColor = halo;
	}

	public final void setVisible(boolean visibility) {
		this.visible = visibility;
	}
}
