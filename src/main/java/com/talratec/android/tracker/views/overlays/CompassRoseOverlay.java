/*
 * Renders a compass rose whose dial turns with the heading and places arrow markers on it that
 * point at other targets, the rendezvous target and the selected target, with the bearing printed
 * at the top right. layout must run first. It sizes the rose to the frame, pre-renders the static
 * dial into roseBitmap and builds the marker paths; until then draw returns. draw reads the
 * heading source of the self target from the TargetManager given to setSource, and uses either the
 * compass bearing pushed through setBearing or the bearing of the last fix. setLevelA and
 * setLevelB colour the accuracy ring, and setLabelStyle picks degrees or one of three finer units.
 */
package com.talratec.android.tracker.views.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.List;

public final class CompassRoseOverlay
		extends MapOverlay
{
	private final Paint paint = new Paint();

	/**
	 * Dial pre-rendered by layout at size by size pixels, recycled and rebuilt on each layout, so
	 * its tick spacing follows the labelStyle in force at that time.
	 */
	private Bitmap roseBitmap;

	private int size;
	/**
	 * Whole-pixel size / 20, e.g. 14 for a 280 px rose; used as the accuracy ring width and the
	 * own-marker radius, and to scale the ticks and letters.
	 */
	private float strokeWidth;
	private float padding;
	/**
	 * Square area of the rose, centred in the frame; null until layout, and draw does nothing
	 * while it is null.
	 */
	private RectF roseBounds;

	private Path selfMarker;
	private Path arrowSouth;
	private Path arrowNorth;
	private Path otherMarker;

	/**
	 * Last compass bearing in degrees from setBearing; Double.MIN_VALUE means none has been set,
	 * and draw skips everything when the bearing it chooses keeps that value.
	 */
	private double bearing = Double.MIN_VALUE;

	/**
	 * The ring colour uses the lower of the two levels, so -1 in either one shows gray.
	 */
	private int levelA = -1;
	private int levelB = -1;

	// Maximum number of other target markers drawn
	private int maxMarkers = 3;
	// Default label style and text size
	private int labelStyle = 0;
	private int textSize = 0;
	/**
	 * 2 dp line width for ticks, outlines, the heading line and the own-marker outline.
	 */
	private float ringWidth;
	// Keep the previous bearing while the GPS speed is below 10
	private boolean useLastBearing = false;

	private final Context context;

	public CompassRoseOverlay(Context context)
	{
		maxMarkers = 3;
		this.context = context;
		paint.setAntiAlias(true);
		// Bitmap filtering smooths the dial when it is drawn rotated.
		paint.setFilterBitmap(true);
	}

	@Override
	protected final void draw(Canvas canvas)
	{
		if (roseBounds == null)
			return;

		if (arrowNorth == null || arrowSouth == null)
			return;

		// The one paint carries alpha, colour and style over from the previous frame and from
		// drawMarker, so each stage below sets what it needs.
		paint.setAlpha(0xff);

		// Stays Double.MIN_VALUE when there is no source or no self target, and then nothing is
		// drawn.
		double bearing = Double.MIN_VALUE;
		// Decides whether the target markers, own marker and GPS label are drawn, or only the
		// heading line and bearing text.
		boolean trackMarkersEnabled = true;
		boolean fromGpsEnabled = false;
		TrackPoint s = null;

		if (source != null)
		{
			TargetRepository t = source.getSelfTarget();
			s = t != null ? t.getTrackPoint() : null;

			if (t != null)
			{
				switch (t.getHeadingSource())
				{
					// Source 1 uses the compass bearing and keeps markers only when the last fix
					// has flags 0x0100 or is under 60 server-time units old; e.g. a fix at 1000
					// seen at 1030 has age 30 and keeps them. The break inside the if leaves the
					// switch before trackMarkersEnabled is cleared.
					case 1:
					{
						bearing = this.bearing;

						if (s != null)
						{
							int age = TRSWApplication.getServerTime() - s.timestamp;
							// Markers are tracked only for a flagged or recent fix
							if (s.getFlags() == 0x0100 || age < 60)
							{
								break;
							}
						}
						trackMarkersEnabled = false;
					}
					break;
					// Source 2 takes the bearing of the last fix. When useLastBearing is set and
					// the speed is below 10, it holds the previous compass bearing instead, and
					// fromGpsEnabled stays false so no GPS label appears.
					case 2:
					{
						if (s != null)
						{
							// Use the GPS bearing at a speed of 10 or more, or always if the last bearing is not kept
							if (s.getSpeed() >= 10.0 || useLastBearing == false)
							{
								bearing = s.getBearing();
								fromGpsEnabled = true;
							}
							else
							{
								// Just use last known bearing
								bearing = this.bearing;
							}
						}
						else
						{
							// Without a fix the bearing also stays unset, so this path draws
							// nothing.
							trackMarkersEnabled = false;
						}
					}
					break;
					// Any other source uses the compass bearing and shows markers only when the
					// fix has flags 0x0100.
					default:
					{
						bearing = this.bearing;

						if (s == null || s.getFlags() != 0x0100)
						{
							trackMarkersEnabled = false;
						}
					}
				}
			}
		}

		if (bearing != Double.MIN_VALUE)
		{
			// Draw Background
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(ringWidth);

			// Rotating by -bearing about the rose centre keeps the dial's N aimed at north while
			// the top of the rose is the heading; e.g. bearing 90 turns N to the left edge.
			if (roseBitmap != null)
			{
				canvas.save();
				canvas.rotate((float) -bearing, roseBounds.left + this.size / 2, roseBounds.top + this.size / 2);
				canvas.drawBitmap(roseBitmap, roseBounds.left, roseBounds.top, paint);
				canvas.restore();
			}

			// Example: levelA 3 and levelB 2 give 2, which draws a yellow ring.
			int level = Math.min(levelA, levelB);
			switch (level)
			{
				case 1:
				{
					paint.setColor(Color.RED);
				}
				break;
				case 2:
				{
					paint.setColor(Color.YELLOW);
				}
				break;
				case 3:
				{
					paint.setColor(Color.GREEN);
				}
				break;
				case -1:
				default:
				{
					paint.setColor(Color.GRAY);
				}
				break;
			}

			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(this.strokeWidth);
			// The radius is inset by half the stroke so the outer edge of the ring stays inside
			// roseBounds.
			canvas.drawCircle(roseBounds.left + this.size / 2, roseBounds.top + this.size / 2, this.size / 2 - this.strokeWidth / 2, paint);

			// Get other marker targets and draw them
			if (source != null && s != null && trackMarkersEnabled)
			{
				List<BaseTarget> others = source.getTargets();
				BaseTarget currentTarget = source.getSelectedTarget();

				int markerCounter = 0;

				// Iterate for markers
				for (BaseTarget marker : others)
				{
					if ((markerCounter < maxMarkers) && (marker != null))
					{
						if (currentTarget != null && marker.getId() == currentTarget.getId())
							continue;

						if (marker.hasFlag(0x10))
							continue;

						if (marker.isVisible())
						{
							drawMarker(canvas, bearing, marker);
							markerCounter++;
						}
					}
				}

				// Draw rendezvous target
				BaseTarget rendezvous = source.getRendezvousTarget();
				if (rendezvous != null)
					drawMarker(canvas, bearing, rendezvous);

				// Draw selected target
				drawMarker(canvas, bearing, currentTarget);

				// Draw the heading line
				paint.setColor(0xaaffffff);
				// Vertical line through the centre marks the heading, which is always the top of
				// the rose.
				canvas.drawLine(roseBounds.left + this.size / 2, roseBounds.top, roseBounds.left + this.size / 2, roseBounds.bottom, paint);

				// Draw own marker
				TargetRepository targetSelf = source.getSelfTarget();
				paint.setColor(targetSelf.getFillColor());
				// Own marker is a filled disc of radius strokeWidth at the centre, with an outline
				// inset by half the ring width.
				canvas.drawCircle(roseBounds.left + this.size / 2, roseBounds.top + this.size / 2, strokeWidth, paint);
				paint.setStrokeWidth(ringWidth);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(targetSelf.getStrokeColor());
				canvas.drawCircle(roseBounds.left + this.size / 2, roseBounds.top + this.size / 2, strokeWidth - ringWidth / 2, paint);

				// Draw current bearing text
				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(textSize);
				paint.setColor(Color.WHITE);
				paint.setTextAlign(Paint.Align.RIGHT);

				// Each factor is units per circle divided by 360. Bearing 90 shows 1500 at 6000,
				// 1575 at 6300 and 1600 at 6400, each formatted by formatGroupedCode. The int cast
				// truncates rather than rounds.
				switch (labelStyle)
				{
					// 6000 units per circle
					case 1:
					{
						canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int) (bearing * 16.666666666666668))), roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
					break;
					// 6300 units per circle
					case 2:
					{
						canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int) (bearing * 17.5))), roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
					break;
					// 6400 units per circle
					case 3:
					{
						canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int) (bearing * 17.77777777777778))), roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
					break;
					// Simple bearing (degrees)
					case 0:
					default:
					{
						canvas.drawText((int) bearing + "\u00b0", roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
				}

				if (fromGpsEnabled)
				{
					// Second text line under the bearing shows that it came from the GPS fix.
					canvas.drawText("GPS", roseBounds.right, roseBounds.top + paint.getTextSize() * 2, paint);
				}

			}
			else
			{
				paint.setStrokeWidth(ringWidth);
				paint.setColor(0xaaffffff);
				canvas.drawLine(roseBounds.left + this.size / 2, roseBounds.top, roseBounds.left + this.size / 2, roseBounds.bottom, paint);

				paint.setStyle(Paint.Style.FILL);
				paint.setTextSize(textSize);
				paint.setColor(Color.WHITE);
				paint.setTextAlign(Paint.Align.RIGHT);

				switch (labelStyle)
				{
					// 6000 units per circle
					case 1:
					{
						canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int) (bearing * 16.666666666666668))), roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
					break;
					// 6300 units per circle
					case 2:
					{
						canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int) (bearing * 17.5))), roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
					break;
					// 6400 units per circle
					case 3:
					{
						canvas.drawText(MeasureUtils.formatGroupedCode(String.valueOf((int) (bearing * 17.77777777777778))), roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
					break;
					// Simple bearing (degrees)
					case 0:
					default:
					{
						canvas.drawText((int) bearing + "\u00b0", roseBounds.right, roseBounds.top + paint.getTextSize(), paint);
					}
				}
			}
		}
	}

	/**
	 * Draws a marker on the rose pointing from the own position towards the given target.
	 */
	private void drawMarker(Canvas canvas, double currentBearing, BaseTarget tgt)
	{
		if (tgt == null)
			return;

		// Stays Double.MIN_VALUE when either position is missing, and then nothing is drawn.
		double bearing = Double.MIN_VALUE;

		// Tracked or live targets are aimed at by their last track points, others by their geo
		// points. Needs source and its self target to be non-null, and draw only calls this once
		// both are.
		if (tgt.isTracked() || tgt.isLive())
		{
			TrackPoint ownPoint = source.getSelfTarget().getTrackPoint();
			TrackPoint destPoint = tgt.getTrackPoint();
			if (ownPoint != null && destPoint != null)
			{
				bearing = ownPoint.bearingTo(destPoint);
			}
		}
		else
		{
			GeoPoint ownPoint = source.getSelfTarget().getGeoPoint();
			GeoPoint destPoint = tgt.getGeoPoint();
			if (ownPoint != null && destPoint != null)
			{
				bearing = ownPoint.bearingTo(destPoint);
			}
		}

		Bitmap bmp = tgt.getMarkerBitmap(context);

		// The selected target gets the selfMarker shape and every other target the otherMarker
		// shape with its thin shaft; both use the target's fill and stroke colours.
		if (source.getSelectedTarget() == null || source.getSelectedTarget().getId() != tgt.getId())
		{
			if (bmp != null && bearing != Double.MIN_VALUE)
			{
				canvas.save();
				// The turn is the target's bearing relative to the heading; e.g. heading 30 and
				// target at 90 turn the marker 60 degrees clockwise from the top.
				canvas.rotate((float) (-currentBearing + bearing), roseBounds.left + this.size / 2, roseBounds.top + this.size / 2);
				paint.setColor(tgt.getFillColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(otherMarker, paint);
				paint.setColor(tgt.getStrokeColor());
				paint.setStrokeWidth(ringWidth);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(otherMarker, paint);
				paint.setStyle(Paint.Style.FILL);
				// The target's bitmap is drawn centred at the rose top inside the same rotation,
				// so it rides beyond the arrow tip.
				canvas.drawBitmap(bmp, roseBounds.left + this.size / 2 - bmp.getWidth() / 2f, roseBounds.top, paint);
				canvas.restore();
			}
		}
		else
		{
			if (bmp != null && bearing != Double.MIN_VALUE)
			{
				canvas.save();
				canvas.rotate((float) (-currentBearing + bearing), roseBounds.left + this.size / 2, roseBounds.top + this.size / 2);
				paint.setColor(tgt.getFillColor());
				paint.setStyle(Paint.Style.FILL);
				canvas.drawPath(selfMarker, paint);
				paint.setColor(tgt.getStrokeColor());
				paint.setStrokeWidth(ringWidth);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawPath(selfMarker, paint);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawBitmap(bmp, roseBounds.left + this.size / 2 - bmp.getWidth() / 2f, roseBounds.top, paint);
				canvas.restore();
			}
		}
	}

	@Override
	public final int[] layout(int l, int t, int r, int b, int offLeft, int offRight,
	                    int offTop, int offBottom)
	{
		final ScreenMetrics metrics = TRSWApplication.getUiHelper();

		// Inner frame after the insets, e.g. 400 by 300 with no insets.
		final float width = r - l - offLeft - offRight;
		final float height = b - t - offBottom - offTop;

		this.padding = metrics.getTilePadding();
		// Largest square that fits the frame less padding on each side; padding 10 gives min(280,
		// 380) = 280.
		this.size = (int) Math.min(Math.abs(height - this.padding * 2), Math.abs(width - this.padding * 2));

		this.textSize = (int) metrics.getExtraLargeMargin();

		final float y1 = t + offTop + height / 2;
		final float x1 = l + offLeft + width / 2;

		this.roseBounds = new RectF(x1 - this.size / 2, y1 - this.size / 2,
				x1 + this.size / 2, y1 + this.size / 2);

		this.strokeWidth = (this.size / 20);
		this.ringWidth = 2 * metrics.getDensity();

		// Frees the previous dial before allocating one for the new size.
		if (this.roseBitmap != null)
		{
			this.roseBitmap.recycle();
			this.roseBitmap = null;
		}

		this.roseBitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
		final Paint paint = new Paint();
		final Canvas canvas = new Canvas(this.roseBitmap);

		// Draw Background
		paint.setColor(Color.BLACK);
		paint.setShader(new RadialGradient(this.size / 2, this.size / 2, this.size / 2, 0xff333333, 0xff666666, Shader.TileMode.CLAMP));
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(this.size / 2, this.size / 2, this.size / 2, paint);

		paint.setShader(null);

		paint.setAlpha(0xff);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.FILL);

		// Draw ticks on the rose
		canvas.save();

		// Each tick runs radially from strokeWidth to 1.5 strokeWidth in from the edge; each pass
		// draws one at the top and then rotates the canvas.
		paint.setTextSize((int) (strokeWidth * 2));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.GRAY);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(ringWidth);

		int startPos = (int) strokeWidth;
		int stopPos = (int) (1.5 * strokeWidth);

		// Do base ticks
		if (this.labelStyle != 1)
		{
			for (int i = 0; i < 360; i += 5)
			{
				if (i % 45 == 0)
				{
					paint.setColor(Color.WHITE);
					canvas.drawLine(this.size / 2, startPos, this.size / 2, stopPos, paint);
					paint.setColor(Color.GRAY);
				}
				else
				{
					canvas.drawLine(this.size / 2, startPos, this.size / 2, stopPos, paint);
				}
				canvas.rotate(5, this.size / 2, this.size / 2);
			}
		}
		else
		{
			// Do mil ticks
			for (int i = 0; i < 360; i += 6)
			{
				if (i % 30 == 0)
				{
					paint.setColor(Color.WHITE);
					canvas.drawLine(this.size / 2, startPos, this.size / 2, stopPos, paint);
					paint.setColor(Color.GRAY);
				}
				else
				{
					canvas.drawLine(this.size / 2, startPos, this.size / 2, stopPos, paint);
				}
				canvas.rotate(6, this.size / 2, this.size / 2);
			}
		}

		// Undoes the accumulated tick rotations before the letters are placed.
		canvas.restore();

		// Draw letters
		paint.setStyle(Paint.Style.FILL);

		paint.setColor(Color.RED);
		Rect bounds = new Rect();
		paint.getTextBounds("N", 0, 1, bounds);
		// Letters sit three strokeWidths in from their edge and are shifted by half the glyph
		// height; W and E reuse the bounds measured for S.
		canvas.drawText("N", this.size / 2, strokeWidth * 3 + bounds.height() / 2, paint);
		paint.setColor(Color.WHITE);
		paint.getTextBounds("S", 0, 1, bounds);
		canvas.drawText("S", this.size / 2, this.size - strokeWidth * 3 + bounds.height() / 2, paint);
		canvas.drawText("W", strokeWidth * 3, this.size / 2 + bounds.height() / 2, paint);
		canvas.drawText("E", this.size - strokeWidth * 3, this.size / 2 + bounds.height() / 2, paint);

		// Compass code (for N,S) with separate paths
		Point p0 = new Point();
		Point p1 = new Point();
		Point p2 = new Point();
		Point p3 = new Point();

		// Geometric definition
		p0.x = this.size / 2 - (this.size / 20);
		p0.y = this.size / 2;
		p1.x = this.size / 2;
		p1.y = this.size / 2 - (this.size / 3);
		p2.x = this.size / 2 + (this.size / 20);
		p2.y = this.size / 2;
		p3.x = this.size / 2;
		p3.y = this.size / 2 + (this.size / 3);

		// Small triangle north
		arrowNorth = new Path();
		arrowNorth.setFillType(Path.FillType.EVEN_ODD);
		arrowNorth.moveTo(p0.x, p0.y);
		arrowNorth.lineTo(p1.x, p1.y);
		arrowNorth.lineTo(p2.x, p2.y);
		arrowNorth.lineTo(p0.x, p0.y);
		// offset moves the paths to screen coordinates, which ties them to the current roseBounds,
		// so they are rebuilt on every layout.
		arrowNorth.offset(roseBounds.left, roseBounds.top);
		arrowNorth.close();

		// Big triangle south
		arrowSouth = new Path();
		arrowSouth.setFillType(Path.FillType.EVEN_ODD);
		arrowSouth.moveTo(p3.x, p3.y);
		arrowSouth.lineTo(p0.x, p0.y);
		arrowSouth.lineTo(p2.x, p2.y);
		arrowSouth.lineTo(p3.x, p3.y);
		arrowSouth.offset(roseBounds.left, roseBounds.top);
		arrowSouth.close();

		// Code for marker
		Point p4 = new Point();
		Point p5 = new Point();
		Point p6 = new Point();
		Point p7 = new Point();
		Point p8 = new Point();
		Point p9 = new Point();
		Point p10 = new Point();
		Point p11 = new Point();
		Point p12 = new Point();

		// Arrow pointing up from the center, tip at the top of the rose
		p4.x = size / 2 - size / 50;
		p4.y = size / 2;

		p5.x = size / 2 - size / 50;
		p5.y = (size / 20) * 4;

		p6.x = size / 2 - size / 20;
		p6.y = (size / 20) * 4;

		p7.x = size / 2;
		p7.y = (size / 20) * 2;

		p8.x = size / 2 + size / 20;
		p8.y = (size / 20) * 4;

		p9.x = size / 2 + size / 50;
		p9.y = (size / 20) * 4;

		p10.x = size / 2 + size / 50;
		p10.y = size / 2;

		p11.x = size / 2 + size / 20;
		p11.y = (size / 20) * 4;

		p12.x = size / 2 - size / 20;
		p12.y = (size / 20) * 4;

		// Marker of the selected target
		selfMarker = new Path();
		// Goes from the shaft base straight to the head corners, which makes a solid wedge from
		// the centre to the tip.
		selfMarker.setFillType(Path.FillType.WINDING);
		selfMarker.moveTo(p4.x, p4.y);
		selfMarker.lineTo(p6.x, p6.y);
		selfMarker.lineTo(p7.x, p7.y);
		selfMarker.lineTo(p8.x, p8.y);
		selfMarker.lineTo(p10.x, p10.y);
		selfMarker.offset(roseBounds.left, roseBounds.top);
		selfMarker.close();

		// Marker of the other targets
		otherMarker = new Path();
		otherMarker.setFillType(Path.FillType.EVEN_ODD);
		otherMarker.moveTo(p4.x, p4.y);
		otherMarker.lineTo(p5.x, p5.y);
		otherMarker.lineTo(p6.x, p6.y);
		otherMarker.lineTo(p7.x, p7.y);
		otherMarker.lineTo(p8.x, p8.y);
		otherMarker.lineTo(p9.x, p9.y);
		otherMarker.lineTo(p10.x, p10.y);
		otherMarker.offset(roseBounds.left, roseBounds.top);
		otherMarker.close();

		// Under MapOverlay's contract the second entry adds the rose height plus padding to
		// offTop.
		return new int[]{0, (int) (this.padding + this.roseBounds.height()), 0, 0};
	}

	// Compass heading source
	public final void setBearing(double value)
	{
		this.bearing = value;
	}

	public final void setLevelB(int level)
	{
		this.levelB = level;
	}

	public final void setLevelA(int level)
	{
		this.levelA = level;
	}

	private TargetManager source = null;

	public final void setSource(TargetManager target)
	{
		source = target;
	}

	/**
	 * Labels can be:
	 * 0 - Default (degrees)
	 * 1 - 6000 units per circle
	 * 2 - 6300 units per circle
	 * 3 - 6400 units per circle
	 *
	 * @param style label style
	 */
	public final void setLabelStyle(int style)
	{
		labelStyle = style;
	}

	/**
	 * When true, heading source 2 keeps the compass bearing below speed 10 instead of using the
	 * fix's bearing.
	 */
	public final void setUseLastBearing(boolean track)
	{
		this.useLastBearing = track;
	}
}
