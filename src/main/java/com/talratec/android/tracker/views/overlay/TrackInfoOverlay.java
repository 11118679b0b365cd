/*
 * Draws a translucent accuracy circle around the last track point of the own target that the
 * assigned TargetManager reports. setTrack must be given a non-null manager before draw paints
 * anything. Each draw call stores the pixel offsets and takes the view bounds and scale from the
 * map snapshot. It picks the point variant that matches the projection's maximum zoom and converts
 * it to screen pixels. It then turns the point's accuracy into a pixel radius and paints a filled
 * circle with an outline in the target's colours.
 */
package com.talratec.android.tracker.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.MapView;

public final class TrackInfoOverlay extends MapOverlay {
    private final RectF clipBounds;
    private final Paint paint;
    private int offsetX;
    private int offsetY;
    /**
     * Null until setTrack is called, and draw returns at once while it stays null.
     */
    private TargetManager track;


    public TrackInfoOverlay() {
        paint = new Paint();
        offsetX = 0;
        offsetY = 0;
        clipBounds = new RectF();
        paint.setAntiAlias(true);
    }

    public void setTrack(TargetManager trackObject) {
        track = trackObject;
    }

    @Override protected void draw(Canvas canvas, MapView.MapSnapshot mapSnapshot, MapProjection mapProjection,
                                  GeoPoint topLeft, GeoPoint bottomRight,
                                  int offsetX, int offsetY) {
        if (track == null) {
            return;
        }
        // Kept in fields because they are subtracted from the projected coordinates below to move
        // them into view space.
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        // The final RectF is refilled on every frame rather than allocated again, and it bounds
        // which positions may be painted.
        clipBounds.set(mapSnapshot.getViewBounds());
        float scale = mapSnapshot.getScale();
        int mapWidth = mapSnapshot.getMapWidth();
        int mapHeight = mapSnapshot.getMapHeight();
        if (track == null) {
            return; // safety catch
        } else {
            // draw accuracy circle of the own target
            TargetRepository tr = track.getSelfTarget();
            if (tr != null) {
                TrackPoint tp = tr.getLastPoint();
                if (tp != null) {
                    GeoPoint mp = tp;
                    int maxZoom = mapProjection.getMaxZoom();
                    // Only maximum zoom levels 2 to 5 have a dedicated point variant; any other
                    // value keeps the raw track point as mp.
                    switch (maxZoom) {
                        case 5:
                            mp = tp.getPointForMaxZoom5();
                            break;
                        case 4:
                            mp = tp.getPointForMaxZoom4();
                            break;
                        case 3:
                            mp = tp.getPointForMaxZoom3();
                            break;
                        case 2:
                            mp = tp.getPointForMaxZoom2();
                            break;
                    }
                    int x = mapProjection.getTileIndexAt(mp, scale, mapWidth);
                    int y = mapProjection.getTileIndexForView(mp, scale, mapHeight);
                    // Integer.MIN_VALUE from either projection call is taken to mean the point has
                    // no screen position, so nothing is drawn.
                    if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
                        x -= this.offsetX;
                        y -= this.offsetY;
                        if (clipBounds.contains(x, y)) {
                            double accuracy = tp.getAccuracy();
                            // An accuracy of -1 is treated as unknown and skips the circle.
                            if (accuracy != -1) {
                                // The accuracy is converted to a pixel radius at the current
                                // scale, with the point's latitude passed along; a zero or
                                // negative result draws nothing.
                                float r = (float) mapProjection.toPixelCoordinate(tp.getLatitude(), accuracy, scale);
                                if (r > 0) {
                                    paint.setAlpha(0x33);
                                    paint.setStyle(Paint.Style.FILL);
                                    // Masking keeps the target's RGB and forces alpha to 0x33
                                    // (51/255, about 20%), so the fill stays see-through over the
                                    // map.
                                    paint.setColor((tr.getFillColor() & 0x00ffffff) | 0x33000000);
                                    canvas.drawCircle(x, y, r, paint);
                                    //region Border
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setAlpha(0x55);
                                    // Same masking for the outline, with alpha 0x55 (85/255, about
                                    // 33%), so the border reads a little stronger than the fill.
                                    paint.setColor((tr.getStrokeColor() & 0x00ffffff) | 0x55000000);
                                    canvas.drawCircle(x, y, r, paint);
                                    //endregion
                                }
                            }
                        }
                    }
                }
            }
        }
    }


}
