/*
 * Keeps the map's overlays in order and passes drawing, touch and layout calls to each one that is
 * enabled. Drawing follows list order, so later overlays paint over earlier ones, while touches go
 * from last to first, so the overlay drawn on top is offered each touch first. layout places the
 * overlays one after another and adds up the edge offsets they return. relayout repeats the last
 * layout with the same bounds.
 */
package com.talratec.android.tracker.views.overlays;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.AbstractList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OverlayList extends AbstractList<MapOverlay> {
  private final Rect bounds = new Rect();
  
  /**
   * The list is copy-on-write, so loops work on a snapshot and overlays can be added or removed
   * while a draw or touch pass is running.
   */
  final CopyOnWriteArrayList<MapOverlay> overlays = new CopyOnWriteArrayList<MapOverlay>();

  @Override
  public final void add(int location, MapOverlay object) {
    overlays.add(location, object);
  }

  @Override
  public final MapOverlay set(int location, MapOverlay object) {
    return overlays.set(location, object);
  }

  @Override
  public final int size() {
    return overlays.size();
  }

  public final void draw(Canvas canvas) {
    for (MapOverlay overlay : this.overlays) {
      if (overlay.isEnabled()) {
        overlay.draw(canvas);
      }
    }
  }

  public final void draw(Canvas canvas, MapView mapView) {
    for (MapOverlay overlay : this.overlays) {
      if (overlay.isEnabled()) {
        overlay.draw(canvas, mapView);
      }
    }
  }

  public final boolean onTouch(MotionEvent motionEvent, CompassControl compass) {
    // Walk the overlays from last to first
    Iterable<MapOverlay> it = new OverlayListReversedIterable(this);

    for (MapOverlay overlay : it) {
      // The first enabled overlay that consumes the event ends the dispatch, so overlays below it
      // never see that event.
      if (overlay.isEnabled() && overlay.onTouchEvent(motionEvent, compass)) {
        return true;
      }
    }
    return false;
  }

  public final void layout(int l, int t, int r, int b) {
    bounds.left = l;
    bounds.top = t;
    bounds.right = r;
    bounds.bottom = b;

    ScreenMetrics metrics = TRSWApplication.getUiHelper();
    // The bottom and top offsets start from the metrics' reserved sizes, not from zero, so the
    // first overlay already sits inside that space.
    int offBottom = metrics.getColumnWidth(), offTop = metrics.getPeekHeight(),
        offLeft = 0, offRight = 0;

    int[] result;
    // Order matters: each enabled overlay is placed using the offsets left by those before it,
    // e.g. a 40px-high coordinate bar adds 40 to offBottom, so the next overlay sits above it.
    for (MapOverlay overlay : this.overlays) {
      if (overlay.isEnabled()) {
        result = overlay.layout(l, t, r, b, offLeft, offRight, offTop, offBottom);
        // A null result, such as the crosshair's, means the overlay reserves no edge space.
        if (result != null) {
          offBottom += result[0];
          offTop += result[1];
          offLeft += result[2];
          offRight += result[3];
        }
      }
    }
  }

  /**
   * This uses the bounds from the last layout call; before any layout, every edge is 0.
   */
  public final void relayout() {
    layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
  }

  @Override
  public final MapOverlay remove(int location) {
    return overlays.remove(location);
  }

  @Override
  public final MapOverlay get(int location) {
    return overlays.get(location);
  }
}
