/*
 * Draws straight lines to the map's target point from the selected target and from the self
 * target's start point, each labelled with its distance. OverlayList calls draw on a
 * translation-only canvas, so each point becomes a pixel offset by subtracting originX/originY
 * from its scaled projection index. Each line is clipped against the visible view bounds only to
 * choose where its label sits, and the label is rotated to follow the line. Nothing is drawn until
 * setEnabled(true) and setTarget have been called.
 */
package com.talratec.android.tracker.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.LocatedTarget;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.PointData;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.ArrayList;

public final class RouteLabelOverlay
  extends MapOverlay
{
  /**
   * Copy of the snapshot's view bounds, refreshed on every draw. It is used both to clip label
   * segments and to drop labels whose anchor falls outside.
   */
  private final RectF visibleBounds = new RectF();
  private final float labelInsetX;
  private final float labelInsetY;
  private final Paint linePaint = new Paint();
  private MapView mapView;
  private TargetManager target;
  private MapProjection projection;
  
  private final Paint strokePaint;
  
  private final Paint textPaint;
  
  private int originX = 0;
  
  private int originY = 0;
  
  private float outlineWidth = 2.0F;
  
  private float lineWidth = 2.0F;
  
  /**
   * Starts false, so the overlay stays blank until setEnabled(true).
   */
  private boolean enabled = false;
  
  public final void setTarget(TargetManager target)
  {
    this.target = target;
  }
  
  @Override
  protected final void draw(Canvas canvas, MapView.MapSnapshot snapshot, MapProjection projection, GeoPoint a, GeoPoint b, int originX, int originY) {
    if (!this.enabled) {
      return;
    }
    
    this.originX = originX;
    this.originY = originY;
    
    this.visibleBounds.set(snapshot.getViewBounds());
    this.projection = projection;


    float scale = snapshot.getScale();
    int mapWidth = snapshot.getMapWidth();
    int mapHeight = snapshot.getMapHeight();
    
    BaseTarget targetRef;
    
    if (target == null) {
      return;
    }
    targetRef = this.target.getSelectedTarget();

    
    // Only targets that are dirty, special, hidden or located get lines; any other selection
    // leaves the canvas untouched.
    boolean visible = (targetRef.isDirty()) || (targetRef.isSpecial()) || (targetRef.isHidden()) || ((targetRef instanceof LocatedTarget));
    
    if (!visible)
      return;

    Path path = new Path();
    
    ArrayList<PointData> pointData = new ArrayList<>();
    

    // Pixel offset of point a. When called from OverlayList, a is the same target point
    // originX/originY came from at the same scale. So aX and aY come out 0, and the lines meet at
    // the canvas origin (view centre plus scroll).
    int aX = projection.getTileIndexAt(a, scale, mapWidth) - originX;
    int aY = projection.getTileIndexForView(a, scale, mapHeight) - originY;
    

    if (targetRef != null)
    {
      // A LocatedTarget is placed by its stored location; any other target by the last point of
      // its track.
      boolean isLocatedTarget = targetRef instanceof LocatedTarget;
      GeoPoint locatedLocation = null;
      TrackPoint trackLocation = null;
      if (isLocatedTarget) {
        locatedLocation = targetRef.getLocation();
      } else {
        trackLocation = targetRef.getTrack().getLastPoint();
      }
      
      // Special targets get no anchor line; for the others the self target's start point is the
      // second line's far end.
      TrackPoint routeAnchor = targetRef.isSpecial() ? null : this.target.getSelfTarget().getStartPoint();
      
      int bX;
      int bY;
      // With no target position, the endpoint is set to -1,-1 and no label is queued for it.
      if ((trackLocation == null) && (locatedLocation == null)) {
        bX = -1;
        bY = -1;
      } else {
        GeoPoint point = null;
        GeoPoint selfPoint = null;
        // The same max-zoom switch as OverlayList.draw. Located targets go through
        // CoordinateConverter, while track points and the anchor supply their precomputed kind-N
        // point. The default uses them as they are.
        switch (projection.getMaxZoom()) {
        case 2: 
          if (isLocatedTarget) {
            point = CoordinateConverter.toLksPoint(locatedLocation);
          } else {
            point = trackLocation.getKind2Point();
          }
          if (routeAnchor != null) {
            selfPoint = routeAnchor.getKind2Point();
          }
          break;
        case 3: 
          if (isLocatedTarget) {
            point = CoordinateConverter.toEstoniaPoint(locatedLocation);
          } else {
            point = trackLocation.getKind3Point();
          }
          if (routeAnchor != null) {
            selfPoint = routeAnchor.getKind3Point();
          }
          break;
        case 4: 
          if (isLocatedTarget) {
            point = CoordinateConverter.toLambertPoint(locatedLocation);
          } else {
            point = trackLocation.getKind4Point();
          }
          if (routeAnchor != null) {
            selfPoint = routeAnchor.getKind4Point();
          }
          break;
        case 5: 
          if (isLocatedTarget) {
            point = CoordinateConverter.toTmPoint(locatedLocation);
          } else {
            point = trackLocation.getKind5Point();
          }
          if (routeAnchor != null) {
            selfPoint = routeAnchor.getKind5Point();
          }
          break;
        default: 
          if (isLocatedTarget) {
            point = CoordinateConverter.toWgs84(locatedLocation);
          } else {
            point = trackLocation;
          }
          if (routeAnchor != null) {
            selfPoint = routeAnchor;
          }
          break;
        }
        
        if (selfPoint != null) {
          int measureX = projection.getTileIndexAt(selfPoint, scale, mapWidth) - originX;
          int measureY = projection.getTileIndexForView(selfPoint, scale, mapHeight) - originY;
          
          this.linePaint.setStyle(Paint.Style.FILL);
          this.linePaint.setStyle(Paint.Style.STROKE);
          
          // Distance from the anchor to a, made non-negative; this becomes the label value.
          int distance = Math.abs(routeAnchor.distanceTo(a));
          // The label starts at the full segment's midpoint and moves to the midpoint of the
          // clipped part when the segment crosses the view edge.
          float labelX = (aX + measureX) / 2.0F;
          float labelY = (aY + measureY) / 2.0F;
          
          LineSegment segment = new LineSegment();
          segment.start = new Point(aX, aY);
          segment.end = new Point(measureX, measureY);
          
          clipSegment(segment, this.visibleBounds);
          if (segment.clipped) {
            labelX = (segment.start.x + segment.end.x) / 2.0F;
            labelY = (segment.start.y + segment.end.y) / 2.0F;
          }
          
          // The angle is folded into -90..90 degrees so rotated text never reads upside down. For
          // example, dx = -10 and dy = 10 give 135 degrees, which becomes -45.
          double angle = Math.toDegrees(Math.atan2((float) (measureY - aY), (float) (measureX - aX)));
          if (angle < -90.0D) {
            angle += 180.0D;
          }
          if (angle > 90.0D) {
            angle -= 180.0D;
          }
          
          // Zero-distance segments get no label.
          if (distance > 0) {
            pointData.add(new PointData(distance, labelX, labelY, angle));
          }
          
          // The anchor line shares the target line's path, so both get the same two stroke passes
          // below.
          path.moveTo(measureX, measureY);
          path.lineTo(aX, aY);
        }
        
        bX = projection.getTileIndexAt(point, scale, mapWidth) - originX;
        bY = projection.getTileIndexForView(point, scale, mapHeight) - originY;
        
        this.linePaint.setStyle(Paint.Style.FILL);
        this.linePaint.setStyle(Paint.Style.STROKE);
        
        // The located location or the last track point, whichever placed the target, supplies the
        // distance to a.
        int distance = isLocatedTarget ? 
          Math.abs(targetRef.getLocation().distanceTo(a)) : 
          Math.abs(trackLocation.distanceTo(a));
        float labelX = (aX + bX) / 2.0F;
        float labelY = (aY + bY) / 2.0F;
        

        LineSegment segment = new LineSegment();
        segment.start = new Point(aX, aY);
        segment.end = new Point(bX, bY);
        
        clipSegment(segment, this.visibleBounds);
        if (segment.clipped) {
          labelX = (segment.start.x + segment.end.x) / 2.0F;
          labelY = (segment.start.y + segment.end.y) / 2.0F;
        }
        
        double angle = Math.toDegrees(Math.atan2((float) (bY - aY), (float) (bX - aX)));
        if (angle < -90.0D) {
          angle += 180.0D;
        }
        if (angle > 90.0D) {
          angle -= 180.0D;
        }
        
        if (distance > 0) {
          pointData.add(new PointData(distance, labelX, labelY, angle));
        }
      }
      
      // Target line; the path now holds up to two subpaths, both ending at a.
      path.moveTo(bX, bY);
      path.lineTo(aX, aY);
      
      // Two passes over one path: a black stroke with a downward shadow, then a white stroke (-1
      // is opaque white) on top.
      this.linePaint.setColor(Color.BLACK);
      this.linePaint.setStrokeWidth(this.outlineWidth);
      
      this.linePaint.setShadowLayer(2.0F, 0.0F, 2.0F, Color.BLACK);
      canvas.drawPath(path, this.linePaint);
      
      this.linePaint.setColor(-1);
      this.linePaint.setStrokeWidth(this.lineWidth);
      canvas.drawPath(path, this.linePaint);
      
      this.linePaint.setPathEffect(null);
    }
    

    // Labels are drawn after the lines so text sits above them; a label whose point lies outside
    // the view bounds is skipped.
    for (PointData p : pointData) {
      if (this.visibleBounds.contains(p.getX(), p.getY())) {
        float labelX = p.getX();
        float labelY = p.getY();
        // PointData carries the distance in its index field and the angle in its weight field.
        int distance = p.getIndex();
        double angle = p.getWeight();
        
        StringBuffer valueBuffer = new StringBuffer();
        // Formats the distance with the app's unit settings, then appends the unit name into the
        // same buffer.
        MeasureUtils.appendUnitName(TRSWApplication.getUnitSettings().appendDistanceAuto(
          distance, valueBuffer), valueBuffer);
        
        canvas.save();
        
        String valueText = valueBuffer.toString();
        // Rotation is about the label point, so drawing at labelY - 10 lifts the text 10 pixels
        // off the line in the rotated frame.
        canvas.rotate((float) angle, labelX, labelY);
        
        this.textPaint.setShadowLayer(6.0F, 0.0F, 2.0F, Color.BLACK);
        
        // White shadowed fill first, then a 1-pixel black stroke outline over the same glyphs;
        // restore then undoes this label's rotation.
        canvas.drawText(valueText, labelX, labelY - 10.0F, this.textPaint);
        canvas.drawText(valueText, labelX, labelY - 10.0F, this.strokePaint);
        

        canvas.restore();
      }
    }
  }
  

  // Region code of a point relative to the rectangle: 1 left, 2 right, 4 above, 8 below.
  private static int computeOutcode(double x, double y, RectF rect)
  {
    // Each test is strict, so a point exactly on an edge counts as inside.
    int code = 0;
    if (x < rect.left) {
      code |= 0x1;
    }
    if (x > rect.right) {
      code |= 0x2;
    }
    
    if (y < rect.top) {
      code |= 0x4;
    }
    if (y > rect.bottom)
      code |= 0x8;
    return code;
  }
  
  // Clips the segment to the bounds in place; returns false when it lies completely outside.
  private static boolean clipSegment(LineSegment segment, RectF bounds) {
    // Cohen-Sutherland clipping on double copies of the endpoints, writing truncated ints back
    // into the segment after every step.
    double startX = segment.start.x;
    double startY = segment.start.y;
    int startCode = computeOutcode(startX, startY, bounds);
    
    double endX = segment.end.x;
    double endY = segment.end.y;
    int endCode = computeOutcode(endX, endY, bounds);
    
    boolean accept = false;
    boolean drawStart = false;
    boolean drawEnd = false;
    segment.clipped = false;
    
    for (;;)
    {
      // Both endpoints inside means accept. Both outside on a common side means the segment cannot
      // cross the rectangle and is rejected.
      if ((startCode | endCode) == 0) {
        accept = true;
        break;
      }
      if ((startCode & endCode) != 0) { return false;
      }
      
      // Clips whichever endpoint is outside, taking the start first.
      int outcode = startCode != 0 ? startCode : endCode;
      
      double x = 0.0D;
      double y = 0.0D;
      

      // Edges are tried bottom, top, right, left. Since the codes share no bit here, the chosen
      // bit is set on one endpoint only, so the divisor is never zero. Example: bounds 0..100,
      // start (50,50), end (150,50); the end has code 2, giving x = 100 and y = 50.
      if ((outcode & 0x8) != 0) {
        x = startX + (endX - startX) * (bounds.bottom - startY) / (endY - startY);
        y = bounds.bottom;
      } else {
        if ((outcode & 0x4) != 0) {
          x = startX + (endX - startX) * (bounds.top - startY) / (endY - startY);
          y = bounds.top; } else { if ((outcode & 0x2) != 0) {
            y = startY + (endY - startY) * (bounds.right - startX) / (endX - startX);
            x = bounds.right;
          } else {
            y = startY + (endY - startY) * (bounds.left - startX) / (endX - startX);
            x = bounds.left;
          }
        }
      }
      // Only the moved endpoint's code is recomputed; the loop repeats, and a point beyond a
      // corner may need two passes.
      if (outcode == startCode) {
        drawStart = true;
        startX = x;
        startY = y;
        startCode = computeOutcode(startX, startY, bounds);
      } else {
        drawEnd = true;
        endX = x;
        endY = y;
        endCode = computeOutcode(endX, endY, bounds);
      }
      
      segment.start.x = ((int)startX);
      segment.start.y = ((int)startY);
      segment.end.x = ((int)endX);
      segment.end.y = ((int)endY);
      // Tells the caller that an endpoint moved, so the label is recentred on the clipped part: in
      // the example above, from (100,50) to (75,50).
      segment.clipped = true;
    }
    
    if (drawStart) {
      segment.start = new Point((int)startX, (int)startY);
    }
    
    if (drawEnd) {
      segment.end = new Point((int)endX, (int)endY);
    }
    
    return accept;
  }
  
  public final void setEnabled(boolean b) {
    this.enabled = b;
  }
  
  /**
   * Mutable holder handed to clipSegment, which overwrites its endpoints and sets clipped.
   */
  private static final class LineSegment {
    Point start;
    Point end;
    boolean clipped;
    
    private LineSegment() {}
  }
  
  int index = 0;
  
  /**
   * All three paints share the large-margin text size and bold face. strokePaint and textPaint
   * draw a label's outline and fill, and linePaint is switched to stroke style when lines are
   * drawn.
   */
  public RouteLabelOverlay(MapView mapView)
  {
    ScreenMetrics uiHelper = TRSWApplication.getUiHelper();
    
    this.linePaint.setAntiAlias(true);
    this.linePaint.setTextAlign(Paint.Align.CENTER);
    this.linePaint.setTextSize(uiHelper.getLargeMargin());
    
    this.linePaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.linePaint.setStyle(Paint.Style.FILL);
    
    this.mapView = mapView;
    
    this.strokePaint = new Paint();
    this.strokePaint.setAntiAlias(true);
    this.strokePaint.setColor(Color.BLACK);
    this.strokePaint.setTextAlign(Paint.Align.CENTER);
    this.strokePaint.setTextSize(uiHelper.getLargeMargin());
    this.strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
    this.strokePaint.setStyle(Paint.Style.STROKE);
    this.strokePaint.setStrokeWidth(1.0F);
    
    this.textPaint = new Paint();
    this.textPaint.setAntiAlias(true);
    this.textPaint.setColor(-1);
    this.textPaint.setTextAlign(Paint.Align.CENTER);
    this.textPaint.setTextSize(uiHelper.getLargeMargin());
    this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
    
    this.labelInsetX = uiHelper.getMinorPadding();
    this.labelInsetY = uiHelper.getIconSpacing();
  }
}
