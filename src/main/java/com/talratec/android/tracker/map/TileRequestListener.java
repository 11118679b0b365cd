/*
 * Callbacks that report the outcome of a MapTileRequest: the loaded Drawable, or a failure.
 */
package com.talratec.android.tracker.map;

import android.graphics.drawable.Drawable;

public interface TileRequestListener {
    public void onTileLoaded(final MapTileRequest tileRequest, final Drawable tile);
    public void onTileRequestFailed(final MapTileRequest tileRequest);

}
