/*
 * Provides a for-each view of an OverlayList in reverse order. Each call to iterator starts a new
 * backward walk over the list's overlays.
 */
package com.talratec.android.tracker.views.overlays;

import java.util.Iterator;
import java.util.ListIterator;

final class OverlayListReversedIterable implements Iterable<MapOverlay> {
  final OverlayList outer;

  OverlayListReversedIterable(OverlayList outer) {
    this.outer = outer;
  }

  @Override
  public final Iterator<MapOverlay> iterator() {
    // Starting at size() puts the cursor after the last overlay, so the first previous() returns
    // that overlay, and an empty list yields nothing.
    ListIterator iterator = this.outer.overlays.listIterator(this.outer.overlays.size());
    return new OverlayListReverseIterator(this, iterator);
  }
}
