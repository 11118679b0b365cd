/*
 * Draws target markers, labels, heading arrows and distance rings over a map view, and turns a
 * short tap near a marker into a ShowOnMapIntent for that target. draw walks the TargetManager's
 * targets in layers: ordinary targets first, then the primary target, then the self target with an
 * arrow towards the primary, then the selected target with its rings, and last the cached track's
 * start point, so each later layer paints over the earlier ones. Every position is converted into
 * the coordinate form chosen by the projection's max zoom, turned into screen pixels, and shifted
 * by the view offsets; markers outside the visible bounds are pinned to the nearest edge at
 * reduced opacity. draw stores the offsets and view bounds in fields that onTouchEvent reuses to
 * put a tap into the same pixel space, so hit tests depend on a frame having been drawn. The mode
 * set by setMode chooses live start points or track-player positions for both drawing and hit
 * testing.
 */
package com.talratec.android.tracker.views.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.MotionEvent;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.ShowOnMapIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.CachedTrack;
import com.talratec.android.tracker.target.observation.SubmittalData;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.MapView.MapSnapshot;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.List;

/**
 * draw and onTouchEvent override MapOverlay; all drawing goes through one shared Paint and a few
 * prebuilt Paths held in fields, so the only objects made per frame are the distance-ring paths.
 */
public final class TargetOverlay extends MapOverlay {

	/**
	 * Shared by every drawing step, so each step sets style, color, alpha and stroke width itself
	 * instead of relying on what the previous step left behind.
	 */
	private final Paint paint = new Paint();

	/**
	 * Radius of the inside of the target circle
	 */
	private float innerRadius = 0;

	/**
	 * Width of the target circle stroke
	 */
	private float strokeWidth = 0;

	/**
	 * Width of the outline stroke
	 */
	private float outlineWidth = 0;

	private float baseStrokeWidth = 3;

	/**
	 * The far left, right, top and bottom boundaries of the map
	 * in screen pixel coordinates -- draw marker within these coordinates.
	 */
	private final RectF mapBounds = new RectF();

	/**
	 * Set by draw from its arguments and subtracted from every projected position; onTouchEvent
	 * subtracts the same values so taps and markers share one pixel space.
	 */
	private int offsetX = 0;

	private int offsetY = 0;

	/**
	 * Stays -1 until the first draw or tap computes it; from then on it holds the last computed
	 * cutoff, recomputed from server time on each draw and each tap.
	 */
	private int cutoffTime = -1;

	/**
	 * Both ring colors come from setColors and are always drawn with their alpha byte capped at
	 * 0xAA.
	 */
	private int ringColor = 0;

	private int ringHaloColor = 0;

	/**
	 * Radius of the selection ring drawn around the self or selected target; computed once in the
	 * constructor from the marker size.
	 */
	private float ringRadius = 0;

	/**
	 * Fetched again on every draw and tap; the field only keeps the most recent lookup.
	 */
	private SharedPreferences prefs = null;

	private boolean enabled = false;

	// 1 = live positions, 2 = positions from the track player
	private int mode = 1;

	/**
	 * Turns the labelled 500 to 2500 distance rings on in place of the single selection ring,
	 * subject to the limit value check in draw.
	 */
	private boolean showDistanceRings = false;

	/**
	 * Double.MIN_VALUE acts as the not-set value; drawHeadingMarker only rotates the pin to this
	 * heading when it differs from that value and hasHeading is true.
	 */
	private double headingDegrees = Double.MIN_VALUE;

	private boolean hasHeading = false;

	private final Context context;

	private final float iconSize;

	/**
	 * Stroked black pass used under whiteTextPaint so labels get a dark outline.
	 */
	private final Paint blackTextPaint;

	private final Paint whiteTextPaint;

	/**
	 * Monospace paint for the distance numbers drawn along each ring.
	 */
	private final TextPaint distanceLabelPaint;

	/**
	 * Marker size in whole pixels; all path geometry, the hit radius and the label offset are
	 * derived from it.
	 */
	private final int size;

	/**
	 * Half-width of the square box a tap must fall in around a marker centre, one marker size on
	 * each axis.
	 */
	private final float hitRadius;

	/**
	 * Vertical offset of the label text below the marker.
	 */
	private final int labelOffsetY;

	/**
	 * How far up the pointer top point is from the position of the target
	 */
	private final int pointerOffset;

	/**
	 * Pin-shaped marker drawn rotated to the heading or bearing.
	 */
	private final Path pinPath;
	/**
	 * Dark stem continuing below the pin, drawn only in the moving non-replay style.
	 */
	private final Path pinShadowPath;

	/**
	 * Arrowhead drawn in the replay style when the track point is moving.
	 */
	private final Path arrowPath;

	/**
	 * Arrow from the self position towards the primary target; kept at the origin between frames.
	 */
	private final Path headingArrowPath;

	/**
	 * Position of the last ACTION_DOWN, compared with ACTION_UP to tell a tap from a drag.
	 */
	private float downX, downY;

	/**
	 * With no manager set, draw draws nothing and onTouchEvent returns false.
	 */
	private TargetManager targetManager;

	/**
	 * Set only by setMode(2); stays null if no target service exists, in which case mode 2 draws
	 * and hits nothing from the target list.
	 */
	private TrackPlayer trackPlayer;

	public TargetOverlay(Context context) {
		this.context = context;

		// All sizes come from the application's screen metrics, so markers scale with the device.
		ScreenMetrics metrics = TRSWApplication.getUiHelper();
		strokeWidth = metrics.getStrokeWidth();
		outlineWidth = metrics.getOutlineWidth();

		// Marker circle radius with the stroke taken off both sides: marker size 40 and stroke 4
		// give (40 - 8) / 2 = 16.
		innerRadius = (metrics.getMarkerSize() - strokeWidth * 2) / 2;

		paint.setAntiAlias(true);
		paint.setStrokeWidth(strokeWidth);

		iconSize = metrics.getIconSize();

		blackTextPaint = new Paint();
		blackTextPaint.setAntiAlias(true);
		blackTextPaint.setColor(Color.BLACK);
		blackTextPaint.setTextAlign(Align.CENTER);
		blackTextPaint.setTextSize(metrics.getLabelTextSize());
		blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		blackTextPaint.setStyle(Paint.Style.STROKE);
		blackTextPaint.setStrokeWidth(2);

		whiteTextPaint = new Paint();
		whiteTextPaint.setAntiAlias(true);
		whiteTextPaint.setColor(Color.WHITE);
		whiteTextPaint.setTextAlign(Align.CENTER);
		whiteTextPaint.setTextSize(metrics.getLabelTextSize());
		whiteTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

		distanceLabelPaint = new TextPaint();
		distanceLabelPaint.setColor(Color.BLACK);
		distanceLabelPaint.setAntiAlias(true);
		distanceLabelPaint.setTypeface(Typeface.MONOSPACE);
		distanceLabelPaint.setTextSize(25.0f);

		// Truncated to int, so the divisions below are integer divisions.
		size = (int) metrics.getMarkerSize();

		hitRadius = (float) size;

		// Label baseline sits 1.3 marker sizes below the point: size 40 gives 52 px.
		labelOffsetY = (int) ((double) size * 1.3);

		// The sum is computed in int before it reaches the float: size 40 gives (13 - 4 + 106) / 2
		// = 57, and the next line adds stroke and outline, e.g. 57 + 4 + 2 = 63.
		ringRadius = (size / 3 - size / 10 + (size * 2 * 4) / 3) / 2;
		ringRadius += strokeWidth + outlineWidth;

		// Define the points to trace out the pin marker
		final Point topLeft = new Point();
		final Point top = new Point();
		final Point topRight = new Point();
		final Point innerRight = new Point();
		final Point lowerRight = new Point();
		final Point lowerLeft = new Point();
		final Point innerLeft = new Point();
		final Point shadowRight = new Point();
		final Point shadowLeft = new Point();

		// With size 40 these are 20, 13 and 4, which the worked numbers below use.
		final int halfSize = size / 2;
		final int thirdSize = size / 3;
		final int tenthSize = size / 10;

		// Distance from the pin's stem bottom up to its head base; size 40 gives 53.
		pointerOffset = (size * 4) / 3;
		// With size 40 the pin head runs (4,13), (20,-9), (36,13), the stem is 8 px wide from x 16
		// to 24 and ends at y 53, and the shadow repeats the stem from y 53 to 106.
		topLeft.x = tenthSize;
		topLeft.y = thirdSize;
		top.x = halfSize;
		top.y = (-thirdSize + tenthSize);
		topRight.x = (size - tenthSize);
		topRight.y = thirdSize;
		innerRight.x = (halfSize + tenthSize);
		innerRight.y = thirdSize;
		lowerRight.x = (halfSize + tenthSize);
		lowerRight.y = pointerOffset;
		lowerLeft.x = (halfSize - tenthSize);
		lowerLeft.y = pointerOffset;
		innerLeft.x = (halfSize - tenthSize);
		innerLeft.y = thirdSize;
		shadowRight.x = (halfSize + tenthSize);
		shadowRight.y = pointerOffset * 2;
		shadowLeft.x = (halfSize - tenthSize);
		shadowLeft.y = pointerOffset * 2;


		// EVEN_ODD fill on one closed outline: head triangle joined to the stem through the inner
		// points.
		pinPath = new Path();
		pinPath.setFillType(Path.FillType.EVEN_ODD);
		pinPath.moveTo(topLeft.x, topLeft.y);
		pinPath.lineTo(top.x, top.y);
		pinPath.lineTo(topRight.x, topRight.y);
		pinPath.lineTo(innerRight.x, innerRight.y);
		pinPath.lineTo(lowerRight.x, lowerRight.y);
		pinPath.lineTo(lowerLeft.x, lowerLeft.y);
		pinPath.lineTo(innerLeft.x, innerLeft.y);
		pinPath.close();

		// Shares the stem's bottom edge with pinPath so the shadow starts where the pin ends.
		pinShadowPath = new Path();
		pinShadowPath.setFillType(Path.FillType.EVEN_ODD);
		pinShadowPath.moveTo(lowerLeft.x, lowerLeft.y);
		pinShadowPath.lineTo(lowerRight.x, lowerRight.y);
		pinShadowPath.lineTo(shadowRight.x, shadowRight.y);
		pinShadowPath.lineTo(shadowLeft.x, shadowLeft.y);
		pinShadowPath.close();


		// For size 40 the tip is at (20,0), the wings at (0,53) and (40,53) and the tail notch at
		// (20,40); drawHeadingMarker shifts it left by half the size so the tip sits on the
		// target.
		arrowPath = new Path();
		arrowPath.setFillType(Path.FillType.EVEN_ODD);
		arrowPath.moveTo(0f, (float) pointerOffset);
		arrowPath.lineTo((float) halfSize, 0f);
		arrowPath.lineTo((float) size, (float) pointerOffset);
		arrowPath.lineTo((float) halfSize, (float) (size));
		arrowPath.close();

		// Size 40 gives d = 160, finArch = 53, longArch = 26 and shortArch = 13, so the arrow
		// reaches 160 px with its shoulders at y = -134.
		final int d = size * 4;
		final int finArch = d / 3;
		final int longArch = finArch / 2;
		final int shortArch = finArch / 4;

		// Built from the origin straight up, so a rotation of 0 degrees points it up the screen
		// and draw can offset it to any point.
		headingArrowPath = new Path();
		headingArrowPath.setFillType(Path.FillType.EVEN_ODD);
		headingArrowPath.moveTo(0, 0);
		headingArrowPath.lineTo(-shortArch, (float) -d + longArch);
		headingArrowPath.lineTo(-longArch, (float) -d + longArch);
		headingArrowPath.lineTo(0, (float) -d);
		headingArrowPath.lineTo(longArch, (float) -d + longArch);
		headingArrowPath.lineTo(shortArch, (float) -d + longArch);
		headingArrowPath.close();
	}

	/**
	 * Both draw and onTouchEvent read this on every call; nothing is drawn or hit until it is set.
	 */
	public final void setTargetModel(TargetManager model) {
		this.targetManager = model;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event, MapView mapView) {
	    /*
	     * Only a tap that barely moved counts as a click on a marker;
	     * a drag is left for the map.
	     */
	    if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        // Only the down position is kept; the decision waits for ACTION_UP.
	        downX = event.getX();
	        downY = event.getY();
	    }
	    else if (event.getAction() == MotionEvent.ACTION_UP) {

	    	// Without a manager the tap is left to the map.
	    	if (targetManager == null) {
	    		return false;
	    	}

	        // Movement under 10 px on both axes counts as a tap; a 12 px horizontal drift counts
	        // as a drag and the method returns false.
	        float xx = Math.abs(downX - event.getX());
	        float yy = Math.abs(downY - event.getY());

	        if (xx < 10 && yy < 10) {
	            // Same cutoff as draw: server time minus the targetLocAge preference, default
	            // 21600, in the units getServerTime returns. A value Integer.parseInt can't read
	            // throws NumberFormatException.
	            prefs = this.context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
	            if (prefs != null) {
	                String s = prefs.getString("targetLocAge", "21600");
	                if (s != null) {
	                    int k = Integer.parseInt(s);
	                    cutoffTime = TRSWApplication.getServerTime() - k;
	                }
	            }

	            // -1 means no cutoff has ever been computed, for example when no preferences came
	            // back; the fallback subtracts 86400 instead.
	            if (cutoffTime == -1) {
	                cutoffTime = TRSWApplication.getServerTime() - 86400;
	            }

	            // what's the hit box?
	            int hitx = (int) (mapBounds.left + event.getX());
	            // The tap is shifted by the top-left of the bounds that draw stored last, so it
	            // lands in the same space as the offset marker positions below.
	            int hity = (int) (mapBounds.top + event.getY());

	    		// Without a snapshot there is no projection to place markers, so the tap is not
	    		// handled.
	    		MapSnapshot snapshot = mapView.getSnapshot();
	    		if (snapshot == null) {
	    			return false;
	    		}

				final MapProjection projection = snapshot.getProjection();

	    		BaseTarget picked = null;
	        	// The closest candidate wins; a candidate must also be closer than 99 px to beat
	        	// this starting value.
	        	float bestDistance = 99.0f; // initial best distance

	            @SuppressWarnings("unchecked")
				List<BaseTarget> targets = targetManager.getTargets();
	            for (int i = 0; i < targets.size(); ++i) {

	            	BaseTarget target = targets.get(i);

		        	TrackPoint trackPoint = null;
		    		GeoPoint point = null;

		    		boolean hasTrackPoint = false;

	    			// Mode 1 considers every target; mode 2 only targets the track player has a
	    			// mark for, or beacons; any other mode skips the whole list, leaving only the
	    			// primary target to be hit.
	    			if (mode == 1
	    					|| (mode == 2
	    							&& trackPlayer != null
	    							&& (trackPlayer.hasMark(target.getTargetId()) || target.isBeacon()))) {

	    				// Visible, enabled targets are placed from a track point; the else branch
	    				// handles enabled targets that are not visible.
	    				if (target.isVisibleOnMap() && target.isEnabled()) {

	            			// Mode 2 always sets hasTrackPoint; a null interpolated point is
	            			// caught by the null check further down.
	            			if (mode == 2) {
	            				trackPoint = trackPlayer.getInterpolatedPoint(target);
	            				hasTrackPoint = true;
	            			} else {
	    					    trackPoint = target.getStartPoint();
				    			if (trackPoint != null
				    					&& !target.isEditable()) {
				    				// Start points older than the cutoff on non-editable targets
				    				// are not hittable; a null start point sets hasTrackPoint but
				    				// leaves point null, so the target is skipped.
				    				if (trackPoint.timestamp < cutoffTime) {
				    					hasTrackPoint = false;
				    				} else {
				    					hasTrackPoint = true;
				    				}
				    			} else {
				    				hasTrackPoint = true;
				    			}
	            			}

	    					if (hasTrackPoint && trackPoint != null) {
	    						// The track point itself is used when the max zoom matches none of
	    						// the cases.
	    						point = trackPoint;
        						// convert to the projection's coordinate system
        				    	switch (projection.getMaxZoom()) {
        				            case 2:
        				            	point = trackPoint.getLksPoint();
        				            	break;
        				            case 3:
        				            	point = trackPoint.getEstoniaPoint();
        				            	break;
        				            case 4:
        				            	point = trackPoint.getLambertPoint();
        				            	break;
        				            case 5:
        				            	point = trackPoint.getTmPoint();
        				            	break;
        				        }
	    					}

	    				} else if (target.isEnabled()
	            				&& !target.matchesKind(6)
	            				&& !target.matchesKind(5)
	            				&& !target.matchesKind(22)
	            				&& !target.matchesKind(21)
	            				&& target.getLocation() != null) {

	            	    	// Enabled targets that are not visible, outside the listed kinds and
	            	    	// with a location, are hit-tested at their converted location;
	            	    	// unmatched max zoom values use toWgs84.
	            	    	switch (projection.getMaxZoom()) {
	        	            	case 2:
	        	            		point = CoordinateConverter.toLksPoint(target.getLocation());
	        	                	break;
	        	            	case 3:
	        	            		point = CoordinateConverter.toEstoniaPoint(target.getLocation());
	        	                	break;
	        	            	case 4:
	        	            		point = CoordinateConverter.toLambertPoint(target.getLocation());
	        	                	break;
	        	            	case 5:
	        	            		point = CoordinateConverter.toTmPoint(target.getLocation());
	        	                	break;
	        	            	default:
	        	            		point = CoordinateConverter.toWgs84(target.getLocation());
	        	                	break;
	        	        	}

	            		}

	            	}

	        		// Targets that got no point are skipped.
	        		if (point != null) {

		                // where is that on the screen?
	                	int x = projection.getTileIndexAt(point, snapshot.getScale(), snapshot.getMapWidth());
	                    int y = projection.getTileIndexForView(point, snapshot.getScale(), snapshot.getMapHeight());

	                    // Integer.MIN_VALUE from either axis means the point can't be placed on
	                    // screen, so the target is not hit-tested.
	                    if (x != Integer.MIN_VALUE &&
	                    		y != Integer.MIN_VALUE) {

	                    	// Same offset subtraction as draw, putting the marker into the tap's
	                    	// space.
	                    	x -= offsetX;
	                    	y -= offsetY;

		                    // is that screen coordinate within range of the hitbox?
		                    int shiftx = Math.abs(x - hitx);
		                    // Box test on both axes first, then the straight-line distance: a
		                    // marker 30 px right and 40 px below the tap with hitRadius 60 passes
		                    // the box and scores 50.
		                    int shifty = Math.abs(y - hity);

		                    if (shiftx < hitRadius && shifty < hitRadius) {

		                    	final float distance = (float)Math.sqrt(Math.pow(hitx - x, 2.0) + Math.pow(hity - y, 2.0));
		                    	if (distance < bestDistance) {
		                    		picked = target;
		                    		bestDistance = distance;
		                    	}

		                    }

	                    }

	                }
	        	}

	            // Records whether the pick came from the primary target, for the intent below.
	            boolean pickedPrimary = false;
	            BaseTarget primaryTarget = targetManager.getPrimaryTarget();
	            // The primary target is only hit-tested when no listed target was picked.
	            if (picked == null && primaryTarget != null) {
	            	// Check the primary marker only if no other target was picked
	                GeoPoint point = null;

	                // A primary target without a location leaves point null and cannot be picked.
	                if (primaryTarget.getLocation() != null) {
	            	    switch (projection.getMaxZoom()) {
	        	            case 2:
	        	            	point = CoordinateConverter.toLksPoint(primaryTarget.getLocation());
	        	                break;
	        	            case 3:
	        	            	point = CoordinateConverter.toEstoniaPoint(primaryTarget.getLocation());
	        	                break;
	        	            case 4:
	        	            	point = CoordinateConverter.toLambertPoint(primaryTarget.getLocation());
	        	                break;
	        	            case 5:
	        	            	point = CoordinateConverter.toTmPoint(primaryTarget.getLocation());
	        	                break;
	        	            default:
	        	            	point = CoordinateConverter.toWgs84(primaryTarget.getLocation());
	        	                break;
	        	        }
	                }

	        		if (point != null) {

		                // where is that on the screen?
	                	int x = projection.getTileIndexAt(point, snapshot.getScale(), snapshot.getMapWidth());
	                    int y = projection.getTileIndexForView(point, snapshot.getScale(), snapshot.getMapHeight());

	                    if (x != Integer.MIN_VALUE &&
	                    		y != Integer.MIN_VALUE) {

	                    	x -= offsetX;
	                    	y -= offsetY;

		                    // is that screen coordinate within range of the hitbox?
		                    int shiftx = Math.abs(x - hitx);
		                    int shifty = Math.abs(y - hity);

		                    if (shiftx < hitRadius && shifty < hitRadius) {
		                    	final float distance = (float)Math.sqrt(Math.pow(hitx - x, 2.0) + Math.pow(hity - y, 2.0));
		                    	// bestDistance still holds its starting value here, because this
		                    	// branch only runs when nothing was picked.
		                    	if (distance < bestDistance) {
		                    		picked = primaryTarget;
		                    		pickedPrimary = true;
		                    	}

		                    }

	                    }

	                }
	            }

	            // Targets that need sync are not opened; the method then falls through and returns
	            // false.
	            if (picked != null
	                    && !picked.needsSync()) {

	                // The intent carries the target id and whether it was the primary target;
	                // starting it consumes the event.
	                Intent intent = new ShowOnMapIntent(context, picked.getTargetId(), pickedPrimary);
	                context.startActivity(intent);
	                return true;
	            }
	        }
	    }
	    // Every other action, a drag, or a tap with no pick is left to the map.
	    return false;
	}

	@Override
	protected final void draw(Canvas canvas,
			MapSnapshot snapshot,
			MapProjection projection,
			GeoPoint topLeft,
			GeoPoint bottomRight,
			int offsetX,
			int offsetY) {

        // Without a manager nothing is drawn and the stored offsets and bounds keep their previous
        // values.
        if (targetManager == null) {
            return;
        }

		// Stored before anything is drawn, since the helpers clamp against mapBounds and
		// onTouchEvent reads all three later.
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		mapBounds.set(snapshot.getViewBounds());

		// Scale and full map size are the same for every projection call in this frame.
		float scale = snapshot.getScale();
		int fullWidth = snapshot.getMapWidth();
		int fullHeight = snapshot.getMapHeight();

		// getSelectedTarget() may return null, in which case no target id counts as selected.
		BaseTarget selected = targetManager.getSelectedTarget();
		int selectedTargetId = selected != null ? selected.getTargetId() : Integer.MIN_VALUE;
		BaseTarget primaryTarget = targetManager.getPrimaryTarget();

        // Recomputed each frame so the cutoff moves with server time; the same rule and default as
        // onTouchEvent.
        prefs = this.context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        if (prefs != null) {
            String s = prefs.getString("targetLocAge", "21600");
            if (s != null) {
                int k = Integer.parseInt(s);
                cutoffTime = TRSWApplication.getServerTime() - k;
            }
        }

        if (cutoffTime == -1) {
            cutoffTime = TRSWApplication.getServerTime() - 86400;
        }

		/*
		 * All targets except the selected target
		 */
        @SuppressWarnings("unchecked")
		List<BaseTarget> targets = targetManager.getTargets();
		// First layer: every enabled target except the selected one and special targets.
		for (int i = 0; i < targets.size(); ++i) {

			BaseTarget target = targets.get(i);

			if (target.isEnabled()) {

				if (target.isVisibleOnMap()) {

					// Selected and special targets are skipped here so they can be drawn later on
					// top.
					if (target.getTargetId() != selectedTargetId
							&& !target.isSpecial()) {

			        	TrackPoint trackPoint = null;
			    		boolean hasTrackPoint = false;

		            	switch (mode) {
		            		case 1:
							    // Mode 1: a start point before the cutoff hides the target unless
							    // it is editable; a null start point sets the flag but leaves
							    // nothing to draw.
							    trackPoint = target.getStartPoint();
				    			if (trackPoint != null) {
				    				if (trackPoint.isBefore(cutoffTime)
				    						&& !target.isEditable()) {
				    					hasTrackPoint = false;
				    				} else {
				    					hasTrackPoint = true;
				    				}
				    			} else {
				    				hasTrackPoint = true;
				    			}
		            			break;
		            		case 2:
		            			// Mode 2 draws only targets the track player has a mark for, at
		            			// the interpolated point.
		            			if (trackPlayer != null
		            					&& trackPlayer.hasMark(target.getTargetId())) {
		            				trackPoint = trackPlayer.getInterpolatedPoint(target);
		                			hasTrackPoint = true;
		            			}
		            			break;
		            		// Any other mode draws none of the listed visible targets.
		            		default:
		            			hasTrackPoint = false;
		            			break;
		            	}

		    			if (hasTrackPoint && trackPoint != null) {
		    				// convert to the projection's coordinate system
			            	GeoPoint point = trackPoint;
					    	// The track point itself is used when the max zoom matches none of the
					    	// cases.
					    	switch (projection.getMaxZoom()) {
					            case 2:
					            	point = trackPoint.getLksPoint();
					            	break;
					            case 3:
					            	point = trackPoint.getEstoniaPoint();
					            	break;
					            case 4:
					            	point = trackPoint.getLambertPoint();
					            	break;
					            case 5:
					            	point = trackPoint.getTmPoint();
					            	break;
					        }

				    		// where is that on the screen?
		            		int x = projection.getTileIndexAt(point, scale, fullWidth);
		            		int y = projection.getTileIndexForView(point, scale, fullHeight);

		            		// A point that can't be placed is skipped entirely rather than pinned
		            		// to the edge.
		            		if (x != Integer.MIN_VALUE &&
		            				y != Integer.MIN_VALUE) {

		            			x -= this.offsetX;
		            			y -= this.offsetY;

		                		// Kind 16 picks the replay style, an arrow while moving; other
		                		// targets get the pin style.
		                		drawHeadingMarker(
		                				canvas,
		                				x,
		                				y,
		                				target.getFillColor(),
		                				target.getStrokeColor(),
		                				target.getIcon(context),
		                				trackPoint,
		                				target.matchesKind(16));
		            		}
		    			}
					}

				} else if (!target.matchesKind(4)
						&& !target.matchesKind(1024)
						&& !target.matchesKind(112)
						&& !target.matchesKind(24)
						&& !target.matchesKind(20)) {

					// Enabled, not visible targets outside kinds 4, 1024, 112, 24 and 20 are drawn
					// only when of kind 7 or 2056, as a small dot at their start point; other
					// targets in this group draw nothing.
					if (target.matchesKind(7)
							|| target.matchesKind(2056)) {

		                GeoPoint point = null;

				    	// Unmatched max zoom values use toWgs84.
				    	switch (projection.getMaxZoom()) {
				            case 2:
				            	point = CoordinateConverter.toLksPoint(target.getStartPoint());
				                break;
				            case 3:
				            	point = CoordinateConverter.toEstoniaPoint(target.getStartPoint());
				                break;
				            case 4:
				            	point = CoordinateConverter.toLambertPoint(target.getStartPoint());
				                break;
				            case 5:
				            	point = CoordinateConverter.toTmPoint(target.getStartPoint());
				                break;
				            default:
				            	point = CoordinateConverter.toWgs84(target.getStartPoint());
				                break;
				        }

			        	if (point != null) {

				    		// where is that on the screen?
			            	int x = projection.getTileIndexAt(point, scale, fullWidth);
		                    int y = projection.getTileIndexForView(point, scale, fullHeight);

			        		if (x != Integer.MIN_VALUE &&
			        				y != Integer.MIN_VALUE) {
			        			x -= offsetX;
			        			y -= offsetY;

								// Needs-sync targets and targets without a display label draw
								// nothing at all; the label is also left off for the selected
								// target, kind 112 and beacons.
								if (!target.needsSync()
										&& target.getDisplayLabel() != null) {
									if (target.getTargetId() != selectedTargetId
											&& target.getKind() != 112
											&& !target.isBeacon()) {
										drawLabel(canvas, x, y, target);
									}

									// Copied to floats so they can be clamped without touching x
									// and y.
									float markerX = x;
									float markerY = y;

									// Dot at half the marker radius: with innerRadius 16 and
									// stroke 4 the fill is 8 px and the outline circle sits at 7
									// px.
									if (mapBounds.contains(markerX, markerY)) {
										paint.setStyle(Style.FILL);
										paint.setColor(Color.WHITE);
										paint.setAlpha(255);
										canvas.drawCircle(markerX, markerY, innerRadius / 2f, paint);

										paint.setStrokeWidth(strokeWidth);
										paint.setStyle(Style.STROKE);
										paint.setColor(Color.BLACK);
										paint.setAlpha(255);
										canvas.drawCircle(markerX, markerY, (innerRadius - strokeWidth / 2f) / 2f, paint);
									} else {

										// Off-screen dots are pinned to the nearest edge at alpha
										// 170: x = -30 with left 0 becomes 0 while y stays.
										if (markerX > mapBounds.right) {
											markerX = mapBounds.right;
										} else if (markerX < mapBounds.left) {
											markerX = mapBounds.left;
										}

										if (markerY > mapBounds.bottom) {
											markerY = mapBounds.bottom;
										} else if (markerY < mapBounds.top) {
											markerY = mapBounds.top;
										}

										paint.setStyle(Style.FILL);
										paint.setColor(Color.WHITE);
										paint.setAlpha(170);
										canvas.drawCircle(markerX, markerY, innerRadius / 2f, paint);

										paint.setStrokeWidth(strokeWidth);
										paint.setStyle(Style.STROKE);
										paint.setColor(Color.BLACK);
										paint.setAlpha(170);
										canvas.drawCircle(markerX, markerY, (innerRadius - strokeWidth / 2f) / 2f, paint);
									}
								}

			        		}

			        	}

					}

				} else if (target.getTargetId() != selectedTargetId) {

	                // Not visible targets of the excluded kinds, other than the selected one, get
	                // a full marker at their location.
	                GeoPoint point = null;

			    	switch (projection.getMaxZoom()) {
			            case 2:
			            	point = CoordinateConverter.toLksPoint(target.getLocation());
			                break;
			            case 3:
			            	point = CoordinateConverter.toEstoniaPoint(target.getLocation());
			                break;
			            case 4:
			            	point = CoordinateConverter.toLambertPoint(target.getLocation());
			                break;
			            case 5:
			            	point = CoordinateConverter.toTmPoint(target.getLocation());
			                break;
			            default:
			            	point = CoordinateConverter.toWgs84(target.getLocation());
			                break;
			        }

					// Kind 1024 targets whose submittal has a book id other than -1 are hidden
					// when the target service says that book is not shown; without a service they
					// stay visible.
					if (target.matchesKind(1024)) {
						SubmittalData s = target.getSubmittal();
						if (s != null
								&& s.getBookId() != -1) {
		                	TargetService service = TRSWApplication.getTargetService();
		                	if (service != null
		                			&& s.getBookId() != -1) {
			                	if (!service.isBookShownOnMap(s.getBookId())) {
			                		point = null;
			                	}
		                	}
						}
					}

		        	// A null point, from the conversion or the book check, skips the target.
		        	if (point != null) {

			    		// where is that on the screen?
		            	int x = projection.getTileIndexAt(point, scale, fullWidth);
	                    int y = projection.getTileIndexForView(point, scale, fullHeight);

		        		if (x != Integer.MIN_VALUE &&
		        				y != Integer.MIN_VALUE) {
		        			x -= offsetX;
		        			y -= offsetY;

		            		// Full marker first so the label drawn next lies over anything below
		            		// it.
		            		drawMarker(
		            				canvas,
		            				(float) x,
		            				(float) y,
		            				target.getFillColor(),
		            				target.getStrokeColor(),
		            				target.getIcon(context));

							// Labels are left off for kind 112 and beacons, and need a display
							// label.
							if (target.getDisplayLabel() != null
									&& target.getKind() != 112
									&& !target.isBeacon()) {
								drawLabel(canvas, (float) x, (float) y, target);
			        		}
		        		}
		        	}

				}

			}

		}

		/*
		 * Primary target
		 */

    	GeoPoint primaryPoint = null;
    	// Stay Integer.MIN_VALUE unless the primary marker lands on the projection.
    	int primaryX = Integer.MIN_VALUE;
    	int primaryY = Integer.MIN_VALUE;

		// The primary target is drawn only in mode 1, after the listed targets so it sits above
		// them.
		if (primaryTarget != null
				&& mode == 1) {
		    switch (projection.getMaxZoom()) {
	            case 2:
	            	primaryPoint = CoordinateConverter.toLksPoint(primaryTarget.getLocation());
	                break;
	            case 3:
	            	primaryPoint = CoordinateConverter.toEstoniaPoint(primaryTarget.getLocation());
	                break;
	            case 4:
	            	primaryPoint = CoordinateConverter.toLambertPoint(primaryTarget.getLocation());
	                break;
	            case 5:
	            	primaryPoint = CoordinateConverter.toTmPoint(primaryTarget.getLocation());
	                break;
	            default:
	            	primaryPoint = CoordinateConverter.toWgs84(primaryTarget.getLocation());
	                break;
	        }

			// A null point leaves primaryPoint null, which also suppresses the self arrow below.
			if (primaryPoint != null) {
	    	    // where is the primary marker on the screen?
	        	int screenX = projection.getTileIndexAt(primaryPoint, scale, fullWidth);
	            int screenY = projection.getTileIndexForView(primaryPoint, scale, fullHeight);

		        // Draw the primary marker
			    if (screenX != Integer.MIN_VALUE &&
			    		screenY != Integer.MIN_VALUE) {
	            	// Kept for the self arrow, which aims at this screen position.
	            	primaryX = screenX - this.offsetX;
	            	primaryY = screenY - this.offsetY;

	        		drawMarker(canvas, primaryX, primaryY,
	        				primaryTarget.getFillColor(),
	        				primaryTarget.getStrokeColor(),
	        				primaryTarget.getIcon(context));
			    }
			}
		}

		/*
		 * Selected target and self target
		 */

    	BaseTarget selectedTarget = targetManager.getSelectedTarget();
    	// The self and selected layers are drawn only when some target is selected.
    	BaseTarget selfTarget = targetManager.getSelfTarget();

        if (selectedTarget != null) {

    		if (selfTarget != null) {

	        	TrackPoint trackPoint = null;

                // Self follows the same mode rule as other targets, without the cutoff; any other
                // mode leaves trackPoint null and draws nothing.
                switch (mode) {
                    case 1:
                        trackPoint = selfTarget.getStartPoint();
                        break;
                    case 2:
                        if (trackPlayer != null
                                && trackPlayer.hasMark(selfTarget.getTargetId())) {
                            trackPoint = trackPlayer.getInterpolatedPoint(selfTarget);
                        }
                        break;
                }

                if (trackPoint != null) {

	    			// convert to the projection's coordinate system
                	GeoPoint point = trackPoint;
			    	// The track point itself is used when the max zoom matches none of the cases.
			    	switch (projection.getMaxZoom()) {
			            case 2:
			            	point = trackPoint.getLksPoint();
			            	break;
			            case 3:
			            	point = trackPoint.getEstoniaPoint();
			            	break;
			            case 4:
			            	point = trackPoint.getLambertPoint();
			            	break;
			            case 5:
			            	point = trackPoint.getTmPoint();
			            	break;
			        }

		    		// where is that on the screen?
            		int x = projection.getTileIndexAt(point, scale, fullWidth);
            		int y = projection.getTileIndexForView(point, scale, fullHeight);

            		// A self point that can't be placed draws neither arrow, rings nor marker.
            		if (x != Integer.MIN_VALUE &&
            				y != Integer.MIN_VALUE) {
            			x -= this.offsetX;
            			y -= this.offsetY;

            			// primaryPoint is only non-null in mode 1 with a primary target, so
            			// primaryTarget can be read for the arrow colors.
            			if (point != null
    							&& primaryPoint != null) {

        					// Screen angle from self to primary; 90 degrees are added because the
        					// arrow path points up. Primary straight right gives 0 + 90 = 90,
        					// straight above gives -90 + 90 = 0, up-left gives -135 + 90 = -45,
        					// then 315.
        					double angle = Math.atan2(primaryY - y, primaryX - x);

        					float headingDegrees = (float) Math.toDegrees(angle) + 90f;

							if (headingDegrees < 0) {
								headingDegrees += 360f;
							}

        					// Arrow at the self position pointing towards the primary target

        					paint.setAlpha(255);
        					paint.setStyle(Paint.Style.FILL);

        					// The shared path is moved to the self point and drawn inside save and
        					// restore so the rotation stays local; it is moved back afterwards, or
        					// the offsets would pile up from frame to frame.
        					headingArrowPath.offset(x, y);

        					canvas.save();

        					canvas.rotate(headingDegrees, (float)x, (float)y);

        					// Fill in the primary target's fill color, then its outline in the
        					// stroke color.
        					paint.setColor(primaryTarget.getFillColor());
        					paint.setStyle(Paint.Style.FILL);
        					canvas.drawPath(headingArrowPath, paint);

        					paint.setStyle(Paint.Style.STROKE);
    						paint.setStrokeWidth(strokeWidth);
        					paint.setColor(primaryTarget.getStrokeColor());
        					canvas.drawPath(headingArrowPath, paint);

        					canvas.restore();

        					headingArrowPath.offset(-x, -y);

        				}

						// When the selected target is special, the rings are centred on the self
						// position instead.
						if (selectedTarget.isSpecial()) {
							// The limit value gates the distance rings: below 5000 they replace
							// the plain ring, and the 2000 and 2500 rings also need at least 1000.
							// A limit of 800 shows 500, 1000 and 1500.
							int radius = TRSWApplication.getLimitValue();
							if (showDistanceRings && radius < 5000) {

			    				paint.setStrokeWidth(2.0f);
			    				paint.setStyle(Paint.Style.STROKE);

			    				int color = ringHaloColor;

								// AND with 0xAAFFFFFF caps the alpha byte at 0xAA and keeps the
								// RGB, so an opaque color becomes 170 of 255.
								paint.setColor(color & 0xAAFFFFFF);

								// Each value toPixelCoordinate returns for the point's latitude, a
								// distance and the scale is used as that ring's pixel radius.
								double radius500 = projection.toPixelCoordinate(point.getLatitude(), 500.0, scale);
								double radius1000 = projection.toPixelCoordinate(point.getLatitude(), 1000.0, scale);
								double radius1500 = projection.toPixelCoordinate(point.getLatitude(), 1500.0, scale);
								double radius2000 = projection.toPixelCoordinate(point.getLatitude(), 2000.0, scale);
								double radius2500 = projection.toPixelCoordinate(point.getLatitude(), 2500.0, scale);

								// The ring color is the one in force when the rings are stroked.
								paint.setColor(ringColor & 0xAAFFFFFF);

								// A new circle path per ring, so the distance text can be laid
								// along the same circle with distanceLabelPaint.
								Path path500 = new Path();
								path500.addCircle(x, y, (float) radius500, Path.Direction.CW);
								canvas.drawPath(path500, paint);
								canvas.drawTextOnPath("500", path500, 0.0f, 0.0f, distanceLabelPaint);

								Path path1000 = new Path();
								path1000.addCircle(x, y, (float)radius1000, Path.Direction.CW);
								canvas.drawPath(path1000, paint);
								canvas.drawTextOnPath("1000", path1000, 0.0f, 0.0f, distanceLabelPaint);

								Path path1500 = new Path();
								path1500.addCircle(x, y, (float)radius1500, Path.Direction.CW);
								canvas.drawPath(path1500, paint);
								canvas.drawTextOnPath("1500", path1500, 0.0f, 0.0f, distanceLabelPaint);

								// The two outer rings are left off for limits under 1000.
								if (radius >= 1000) {
									Path path2000 = new Path();
									path2000.addCircle(x, y, (float)radius2000, Path.Direction.CW);
									canvas.drawPath(path2000, paint);
									canvas.drawTextOnPath("2000", path2000, 0.0f, 0.0f, distanceLabelPaint);

									Path path2500 = new Path();
									path2500.addCircle(x, y, (float)radius2500, Path.Direction.CW);
									canvas.drawPath(path2500, paint);
									canvas.drawTextOnPath("2500", path2500, 0.0f, 0.0f, distanceLabelPaint);
								}
							} else {
								// Plain selection ring: halo color at the stroke width, then the
								// ring color at the outline width on the same circle.
								paint.setStrokeWidth(strokeWidth);
								paint.setStyle(Paint.Style.STROKE);
								int color = ringHaloColor;
								paint.setColor(color & 0xAAFFFFFF);
								canvas.drawCircle(x, y, ringRadius, paint);

								paint.setStrokeWidth(outlineWidth);
								color = ringColor;
								paint.setColor(color & 0xAAFFFFFF);
								canvas.drawCircle(x, y, ringRadius, paint);
							}
						}

            			// Self is always drawn in the replay style, after its rings so the marker
            			// covers the ring centre.
            			drawHeadingMarker(
                				canvas,
                				x,
                				y,
                				selfTarget.getFillColor(),
                				selfTarget.getStrokeColor(),
                				selfTarget.getIcon(context),
                				trackPoint,
                				true);

            		}

                }

    		}

		    // Special selected targets already got their rings at the self position and are not
		    // drawn themselves.
		    if (!selectedTarget.isSpecial()) {

		    	if (selectedTarget.isVisibleOnMap()) {

		        	TrackPoint trackPoint = null;

	                // Same mode rule as self; any other mode leaves nothing to draw.
	                switch (mode) {
                        case 1:
                            trackPoint = selectedTarget.getStartPoint();
                            break;
                        case 2:
                            if (trackPlayer != null
                                    && trackPlayer.hasMark(selectedTarget.getTargetId())) {
                                trackPoint = trackPlayer.getInterpolatedPoint(selectedTarget);
                            }
                            break;
                    }

		            if (trackPoint != null) {

		    			// convert to the projection's coordinate system
	                	GeoPoint point = trackPoint;
				    	// The track point itself is used when the max zoom matches none of the
				    	// cases.
				    	switch (projection.getMaxZoom()) {
				            case 2:
				            	point = trackPoint.getLksPoint();
				            	break;
				            case 3:
				            	point = trackPoint.getEstoniaPoint();
				            	break;
				            case 4:
				            	point = trackPoint.getLambertPoint();
				            	break;
				            case 5:
				            	point = trackPoint.getTmPoint();
				            	break;
				        }

			    		// where is that on the screen?
	            		int x = projection.getTileIndexAt(point, scale, fullWidth);
	            		int y = projection.getTileIndexForView(point, scale, fullHeight);

	            		if (x != Integer.MIN_VALUE &&
	            				y != Integer.MIN_VALUE) {

	    	            	x -= this.offsetX;
	    	            	y -= this.offsetY;

	    	            	// Same ring rule as for self, here centred on the selected target.
	    	            	int radius = TRSWApplication.getLimitValue();
	    	                if (showDistanceRings && radius < 5000) {

	    	    				paint.setStrokeWidth(2.0f);
	    	    				paint.setStyle(Paint.Style.STROKE);

	    	    				int color = ringHaloColor;

								paint.setColor(color & 0xAAFFFFFF);

								double radius500 = projection.toPixelCoordinate(point.getLatitude(), 500.0, scale);
								double radius1000 = projection.toPixelCoordinate(point.getLatitude(), 1000.0, scale);
								double radius1500 = projection.toPixelCoordinate(point.getLatitude(), 1500.0, scale);
								double radius2000 = projection.toPixelCoordinate(point.getLatitude(), 2000.0, scale);
								double radius2500 = projection.toPixelCoordinate(point.getLatitude(), 2500.0, scale);

								paint.setColor(ringColor & 0xAAFFFFFF);

								Path path500 = new Path();
								path500.addCircle(x, y, (float) radius500, Path.Direction.CW);
								canvas.drawPath(path500, paint);
								canvas.drawTextOnPath("500", path500, 0.0f, 0.0f, distanceLabelPaint);

								Path path1000 = new Path();
								path1000.addCircle(x, y, (float)radius1000, Path.Direction.CW);
								canvas.drawPath(path1000, paint);
								canvas.drawTextOnPath("1000", path1000, 0.0f, 0.0f, distanceLabelPaint);

								Path path1500 = new Path();
								path1500.addCircle(x, y, (float)radius1500, Path.Direction.CW);
								canvas.drawPath(path1500, paint);
								canvas.drawTextOnPath("1500", path1500, 0.0f, 0.0f, distanceLabelPaint);

								if (radius >= 1000) {
									Path path2000 = new Path();
									path2000.addCircle(x, y, (float)radius2000, Path.Direction.CW);
									canvas.drawPath(path2000, paint);
									canvas.drawTextOnPath("2000", path2000, 0.0f, 0.0f, distanceLabelPaint);

									Path path2500 = new Path();
									path2500.addCircle(x, y, (float)radius2500, Path.Direction.CW);
									canvas.drawPath(path2500, paint);
									canvas.drawTextOnPath("2500", path2500, 0.0f, 0.0f, distanceLabelPaint);
								}
	    	                } else {
								paint.setStrokeWidth(strokeWidth);
								paint.setStyle(Paint.Style.STROKE);
								int color = ringHaloColor;
								paint.setColor(color & 0xAAFFFFFF);
								canvas.drawCircle(x, y, ringRadius, paint);

								paint.setStrokeWidth(outlineWidth);
								color = ringColor;
								paint.setColor(color & 0xAAFFFFFF);
								canvas.drawCircle(x, y, ringRadius, paint);
	    	                }

	                		// Drawn after the rings so the marker covers their centre; kind 16
	                		// picks the replay style.
	                		drawHeadingMarker(
	                				canvas,
	                				x,
	                				y,
	                				selectedTarget.getFillColor(),
	                				selectedTarget.getStrokeColor(),
	                				selectedTarget.getIcon(context),
	                				trackPoint,
	                				selectedTarget.matchesKind(16));
	            		}

		            }

	    		} else {

	    			// Not visible selected targets are drawn only when they have no extra info,
	    			// with the plain ring and a full marker at their location.
	    			if (!selectedTarget.hasExtraInfo()) {

	                    GeoPoint point = null;

					    // Unmatched max zoom values use toWgs84.
					    switch (projection.getMaxZoom()) {
				            case 2:
				            	point = CoordinateConverter.toLksPoint(selectedTarget.getLocation());
				                break;
				            case 3:
				            	point = CoordinateConverter.toEstoniaPoint(selectedTarget.getLocation());
				                break;
				            case 4:
				            	point = CoordinateConverter.toLambertPoint(selectedTarget.getLocation());
				                break;
				            case 5:
				            	point = CoordinateConverter.toTmPoint(selectedTarget.getLocation());
				                break;
				            default:
				            	point = CoordinateConverter.toWgs84(selectedTarget.getLocation());
				                break;
				        }

			    		if (point != null) {

			            	// where is it on the screen?
			        		int x = projection.getTileIndexAt(point, scale, fullWidth);
			                int y = projection.getTileIndexForView(point, scale, fullHeight);

			        		if (x != Integer.MIN_VALUE &&
			        				y != Integer.MIN_VALUE) {

		    	            	x -= this.offsetX;
		    	            	y -= this.offsetY;

								// Always the plain ring here; the distance ring setting is not
								// read in this branch.
								paint.setStrokeWidth(strokeWidth);
								paint.setStyle(Paint.Style.STROKE);
								int color = ringHaloColor;
								paint.setColor(color & 0xAAFFFFFF);
								canvas.drawCircle(x, y, ringRadius, paint);

								paint.setStrokeWidth(outlineWidth);
								color = ringColor;
								paint.setColor(color & 0xAAFFFFFF);
								canvas.drawCircle(x, y, ringRadius, paint);

		            		    // Marker drawn last in this branch so it sits over the ring.
		            		    drawMarker(canvas, (float) x, (float) y, selectedTarget.getFillColor(), selectedTarget.getStrokeColor(), selectedTarget.getIcon(context));
		                	}
		        		}

		            }
				}

			}

		}

		// The cached track's start point is drawn last, so it sits above every other marker.
		CachedTrack cachedTrack = targetManager.getCachedTrack();
        if (cachedTrack != null) {
            GeoPoint point = null;
            // Unmatched max zoom values use toWgs84.
            switch (projection.getMaxZoom()) {
                case 2:
                    point = CoordinateConverter.toLksPoint(cachedTrack.getStartPoint());
                    break;
                case 3:
                    point = CoordinateConverter.toEstoniaPoint(cachedTrack.getStartPoint());
                    break;
                case 4:
                    point = CoordinateConverter.toLambertPoint(cachedTrack.getStartPoint());
                    break;
                case 5:
                    point = CoordinateConverter.toTmPoint(cachedTrack.getStartPoint());
                    break;
                default:
                    point = CoordinateConverter.toWgs84(cachedTrack.getStartPoint());
                    break;
            }
            if (point != null) {

                // where is it on the screen?
                int x = projection.getTileIndexAt(point, scale, fullWidth);
                int y = projection.getTileIndexForView(point, scale, fullHeight);

                // A start point that can't be placed draws nothing.
                if (x != Integer.MIN_VALUE &&
                        y != Integer.MIN_VALUE) {

                    x -= this.offsetX;
                    y -= this.offsetY;

                    drawMarker(canvas, (float) x, (float) y,
                            cachedTrack.getFillColor(),
                            cachedTrack.getStrokeColor(),
                            cachedTrack.getIcon(context));
                }
            }
        }
	}

	/**
	 * Inside mapBounds draws the icon centred on the point, or a filled circle with an outline
	 * when there is no icon; outside it draws a translucent circle pinned to the nearest edge and
	 * ignores the icon.
	 */
	private final void drawMarker(Canvas canvas, float x, float y, int fillColor, int strokeColor, Bitmap icon) {
		if (mapBounds.contains(x, y)) {
			if (icon == null) {
				paint.setStyle(Style.FILL);
				paint.setColor(fillColor);
				// setAlpha comes after setColor because setColor also replaces the alpha.
				paint.setAlpha(255);
				canvas.drawCircle((float) x, (float) y, innerRadius, paint);

				paint.setStrokeWidth(strokeWidth);
				paint.setStyle(Style.STROKE);
				paint.setColor(strokeColor);
				paint.setAlpha(255);
				// The outline circle sits half a stroke inside so the stroke's outer edge meets
				// the fill: radius 16 and stroke 4 give a circle at 14 whose stroke spans 12 to
				// 16.
				canvas.drawCircle((float) x, (float) y, innerRadius - strokeWidth / 2f, paint);
			} else {
				paint.setAlpha(255);
				// Offsets by half the bitmap size so the icon's centre lands on the point.
				canvas.drawBitmap(icon, (float) x - icon.getWidth() / 2.0f, (float) y - icon.getHeight() / 2.0f, paint);
			}
		} else {

			// Each axis is clamped on its own, so a marker beyond a corner ends up on that corner.
			if (x > mapBounds.right) {
				x = mapBounds.right;
			} else if (x < mapBounds.left) {
				x = mapBounds.left;
			}

			if (y > mapBounds.bottom) {
				y = mapBounds.bottom;
			} else if (y < mapBounds.top) {
				y = mapBounds.top;
			}

			paint.setStyle(Style.FILL);
			paint.setColor(fillColor);
			// Alpha 170 marks the marker as pinned to the edge rather than at its real position.
			paint.setAlpha(170);
			canvas.drawCircle((float) x, (float) y, innerRadius, paint);

			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Style.STROKE);
			paint.setColor(strokeColor);
			paint.setAlpha(170);
			canvas.drawCircle((float) x, (float) y, innerRadius - strokeWidth / 2f, paint);
		}
	}


	/**
	 * Draws the target's label below the given point, if the point is within the map bounds.
	 *
	 * @param canvas
	 * @param x
	 * @param y
	 * @param target
	 */
	private void drawLabel(Canvas canvas, float x, float y, BaseTarget target) {
		if (mapBounds.contains(x, y)) {
			final String label = target.getDisplayLabel();
			y += labelOffsetY;
			// The black stroked pass goes first and the white fill over it, giving white text with
			// a dark outline; both paints centre the text on x.
			canvas.drawText(label, x, y, blackTextPaint);
			canvas.drawText(label, x, y, whiteTextPaint);
		}
	}

	/**
	 * trackPoint must be non-null whenever the point is inside mapBounds; each caller checks it
	 * before calling. isReplay picks the arrow style, otherwise the pin with a shadow.
	 */
	private final void drawHeadingMarker(Canvas canvas, float x, float y, int fillColor, int strokeColor, Bitmap icon, TrackPoint trackPoint, boolean isReplay) {
		if (mapBounds.contains(x, y)) {
			if (isReplay) {
				// A moving point with a bearing of 0 or more becomes an arrow rotated by the
				// bearing, and the circle is not drawn.
				final float bearing = (float) trackPoint.getBearing();
				if (trackPoint.getSpeed() > 0 && bearing >= 0) {

					paint.setAlpha(255);
					paint.setStyle(Paint.Style.FILL);

					// Half the size, integer-divided, moves the tip onto x: size 40 gives left = x
					// - 20, and the tip at (20,0) lands on (x,y).
					final float left = x - (size / 2);
					arrowPath.offset(left, y);

					// Rotation is about the point itself, inside save and restore so it doesn't
					// carry over to later drawing.
					canvas.save();

					canvas.rotate(bearing, x, y);

					paint.setColor(fillColor);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawPath(arrowPath, paint);

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(strokeWidth);
					paint.setColor(strokeColor);
					canvas.drawPath(arrowPath, paint);

					canvas.restore();

					// Moves the shared path back to its built position for the next call.
					arrowPath.offset(-left, -y);

				} else {
					// Not moving: the pin is drawn only when a heading other than the
					// Double.MIN_VALUE value was set and hasHeading is true; the circle below is
					// drawn in either case.
					if (headingDegrees != Double.MIN_VALUE && hasHeading) {
						// Not moving: show the pin rotated to the heading
						paint.setAlpha(255);
	                    paint.setStyle(Style.FILL);

	                    // Shifted so the stem bottom, at pointerOffset, lands on the point, then
	                    // rotated about that point.
	                    final float left = x - (size / 2);
	                    final float top = y - pointerOffset;
						pinPath.offset(left, top);

						canvas.save();

						canvas.rotate((float) headingDegrees, x, y);

						paint.setColor(fillColor);
						canvas.drawPath(pinPath, paint);

						paint.setStyle(Style.STROKE);
						paint.setColor(strokeColor);
                        // Outline width is set after the color; the alpha left by the fill step
                        // still applies.
                        paint.setStrokeWidth(outlineWidth);
						canvas.drawPath(pinPath, paint);

						canvas.restore();

						// Undo the shift so the shared path stays at its built position.
						pinPath.offset(-left, -top);
					}

					// Circle drawn over the pin base, as in drawMarker.
					paint.setStyle(Style.FILL);
					paint.setColor(fillColor);
					paint.setAlpha(255);
					canvas.drawCircle((float) x, (float) y, innerRadius, paint);

					paint.setStrokeWidth(strokeWidth);
					paint.setStyle(Style.STROKE);
					paint.setColor(strokeColor);
					paint.setAlpha(255);
					canvas.drawCircle((float) x, (float) y, innerRadius - strokeWidth / 2f, paint);
				}
    		} else {

				// Non-replay style: a moving point gets a red pin and dark shadow rotated by the
				// bearing; the shadow extends past the point away from the head.
				final float bearing = (float) trackPoint.getBearing();
				if (trackPoint.getSpeed() > 0 && bearing >= 0) {

					paint.setAlpha(255);
                    paint.setStyle(Style.FILL);

                    final float left = x - (size / 2);
                    final float top = y - pointerOffset;
					pinPath.offset(left, top);
					// Both paths get the same shift, so the shadow stays attached to the stem.
					pinShadowPath.offset(left, top);

					canvas.save();

					canvas.rotate(bearing, x, y);

					// Fixed colors, not the target's own colors.
					paint.setColor(Color.RED);
					canvas.drawPath(pinPath, paint);
					paint.setColor(Color.BLACK);
					canvas.drawPath(pinShadowPath, paint);

					paint.setStyle(Style.STROKE);
                    paint.setColor(0xFFAA0000);
                    paint.setStrokeWidth(outlineWidth);
					canvas.drawPath(pinPath, paint);
					paint.setColor(0xFF333333);
					canvas.drawPath(pinShadowPath, paint);

					canvas.restore();

					// Both shared paths are moved back for the next call.
					pinPath.offset(-left, -top);
					pinShadowPath.offset(-left, -top);
				}

				// Icon or circle is drawn on top whether or not the pin was drawn.
				paint.setStyle(Style.FILL);
				paint.setColor(fillColor);
				paint.setAlpha(255);

                if (icon != null) {
                    // Centred the same way as in drawMarker.
                    canvas.drawBitmap(icon, (float) x - (float) icon.getWidth() / 2f, (float) y - (float) icon.getHeight() / 2f, paint);
                } else {
                    canvas.drawCircle((float) x, (float) y, innerRadius, paint);

                    paint.setStrokeWidth(strokeWidth);
                    paint.setStyle(Style.STROKE);
                    paint.setColor(strokeColor);
                    paint.setAlpha(255);
                    canvas.drawCircle((float) x, (float) y, innerRadius - strokeWidth / 2f, paint);
                }
    		}
		} else {

			// Off-screen points lose the heading display and are pinned to the edge like
			// drawMarker.
			if (x > mapBounds.right) {
				x = mapBounds.right;
			} else if (x < mapBounds.left) {
				x = mapBounds.left;
			}

			if (y > mapBounds.bottom) {
				y = mapBounds.bottom;
			} else if (y < mapBounds.top) {
				y = mapBounds.top;
			}

			paint.setStyle(Style.FILL);
			paint.setColor(fillColor);
			paint.setAlpha(170);
			canvas.drawCircle((float) x, (float) y, innerRadius, paint);

			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Style.STROKE);
			paint.setColor(strokeColor);
			paint.setAlpha(170);
			canvas.drawCircle((float) x, (float) y, innerRadius - strokeWidth / 2f, paint);
		}
	}

	/**
	 * The halo and ring colors used for the selection ring and the distance rings.
	 */
	public final void setColors(int targetRingColor, int targetRingHaloColor) {
		ringColor = targetRingColor;
		ringHaloColor = targetRingHaloColor;
	}

	/**
	 * Mode 2 takes the track player from the target service when one exists; switching back to
	 * mode 1 keeps the old player, which mode 1 does not read.
	 */
	public final void setMode(int m) {
		mode = m;
		if (mode == 2) {
            final TargetService service = TRSWApplication.getTargetService();
            if (service != null) {
            	trackPlayer = service.getTrackManager();
            }
		}
	}

	/**
	 * The Boolean is unboxed, so passing null throws NullPointerException.
	 */
	public final void setShowDistanceRings(Boolean val) {
		showDistanceRings = val;
	}

	/**
	 * Only read in the replay style when the point is not moving, and only together with
	 * setHasHeading(true).
	 */
	public final void setHeading(double d) {
		headingDegrees = d;
	}

	/**
	 * Must be true for the heading from setHeading to be drawn.
	 */
	public final void setHasHeading(boolean d) {
		hasHeading = d;
	}
}
