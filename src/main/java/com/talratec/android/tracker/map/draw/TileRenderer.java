/*
 * Converts an invalid rectangle to a range of tile indices through the projection and calls the
 * subclass's drawTile for each index in that range. Tile (0,0) is drawn first and then skipped in
 * the loop.
 */
package com.talratec.android.tracker.map.draw;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import com.talratec.android.tracker.map.MapProjection;

public abstract class TileRenderer
{

    private final Point topLeft = new Point();
    private final Point rightBottom = new Point();


    public final void drawTiles(Canvas canvas, RectF invalTileRect, MapProjection projection, int width, int height)
    {
        projection.toScreenPoint(invalTileRect.left, invalTileRect.top, topLeft);
        // Widens the range by one tile up and to the left, so partly visible tiles at that edge
        // are drawn too.
        topLeft.offset(-1, -1);

        projection.toScreenPoint(invalTileRect.right, invalTileRect.bottom, rightBottom);
        drawTile(canvas, 0, 0, width, height);
        // The outer loop walks rows taken from the y range and the inner loop walks columns from
        // the x range; despite the swapped names, drawTile still receives the column as x and the
        // row as y.
        for (int x = topLeft.y; x <= rightBottom.y; ++x)
        {
            for (int y = topLeft.x; y <= rightBottom.x; ++y)
            {
                if (x == 0 && y == 0)
                    continue;
                drawTile(canvas, y, x, width, height);
            }
        }
    }

    protected abstract void drawTile(Canvas canvas, int x, int y, int width, int height);

}
