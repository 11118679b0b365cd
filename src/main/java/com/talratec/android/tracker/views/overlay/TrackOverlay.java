/*
 * Draws the current target's track as a path over the map, along with its distance labels. draw
 * projects each track point into screen coordinates and builds one path that starts at the map
 * center and runs through every point. While doing so it collects a PointData label at the
 * midpoint of each leg whose distance is nonzero. After the loop it draws a dashed closing line
 * and styles the path according to the target's draw flags. It then paints each label that falls
 * inside the visible view bounds. One stroke paint is reused and reconfigured throughout, so each
 * drawing step must set the paint properties it relies on.
 */
package com.talratec.android.tracker.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.utils.MeasureUtils;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.PointData;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds paints and dash effects across draw calls; only the track reference changes from outside,
 * through setTrack.
 */
public final class TrackOverlay extends MapOverlay
{
    /**
     * Shared by the rings, the track lines, the dashed closing line, the label boxes and the label
     * text, so its style, color, alpha, width and path effect are all changed within every draw.
     */
    private final Paint   strokePaint    = new Paint();
    /**
     * Only the translucent area fills of draw flags 10 to 22 use this paint.
     */
    private final Paint   fillPaint      = new Paint();
    private final float   textSize;
    private final float   padding;
    /**
     * Refilled from the snapshot at the start of each draw; labels whose midpoint lies outside it
     * are not drawn.
     */
    private final RectF   bounds         = new RectF();

    /**
     * When null, draw paints nothing.
     */
    private BaseTarget    track;

    /**
     * These starting values are always replaced in the constructor by the screen-metric sizes.
     */
    private float         strokeWidth    = 5;
    private float         lineWidth      = 3;
    /**
     * Both effects are built once from the widths read in the constructor, so the band sizes are
     * fixed for the overlay's lifetime.
     */
    private final PathEffect forwardDashEffect;
    private final PathEffect backwardDashEffect;

    public TrackOverlay(){
        
        ScreenMetrics uiHelper = TRSWApplication.getUiHelper();
        
        strokeWidth = uiHelper.getTinyGap();
        lineWidth = uiHelper.getSmallDivider();
        
        textSize = uiHelper.getMediumMargin();
        padding = uiHelper.getMinorPadding();
        
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setAlpha(255);
        strokePaint.setStyle(Paint.Style.STROKE);

        strokePaint.setTextAlign(Paint.Align.CENTER);
        strokePaint.setTextSize(textSize);
        strokePaint.setTypeface(Typeface.DEFAULT);
        
        // The stamp is a lineWidth by strokeWidth rectangle on the positive-y side of the path
        // tangent. Its advance equals its own width, so consecutive stamps touch and form a solid
        // band along one side of the line.
        Path pDF = new Path();
        pDF.moveTo(0,0);
        pDF.lineTo(0, strokeWidth);
        pDF.lineTo(lineWidth, strokeWidth);
        pDF.lineTo(lineWidth,0);
        forwardDashEffect = new PathDashPathEffect(pDF, 
                                               lineWidth, 
                                               0, 
                                               PathDashPathEffect.Style.MORPH);
        
        // This stamp mirrors the forward one into negative y, so the band sits on the opposite
        // side of the path.
        Path pDB = new Path();
        pDB.moveTo(0,0);
        pDB.lineTo(0, -strokeWidth);
        pDB.lineTo(lineWidth, -strokeWidth);
        pDB.lineTo(lineWidth,0);
        backwardDashEffect = new PathDashPathEffect(pDB, 
                                               lineWidth, 
                                               0, 
                                               PathDashPathEffect.Style.MORPH);
    }
    
    /**
     * Takes effect on the next draw; passing null hides the track.
     */
    public final void setTrack(final BaseTarget track)
    {
        this.track = track;
    }

    @Override
    protected final void draw(final Canvas canvas,
                              final MapView.MapSnapshot snapshot, final MapProjection projection,
                              final GeoPoint mapCenter,
                              final GeoPoint viewCenter, final int bitmapWidth, final int bitmapHeight)
    {
        // Labels are tested against these bounds later in this call.
        bounds.set(snapshot.getViewBounds());
        
        final float tileWidth = snapshot.getScale();
        final int mapWidth = snapshot.getMapWidth();
        final int mapHeight = snapshot.getMapHeight();

        // The label loop of the previous draw left the paint in FILL style, so the path and rings
        // need it reset to STROKE here.
        strokePaint.setStyle(Paint.Style.STROKE);

        if(track != null)
        {
            final Path p = new Path();
            final Path p2 = new Path();

            final ArrayList<PointData> pointsData = new ArrayList<PointData>();
            // Every track point below uses the same tile-index-minus-bitmap-size conversion, so
            // the map center and the points share one coordinate space.
            final int x1 = projection.getTileIndexAt(mapCenter, tileWidth, mapWidth) - bitmapWidth;
            final int y1 = projection.getTileIndexForView(mapCenter, tileWidth, mapHeight) - bitmapHeight;

            TrackPoint prevPoint = null;
            int x = -1;
            int y = -1;
            int prevX = 0;
            int prevY = 0;
            // The path start is kept here so the dashed closing line can return to it after the
            // loop.
            float f = x1;
            float f1 = y1;

            // Because the path starts at the map center, its first segment runs from the center to
            // the first track point.
            p.moveTo(f, f1);

            // With an empty list the path holds only this moveTo: nothing visible is stroked or
            // filled, no labels are added, and no closing line is drawn.
            final List<TrackPoint> points = track.getTrack().getPoints();

            for(int index = 0; index < points.size(); index++)
            {
                final TrackPoint pt = points.get(index);
                final GeoPoint projected;
                
                // Picks which of the point's alternate GeoPoints to project, based on the
                // projection's maximum zoom. Any value other than 2 to 5 projects the point
                // itself.
                switch(projection.getMaxZoom())
                {
                case 2:
                    projected = pt.getPointD();
                    break;
                case 3:
                    projected = pt.getPointE();
                    break;
                case 4:
                    projected = pt.getPointF();
                    break;
                case 5:
                    projected = pt.getPointG();
                    break;
                default:
                    projected = pt;
                    break;
                }

                // The projected screen position is added to the path, and it becomes the previous
                // position for the next point's label midpoint.
                x = projection.getTileIndexAt(projected, tileWidth, mapWidth) - bitmapWidth;
                y = projection.getTileIndexForView(projected, tileWidth, mapHeight) - bitmapHeight;

                p.lineTo(x, y);

                if(index == 0)
                {
                    strokePaint.setStyle(Paint.Style.FILL);
                    strokePaint.setColor(track.getStrokeColor());
                    strokePaint.setColor(track.getFillColor());

                    strokePaint.setStyle(Paint.Style.STROKE);

                    // These are the pixel offsets between the map center and the first point, and
                    // f2/f3 give the midpoint of that first leg.
                    final int i1 = Math.abs(x1 - x);
                    final int i2 = Math.abs(y1 - y);

                    final float f2 = (float)((x1 + x) / 2.);
                    final float f3 = (float)((y1 + y) / 2.);

                    // The label distance comes from the geographic distanceTo, not the pixel
                    // length. For example, a pixel offset of 30 by 40 gives a ring of radius 50
                    // but can carry any distance value.
                    final int i4 = Math.abs(pt.distanceTo(mapCenter));

                    // The ring radius is the on-screen distance from the first point to the map
                    // center, so the ring is centered on the first point and passes through the
                    // center. For example, i1 = 30 and i2 = 40 give d = 50.
                    final double d = Math.sqrt(i1 * i1 + i2 * i2);

                    // If the first point lands exactly on the map center, d is 0 and no ring is
                    // drawn. Otherwise the ring is drawn twice: in the stroke color at
                    // strokeWidth, then in the fill color at lineWidth on top.
                    if(d > 0)
                    {
                        strokePaint.setColor(track.getStrokeColor());
                        strokePaint.setStrokeWidth(strokeWidth);
                        canvas.drawCircle(x, y, (float)d, strokePaint);
                        strokePaint.setColor(track.getFillColor());
                        strokePaint.setStrokeWidth(lineWidth);
                        canvas.drawCircle(x, y, (float)d, strokePaint);
                    }

                    // A zero distance produces no label, so coincident points stay unlabeled.
                    if(i4 > 0)
                        pointsData.add(new PointData(i4, f2, f3));
                }
                else
                {
                    // Midpoint of the leg from the previous point to this one; the label is
                    // centered here.
                    final float f2 = (float)((prevX + x) / 2.);
                    final float f3 = (float)((prevY + y) / 2.);

                    if(prevPoint != null)
                    {
                        final int i4 = Math.abs(pt.distanceTo((LocationProvider) prevPoint));
                        if(i4 > 0)
                            pointsData.add(new PointData(i4, f2, f3));
                    }
                }

                // These are updated after both branches, so the next iteration's midpoint and
                // distance always refer to the point handled just before it.
                prevX = x;
                prevY = y;
                prevPoint = pt;
            }

            // The closing line is needed only when there are at least two points. It joins the
            // last projected point back to the path start at the map center.
            if(points.size() > 1)
            {
                // dashed segment from the last point back to the start
                p2.moveTo(x, y);
                p2.lineTo(f, f1);

                // The dash pattern is 10 pixels on and 10 off. The effect is cleared right after
                // drawing so the styles below start without a path effect.
                strokePaint.setPathEffect(new DashPathEffect(new float[]
                {
                 10, 10
                }, 0));
                strokePaint.setColor(Color.BLACK);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p2, strokePaint);
                strokePaint.setPathEffect(null);

            }

            // setColor replaces the whole color including its alpha, so every case that wants
            // transparency calls setAlpha after setColor.
            switch(track.getDrawFlags())
            {
            // First a translucent red band is drawn along one side of the path using the forward
            // stamp: alpha 102 of 255, about 40 percent. The effect is then cleared, and a plain
            // opaque dark line is drawn on top along the path itself.
            case 1:
                strokePaint.setColor(Color.RED);
                strokePaint.setAlpha(102);
                strokePaint.setStrokeWidth(lineWidth);
                strokePaint.setPathEffect(forwardDashEffect);
                canvas.drawPath(p, strokePaint);
                strokePaint.setPathEffect(null);
                // setColor here also restores full opacity, undoing the alpha of 102 set above.
                strokePaint.setColor(Color.parseColor("#8A0808"));
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);
                break;
            // Same as case 1, but the band is drawn with the backward stamp, so it lies on the
            // other side of the path.
            case 2:
                strokePaint.setColor(Color.RED);
                strokePaint.setAlpha(102);
                strokePaint.setStrokeWidth(lineWidth);
                strokePaint.setPathEffect(backwardDashEffect);
                canvas.drawPath(p, strokePaint);
                strokePaint.setPathEffect(null);
                strokePaint.setColor(Color.parseColor("#8A0808"));
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);
                break;
            // A red line at strokeWidth is drawn with a black line at lineWidth over it.
            case 3:
                strokePaint.setColor(Color.RED);
                strokePaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(p, strokePaint);
                strokePaint.setColor(Color.BLACK);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);
                break;
            // Cases 10 to 22 follow one pattern in different colors. The outline is drawn at alpha
            // 170, about two thirds opaque. The area enclosed by the path is filled at alpha 85,
            // about one third. The fill implicitly closes the path from the last point back to the
            // map center.
            case 10:
                strokePaint.setColor(Color.RED);
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.RED);
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 11:
                strokePaint.setColor(Color.GREEN);
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.GREEN);
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 12:
                strokePaint.setColor(Color.parseColor("#0000ff"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#0000ff"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 13:
                strokePaint.setColor(Color.parseColor("#ffff00"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#ffff00"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 14:
                strokePaint.setColor(Color.parseColor("#ffaa00"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#ffaa00"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 15:
                strokePaint.setColor(Color.parseColor("#660066"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#660066"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 16:
                strokePaint.setColor(Color.parseColor("#663300"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#663300"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 17:
                strokePaint.setColor(Color.parseColor("#00ffff"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#00ffff"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 18:
                strokePaint.setColor(Color.parseColor("#ff00ff"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#ff00ff"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 19:
                strokePaint.setColor(Color.parseColor("#000000"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#000000"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 20:
                strokePaint.setColor(Color.parseColor("#ffffff"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#ffffff"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 21:
                strokePaint.setColor(Color.parseColor("#888888"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#888888"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            case 22:
                strokePaint.setColor(Color.parseColor("#99EA99"));
                strokePaint.setAlpha(170);
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);

                fillPaint.setColor(Color.parseColor("#99EA99"));
                fillPaint.setAlpha(85);
                fillPaint.setStyle(Paint.Style.FILL);
                canvas.drawPath(p, fillPaint);
                break;
            // Unlisted flags use the target's own colors: a stroke-color line at strokeWidth under
            // a fill-color line at lineWidth.
            default:
                strokePaint.setColor(track.getStrokeColor());
                strokePaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(p, strokePaint);
                strokePaint.setColor(track.getFillColor());
                strokePaint.setStrokeWidth(lineWidth);
                canvas.drawPath(p, strokePaint);
                break;
            }

            // Labels are drawn after the track so they stay on top. Only labels whose midpoint is
            // inside the view bounds are painted.
            for(final PointData it : pointsData)
                if(bounds.contains(it.getX(), it.getY()))
                {
                    final float fx = it.getX();
                    final float fy = it.getY();

                    // The PointData index holds the distance stored for this leg, which is
                    // formatted together with its unit name into the label text.
                    final int meters = it.getIndex();
                    final StringBuffer out = new StringBuffer();

                    MeasureUtils.appendUnitName(TRSWApplication.getUnitSettings().appendDistanceAuto(meters, out), out);

                    strokePaint.setColor(Color.WHITE);
                    strokePaint.setStyle(Paint.Style.FILL);
                    // This local Rect hides the RectF field for the rest of the block; the
                    // contains test above has already used the field.
                    final Rect bounds = new Rect();
                    final String str = out.toString();
                    strokePaint.getTextBounds(str, 0, str.length(), bounds);
                    // The half sizes center the white box on the midpoint. For example, text
                    // bounds of 40 by 12 with padding 4 give a box from fx-24 to fx+24 and from
                    // fy-10 to fy+10.
                    final int w = bounds.width() / 2;
                    final int h = bounds.height() / 2;
                    canvas.drawRect(fx - w - padding, fy - h - padding, fx + w + padding,
                                    fy + h + padding, strokePaint);

                    strokePaint.setColor(Color.BLACK);
                    // Text is horizontally centered because the paint uses CENTER alignment. The y
                    // argument is the baseline, so fy + h places it half the text height below the
                    // midpoint, which centers the glyphs vertically in the box.
                    canvas.drawText(str, fx, fy + h, strokePaint);
                }
        }
    }

    
}
