/*
 * Adapts a list iterator to run backwards: hasNext and next map onto hasPrevious and previous.
 */
package com.talratec.android.tracker.views.overlay;

import java.util.Iterator;
import java.util.ListIterator;

final class ReverseIterator
implements Iterator<MapOverlay>
{
  final ReverseIterable owner;
  final ListIterator<MapOverlay> iterator;
  
  ReverseIterator(ReverseIterable owner, ListIterator<MapOverlay> iterator)
  {
    this.owner = owner;
    this.iterator = iterator;
  }
  
  public final boolean hasNext() { return this.iterator.hasPrevious(); }
  
  /**
   * Iterators of a CopyOnWriteArrayList do not support remove, so this throws
   * UnsupportedOperationException.
   */
  public final void remove() {
    this.iterator.remove();
  }
  
  public final MapOverlay next() {
    MapOverlay os = (MapOverlay)this.iterator.previous();
    return os;
  }
}
