/*
 * Runs tile loading in the background: enqueue records a request in a bounded, access-ordered map
 * and submits a subclass-made loader to a two-thread pool. Each loader repeatedly claims the
 * oldest unclaimed request by adding it to inFlight, calls the subclass's loadTile, removes the
 * request from both maps and reports success or failure to the listener. All loaders share both
 * maps; requestCache is guarded by locking on itself, while inFlight is a concurrent map. shutdown
 * clears both maps, stops the pool and drops the listener.
 */
package com.talratec.android.tracker.map;

import android.graphics.drawable.Drawable;

import com.talratec.android.tracker.map.draw.NamedThreadFactory;
import com.talratec.android.tracker.views.utils.SizeChangeListener;

import java.util.ConcurrentModificationException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

abstract class MapTileProviderBase implements SizeChangeListener {
    private final ExecutorService executor;
    private final ConcurrentHashMap<MapTileRequest, MapTile> inFlight;
    private final LinkedHashMap<MapTileRequest, MapTile> requestCache;
    private volatile TileRequestListener listener;

    MapTileProviderBase(final TileRequestListener listener) {
        this.listener = listener;
        this.executor = Executors.newFixedThreadPool(2, new NamedThreadFactory("MapTileProviderThreadGroup"));
        this.inFlight = new ConcurrentHashMap<MapTileRequest, MapTile>();
        // Access-ordered map that keeps at most 120 pending requests
        this.requestCache = new LinkedHashMap<MapTileRequest, MapTile>(122, 0.1f, true) {
            @Override
            protected final boolean removeEldestEntry(final Map.Entry<MapTileRequest, MapTile> entry) {
                return this.size() > 120;
            }
        };
    }

    /**
     * Each enqueue submits its own loader, even for a request already queued; a loader that finds
     * nothing unclaimed exits at once. If the executor has been shut down, execute throws
     * RejectedExecutionException, which is only printed, and the request stays queued with no
     * loader to take it.
     */
    public void enqueue(final MapTileRequest request) {
        synchronized (this.requestCache) {
            this.requestCache.put(request, request.getTile());
        }
        try {
            this.executor.execute(this.newLoader());
        }
        catch (RejectedExecutionException rejected) {
        	rejected.printStackTrace();
        }
    }

    public void clearRequests() {
        synchronized (this.requestCache) {
            this.requestCache.clear();
        }
    }

    /**
     * Loads already running still finish and report, because a loader checks only the listener,
     * not whether its request was cancelled.
     */
    public void cancelAll() {
        synchronized (this.requestCache) {
            this.requestCache.clear();
        }
        this.inFlight.clear();
    }

    /**
     * cancelAll runs first so running loaders find no further requests; the null listener then
     * makes their last results go unreported.
     */
    public void shutdown() {
        this.cancelAll();
        this.executor.shutdown();
        this.listener = null;
    }

    final void cancelRequest(final MapTileRequest request) {
        synchronized (this.requestCache) {
            this.requestCache.remove(request);
        }
        this.inFlight.remove(request);
    }

    protected abstract Runnable newLoader();

    int getDefaultZoom() {
        return -1;
    }

    abstract class TileLoader implements Runnable {
        protected abstract Drawable loadTile(final MapTileRequest request);

        // Picks the oldest queued request that is not already being loaded
        private MapTileRequest takeNextRequest() {
            synchronized (MapTileProviderBase.this.requestCache) {
                MapTileRequest request = null;
                final MapTileRequest[] requestArr = new MapTileRequest[MapTileProviderBase.this.requestCache.size()];
                MapTileProviderBase.this.requestCache.keySet().toArray(requestArr);
                // Scanning from the newest index down to 0 and overwriting on every unclaimed hit
                // leaves the lowest-index match: with order A, B, C and B in flight, C and then A
                // are chosen in turn, and A is returned.
                for (int numRequests = requestArr.length - 1; numRequests >= 0; --numRequests) {
                    try {
                        final MapTileRequest possiblyCurrentRequest = requestArr[numRequests];
                        if (!MapTileProviderBase.this.inFlight.containsKey(possiblyCurrentRequest)) {
                            request = possiblyCurrentRequest;
                        }
                    }
                    catch (ConcurrentModificationException cme) {
                        if (request == null) {
                            continue;
                        }
                        break;
                    }
                }
                if (request != null) {
                    // This get counts as an access and moves the request to the tail of the access
                    // order, so while it loads it is the last candidate for eviction.
                    final MapTile tile = MapTileProviderBase.this.requestCache.get(request);
                    // Only a non-null tile marks the request as in flight; a request mapped to a
                    // null tile is returned unmarked, so another loader may pick it too.
                    if (tile != null) {
                        MapTileProviderBase.this.inFlight.put(request, tile);
                    }
                }
                return request;
            }
        }

        @Override
        public final void run() {
            MapTileRequest nextRequest;
            while ((nextRequest = this.takeNextRequest()) != null) {
                Drawable result;
                try {
                    result = this.loadTile(nextRequest);
                }
                catch (Throwable t) {
                	t.printStackTrace();
                    MapTileProviderBase.this.cancelAll();
                    result = null;
                }
                // Both branches drop the request from both maps before notifying, and they read
                // the volatile listener once into a local so a concurrent shutdown cannot null it
                // between the check and the call.
                if (result == null) {
                    MapTileProviderBase.this.cancelRequest(nextRequest);
                    synchronized (MapTileProviderBase.this.inFlight) {
                        MapTileProviderBase.this.inFlight.remove(nextRequest);
                    }
                    final TileRequestListener currentListener = MapTileProviderBase.this.listener;
                    if (currentListener == null) {
                        continue;
                    }
                    currentListener.onTileRequestFailed(nextRequest);
                }
                else {
                    MapTileProviderBase.this.cancelRequest(nextRequest);
                    synchronized (MapTileProviderBase.this.inFlight) {
                        MapTileProviderBase.this.inFlight.remove(nextRequest);
                    }
                    final TileRequestListener currentListener = MapTileProviderBase.this.listener;
                    if (currentListener == null) {
                        continue;
                    }
                    currentListener.onTileLoaded(nextRequest, result);
                }
            }
            // Runs each time a loader exits, including a loader that found no request at all,
            // passing 100 and getDefaultZoom, which is -1 unless overridden.
            MapTileProviderBase.this.onSizeChanged(100, MapTileProviderBase.this.getDefaultZoom());
        }
    }
}
