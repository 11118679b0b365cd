/*
 * Draws a timeline in milliseconds around a position, inside the track player's range, at 80 dp
 * per minute. It draws a tick every 15 seconds and a downward marker at the centre. A fling sets
 * the start, end and duration of a decelerating animation. onDraw then moves the position along
 * that animation and keeps asking for redraws until the animation ends or hits a range bound.
 */
package com.talratec.android.tracker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.track.TrackPlayer;

/**
 * Timeline of the track being played, moved by flinging.
 *
 */
public class TimelineView extends View implements OnGestureListener
{
	/**
	 * Tick heights as fractions of the view height, repeating every 8 ticks, which is 2 minutes.
	 */
	private static final float[] TICK_SCALES = { 0.4f, 0.2f, 0.3f, 0.2f, 0.4f, 0.2f, 0.3f, 0.2f };

	private float density;
	private GestureDetectorCompat gestures;
	/**
	 * Stays NaN until the first draw with a non-empty range, which sets it to the range start.
	 */
	private double position = Double.NaN;
	private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean animating = false;
	private long startTime;
	private long duration;
	private double startValue;
	private double endValue;
	private DecelerateInterpolator interpolator = new DecelerateInterpolator();
	private final Path markerPath = new Path();


	/** Creates a new instance of the TimelineView class. */
	public TimelineView(final Context context)
	{
		super(context);

		init(context);
	}

	/** Creates a new instance of the TimelineView class. */
	public TimelineView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		init(context);
	}

	/** Creates a new instance of the TimelineView class. */
	public TimelineView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		init(context);
	}


	private void init(final Context context)
	{
		density = getResources().getDisplayMetrics().density;

		linePaint.setColor(0xffdddddd);
		linePaint.setStrokeWidth(density * 1.5f);
		linePaint.setTextAlign(Align.CENTER);

		markerPaint.setColor(0xffffffff);
		markerPaint.setStyle(Style.FILL);

		textPaint.setColor(0xffffffff);
		textPaint.setTextAlign(Align.CENTER);

		gestures = new GestureDetectorCompat(context, this);
		gestures.isLongpressEnabled();
	}


	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw (final Canvas canvas)
	{
		final TargetService service = TRSWApplication.getTargetService();
		final TrackPlayer player = service.getTrackManager();

		// The player's range is multiplied by 1000 here, so the position and the ticks are all in
		// milliseconds.
		final long rangeStart = player.getRangeStart() * 1000L;
		final long rangeEnd = player.getRangeEnd() * 1000L;

		// A range of 0 to 0 counts as empty: nothing is drawn and the animation state is left
		// unchanged.
		if (rangeStart == 0 && rangeEnd == 0)
		{
			return;
		}

		if (animating)
		{
			// Calculate animation.
			long dt = SystemClock.elapsedRealtime() - this.startTime;

			if (dt > this.duration)
			{
				dt = this.duration;
				animating = false;
			}

			// The cast to float makes this a real division, so the elapsed fraction runs from 0 to
			// 1 and is then eased by the decelerate curve.
			final double t = this.interpolator.getInterpolation(
				(float) (int) dt / (int) this.duration);

			this.position = (this.startValue * (1.0 - t)) +
				(this.endValue * t);

			// Reaching either end of the range clamps the position and ends the animation early.
			if (this.position < rangeStart)
			{
				this.position = rangeStart;
				animating = false;
			}

			if (this.position > rangeEnd)
			{
				this.position = rangeEnd;
				animating = false;
			}
		}
		else if (Double.isNaN(this.position))
		{
			// Before the first fling the view shows the range start.
			this.position = rangeStart;
		}

		final int w = getWidth();
		final int h = getHeight();

		// Gives the minutes between the centre and each edge. Example: w = 320 px at density 2 is
		// 160 dp, and 160 * 0.5 / 80 = 1 minute, so left and right lie 60000 ms either side of the
		// position.
		final double span = (((w / density) * 0.5f) / 80.0f);
		final double left = position - (span * 60 * 1000);
		final double right = position + (span * 60 * 1000);
		float l2 = 0;
		float y = density * 1.5f;
		float r2 = w;

		// The line is cut where the window reaches past the range. Example: with a span of 1
		// minute and the position 30000 ms after rangeStart, left is 30000 ms before it, so l2 =
		// 0.5 * 80 * 2 = 80 px at density 2.
		if (left >= rangeStart)
		{
			l2 = 0;
		}
		else
		{
			l2 = (float) (((rangeStart - left) / (1000.0 * 60)) *
				80.0 * density);
		}

		if (right <= rangeEnd)
		{
			r2 = w;
		}
		else
		{
			r2 = w - (float) (((right - rangeEnd) / (1000.0 * 60)) *
				80.0 * density);
		}

		canvas.drawLine(l2, y, r2, y, linePaint);

		// b counts 15-second slots and starts 2 minutes left of the window. Taking b % 8 ties each
		// tick's height to its absolute time, so the pattern does not jump while scrolling.
		long b = ((long) left - (2 * 60 * 1000)) / (15 * 1000);
		int i = (int) (b % 8);
		long t = (b * 15 * 1000);

		linePaint.setTextSize(h * 0.4f);

		while (t <= right + (2 * 60 * 1000))
		{
			if (t >= rangeStart && t <= rangeEnd)
			{
				final float x = (float) (((t - left) / (1000.0 * 60)) *
					80.0 * density);

				canvas.drawLine(x, density * 1.5f,
					x, h * TICK_SCALES[i], linePaint);
			}

			i += 1;
			i %= 8;
			t += (15 * 1000);
		}

		// The marker is a downward triangle with side z = 0.2 * h; 0.866 is about sqrt(3)/2, which
		// makes it equilateral.
		float z = 0.2f * h;

		markerPath.reset();
		markerPath.moveTo((w - z) * 0.5f, 0);
		markerPath.lineTo((w + z) * 0.5f, 0);
		markerPath.lineTo(w * 0.5f, z * 0.866f);

		markerPath.close();

		canvas.drawPath(markerPath, markerPaint);

		textPaint.setTextSize(h * 0.8f);

		// The animation only moves forward through onDraw, so each frame schedules the next one
		// until animating clears.
		if (animating)
		{
			this.postInvalidate();
		}
	}

	@Override
	public boolean onTouchEvent(final MotionEvent ev)
	{
		return this.gestures.onTouchEvent(ev);
	}

	@Override
	public void onLongPress(final MotionEvent ev)
	{
	}

	@Override
	public boolean onDown(final MotionEvent ev)
	{
		// Returning true lets the gesture detector go on to report scrolls and flings; a touch
		// also stops any running animation.
		this.animating = false;
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent ev1, final MotionEvent ev2,
							final float vx, final float vy)
	{
		// Converts the fling speed from pixels per second to timeline minutes per second. duration
		// = speed / 50 means a deceleration of 50 min/s², and dx = 25 * d², which is ½ · 50 · d².
		// Example: vx = 4000 at density 2 gives 25 min/s, 0.5 s, 12.5 - 6.25 = 6.25 min, so
		// endValue = position - 375000 ms. Flinging right moves back in time.
		final double vel = (vx / density) / 80.0f;
		final double vel2 = Math.abs(vel);
		final double duration = vel2 / 50.0;

		// distance lost to deceleration
		final double dx = 25.0 * duration * duration;
		final TargetService target = TRSWApplication.getTargetService();

		target.getTrackManager().getPosition();
		// The animation starts from the player's position converted to milliseconds, not from the
		// position currently shown.
		this.position = TRSWApplication.getTargetService().getTrackManager().getPosition() * 1000L;
		this.animating = true;
		this.startTime = SystemClock.elapsedRealtime();
		this.duration = Math.round(duration * 1000);
		this.startValue = position;
		this.endValue = position -
			(((vel2 * duration) - dx) * (60 * 1000) *
				Math.signum(vx));

		invalidate();
		return true;
	}

	@Override
	public void onShowPress(final MotionEvent ev)
	{
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent ev)
	{
		return false;
	}

	@Override
	public boolean onScroll(final MotionEvent ev1, final MotionEvent ev2,
							final float vx, final float vy)
	{
		final TargetService service = TRSWApplication.getTargetService();

		if ((TRSWApplication.getTargetService().getTrackManager().getPosition() * 1000L) != 0)
		{
			service.getTrackManager();
			service.getTrackManager();
		}

		return true;
	}
}
