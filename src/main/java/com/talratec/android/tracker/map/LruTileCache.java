/*
 * Keeps tile drawables by key in least-recently-used order and evicts the oldest once the size
 * exceeds a limit that starts at 18 and can only grow through growMaxSize.
 */
package com.talratec.android.tracker.map;

import android.graphics.drawable.Drawable;

import com.talratec.android.tracker.TrackerConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

public final class LruTileCache extends LinkedHashMap<String, Drawable> {
	private final Logger	log	= TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("LRUMapTileCache") : null;

	private int mMaxSize	= 18;


	public final Drawable remove(Object key) {
		return this.removeDrawable(key);
	}

	public LruTileCache(int max) {
		// The true access-order flag moves each read entry to the end, so the eldest entry is the
		// least recently used.
		super(20, 0.1f, true);
	}

    public final void growMaxSize(final int maxSize) {
        if (maxSize > mMaxSize)
        	this.mMaxSize = maxSize;
    }

    public final Drawable removeDrawable(final Object key) {
        return super.remove(key);
    }

    public final void clear() {
		try {
			while (!this.isEmpty()) this.removeDrawable(this.keySet().iterator().next());

		}
		catch (final NoSuchElementException nse) {
			if (TrackerConstants.loggingEnabled) log.debug("clear() NoSuchElementException = " + nse.toString());	
		}
        super.clear();
    }

	protected final boolean removeEldestEntry(final Map.Entry<String, Drawable> eldest) {
		// Evicts here and returns false so the map removes nothing more; with a limit of 18, the
		// 19th put drops the least recently used entry, leaving 18.
		if (this.size() > this.mMaxSize) removeDrawable(eldest.getKey());
		return false;
	}

	public final int getMaxSize() {
		return this.mMaxSize;
	}
}
