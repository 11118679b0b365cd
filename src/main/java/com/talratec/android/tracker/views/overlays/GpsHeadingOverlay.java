/*
 * Draws a small round heading button at the top left: a gray disc, an accuracy ring coloured by
 * the lower of levelA and levelB, and a red and white needle turned by the bearing. The bearing is
 * the value setBearing last stored; each draw overwrites it with the bearing of the last fix when
 * the self target's heading source is 2 and the overlay is not hidden. Nothing is drawn before
 * layout builds the bounds and paths. A press that starts and ends inside the button opens
 * MapActivity. The overlay starts disabled, and onTouchEvent ignores touches while it is disabled.
 */
package com.talratec.android.tracker.views.overlays;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

public final class GpsHeadingOverlay extends MapOverlay
{
	private final Paint paint = new Paint();

	private Path upperPath;
	private Path lowerPath;

	private int size;
	private float strokeWidth;
	private float padding;
	private RectF bounds2;

	/**
	 * Kept across frames, so the last GPS bearing stays in use until setBearing or a newer fix
	 * replaces it; while it is Double.MIN_VALUE the needle is left out.
	 */
	private double bearing = Double.MIN_VALUE;

	private int levelA = -1;
	private int levelB = -1;

	public GpsHeadingOverlay()
	{
		paint.setAntiAlias(true);
		// This overlay is disabled by default !
		setEnabled(false);
	}

	@Override
	protected final void draw(Canvas canvas, MapView mapView)
	{
		if (bounds2 == null || upperPath == null || lowerPath == null)
			return;

		// touchState 1 means a press began inside the button; the blue halo, wider than the disc
		// by an eighth of size, shows this.
		if (touchState == 1)
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xaa33b5e5);
			paint.setShader(null);
			canvas.drawCircle(bounds2.left + this.size / 2, bounds2.top + this.size / 2, this.size / 2 + this.size / 8, paint);
		}

		paint.setColor(0x88888888);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawCircle(bounds2.left + this.size / 2, bounds2.top + this.size / 2, this.size / 2, paint);

		// The lower level wins, e.g. 3 and 1 give red; -1 in either gives gray.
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
		canvas.drawCircle(bounds2.left + this.size / 2, bounds2.top + this.size / 2, this.size / 2, paint);

		// Hidden only stops the GPS update; the needle still draws from the stored bearing.
		if (!hidden)
		{
			if (source != null)
			{
				TargetRepository target = source.getSelfTarget();
				TrackPoint track = (target != null) ? target.getTrackPoint() : null;
				if ((target != null) && (track != null))
				{
					// Take the bearing from the last fix when the heading source is GPS
					if (target.getHeadingSource() == 2)
					{
						this.bearing = track.getBearing();
					}
				}
			}
		}
		if (this.bearing != Double.MIN_VALUE)
		{
			paint.setAlpha(255);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL);

			canvas.save();

			// Rotating by -bearing keeps the red tip aimed at north while the top of the button
			// stays the heading.
			canvas.rotate((float) (-this.bearing), bounds2.left + this.size / 2, bounds2.top + this.size / 2);
			canvas.drawPath(upperPath, paint);
			paint.setColor(Color.WHITE);
			canvas.drawPath(lowerPath, paint);

			canvas.restore();
		}
	}

	private boolean hidden = false;

	@Override
	public final int[] layout(int l, int t, int r, int b, int offLeft, int offRight, int offTop, int offBottom)
	{
		final ScreenMetrics metrics = TRSWApplication.getUiHelper();

		this.strokeWidth = metrics.getTinyPadding();
		// Square button one row height across, placed padding in from the left and below the top
		// inset.
		this.size = (int) metrics.getRowHeight();
		this.padding = metrics.getTilePadding();

		float left = l + padding;
		float top = t + padding + offTop;
		this.bounds2 = new RectF(left, top, left + this.size, top + this.size);

		Point a = new Point();
		Point b1 = new Point();
		Point c = new Point();
		Point d = new Point();

		// The needle is a kite from the top centre to the bottom centre, size/3 wide at mid
		// height; upperPath is its red half and lowerPath its white half.
		a.x = this.size / 3;
		a.y = this.size / 2;
		b1.x = this.size / 2;
		b1.y = 0;
		c.x = this.size - this.size / 3;
		c.y = this.size / 2;
		d.x = this.size / 2;
		d.y = this.size;

		this.upperPath = new Path();
		this.upperPath.setFillType(Path.FillType.EVEN_ODD);
		this.upperPath.moveTo(a.x, a.y);
		this.upperPath.lineTo(b1.x, b1.y);
		this.upperPath.lineTo(c.x, c.y);
		this.upperPath.lineTo(a.x, a.y);
		this.upperPath.offset(this.bounds2.left, this.bounds2.top);
		this.upperPath.close();

		this.lowerPath = new Path();
		this.lowerPath.setFillType(Path.FillType.EVEN_ODD);
		this.lowerPath.moveTo(d.x, d.y);
		this.lowerPath.lineTo(a.x, a.y);
		this.lowerPath.lineTo(c.x, c.y);
		this.lowerPath.lineTo(d.x, d.y);
		this.lowerPath.offset(this.bounds2.left, this.bounds2.top);
		this.lowerPath.close();

		// The second entry adds padding plus the button height to offTop.
		return new int[]{0, (int) (padding + this.bounds2.height()), 0, 0};
	}

	// **************************************************************************
	//	Compass heading source
	// **************************************************************************

	public final void setBearing(double bearing)
	{
		this.bearing = bearing;
	}

	public final void setLevelB(int level)
	{
		this.levelB = level;
	}

	public final void setLevelA(int level)
	{
		this.levelA = level;
	}

	public final void setHidden(boolean hidden)
	{
		this.hidden = hidden;
	}

	// **************************************************************************
	//	Touch handling
	// **************************************************************************

	private int touchState = -1;

	@Override
	public final boolean onTouchEvent(MotionEvent event, CompassControl control)
	{
		if (!isEnabled())
			return false;

		// An ACTION_DOWN outside the bounds falls through to return false, so the event passes on.
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				final float eventX = event.getX();
				final float eventY = event.getY();

				if (bounds2 != null && bounds2.contains(eventX, eventY))
				{
					touchState = 1;

					return true;
				}
			}
			break;

			case MotionEvent.ACTION_MOVE:
			{
				// Moves are consumed while a press is armed.
				return (touchState != -1);
			}

			case MotionEvent.ACTION_UP:
			{
				if (touchState == 1)
				{
					final float eventX = event.getX();
					final float eventY = event.getY();
					if (bounds2 != null && bounds2.contains(eventX, eventY))
					{
						// Open the map activity
						Intent i = new Intent(control.getContext(), MapActivity.class);
						// With CLEAR_TOP and SINGLE_TOP, an existing MapActivity on the back stack
						// is brought forward instead of stacking a new one; activityMode 5 is
						// passed as an extra.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						i.putExtra("activityMode", 5);
						control.getContext().startActivity(i);

						touchState = -1;

						return true;
					}
				}

				// Any release clears the press, so a press that ends outside the button does not
				// open the map.
				touchState = -1;
			}
		}

		return false;
	}

	private TargetManager source = null;

	public final void setSource(TargetManager target)
	{
		source = target;
	}
}
