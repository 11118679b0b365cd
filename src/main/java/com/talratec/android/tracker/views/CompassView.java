/*
 * Positions child views around its own centre and draws four overlays underneath them. The
 * constructor creates the overlays and adds them to one OverlayList, which is then used for
 * layout, drawing, relayout and touch handling; the setters forward values to single overlays.
 * onMeasure measures the children first so that onLayout can place them by their measured sizes,
 * and then hands the view's bounds to the overlays. Touch events reach the overlays before any
 * child.
 */
package com.talratec.android.tracker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.overlays.CoordinateOverlay;
import com.talratec.android.tracker.views.overlays.CompassRoseOverlay;
import com.talratec.android.tracker.views.overlays.NearbyTargetsOverlay;
import com.talratec.android.tracker.views.overlays.OverlayList;
import com.talratec.android.tracker.views.overlays.TargetInfoOverlay;

/**
 * A compass view which draws its overlays and lays out its children
 * around its centre.
 *
 */
public class CompassView extends ViewGroup implements CompassControl
{
	/**
	 * Holds the four overlays built in the constructor, in the order they were added there;
	 * compassRing is added last.
	 */
	private final OverlayList overlays = new OverlayList();
	private final CompassRoseOverlay compassRing;
	private final CoordinateOverlay arrow;
	private final TargetInfoOverlay marker;
	private final NearbyTargetsOverlay label;

	/** Creates a new instance of the CompassView class. */
	public CompassView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		compassRing = new CompassRoseOverlay(context);
		arrow = new CoordinateOverlay(context);
		marker = new TargetInfoOverlay(context);
		label = new NearbyTargetsOverlay(context);

		overlays.add(arrow);
		overlays.add(marker);
		overlays.add(label);
		overlays.add(compassRing);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// onLayout places the children by their measured sizes.
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout (final boolean changed,
								final int l, final int t,
								final int r, final int b)
	{
		// Layout children.
		for (int i = 0, n = getChildCount(); i < n; i++)
		{
			final View v = getChildAt(i);

			if (v.getVisibility() != GONE)
			{
				// Every visible child must carry MapView.LayoutParams, or this cast throws
				// ClassCastException.
				final MapView.LayoutParams lp = (MapView.LayoutParams) v.getLayoutParams();
				final int vh = v.getMeasuredHeight();
				final int vw = v.getMeasuredWidth();
				// x and y start at the view's centre and end up as the child's left and top.
				// Example: a 200 by 100 view with no padding and a 40 by 20 child with gravity 5
				// gives x = 100 - 20 = 80 and y = 50 - 10 = 40, so the child spans 80,40 to
				// 120,60.
				int x = getWidth() / 2;
				int y = getHeight() / 2;

				// The alignment tells which point of the child sits at the centre.
				switch (lp.gravity)
				{
					case 1: // top left
					{
						x += getPaddingLeft();
						y += getPaddingTop();
						break;
					}

					case 2: // top centre
					{
						x = x + getPaddingLeft() - (vw / 2);
						y += getPaddingTop();

						break;
					}

					case 3: // top right
					{
						x = x + getPaddingLeft() - vw;
						y += getPaddingTop();

						break;
					}

					case 4: // centre left
					{
						x += getPaddingLeft();
						y = y + getPaddingTop() - (vh / 2);

						break;
					}

					case 5: // centre
					{
						x = x + getPaddingLeft() - (vw / 2);
						y = y + getPaddingTop() - (vh / 2);

						break;
					}

					case 6: // centre right
					{
						x = x + getPaddingLeft() - vw;
						y = y + getPaddingTop() - (vh / 2);

						break;
					}

					case 7: // bottom left
					{
						x += getPaddingLeft();
						y = y + getPaddingTop() - vh;

						break;
					}

					case 8: // bottom centre
					{
						x = x + getPaddingLeft() - (vw / 2);
						y = y + getPaddingTop() - vh;

						break;
					}

					case 9: // bottom right
					{
						x = x + getPaddingLeft() - vw;
						y = y + getPaddingTop() - vh;

						break;
					}

					// Any gravity outside 1 to 9 leaves the child's top-left corner exactly at the
					// centre, with no padding added.
					default:
					{
						break;
					}
				}

				// The offsets are added after alignment, whatever the gravity.
				x += lp.xOffset;
				y += lp.yOffset;

				v.layout(x, y, x + vw, y + vh);
			}
		}

		// The overlays are laid out with the bounds passed to onLayout, after all the children
		// have been placed.
		overlays.layout(l, t, r, b);
	}

	@Override
	protected void dispatchDraw (final Canvas canvas)
	{
		// The translation is undone by restore before super.dispatchDraw, so it never shifts the
		// children, and the children are drawn over the overlays.
		final Rect c = canvas.getClipBounds();
		canvas.save();
		canvas.translate(c.left, c.top);

		// Overlays are drawn relative to the clip bounds, below the children.
		overlays.draw(canvas);
		canvas.restore();

		super.dispatchDraw(canvas);
	}

	/**
	 * Not part of CompassControl; it only passes the bearing on to the compass ring.
	 */
	public final void setBearing(final double value)
	{
		if (compassRing != null)
		{
			compassRing.setBearing(value);
		}
	}

	@Override
	public final void setHeading(final int value)
	{
		if (compassRing != null)
		{
			// The heading goes to the ring as level A, and setAccuracy sends its value as level B.
			compassRing.setLevelA(value);
		}
	}

	@Override
	public final void setAccuracy(final int value)
	{
		if (compassRing != null)
		{
			compassRing.setLevelB(value);
		}
	}

	@Override
	public final void reset()
	{
		// Only the overlays are laid out again; child views and their positions are left as they
		// are.
		overlays.relayout();
	}

	@Override
	public final void setArrowVisible(final boolean value)
	{
		arrow.setEnabled(value);
	}

	@Override
	public final void setTarget(final TargetManager value)
	{
		// The same TargetManager goes to three overlays. The arrow overlay is not given it and
		// gets its point only through setLocation.
		compassRing.setSource(value);
		marker.setTarget(value);
		label.setTarget(value);
	}

	@Override
	public final void setLabelEnabled(final boolean value)
	{
	}

	@Override
	public final void setLocation(final GeoPoint value)
	{
		arrow.setPoint(value);
	}

	@Override
	public final void setMarkerEnabled(final boolean value)
	{
		marker.setEnabled(value);
	}

	@Override
	public final void setTrackVisible(final boolean value)
	{
	}

	@Override
	public final void setMapMode(final boolean value)
	{
	}

	@Override
	public final void setZoom(final int value)
	{
	}

	@Override
	public final boolean isSegmentVisible(final TrackPoint p1, final TrackPoint p2)
	{
		return false;
	}

	@Override
	public final void setCompassLocked(boolean locked)
	{

	}	
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev)
	{
		// Overlays get the event first; a consumed event does not reach the children.
		if (overlays.onTouch(ev, this))
		{
			return true;
		}

		// Every event the overlays do not consume triggers a redraw before it is passed on to the
		// children.
		invalidate();
		return super.dispatchTouchEvent(ev);
	}

	public final void setRingStyle(final int value)
	{
		compassRing.setLabelStyle(value);
	}

	@Override
	public final void setRingVisible(final boolean value)
	{
		compassRing.setUseLastBearing(value);
	}
}
