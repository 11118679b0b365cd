/*
 * Walks a ListIterator backwards, so overlays are returned from last to first: hasNext maps to
 * hasPrevious, and next maps to previous.
 */
package com.talratec.android.tracker.views.overlays;

import java.util.Iterator;
import java.util.ListIterator;

final class OverlayListReverseIterator implements Iterator {
  final OverlayListReversedIterable outer;
  final ListIterator iterator;

  OverlayListReverseIterator(OverlayListReversedIterable outer, ListIterator iterator) {
    this.outer = outer;
    this.iterator = iterator;
  }

  @Override
  public final boolean hasNext() {
    return iterator.hasPrevious();
  }

  @Override
  public final void remove() {
    // remove goes to the wrapped list iterator, and a CopyOnWriteArrayList iterator rejects it
    // with UnsupportedOperationException.
    iterator.remove();
  }

  @Override
  public final Object next() {
    return (MapOverlay)this.iterator.previous();
  }
}
