/*
 * Base type for a map layer. It keeps a visibility flag that the owning list checks before each
 * draw. Subclasses paint from the shared snapshot and projection, and can consume a touch by
 * returning true.
 */
package com.talratec.android.tracker.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.MapView;

public abstract class MapOverlay
{
  private boolean visible = true;
  
  public final boolean getVisible() { return this.visible; }
  
  public final void setVisible(boolean visible) { this.visible = visible; }
  

  protected abstract void draw(Canvas canvas, MapView.MapSnapshot snapshot, MapProjection projection, GeoPoint targetPoint, GeoPoint centerPoint, int originX, int originY);
  
  /**
   * The default returns false, so the event passes to the overlay beneath.
   */
  public boolean onTouchEvent(MotionEvent event, MapView mapView)
  {
    return false;
  }
}
