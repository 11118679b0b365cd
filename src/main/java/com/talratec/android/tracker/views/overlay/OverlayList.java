/*
 * Holds the ordered stack of map overlays plus a separate base tile layer, and paints them all
 * from one MapView snapshot. draw fills the background, then converts the snapshot's target and
 * centre points into the coordinate system chosen by the projection's max zoom. From the target
 * point it derives two pixel origins: one at the snapshot's scale for ordinary overlays and one at
 * scale 1 for the base layer. The base layer is drawn under a scaling matrix and the overlays
 * under a plain translation, in list order. Touches travel the other way through ReverseIterable.
 */
package com.talratec.android.tracker.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;

import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.MapView;

import java.util.AbstractList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OverlayList
extends AbstractList
{
  /**
   * Package-visible so ReverseIterable can open a list iterator on it. Being copy-on-write, draw
   * and dispatch iterate a snapshot even if overlays change meanwhile. The base layer is held
   * apart and never counted by size().
   */
  final CopyOnWriteArrayList<MapOverlay> overlays;
  private TilesOverlay mainOverlay;
  private final int backgroundColor = Color.rgb(216, 208, 208);
  
  public OverlayList(TilesOverlay mainOverlay)
  {
    this.mainOverlay = mainOverlay;
    this.overlays = new CopyOnWriteArrayList<>();
  }
  
  public final int size() {
    return this.overlays.size();
  }
  
  public final void draw(Canvas canvas, MapView mapView)
  {
    int width = canvas.getWidth();
    int height = canvas.getHeight();
    // A zero-sized canvas is left untouched; every later early return happens after the fill,
    // leaving only the plain background.
    if ((width <= 0) || (height <= 0)) {
      return;
    }
    canvas.drawColor(this.backgroundColor);
    
    MapView.MapSnapshot snapshot = mapView.getSnapshot();
    if (snapshot == null) {
      return;
    }
    MapProjection projection = snapshot.getProjection();
    if (projection == null) {
      return;
    }
    GeoPoint targetPoint;
    GeoPoint centerPoint;
    // Max zoom values 2 to 5 each pick their own converter, and any other value uses toWgs84. Both
    // points always go through the same converter.
    switch (projection.getMaxZoom()) {
    case 2:
      targetPoint = CoordinateConverter.toLksPoint(snapshot.getTargetPoint());
      centerPoint = CoordinateConverter.toLksPoint(snapshot.getCenterPoint());
      break;
    case 3:
      targetPoint = CoordinateConverter.toEstoniaPoint(snapshot.getTargetPoint());
      centerPoint = CoordinateConverter.toEstoniaPoint(snapshot.getCenterPoint());
      break;
    case 4:
      targetPoint = CoordinateConverter.toLambertPoint(snapshot.getTargetPoint());
      centerPoint = CoordinateConverter.toLambertPoint(snapshot.getCenterPoint());
      break;
    case 5:
      targetPoint = CoordinateConverter.toTmPoint(snapshot.getTargetPoint());
      centerPoint = CoordinateConverter.toTmPoint(snapshot.getCenterPoint());
      break;
    default:
      targetPoint = CoordinateConverter.toWgs84(snapshot.getTargetPoint());
      centerPoint = CoordinateConverter.toWgs84(snapshot.getCenterPoint());
      break;
    }

    if ((targetPoint == null) || (centerPoint == null)) {
      return;
    }
    int mapWidth = snapshot.getMapWidth();
    int mapHeight = snapshot.getMapHeight();
    float scale = snapshot.getScale();
    
    // Origin of ordinary overlays: the target point's index at the current scale.
    int originX = projection.getTileIndexAt(targetPoint, scale, mapWidth);
    int originY = projection.getTileIndexForView(targetPoint, scale, mapHeight);
    
    // Origin of the base layer: the same index at scale 1, since the matrix below applies the
    // scale to it.
    int startX = projection.getTileIndexAt(targetPoint, 1.0F, mapWidth);
    int startY = projection.getTileIndexForView(targetPoint, 1.0F, mapHeight);
    
    // Integer.MIN_VALUE from any of the four lookups is treated as unplaceable and ends the frame.
    if ((originX == Integer.MIN_VALUE) || (originY == Integer.MIN_VALUE) || 
      (startX == Integer.MIN_VALUE) || (startY == Integer.MIN_VALUE)) {
      return;
    }
    canvas.save();
    float halfHeight = mapView.getHeight() / 2.0F;
    float halfWidth = mapView.getWidth() / 2.0F;
    float scrollX = snapshot.getExactScrollX();
    float scrollY = snapshot.getExactScrollY();
    // Pre-concatenation scales points first and then moves them. For example, with scale 2,
    // halfWidth 540 and scrollX 0, a base-layer x of 10 lands at 540 + 20 = 560.
    if (scale != 1.0F) {
      Matrix matrix = new Matrix();
      canvas.getMatrix(matrix);
      matrix.preTranslate(halfWidth + scrollX, halfHeight + scrollY);
      matrix.preScale(scale, scale, 0.0F, 0.0F);
      canvas.setMatrix(matrix);
    }
    else {
      canvas.translate(halfWidth + scrollX, halfHeight + scrollY);
    }

    if ((mainOverlay != null) && (mainOverlay.getVisible()))
    {
      // The base layer is drawn unscaled-origin with the matrix applied above.
      mainOverlay.draw(canvas, snapshot, projection, targetPoint, centerPoint, startX, startY);
    }
    
    // Restoring drops the scale, so overlays draw text and strokes at real size while their
    // positions are already scaled through originX/originY.
    canvas.restore();
    
    canvas.save();
    canvas.translate(halfWidth + scrollX, halfHeight + scrollY);
    
    // List order means a later overlay paints over earlier ones; invisible overlays are skipped,
    // not removed.
    for (MapOverlay os : this.overlays) {
      if (os.getVisible())
      {
        os.draw(canvas, snapshot, projection, targetPoint, centerPoint, originX, originY);
      }
    }
    canvas.restore();
  }
  

  // Topmost overlay gets the event first.
  public final boolean dispatchTouch(MotionEvent event, MapView mapView)
  {
    // Stops at the first overlay returning true. The base layer is not in the list, so it never
    // receives touches here.
    for (MapOverlay overlay : new ReverseIterable(this)) {
      if (overlay.onTouchEvent(event, mapView))
        return true;
    }
    return false;
  }
  
  public final Object get(int index)
  {
    return (MapOverlay)this.overlays.get(index);
  }
  

  public final Object set(int index, Object object)
  {
    // Any object that is not a MapOverlay fails here, and in add, with ClassCastException.
    MapOverlay os = (MapOverlay)object;
    MapOverlay previous = (MapOverlay)this.overlays.set(index, os);
    return previous;
  }
  
  /**
   * AbstractList.add(Object) calls this with index size(), so a plain add appends to the top of
   * the stack.
   */
  public final void add(int index, Object object)
  {
    MapOverlay os = (MapOverlay)object;
    this.overlays.add(index, os);
  }
  

  public final Object remove(int index)
  {
    MapOverlay os = (MapOverlay)this.overlays.remove(index);
    return os;
  }
}
