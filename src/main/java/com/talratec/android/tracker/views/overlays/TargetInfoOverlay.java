package com.talratec.android.tracker.views.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

/**
 * Target info badge
 */
public final class TargetInfoOverlay extends MapOverlay
{
	/** Paint of overlay */
	private final Paint paint = new Paint();
	
	/** The padding */
	private float padding;
	
	/** Large text size */
	private float textSize = 0;
	
	/** The target manager */
	private TargetManager target = null;
	
	/** The context */
	private final Context context;

	/**
	 * Create a simple overlay for controls over the map
	 * @param context the context of request
	 */
	public TargetInfoOverlay(Context context)
	{
		// Default
		super();
		
		// Store the context
		this.context = context;
		
		// Start the paints
		this.paint.setAntiAlias(true);
		
		// Disable by default
		setEnabled(false);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView)
	{
		// Both draw entry points share one body; the map view is not used.
		this.draw(canvas);
	}

	@Override
	protected void draw(Canvas canvas)
	{
		// Check if has area and target
		if(this.bounds == null || this.target == null)
		{
			return;
		}
		
		// Draw background
		this.paint.setColor(0xFFFF8600);
		// setAlpha after setColor replaces the colour's own alpha, so the fill is orange at 170 of
		// 255.
		this.paint.setAlpha(170);
		
		// Draw surface
		canvas.drawRect(this.bounds, this.paint);
		
		// Draw the strings for selected main target
		this.paint.setAlpha(255);
		this.paint.setColor(Color.WHITE);
		this.paint.setTextAlign(Align.LEFT);
		this.paint.setTextSize(this.textSize);
		
		// Get primary target
		BaseTarget primaryTarget = this.target.getPrimaryTarget();
		// With no primary target only the orange bar is drawn.
		if(primaryTarget != null)
		{			
			// Get the icon of the target
			Bitmap bitmap = primaryTarget.getIcon(this.context);
			
			// The width of icon
			int iconWidth = 0;
			
			// Check if get a icon
			if(bitmap != null)
			{
				// Draw icon
				canvas.drawBitmap(
						bitmap,
						this.bounds.left + this.padding,
						this.bounds.centerY() - bitmap.getHeight() / 2.0f,
						this.paint);
				
				// Increment icon width
				iconWidth += this.padding + bitmap.getWidth();
			}
			
			// Draw name of target
			canvas.drawText(
					primaryTarget.getLabel(),
					this.bounds.left + this.padding + iconWidth,
					this.bounds.bottom - this.padding,
					this.paint);
			
			// Get own target
			TargetRepository selfTarget = this.target.getSelfTarget();
			// The distance is shown only when both the own track point and the target location are
			// known.
			if(selfTarget != null)
			{
				// Get the position of target and self target
				TrackPoint self = selfTarget.getTrackPoint();
				GeoPoint push = primaryTarget.getLocation();
				
				// Check if have both positions
				if(self != null && push != null)
				{
					// Calculate the distance to target
					double distance = self.distanceTo(push);
					
					// Stored distance
					StringBuffer distanceBuffer = new StringBuffer();
					
					// Format distance
					MeasureUtils.appendUnitName(
							TRSWApplication.getUnitSettings().appendDistanceAuto(distance, distanceBuffer),
							distanceBuffer);
					
					// Draw inverted
					this.paint.setTextAlign(Align.RIGHT);
					
					// Draw dimension
					canvas.drawText(
							distanceBuffer.toString(),
							this.bounds.right - this.padding,
							this.bounds.bottom - this.padding,
							this.paint);
				}
			}
		}
	}

	@Override
	public int[] layout(int l, int t, int r, int b, int offLeft, int offRight, int offTop, int offBottom)
	{
		// Get metrics
		ScreenMetrics uiHelper = TRSWApplication.getUiHelper();

		// Define paddings
		this.padding = uiHelper.getQuadSpacing();			
		
		// Define text metrics
		this.textSize = uiHelper.getLargeMargin();
		
		// Height of overlay
		int height = (int)(this.textSize + this.padding * 2);
		
		// Calculate the real top of view
		int baseTop = b - t - offBottom;
		
		// Define overlay area
		this.bounds = new RectF(
				0,
				baseTop - height,
				r - l + 0,
				baseTop);
		
		// Return the paddings on bottom to show the overlay
		return new int[]{
				(int)bounds.height(),
				0,
				0,
				0
		};
	}
	
	/**
	 * @param target the target to set
	 */
    public final void setTarget(final TargetManager target)
    {
        // No redraw is requested here; the new target shows on the next draw.
        this.target = target;
    }
}
