/*
 * Draws a small badge in the map's upper-right corner, either as text labels or, outside label
 * mode, as a translucent circle crossed by a red diagonal line. layout sizes and places the square
 * bounds from the shared screen metrics, and draw returns early until layout has run. Callers feed
 * state through setPercent, setValue and setLabelMode. In label mode a percentage from 1 to 99, or
 * the -2 marker, takes priority over the value. A value is shown only after it changes, and
 * reaching 100 percent starts a timer whose runnable later hides it again.
 */
package com.talratec.android.tracker.views.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

/**
 * Overlay of badge
 */
public final class BadgeOverlay extends MapOverlay
{
	/** The paint */
	private final Paint paint = new Paint();
	
	/** The size of badge */
	private int size;
	
	/** The padding of badge */
	private float padding;
	
	/** The spacing of badge */
	private int spacing;
	
	/** The percent */
	private int percent = 0;
	
	/** The text size */
	private int textSize = 0;
	
	/** Indicator of labelMode */
	private boolean labelMode = false;
	
	/** The displayed value */
	private int value = -1;
	
	/** Indicator of value change */
	private boolean valueChanged = false;
	
	/** The hide handler */
	private final Handler handler = new Handler();
	
	/** The delay of hide */
	private final int hideDelayMs;
	
	/** The hide runnable */
	private final Runnable hideRunnable;

	/**
	 * Constructor
	 */
	public BadgeOverlay()
	{
		// Default
		super();
		
		// Initialize
		this.hideDelayMs = 5000;
		// Posted on the field handler, so it runs on that handler's thread; it only clears the
		// change flag and leaves value intact, so setting the same value again does not bring the
		// badge back.
		this.hideRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				valueChanged = false;
			}
		};
		
		// Configure paint
		this.paint.setAntiAlias(true);
	}

	/**
	 * Tries four label cases in order and draws nothing in label mode if none matches. Each box
	 * spans from the measured text width left of bounds.right to padding past it. The text is
	 * right-aligned at bounds.right because adding and then subtracting padding cancels out, apart
	 * from the int truncation.
	 */
	@Override
	protected void draw(Canvas canvas, MapView mapView)
	{
		// Verify
		if(this.bounds == null)
		{
			return;
		}
		
		// Check label mode
		if(this.labelMode)
		{
			// Check if has a percent
			if(this.percent > 0 && this.percent < 100)
			{
				// Calculate bounds
				Rect textBounds = new Rect();
				// Measures a fixed sample padded with spaces instead of the real digits, so the
				// black box keeps one width whether the percent has one digit or two.
				this.paint.getTextBounds(" 99% ", 0, 5, textBounds);
				
				// Draw background
				this.paint.setAlpha(255);
				this.paint.setColor(Color.BLACK);
				this.paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(
						(int)(this.bounds.right - textBounds.width() - this.padding),
						(int)(this.bounds.top - this.padding),
						(int)(this.bounds.right + this.padding),
						(int)(this.bounds.top + textBounds.height() + this.padding),
						this.paint);
				
				// Draw stroke
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setColor(Color.WHITE);
				this.paint.setTextAlign(Align.RIGHT);
				this.paint.setTextSize(this.textSize);
				// The baseline lands at bounds.top plus the sample's height: for a 20-pixel-high
				// sample and padding 8, it sits 20 pixels below bounds.top.
				canvas.drawText(
						String.valueOf(this.percent)+"%",
						(int)(this.bounds.right + this.padding) - this.padding,
						(int)(this.bounds.top + textBounds.height() + this.padding) - this.padding,
						this.paint);
			}
			else if(this.percent == -2)
			{
				// Calculate bounds
				String text = " --% ";
				Rect textBounds = new Rect();
				this.paint.getTextBounds(text, 0, text.length(), textBounds);
				
				// Draw background
				this.paint.setAlpha(255);
				this.paint.setColor(Color.BLACK);
				this.paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(
						(int)(this.bounds.right - textBounds.width() - this.padding),
						(int)(this.bounds.top - this.padding),
						(int)(this.bounds.right + this.padding),
						(int)(this.bounds.top + textBounds.height() + this.padding),
						this.paint);
				
				// Draw stroke
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setColor(Color.WHITE);
				this.paint.setTextAlign(Align.RIGHT);
				this.paint.setTextSize(this.textSize);
				canvas.drawText(
						"--%",
						(int)(this.bounds.right + this.padding) - this.padding,
						(int)(this.bounds.top + textBounds.height() + this.padding) - this.padding,
						this.paint);
			}
			else if(this.valueChanged && this.value >= 0)
			{
				// Calculate bounds
				String text = " 9999 ";
				Rect textBounds = new Rect();
				this.paint.getTextBounds(text, 0, text.length(), textBounds);
				
				// Draw background
				this.paint.setAlpha(255);
				// Colors are inverted relative to the percent boxes: a white box with black
				// digits, sized for a four-digit sample.
				this.paint.setColor(Color.WHITE);
				this.paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(
						(int)(this.bounds.right - textBounds.width() - this.padding),
						(int)(this.bounds.top - this.padding),
						(int)(this.bounds.right + this.padding),
						(int)(this.bounds.top + textBounds.height() + this.padding),
						this.paint);
				
				// Draw stroke
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setColor(Color.BLACK);
				this.paint.setTextAlign(Align.RIGHT);
				this.paint.setTextSize(this.textSize);
				canvas.drawText(
						String.valueOf(this.value),
						(int)(this.bounds.right + this.padding) - this.padding,
						(int)(this.bounds.top + textBounds.height() + this.padding) - this.padding,
						this.paint);
			}
			else if(this.valueChanged && this.value == -500)
			{
				// Calculate bounds
				String text = " FREE ";
				Rect textBounds = new Rect();
				this.paint.getTextBounds(text, 0, text.length(), textBounds);
				
				// Draw background
				this.paint.setAlpha(255);
				// -500 is the only negative value that is displayed; other negatives, such as the
				// -1 set by setPercent, match no branch and draw nothing.
				this.paint.setColor(Color.GREEN);
				this.paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(
						(int)(this.bounds.right - textBounds.width() - this.padding),
						(int)(this.bounds.top - this.padding),
						(int)(this.bounds.right + this.padding),
						(int)(this.bounds.top + textBounds.height() + this.padding),
						this.paint);
				
				// Draw stroke
				this.paint.setStyle(Paint.Style.STROKE);
				this.paint.setColor(Color.BLACK);
				this.paint.setTextAlign(Align.RIGHT);
				this.paint.setTextSize(this.textSize);
				canvas.drawText(
						"FREE",
						(int)(this.bounds.right + this.padding) - this.padding,
						(int)(this.bounds.top + textBounds.height() + this.padding) - this.padding,
						this.paint);
			}
		}
		else
		{
			// Metrics
			float cut = (float)Math.sqrt(this.size);
			
			// Draw circle
			this.paint.setColor(0xaaffffff);
			this.paint.setStyle(Paint.Style.FILL);
			// Fills the circle with white at 0xaa alpha; the red set afterwards applies only to
			// the stroked path.
			canvas.drawCircle(
					this.bounds.left + this.size / 2,
					this.bounds.top + this.size / 2,
					this.size / 2,
					this.paint);
			
			// Draw stroke
			this.paint.setColor(Color.RED);
			
			// Draw circle mask
			Path circlePath = new Path();
			
			// Position in cut
			circlePath.moveTo(
					this.bounds.left + cut,
					this.bounds.bottom - cut);
			// cut is the square root of size, so for size 49 the line runs from 7 pixels inside
			// the lower-left corner to 7 pixels inside the upper-right.
			circlePath.lineTo(
					this.bounds.right - cut,
					this.bounds.top + cut);
			
			// Position in center
			circlePath.moveTo(
					this.bounds.left + this.size / 2,
					this.bounds.top + this.size / 2);
			// Adding the ring to the same path lets one drawPath stroke both the diagonal and the
			// ring at the padding width.
			circlePath.addCircle(
					this.bounds.left + this.size / 2,
					this.bounds.top + this.size / 2,
					this.size / 2,
					Direction.CW);
			
			// Draw mask of circle
			this.paint.setStyle(Paint.Style.STROKE);
			this.paint.setStrokeWidth(this.padding);
			canvas.drawPath(circlePath, this.paint);
		}
	}

	/**
	 * Recomputes all metrics on each call and returns null, so the badge reserves no space from
	 * other overlays.
	 */
	@Override
	public int[] layout(int l, int t, int r, int b, int offLeft, int offRight, int offTop, int offBottom)
	{
		// Get metrics
		ScreenMetrics uiHelper = TRSWApplication.getUiHelper();
		boolean landscape = uiHelper.isLandscape();
		boolean largeScreen = uiHelper.isLargeScreen();
		
		// Calculate metrics
		this.textSize = (int)uiHelper.getBodyMargin();
		this.spacing = (int)uiHelper.getTilePadding();
		this.size = (int)(uiHelper.getRowHeight() / 2);
		// size is an int, so the division truncates before widening to float: size 48 gives
		// padding 8, and size 50 also gives 8.
		this.padding = this.size / 6;
		
		// Calculate position
		int baseTop = t + this.spacing + offTop;
		// With spacing 16 and r 1080, baseLeft is 1064 normally or 952 in landscape on a small
		// screen, and the badge spans size pixels to its left.
		int baseLeft;
		
		// Check if is landscape on a small screen
		if(landscape && !largeScreen)
		{
			// Shift further from the right edge
			baseLeft = r - this.spacing * 8;
		}
		else
		{
			// Default position
			baseLeft = r - this.spacing;
		}
		
		// Set bounds
		this.bounds = new RectF(
				baseLeft - this.size,
				baseTop,
				baseLeft,
				baseTop + this.size);
		
		// No padding returned
		return null;
	}
	
	/**
	 * @param percent the percent to set
	 */
    public final void setPercent(final int percent)
    {
    	// Check percent
	    this.percent = percent;
	    // Only exactly 100 schedules the hide. The pending callback is removed first, so repeated
	    // calls restart the five-second delay instead of stacking.
	    if(this.percent == 100)
	    {
		    this.handler.removeCallbacks(this.hideRunnable);
		    this.handler.postDelayed(this.hideRunnable, 5000l);
	    }
	    else
	    {
	    	// Clear value
	    	this.value = -1;
	    	// Any other percent forgets the shown value and cancels a pending hide, so a value
	    	// must be set again before it can reappear.
	    	this.handler.removeCallbacks(this.hideRunnable);
	    }
    }
    
    /**
     * @param labelMode the label mode to set
     */
    public final void setLabelMode(final boolean labelMode)
    {
    	this.labelMode = labelMode;
    	// Reset returns the paint to its defaults, so style, color, text settings and the
    	// constructor's anti-aliasing from the previous mode do not carry over.
    	this.paint.reset();
    }

	/**
     * @param value the value to set
     */
    public final void setValue(final int value)
    {
    	// Setting the value the badge already holds leaves the flag alone, so it cannot reopen a
    	// badge the hide timer has closed.
    	if(this.value != value)
    	{
    		this.valueChanged = true;
    		this.value = value;
    	}
    }
}
