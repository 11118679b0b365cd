package com.talratec.android.tracker.views.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

/**
 * The scale bar for map
 */
public final class ScaleBarOverlay extends MapOverlay
{
	/** Paint of lines */
	private final Paint linePaint;
	
	/** Paint of text */
	private final Paint paint;
	
	/** The path of scale bar */
	private final Path path;
	
	/** Height of tick */
	private int tickHeight;
	
	/** Stroke width */
	private int strokeWidth;
	
	/** Halo width */
	private int haloWidth = 0;
	
	/** Most recent zoom value */
	private double lastZoomKey = 0;
	
	/** Most recent scale distance */
	private double lastDistance = 0;
	
	/** Most recent meters */
	private double lastMeters = 0;
	
	/** Most recent scale value */
	private double lastScale = 1.0;
	
	/** The scale bar width */
	private float barWidth = 0;
	
	/** The scale bar text size */
	private int textSize;
	
	/** The stored text buffer */
	private final StringBuffer labelBuffer = new StringBuffer();
	
	/** The current scale label */
	private String label = "";
	
	/** Indicates landscape orientation */
	private boolean tabletMode = false;
	
	/** Indicates a large screen */
	private boolean landscape = false;

	/**
	 * Default constructor
	 */
	public ScaleBarOverlay()
	{
		// Default
		super();
		
		// Define the paints
		this.linePaint = new Paint();
		this.linePaint.setAntiAlias(true);
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		
		// Disable by default
		setEnabled(false);
		
		// Start path
		this.path = new Path();
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView)
	{
		// Verify
		if(this.bounds == null)
		{
			return;
		}
		
		// Verify if is actually a tile provider
		MapView.MapSnapshot snapshot = mapView.getSnapshot();
		if(snapshot == null || snapshot.getTargetPoint() == null)
		{
			return;
		}
		
		// Verify
		MapProjection tileProjection = snapshot.getProjection();
		if(tileProjection == null || !tileProjection.isCacheEnabled())
		{
			return;
		}
		
		// Verify the type of provider
		switch(tileProjection.getProviderId())
		{
			// These provider ids carry a direct scale; every other id goes through the longitude
			// offset in the default branch.
			case 2:
			case 4:
			case 5:
			case 7:
			case 10:
			case 11:
			case 12:
			{
				// Get scale value
				double scale = tileProjection.getScale();

				// Verify scale value
				double scaleFactor = mapView.getScaleFactor();
				// A non-zero lastDistance means the default branch ran last, so switching provider
				// kinds forces a recompute.
				if(this.lastMeters != scale || this.lastScale != scaleFactor || this.lastDistance != 0)
				{
					// Restore distance
					this.lastDistance = 0;
					
					// Get the scale value
					if(scale <= 0)
					{
						// Store values
						this.lastScale = scaleFactor;
						this.lastMeters = scale;
						
						// Clear the label and scale width
						this.label = "";
	
						// Zero width
						this.barWidth = 0;
					}
					else
					{
						// Store values
						this.lastScale = scaleFactor;
						this.lastMeters = scale;
						
						// Get width to meters
						double scaleWidth = this.lastMeters / this.lastScale * this.bounds.width();
						
						// Adjust value to nicer number
						if(scaleWidth > 5000)
						{
							// Rounds down: 7350 becomes 7000, 730 becomes 700 and 73 becomes 70;
							// 10 or less stays unrounded.
							scaleWidth -= (scaleWidth % 1000);
						}
						else if(scaleWidth > 500)
						{
							scaleWidth -= (scaleWidth % 100);
						}
						else if(scaleWidth > 10)
						{
							scaleWidth -= (scaleWidth % 10);
						}
						
						// Get the scale width
						this.barWidth = (float)(scaleWidth / (this.lastMeters / this.lastScale));
						
						// Format scale label
						this.labelBuffer.setLength(0);
						TRSWApplication.getUnitSettings().appendDistanceFormatted(
								scaleWidth <= 5000,
								(int)scaleWidth,
								this.labelBuffer);
						
						// Set label
						this.label = this.labelBuffer.toString();
						
						// Store in application
						if(scaleWidth <= 5000)
						{
							// Lengths over 5000 store the fixed text 6000m instead of the label.
							TRSWApplication.setRawLimitValue(this.label);
						}
						else
						{
							TRSWApplication.setRawLimitValue("6000m");
						}
	
						// Update the path
						updatePath();
					}
				}
				break;
			}
			default:
			{
				// Get scale value
				double offset = tileProjection.getOffset();
				
				// Get zoom value
				double zoomLevel = mapView.getSnapshot().getTargetPoint().getMaxZoom();
				
				// Verify scale value
				double scaleFactor = mapView.getScaleFactor();
				// A non-zero lastMeters means the scale branch ran last, which forces a recompute
				// here.
				if(this.lastZoomKey != zoomLevel || this.lastDistance != offset || this.lastScale != scaleFactor || this.lastMeters != 0)
				{
					// Restore the meters
					this.lastMeters = 0;
					
					// Get the scale value
					if(offset <= 0)
					{
						// Store values
						this.lastScale = scaleFactor;
						// lastZoomKey is not stored on this path, so a zero offset leaves it at
						// its old value.
						this.lastDistance = offset;
						
						// Clear the label and scale width
						this.label = "";
	
						// Zero width
						this.barWidth = 0;
					}
					else
					{
						// Store values
						this.lastZoomKey = zoomLevel;
						this.lastDistance = offset;
						this.lastScale = scaleFactor;
						
						// Calculate scale bar meters as interpolation
						double meters = Math.abs(CoordinateConverter.longitudeToMeters(this.lastZoomKey, this.lastDistance / this.lastScale * this.bounds.width()));
	
						// Get the factor
						double factor = 1.0;
						// Finds the power of ten below meters: for 3700 the factor is 1000, and
						// 3700 rounds to 4000.
						while(factor * 10 < meters)
						{
							factor *= 10;
						}
						
						// Get value
						double scaleWidth = Math.floor(meters / factor + 0.5) * factor;
											
						// Format scale label
						this.labelBuffer.setLength(0);
						TRSWApplication.getUnitSettings().appendDistanceFormatted(
								scaleWidth <= 5000,
								(int)scaleWidth,
								this.labelBuffer);
						
						// Set label
						this.label = this.labelBuffer.toString();
						
						// Get the scale width
						this.barWidth = (float)(CoordinateConverter.metersToLongitude(this.lastZoomKey, scaleWidth) / (this.lastDistance / this.lastScale));
						
						// Store in application
						if(scaleWidth <= 5000)
						{
							TRSWApplication.setRawLimitValue(this.label);
						}
						else
						{
							TRSWApplication.setRawLimitValue("6000m");
						}
	
						// Update the path
						updatePath();
					}
				}
				break;
			}
		}
		
		// If the width is invalid, exit from draw
		if(!(this.barWidth > 0))
		{
			return;
		}
		
		// Draw simple line
		this.linePaint.setColor(Color.WHITE);
		this.linePaint.setAlpha(170);
		this.linePaint.setStyle(Paint.Style.STROKE);
		this.linePaint.setStrokeWidth(this.strokeWidth);
		
		// Draw path to out map
		canvas.drawPath(this.path, this.linePaint);
		
		// Draw shading
		this.linePaint.setStrokeWidth(this.haloWidth);
		this.linePaint.setColor(Color.BLACK);
		
		// Draw shadow
		canvas.drawPath(this.path, this.linePaint);
	
		// Set paint of text
		this.paint.setColor(Color.WHITE);
		this.paint.setTypeface(Typeface.DEFAULT_BOLD);
		this.paint.setTextAlign(Align.CENTER);
		this.paint.setTextSize(this.textSize);

		// Draw the text
		canvas.drawText(this.label, this.bounds.left + this.barWidth / 2.0f, this.bounds.bottom - this.textSize, this.paint);

		// Configure paint
		this.linePaint.setStyle(Paint.Style.FILL);
		this.linePaint.setStrokeWidth(0);
		this.linePaint.setAlpha(255);
		this.linePaint.setColor(Color.BLACK);
		// The plain black text is drawn after the bold white text with the same position and size,
		// over it.
		this.linePaint.setTypeface(Typeface.DEFAULT);
		this.linePaint.setTextAlign(Align.CENTER);
		this.linePaint.setTextSize(this.textSize);

		// Draw the text simple text
		canvas.drawText(this.label, this.bounds.left + this.barWidth / 2.0f, this.bounds.bottom - this.textSize, this.linePaint);
	}

	@Override
	public int[] layout(final int l, final int t, final int r, final int b, final int offLeft, final int offRight, final int offTop, final int offBottom)
	{
		// Get metrics of surface
		ScreenMetrics uiHelper = TRSWApplication.getUiHelper();
		// The field names are swapped against their sources: tabletMode holds landscape and
		// landscape holds large screen.
		this.tabletMode = uiHelper.isLandscape();
		this.landscape = uiHelper.isLargeScreen();
		
		// Get the width of surface with the padding
		int width = r - l;

		// Calculate metrics of render
		this.tickHeight = (int)uiHelper.getTilePadding();
		float quadSpacing = uiHelper.getRowHeight();		
		this.strokeWidth = (int)uiHelper.getTinyGap();
		this.haloWidth = (int)uiHelper.getSmallDivider();
		
		// Calculate the padding in left
		int startPadding;
		
		// If landscape on a small screen, shift by one row height
		if(this.tabletMode && !this.landscape)
		{
			// To right with the row height
			startPadding = (int)(l + this.tickHeight + offLeft + quadSpacing);
		}
		else
		{
			// Default position
			startPadding = l + this.tickHeight + offLeft;
		}
		
		// Calculate the width
		int baseWidth = width / 4;
		
		// The bottom line of scalebar
		int baseTop;
		
		// Check if padding in bottom
		if(offBottom > 0)
		{
			// Get the padding bottom adjusted
			baseTop = b - this.tickHeight / 2 - offBottom;
		}
		else
		{
			// Get padding bottom real
			baseTop = b - this.tickHeight - offBottom;
		}

		// Text size
		this.textSize = (int)uiHelper.getBodyMargin();

		// Create new area of scale bar
		this.bounds = new RectF(
				startPadding,
				baseTop - this.textSize - this.tickHeight,
				startPadding + baseWidth,
				baseTop);
		
		// Update path
		updatePath();

		// No padding need
		return null;
	}
	
	/**
	 * Draws a bracket open at the top: a left tick, the base line barWidth long, and a right tick,
	 * each tick textSize high. The path is offset by half a stroke so the left tick is not
	 * clipped.
	 */
	private void updatePath()
	{
		// Reset path
		this.path.reset();
		
		// Create the path
		this.path.moveTo(this.bounds.left + this.strokeWidth / 2, this.bounds.bottom - this.textSize - this.tickHeight);
		this.path.lineTo(this.bounds.left + this.strokeWidth / 2, this.bounds.bottom - this.tickHeight);
		this.path.lineTo(this.bounds.left + this.strokeWidth / 2 + this.barWidth, this.bounds.bottom - this.tickHeight);
		this.path.lineTo(this.bounds.left + this.strokeWidth / 2 + this.barWidth, this.bounds.bottom - this.textSize - this.tickHeight);
	}
}
