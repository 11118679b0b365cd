/*
 * Lets a for-each loop walk an OverlayList's overlays from last to first by opening a list
 * iterator positioned past the end of the shared backing list.
 */
package com.talratec.android.tracker.views.overlay;

import java.util.Iterator;
import java.util.ListIterator;

final class ReverseIterable
implements Iterable<MapOverlay>
{
  final OverlayList overlayList;
  
  ReverseIterable(OverlayList overlayList)
  {
    this.overlayList = overlayList;
  }
  
  public final Iterator<MapOverlay> iterator() {
    ListIterator<MapOverlay> listIterator = overlayList.overlays.listIterator(this.overlayList.overlays.size());
    return new ReverseIterator(this, listIterator);
  }
}
