package com.talratec.android.tracker.views.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.intents.ShowOnCompassIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.List;

/**
 * Overlay to display nearby targets and allow navigation to them
 */
public final class NearbyTargetsOverlay extends MapOverlay
{
	/** Paint of overlay */
	private final Paint paint = new Paint();
	
	/** The padding */
	private float padding;
	
	/** Large text size */
	private float textSize = 0;
	
	/** The target manager */
	private TargetManager target = null;
	
	/** The cached targets */
	private List<BaseTarget> targets = null;
	
	/** Maximum number of items to display */
	private int maxItems = 3;
	
	/** Currently selected item index */
	private int selectedIndex = -1;
	
	/** The context */
	private final Context context;

	/**
	 * Create overlay for nearby targets
	 * @param context the context of request
	 */
	public NearbyTargetsOverlay(Context context)
	{
		// Default
		super();
		
		// Maximum items
		this.maxItems = 3;
		
		// Store the context
		this.context = context;
		
		// Start the paints
		paint.setAntiAlias(true);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView)
	{
		draw(canvas);
	}

	@Override
	protected void draw(Canvas canvas)
	{
		// Check if has area and target
		if(bounds == null || target == null || targets.isEmpty())
		{
			return;
		}
		
		// Calculate the column of item
		int itemsToShow = Math.min(targets.size(), maxItems);
		// Throws if targets is null, which happens when setTarget got null before any list.
		int columnWidth = ((int)bounds.width()) / itemsToShow;
		
		// Check for taped
		if(selectedIndex != -1)
		{
			// Draw the frame selector
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(0xaa33b5e5);
			
			// Get the frame selected offset
			canvas.drawRect(
					bounds.left + (selectedIndex * columnWidth),
					bounds.top,
					bounds.left + (selectedIndex * columnWidth) + columnWidth,
					bounds.bottom,
					paint);
		}
		
		// Draw the strings for selected main target
		paint.setAlpha(255);
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(textSize);
		
		// Quantity of items showed
		int showedItems = 0;
		
		// Get primary target
		BaseTarget primaryTarget = target.getSelectedTarget();
		
		// Obtain self target
		TargetRepository selfTarget = target.getSelfTarget();
		if(selfTarget != null)
		{
			// Get the position of self target
			GeoPoint self = selfTarget.getLocation();
			if(self != null)
			{
				// Loop for target list
				for(int i=0; i<targets.size() && showedItems < maxItems; i++)
				{
					// Get the target
					BaseTarget push = targets.get(i);
					
					// Check if have target and is not target selected and is not of kind 16 and enabled
					if(push == null || (primaryTarget != null && push.getTargetId() == primaryTarget.getTargetId()) || push.matchesKind(16) || !push.isEnabled())
					{
						continue;
					}
					
					// Get the position
					GeoPoint targetPos = push.getLocation();
					// Targets with no location are skipped without using a column, so the columns
					// stay packed left.
					if(targetPos != null)
					{
						// Calculate the distance to target
						double distance = self.distanceTo(targetPos);
						
						// Stored distance
						StringBuffer distanceBuffer = new StringBuffer();
						
						// Format distance
						MeasureUtils.appendUnitName(
								TRSWApplication.getUnitSettings().appendDistanceAuto(distance, distanceBuffer),
								distanceBuffer);		
						
						// Set paint for text
						this.paint.setColor(Color.WHITE);
						
						// Draw name of target
						canvas.drawText(
								push.getCode(),
								bounds.left + (showedItems * columnWidth) + columnWidth / 2,
								bounds.bottom - this.textSize - (padding * 5),
								paint);
						
						// Draw dimension
						canvas.drawText(
								distanceBuffer.toString(),
								bounds.left + (showedItems * columnWidth) + columnWidth / 2,
								bounds.bottom - (padding * 4),
								paint);
						
						// Draw color of target
						paint.setStrokeWidth(padding * 2);
						paint.setColor(push.getFillColor());
						
						// Draw line with color of target
						canvas.drawLine(
								bounds.left + (showedItems * bounds.width() / itemsToShow),
								bounds.bottom - padding,
								bounds.left + ((showedItems + 1) * bounds.width() / itemsToShow),
								bounds.bottom - padding,
								paint);
						
						// Set paint
						paint.setStrokeWidth(padding);
						paint.setColor(push.getStrokeColor());
						
						// Draw stroke color
						canvas.drawLine(
								bounds.left + (showedItems * bounds.width() / itemsToShow),
								bounds.bottom - (padding * 2) - (padding / 2),
								bounds.left + ((showedItems + 1) * bounds.width() / itemsToShow),
								bounds.bottom - (padding * 2) - (padding / 2),
								paint);
						
						// Next item
						showedItems++;
					}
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
		int height = (int)(this.textSize * 2 + this.padding * 6);
		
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
        this.target = target;
        // A null target keeps the old list; draw then returns early because target is null.
        if(target != null)
        {
        	// Store the target list
	        this.targets = target.getCachedTargets();
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event, CompassControl compassControl)
	{
		// Check for down
		switch(event.getAction())
		{
			// Touch down
			case MotionEvent.ACTION_DOWN:
				{
					// The point
					float x = event.getX();
					float y = event.getY();
					
					// Check if are inside the bounds
					if(this.bounds != null && this.bounds.contains(x, y))
					{
						// Select the touched item
						this.selectedIndex = indexAt(x);
						
						return true;
					}
					else
					{
						// Select nothing
						this.selectedIndex = -1;
						return false;
					}
				}
			case MotionEvent.ACTION_MOVE:
				{
					// Move events are consumed only while a press that started inside is active.
					return(this.selectedIndex != -1);
				}
			case MotionEvent.ACTION_UP:
				{
					// The point
					float x = event.getX();
					float y = event.getY();
					
					// Check if are inside the bounds
					if(this.bounds != null && this.bounds.contains(x, y))
					{
						if(this.selectedIndex != -1)
						{
							// Confirm selection
							int selectedIndex = indexAt(x);
							// The release must land in the same column as the press, otherwise the
							// selection is just cleared.
							if(selectedIndex == this.selectedIndex)
							{
								// Run the selected target
								int nearId = -1;
								int nearCount = 0;
								
								// Loop for targets
								for(int i=0; i<this.targets.size() && nearCount < this.maxItems; i++)
								{
									BaseTarget push = this.targets.get(i);
									// Like draw, this skips the selected target when one is set.
									if(push != null && (this.target.getSelectedTarget() == null || push.getTargetId() != this.target.getSelectedTarget().getTargetId()) && !push.matchesKind(16) && push.isEnabled() && push.getLocation() != null)
									{
										// Check
										if(selectedIndex == nearCount)
										{
											nearId = push.getTargetId();
											break;
										}
										
										// Next item
										nearCount++;
									}
								}
								
								// Check if is valid
								if(nearId != -1)
								{
									// Run item selected
									this.context.startActivity(new ShowOnCompassIntent(this.context, nearId));
									this.selectedIndex = -1;
									return true;
								}
							}
						}
						
						// Select nothing
						this.selectedIndex = -1;
						// A release inside the bounds is always consumed, even when nothing opens.
						return true;
					}
					else
					{
						// Select nothing
						this.selectedIndex = -1;
						return false;
					}
				}
		}
		
		// No default
		return false;
	}

	/**
	 * Gets the index of item by x
	 * @param x the x value relative to screen
	 * @return the selected index or -1
	 */
	private final int indexAt(final float x)
	{
		// Calculate the column of item
		int itemsToShow = Math.min(this.targets.size(), this.maxItems);
		// With an empty list this divides by zero in float, giving infinity, so the check below
		// lets the index through as 0.
		float columnWidth = this.bounds.width() / itemsToShow;
		
		// Check if is valid
		if(columnWidth > 0)
		{
			// Return the index
			return(int)((x - this.bounds.left) / columnWidth);
		}
		
		// No item by default
		return -1;
	}
}
