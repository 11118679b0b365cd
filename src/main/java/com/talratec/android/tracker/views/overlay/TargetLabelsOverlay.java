/*
 * Draws a text label above each target's map position, with a pointer toward the point and
 * outlined text whose colors show how recent the target's last fix is. draw picks targets by mode,
 * projects them to view coordinates, keeps those inside the viewport and sorts them top to bottom.
 * drawLabel then places each label, moving it around the point when it overlaps one already drawn,
 * and records its rect in placedLabels, which lasts for one draw. setTarget must be called before
 * anything is drawn, and setMode(2) supplies the track player that mode 2 depends on.
 */
package com.talratec.android.tracker.views.overlay;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.model.TrackerBase;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TargetLabelsOverlay extends MapOverlay {

    /**
     * Pairs a target with its projected view position; compareTo orders by y only, so equal y
     * counts as equal and the stable Collections.sort keeps their list order.
     */
    private final class LabelCandidate implements Comparable {

        final BaseTarget target;
        final PointF position;

        LabelCandidate(BaseTarget target, PointF position) {
            this.target = target;
            this.position = position;
        }

        @Override
        public final int compareTo(Object obj) {
            LabelCandidate other = (LabelCandidate) obj;
            if (this.position.y > other.position.y) {
                return 1;
            } else {
                return (this.position.y < other.position.y) ? -1 : 0;
            }
        }
    }
    /**
     * Shared paint for the label background and text measuring; its style, color, alpha and
     * typeface are set again in each drawLabel call.
     */
    private final Paint paint = new Paint();
    private final Context context;
    private final int markerSize;
    /**
     * 1 is the default; 2 switches both target selection and label positions to the track player
     * and is set through setMode.
     */
    private int mode = 1;
    private final RectF viewport = new RectF();
    private final int textSize;
    private final int markerRadius;
    private final int horizontalPadding;
    private final int verticalPadding;
    private final int iconWidth;
    private final int offset;
    private final int backgroundColor;
    private final int textColor;
    private final Bitmap speedIcon;
    private final Bitmap dogBarkIcon;
    /**
     * Pan offsets from the last draw call, subtracted from projected positions to get view
     * coordinates.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private final Paint strokePaint;
    private final Paint fillPaint;
    private TargetManager target;
    private SharedPreferences prefs = null;
    /**
     * Cutoff in the same units as getServerTime, recomputed in each draw; outside mode 2 a start
     * point before it hides a non-editable target.
     */
    private int locationCutoff = -1;
    /**
     * Rects of labels already drawn in the current draw, cleared at its start; drawLabel tests
     * each new label against them.
     */
    private final ArrayList<RectF> placedLabels = new ArrayList<RectF>();
    /**
     * Targets collected by draw for one frame, sorted, drawn and then emptied.
     */
    private final ArrayList<LabelCandidate> candidates = new ArrayList<LabelCandidate>();
    /**
     * Scratch points of the label's pointer triangle, in coordinates relative to the label's
     * top-left corner.
     */
    private final Point startPoint;
    private final Point controlPoint;
    private final Point endPoint;
    private final Path arrowPath;
    private final RectF arrowBounds;
    private final Rect textBounds;
    private final Rect labelBounds;
    private final Rect tempBounds;
    /**
     * Replaced by a new RectF for every label, since each one is kept in placedLabels.
     */
    private RectF labelRect;
    private final PointF textPosition;
    private final RectF scratchRect;
    /**
     * Used only in mode 2; stays null until setMode(2) finds a TargetService.
     */
    private TrackPlayer targetTracker;

    public TargetLabelsOverlay(final Context context) {

        final ScreenMetrics uiHelper = TRSWApplication.getUiHelper();

        this.context = context;

        this.markerSize = (int) uiHelper.getLargeSpacing();
        this.textSize = (int) uiHelper.getLargeMargin();

        // All spacings derive from markerSize: with markerSize 40, markerRadius is 20,
        // horizontalPadding 10, verticalPadding 5, iconWidth 13 (integer division) and offset 20.
        this.markerRadius = this.markerSize / 2;
        this.horizontalPadding = this.markerSize / 4;
        this.verticalPadding = this.horizontalPadding / 2;
        this.iconWidth = this.markerSize / 3;
        this.offset = this.markerSize / 2;
        this.backgroundColor = Color.GRAY;
        this.textColor = Color.BLACK;

        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);

        final Resources res = context.getResources();

        this.speedIcon = BitmapFactory.decodeResource(res, R.drawable.speed);
        this.dogBarkIcon = BitmapFactory.decodeResource(res, R.drawable.dog_bark);

        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setColor(Color.WHITE);
        this.strokePaint.setTextAlign(Align.LEFT);
        this.strokePaint.setTextSize(uiHelper.getLargeMargin());
        this.strokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.strokePaint.setStyle(Style.STROKE);
        this.strokePaint.setStrokeWidth(3.0f);

        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setColor(Color.BLACK);
        this.fillPaint.setTextAlign(Align.LEFT);
        this.fillPaint.setTextSize(uiHelper.getLargeMargin());
        this.fillPaint.setTypeface(Typeface.DEFAULT_BOLD);

        this.startPoint = new Point();
        this.controlPoint = new Point();
        this.endPoint = new Point();

        this.arrowPath = new Path();
        this.arrowBounds = new RectF();
        this.textBounds = new Rect();
        this.labelBounds = new Rect();
        this.tempBounds = new Rect();

        this.labelRect = new RectF();
        this.textPosition = new PointF();

        this.scratchRect = new RectF();
    }

    /**
     * Until this is set to a non-null manager, draw returns without drawing.
     */
    public final void setTarget(TargetManager target) {
        this.target = target;
    }

    /**
     * Pan offsets and view bounds are stored first because the viewport check and drawLabel read
     * them; placedLabels is cleared so overlap tests see only this frame's labels.
     */
    @Override
    protected final void draw(Canvas canvas, MapView.MapSnapshot snapshot, MapProjection projection, GeoPoint geoPoint1, GeoPoint geoPoint2, int offsetX, int offsetY) {
        if (this.target == null) {
            return;
        }

        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.viewport.set(snapshot.getViewBounds());

        final float scale = snapshot.getScale();
        final int mapWidth = snapshot.getMapWidth();
        final int mapHeight = snapshot.getMapHeight();
        // With no selected target, no target is excluded as the selected one.
        final boolean hasSelection = target.getSelectedTarget() != null;
        final int selectedTargetId = hasSelection ? target.getSelectedTarget().getTargetId() : 0;
        placedLabels.clear();

        List<BaseTarget> tracks = this.target.getTargets();

        // Read on every draw, so a changed age preference takes effect on the next redraw.
        prefs = context.getSharedPreferences("GeneralPreferences", 0);

        if (prefs != null) {
            String loc_age  = prefs.getString("targetLocAge", "21600");
            if (loc_age != null) {
                // The value is subtracted from server time: the default 21600 puts the cutoff
                // 21600 seconds back. A non-numeric value makes parseInt throw
                // NumberFormatException out of draw.
                int locAge = Integer.parseInt(loc_age);
                locationCutoff = (TRSWApplication.getServerTime()) - locAge;
            }
        }

        // The 86400 fallback applies only while locationCutoff still holds its initial -1.
        if (locationCutoff == -1) {
            locationCutoff = (TRSWApplication.getServerTime()) - 86400;
        }

        if (tracks != null) {
            for (int i = 0; i < tracks.size(); i++) {
                BaseTarget track = tracks.get(i);
                // Outside mode 2 only isVisibleOnMap decides; in mode 2 visibility is ignored and
                // a target passes only if the track player exists and has a mark for its id.
                if ((!track.isVisibleOnMap() || mode == 2) && (mode != 2 ||
                        targetTracker == null || !targetTracker.hasMark(track.getTargetId()))) {
                    continue;
                }
                // The selected target and beacons never get a label here.
                if ((!hasSelection || track.getTargetId() != selectedTargetId) && !track.isBeacon()) {
                    TrackPoint startPoint;
                    GeoPoint geoPoint = null;

                    if (mode == 2) {
                        // In mode 2 the position is the player's interpolated point; a null result
                        // skips the target below.
                        startPoint = targetTracker.getInterpolatedPoint(track);
                        geoPoint = startPoint;
                    } else {
                        startPoint = track.getStartPoint();
                        // Editable targets skip the age check; a disabled target or a point older
                        // than locationCutoff leaves geoPoint null, so the target is skipped.
                        if ((track.isEditable() || startPoint == null || !startPoint.isBefore(locationCutoff)) && track.isEnabled()) {
                            geoPoint = startPoint;
                        }
                        else
                            startPoint = null;
                    }

                    if (geoPoint == null) {
                        continue;
                    }

                    // For max zoom 2 to 5 the point's alternate coordinate from getPointD through
                    // getPointG is projected instead; any other value keeps the point itself.
                    switch (projection.getMaxZoom()) {
                        case 2:
                            geoPoint = startPoint.getPointD();
                            break;
                        case 3:
                            geoPoint = startPoint.getPointE();
                            break;
                        case 4:
                            geoPoint = startPoint.getPointF();
                            break;
                        case 5:
                            geoPoint = startPoint.getPointG();
                            break;
                    }

                    // Either projection returning Integer.MIN_VALUE means the point cannot be
                    // placed, and the target is skipped.
                    int x = projection.getTileIndexAt(geoPoint, scale, mapWidth);
                    int y = projection.getTileIndexForView(geoPoint, scale, mapHeight);
                    if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
                        continue;
                    }

                    // Example: projected (500, 300) with pan offsets (200, 100) gives view point
                    // (300, 200), which must lie inside viewport to be kept.
                    x -= this.offsetX;
                    y -= this.offsetY;
                    if (this.viewport.contains(x, y)) {
                        this.candidates.add(new LabelCandidate(track, new PointF(x, y)));
                    }
                }
            }
        }

        Collections.sort(candidates); // Ordered by screen y, top-most first

        // Draw labels in the area above the point
        for (LabelCandidate candidate : candidates) {
            // err is true for kind-1 targets that are not editable, which lets drawLabel choose a
            // red outline from the device status.
            this.drawLabel(canvas, candidate.position.x, candidate.position.y, candidate.target, candidate.target.matchesKind(1) && !candidate.target.isEditable());
        }
        // Emptied so the next draw starts with no candidates.
        candidates.clear();
    }

    /**
     * Outline color from the age of the track's last point: special tracks measure against
     * corrected time, others against server time, and a future timestamp counts as age 0. Under
     * 120 seconds gives black, otherwise white, so age 90 gives black and 300 gives white; a null
     * track gives 0.
     */
    private static int labelColor(TrackerBase track) {
        if (track != null) {
            final GeoPointGPS p = track.getTrack().getLastPoint();
            int diff;
            if (track.isSpecial()) {
                diff = TRSWApplication.getCorrectedTime() - p.timestamp;
            } else {
                diff = TRSWApplication.getServerTime() - p.timestamp;
            }
            if (diff < 0) {
                diff = 0;
            }

            if (diff < (2 * 60)) {
                return Color.BLACK;
            } else {
                return Color.WHITE;
            }
        }
        return 0;
    }

    /**
     * Same age rule as labelColor, choosing the text fill: green under 120 seconds, black
     * otherwise, so a fresh label is green outlined in black and an older one black outlined in
     * white.
     */
    private static int fillColor(TrackerBase track) {
        if (track != null) {
            final GeoPointGPS p = track.getTrack().getLastPoint();
            int diff;
            if (track.isSpecial()) {
                diff = TRSWApplication.getCorrectedTime() - p.timestamp;
            } else {
                diff = TRSWApplication.getServerTime() - p.timestamp;
            }
            if (diff < 0) {
                diff = 0;
            }

            if (diff < (2 * 60)) {
                return Color.GREEN;
            } else {
                return Color.BLACK;
            }
        }
        return 0;
    }

    /**
     * Draws one label around view point (posX, posY) and appends its rect to placedLabels, so the
     * call order decides which label keeps the spot above its point. Nothing is drawn when no
     * point is found for the target.
     */
    private void drawLabel(Canvas canvas, float posX, float posY, BaseTarget target, boolean err) {
        TrackPoint tp = null;

        if (mode == 2) {
            if (targetTracker != null) {
                // tp only decides whether the label is drawn and supplies device status for err;
                // the position comes from posX and posY.
                tp = targetTracker.getPointAt(target);
            }
        } else {
            tp = target.getStartPoint();
        }

        if (tp == null) {
            return;
        }

        this.paint.setTypeface(Typeface.DEFAULT);
        this.paint.setTextSize((float) this.textSize);

        final String text = target.getLabelPrefix();

        this.paint.getTextBounds(text, 0, text.length(), this.textBounds);

        // Mode 2 labels hold text only; other modes also reserve iconWidth and a third padding.
        // Example with markerSize 40 and 60x20 text bounds: width 60+13+30 = 103, height 20+10 =
        // 30.
        final float labelWidth = Math.max(
                mode == 2
                    ? textBounds.width() + (2 * horizontalPadding)
                    : textBounds.width() + iconWidth + (3 * horizontalPadding), 0);

        final float labelHeight = textBounds.height() + (2 * verticalPadding);

        float left = posX - (labelWidth / 2);
        // The default spot is centered above the point and clear of the marker: in that example
        // top = posY - 30 - 20 - 20 = posY - 70.
        float top = posY - labelHeight - offset - markerRadius;
        this.labelRect = new RectF(left, top, left + labelWidth, top + labelHeight);

        int orientation = 0;

        // For each placed label, up to four moves are tried in the order right, bottom, left, top;
        // a move happens only while the rect still intersects that same label, and orientation
        // keeps the side of the last move.
        for (RectF placed : placedLabels) {
            for (int i = 0; i < 4; i++) {
                if (RectF.intersects(this.labelRect, placed)) {
                    switch (i) {
                        case 0:
                            // Right
                            this.labelRect.offsetTo(posX + markerRadius + offset, posY - labelHeight / 2);
                            orientation = 1;
                            break;
                        case 1:
                            // Bottom
                            this.labelRect.offsetTo(left, posY + markerRadius + offset);
                            orientation = 2;
                            break;
                        case 2:
                            // Left
                            this.labelRect.offsetTo(posX - labelWidth - markerRadius - offset, posY - labelHeight / 2);
                            orientation = 3;
                            break;
                        case 3:
                            // Top
                            this.labelRect.offsetTo(left, posY - labelHeight - markerRadius - offset);
                            orientation = 0;
                            break;
                    }
                }
            }
        }

        final int labelWidthInt = (int) labelWidth;
        final int labelHeightInt = (int) labelHeight;
        final int o = offset;
        // f is the corner radius of the rounded label background.
        final int f = this.markerSize / 2;

        // Each case builds a pointer triangle with base o and depth o on the side facing the
        // point, relative to the label's top-left; Top, for example, puts its tip at (width/2,
        // height + o) below the bottom edge.
        switch (orientation) {
            case 0:// Top
                this.startPoint.x = (labelWidthInt / 2) - (o / 2);
                this.startPoint.y = labelHeightInt;
                this.controlPoint.x = labelWidthInt / 2;
                this.controlPoint.y = labelHeightInt + o;
                this.endPoint.x = (labelWidthInt / 2) + (o / 2);
                this.endPoint.y = labelHeightInt;
                this.arrowBounds.set(0, 0, labelWidthInt, labelHeightInt);
                break;
            case 1:// Right
                this.startPoint.x = 0;
                this.startPoint.y = (labelHeightInt / 2) - (o / 2);
                this.controlPoint.x = -o;
                this.controlPoint.y = labelHeightInt / 2;
                this.endPoint.x = 0;
                this.endPoint.y = (labelHeightInt / 2) + (o / 2);
                this.arrowBounds.set(0, 0, labelWidthInt, labelHeightInt);
                break;
            case 2:// Bottom
                this.startPoint.x = (labelWidthInt / 2) - (o / 2);
                this.startPoint.y = 0;
                this.controlPoint.x = labelWidthInt / 2;
                this.controlPoint.y = -o;
                this.endPoint.x = (labelWidthInt / 2) + (o / 2);
                this.endPoint.y = 0;
                this.arrowBounds.set(0, 0, labelWidthInt, labelHeightInt);
                break;
            case 3:// Left
                this.startPoint.x = labelWidthInt;
                this.startPoint.y = (labelHeightInt / 2) - (o / 2);
                this.controlPoint.x = labelWidthInt + o;
                this.controlPoint.y = labelHeightInt / 2;
                this.endPoint.x = labelWidthInt;
                this.endPoint.y = (labelHeightInt / 2) + (o / 2);
                this.arrowBounds.set(0, 0, labelWidthInt, labelHeightInt);
                break;
        }

        this.arrowPath.reset();
        this.arrowPath.moveTo(startPoint.x, startPoint.y);
        this.arrowPath.lineTo(controlPoint.x, controlPoint.y);
        this.arrowPath.lineTo(endPoint.x, endPoint.y);
        this.arrowPath.addRoundRect(this.arrowBounds, f, f, Path.Direction.CCW);

        this.arrowPath.close();
        // Moves the path from label-local coordinates to the label's chosen position.
        this.arrowPath.offset(this.labelRect.left, this.labelRect.top);

        this.paint.setStyle(Style.FILL);
        this.paint.setColor(backgroundColor);
        // Alpha is set after setColor, which overwrites it; the text step sets alpha back to 255
        // because this paint is shared.
        this.paint.setAlpha(0);
        canvas.drawPath(this.arrowPath, this.paint);
        // The rect is added only after drawing, so a label is never tested against itself.
        this.placedLabels.add(labelRect);

        this.textPosition.set(this.labelRect.left, this.labelRect.top);

        this.paint.setColor(this.textColor);
        this.paint.setAlpha(255);
        this.paint.setTypeface(Typeface.DEFAULT);
        this.textPosition.x += this.horizontalPadding;

        // The baseline sits one text height plus verticalPadding below the top, keeping the text
        // inside the padding.
        this.textPosition.y += this.textBounds.height() + verticalPadding;

        // Reset for every label because the status-code case widens the stroke on this shared
        // paint.
        this.strokePaint.setStrokeWidth(3.0f);
        if (err) {
            // A status code of 20 or higher draws a thicker red outline for this label only.
            if (tp.getDeviceInfo().getStatusCode() >= 20) {
                this.strokePaint.setStrokeWidth(5.0f);
                this.strokePaint.setColor(Color.RED);
            }
            else
                this.strokePaint.setColor(labelColor((TrackerBase)target));
        }
        else
            this.strokePaint.setColor(labelColor((TrackerBase)target));

        // Stroke text is drawn first and fill text over it, which gives outlined lettering. The
        // casts require every labeled target to be a TrackerBase.
        canvas.drawText(text, textPosition.x, textPosition.y, this.strokePaint);
        this.fillPaint.setColor(fillColor((TrackerBase)target));

        canvas.drawText(text, textPosition.x, textPosition.y, this.fillPaint);
    }

    /**
     * In mode 2 the player is fetched once; without a TargetService targetTracker keeps its
     * previous value, and while it is null mode 2 draws no labels.
     */
    public final void setMode(int mode) {
        this.mode = mode;
        // Mode 2 takes label positions from the track player
        if (mode == 2) {
            final TargetService service = TRSWApplication.getTargetService();
            if (service != null) {
                this.targetTracker = service.getTrackManager();
            }
        }
    }
}
