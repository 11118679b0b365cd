/*
 * Caches tile drawables under each tile's name by forwarding every call to an LruTileCache built
 * with the value 18, with each call serialized on one private lock object. Although the class
 * extends LinkedHashMap, the overridden clear and size act on that inner cache, so the inherited
 * map's own entries are touched only by the inherited methods it leaves unoverridden.
 */
package com.talratec.android.tracker.map;

import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;

public final class DrawableLruCache extends LinkedHashMap<String, Drawable> {
    private final LruTileCache cache;
    private final Object lock = new Object();

    public DrawableLruCache() {
        cache = new LruTileCache(18);
    }

    public final void trimCache(final int capacity) {
        synchronized (lock) {
            cache.growMaxSize(capacity);
        }
    }

    public final Drawable getDrawable(final MapTile tile) {
        synchronized (lock) {
            return (Drawable)cache.get(tile.getName());
            
        }
    }

    public final void putDrawable(final MapTile tile, final Drawable drawable) {
        // A null tile or drawable is dropped without storing anything, whereas getDrawable,
        // containsTile and peekDrawable call tile.getName() directly and throw
        // NullPointerException for a null tile.
        if (drawable == null || tile == null) {
            return;
        }
        synchronized (lock) {
            cache.put(tile.getName(), drawable);
        }
    }

    public final boolean containsTile(final MapTile tile) {
        synchronized (lock) {
            return cache.containsKey(tile.getName());
        }
    }

    @Override
    public final void clear() {
        synchronized (lock) {
            cache.clear();
        }
    }

    public final boolean hasDrawable(final Drawable drawable) {
        synchronized (lock) {
            return cache.containsValue(drawable);
        }
    }

    public final Drawable findTile(final Drawable drawable) {
        synchronized (lock) {
            return cache.removeDrawable(drawable);
        }
    }

    public final Drawable peekDrawable(final MapTile tile) {
        synchronized (lock) {
            return cache.removeDrawable(tile.getName());
        }
    }

    /**
     * Reports the inner cache's getMaxSize value rather than its entry count; size gives the
     * count.
     */
    public final int countEntries() {
        synchronized (lock) {
            return this.cache.getMaxSize();
        }
    }

    @Override
    public final int size() {
        synchronized (lock) {
            return cache.size();
        }
    }
}
