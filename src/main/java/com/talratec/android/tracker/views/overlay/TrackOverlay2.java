package com.talratec.android.tracker.views.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.profiles.TargetProfile;
import com.talratec.android.tracker.target.track.TrackPlayer;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.TrackData;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.GeoPointGPS;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.LineClipper;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Draws the movement tracks of the targets. The tracks can be drawn in all supported projections.
 */
public final class TrackOverlay2 extends MapOverlay {
    /**
     * Paint used to draw main track.
     */
    private final Paint linePaint = new Paint();

    /**
     * Paint used to draw label outline.
     */
    private final Paint labelOutlinePaint = new Paint();

    /**
     * Paint used to draw label fill.
     */
    private final Paint labelPaint = new Paint();

    /**
     * Paint used to fill.
     */
    private final Paint fillPaint = new Paint();

    /**
     * Line path width in dip.
     */
    private float primaryWidth = 5f;

    /**
     * Secondary path width in dip.
     */
    private float secondaryWidth = 3f;

    /**
     * Thin outline width.
     */
    private final float baseWidth = 1f;

    /**
     * Main path width in dip.
     */
    private float mainWidth = primaryWidth;

    /**
     * Sub path width in dip.
     */
    private float subWidth = secondaryWidth;

    /**
     * The rectangle that we draw into.
     */
    private final RectF clipRect = new RectF();

    /**
     * Main path color.
     */
    private int mainColor = 0;

    /**
     * Main path accent color.
     */
    private int accentColor = 0;

    /**
     * Alternate path color.
     */
    private int altColor = 0;

    /**
     * Alternate path accent color.
     */
    private int altAccentColor = 0;

    /**
     * True if the line to the connecting object must be drawn.
     */
    private boolean connectSegments = true;

    /**
     * Dash length.
     */
    private float dashOn = 0f;

    /**
     * Dash gap length.
     */
    private float dashOff = 0f;

    /**
     * Default window to show.
     */
    private int defaultWindow = 60;

    /**
     * Window to show.
     */
    private int shortWindow = 10;

    /**
     * Window to show for "special" objects.
     */
    private int mediumWindow = 60;

    /**
     * Window to show for "long" objects.
     */
    private int longWindow = 10080;

    /**
     * Filter tracks before this time.
     */
    private int minTimestamp = -1;

    /**
     * Draw mode of the component.
     */
    private int drawMode = 1;

    /**
     * The track playback.
     */
    private TrackPlayer playback = null;

    /**
     * Speed threshold.
     */
    private int speedThreshold = 20;

    /**
     * Marker radius.
     */
    private int markerRadius = 4;

    /**
     * Target manager.
     */
    private TargetManager target;

    /**
     * Target list.
     */
    private List<BaseTarget> tracks;

    /**
     * Latest playback position.
     */
    private long lastTime;

    /**
     * Main playback path.
     */
    private final Path mainPath = new Path();

    /**
     * Alternative playback path.
     */
    private final Path altPath = new Path();

    /**
     * Outline of the main playback path.
     */
    private final Path outlinePath = new Path();

    /**
     * Outline of the alternative playback path.
     */
    private final Path outlineAltPath = new Path();

    /**
     * Path for gaps between points.
     */
    private final Path gapPath = new Path();

    /**
     * Path of the selected interval.
     */
    private final Path markerPath = new Path();

    /**
     * Outline path of the selected interval.
     */
    private final Path markerAltPath = new Path();

    /**
     * Temporary holder of labels.
     */
    private final List<Marker> pendingLabels = new ArrayList<>();

    /**
     * Temporary holder of markers.
     */
    private final List<Marker> pendingMarkers = new ArrayList<>();

    /**
     * Set to true if we want to draw a helper line.
     */
    private boolean predictEnabled = false;

    /**
     * Application service.
     */
    private TargetService service = null;

    /**
     * Prediction scale option.
     */
    private double predictionScale = Double.MIN_VALUE;

    /**
     * Track style.
     */
    private int tertiaryStyle = 7;

    /**
     * Track style.
     */
    private int secondaryStyle = 5;

    /**
     * Forward direction.
     */
    private final PathEffect forwardDashEffect;

    /**
     * Backward direction.
     */
    private final PathEffect backwardDashEffect;

    /**
     * Label offset.
     */
    private final float labelOffset;

    /**
     * Creates the overlay.
     */
    public TrackOverlay2() {
        super();
        final ScreenMetrics uiHelper = TRSWApplication.getUiHelper();

        // Initialize the sizes.
        primaryWidth = uiHelper.getTinyGap();
        secondaryWidth = uiHelper.getSmallDivider();
        mainWidth = primaryWidth;
        subWidth = secondaryWidth;
        dashOn = uiHelper.getMediumPadding();
        dashOff = uiHelper.getSmallGap();

        // Initialize the paints for painting cached path.
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStrokeWidth(primaryWidth);
        this.linePaint.setAlpha(255);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setDither(true);
        this.linePaint.setStrokeJoin(Paint.Join.ROUND);
        this.linePaint.setStrokeCap(Paint.Cap.ROUND);

        // Initialize offset path.
        final Path dashPath1 = new Path();
        // Dash shape: a rectangle primaryWidth tall and secondaryWidth wide, stamped every
        // secondaryWidth. MORPH bends it along curves.
        dashPath1.moveTo(0, 0);
        dashPath1.lineTo(0, primaryWidth);
        dashPath1.lineTo(secondaryWidth, primaryWidth);
        dashPath1.lineTo(secondaryWidth, 0);

        // Set new dash effect.
        this.forwardDashEffect = new PathDashPathEffect(dashPath1, secondaryWidth, 0, PathDashPathEffect.Style.MORPH);

        // Initialize offset path.
        final Path dashPath2 = new Path();
        // The backward shape mirrors the forward one to the other side of the line.
        dashPath2.moveTo(0, 0);
        dashPath2.lineTo(0, -primaryWidth);
        dashPath2.lineTo(secondaryWidth, -primaryWidth);
        dashPath2.lineTo(secondaryWidth, 0);

        // Set new dash effect.
        this.backwardDashEffect = new PathDashPathEffect(dashPath2, secondaryWidth, 0, PathDashPathEffect.Style.MORPH);

        // Get the size of the label offset.
        this.labelOffset = uiHelper.getTilePadding();

        // Get the target service.
        this.service = TRSWApplication.getTargetService();

        // Initialize the paint for label outlines.
        this.labelOutlinePaint.setAntiAlias(true);
        this.labelOutlinePaint.setColor(Color.BLACK);
        this.labelOutlinePaint.setTextAlign(Paint.Align.CENTER);
        this.labelOutlinePaint.setTextSize(uiHelper.getLargeMargin());
        this.labelOutlinePaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.labelOutlinePaint.setStyle(Paint.Style.STROKE);
        this.labelOutlinePaint.setStrokeWidth(2);

        // Initialize the paint for label fills.
        this.labelPaint.setAntiAlias(true);
        this.labelPaint.setColor(Color.WHITE);
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setTextSize(uiHelper.getLargeMargin());
        this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /**
     * Sets the target manager.
     *
     * @param target The target manager to set.
     */
    public final void setTarget(final TargetManager target) {
        // Keep reference.
        this.target = target;

        // Check if the manager does exist.
        if (this.target != null) {
            // Get the list.
            this.tracks = target.getTargets();
        } else {
            // Get the list.
            this.tracks = new ArrayList<>();
        }
    }

    /**
     * Draws the tracks of all targets, the selected target on top.
     */
    @Override
    protected final void draw(final Canvas canvas, final MapView.MapSnapshot snapshot, final MapProjection projection, final GeoPoint leftUpper, final GeoPoint rightLower, final int mapSize, final int mapOffset) {
        // Check if the manager does exist.
        if (this.target != null) {
            final RectF rect = snapshot.getViewBounds();
            // Grow the clip rectangle by one stroke width on each side, so lines whose ends lie
            // just outside the view are still drawn with their full width at the edge.
            this.clipRect.set(rect.left - primaryWidth, rect.top - primaryWidth, rect.right + primaryWidth, rect.bottom + primaryWidth);

            try {
                // Get the scale.
                final float scale = snapshot.getScale();

                // Get track id.
                final int trackId = this.target.getSelectedTarget().getTargetId();

                // Get width and height.
                final int width = snapshot.getMapWidth();
                final int height = snapshot.getMapHeight();

                // Collect map marks.
                int selectedItem = -1;
                int firstItem = -1;

                int count = this.tracks.size();
                if (this.playback != null && this.drawMode == 2) {
                    // Repeat previous seek events.
                    this.playback.repeatHeldSeek();

                    this.lastTime = 0;

                    // Read the position only after the held seek has been repeated, so this frame
                    // uses the position the seek produced.
                    this.lastTime = this.playback.getPosition();

                    // Check if playback shall stop.
                    if (this.lastTime >= this.playback.getRangeEnd() && this.playback.isPlaying()) {
                        // Pause playback.
                        this.playback.pause();
                    }
                }

                // Collect map marks.
                for (int i = 0; i < count; i++) {
                    // Get track.
                    final BaseTarget track = this.tracks.get(i);

                    // Check track visibility and extra info visibility.
                    if (track.isVisibleOnMap() || track.hasExtraInfo() && track.isInfoVisible()) {
                        // Check if this is not the currently selected track.
                        if (track.getTargetId() != trackId) {
                            // Check tracks with extra info visibility.
                            if (track.hasExtraInfo()) {
                                // Check visibility of the linked track.
                                if (!track.needsSync()) {
                                    // Draw track with children
                                    if (track.isEnabled()) {
                                        // Tracks with extra info that need no sync are drawn with
                                        // their child tracks, and only when they are enabled.
                                        drawTrackWithChildren(track, canvas, projection, mapSize, mapOffset, scale, width, height, snapshot);
                                    }
                                } else {
                                    // Define.
                                    BaseTarget target = null;

                                    // Check if the manager does exist.
                                    if (this.target != null) {
                                        // Try to find the object.
                                        target = this.target.findTargetByDeviceId(track.getStatusCode());
                                    }

                                    // Check if target does exist.
                                    if (target != null) {
                                        // Check if the linked target is enabled.
                                        if (target.isEnabled()) {
                                            // Draw track with children.
                                            drawTrackWithChildren(track, canvas, projection, mapSize, mapOffset, scale, width, height, snapshot);
                                        }
                                    }
                                }
                            } else {
                                // Check draw mode.
                                switch (this.drawMode) {
                                    // Mode 1 draws the recorded history window of each enabled
                                    // track.
                                    case 1: {
                                        // Check if the track is enabled.
                                        if (track.isEnabled()) {
                                            // Draw normal track.
                                            drawTrack(track, canvas, projection, mapSize, mapOffset, scale, width, height, snapshot);
                                        }

                                        // Break.
                                        break;
                                    }

                                    // Mode 2 draws only the objects that the playback has marked,
                                    // using the playback range instead of the time window.
                                    case 2: {
                                        // Check if the playback has this object in the currently selected group.
                                        if (this.playback != null && this.playback.hasMark(track.getTargetId())) {
                                            // Draw tracks.
                                            drawPlayback(track, canvas, projection, mapSize, mapOffset, scale, width, height, snapshot);
                                        }

                                        // Break.
                                        break;
                                    }
                                }
                            }
                        } else {
                            // Set selected item index.
                            selectedItem = i;
                        }

                        // Remember the connecting object (kind 16).
                        if (track.getKind() == 16) {
                            // Set first item index.
                            firstItem = i;
                        }
                    } else if (track.getTargetId() == trackId) {
                        // Set selected item index.
                        selectedItem = i;
                    }

                    // Update count if it has changed in the meantime.
                    count = this.tracks.size();
                }

                // Check if there was any selected track.
                if (selectedItem != -1) {
                    // Draw selected track immediately on top.
                    final BaseTarget selectedTrack = this.tracks.get(selectedItem);

                    // The selected track is skipped inside the loop and drawn here, after all the
                    // others, so it is painted on top of them.
                    if (selectedTrack.isTrackable()) {
                        if (selectedTrack.hasExtraInfo()) {
                            // Draw track with children.
                            drawTrackWithChildren(selectedTrack, canvas, projection, mapSize, mapOffset, scale, width, height, snapshot);
                        } else {
                            // Check draw mode.
                            switch (this.drawMode) {
                                case 1: {
                                    // Get object by index and draw it.
                                    drawTrack(selectedTrack, canvas, projection, mapSize, mapOffset, scale, width, height, snapshot);

                                    // Break.
                                    break;
                                }

                                case 2: {
                                    // Check if the playback has this object in the currently selected group.
                                    if (this.playback != null && this.playback.hasMark(selectedTrack.getTargetId())) {
                                        // Draw tracks.
                                        drawPlayback(selectedTrack, canvas, projection, mapSize, mapOffset, scale, width, height, snapshot);
                                    }

                                    // Break.
                                    break;
                                }
                            }
                        }
                    }

                    // Check if drawing segment.
                    if (!selectedTrack.hasExtraInfo() && firstItem != -1 && selectedItem != firstItem && this.drawMode != 2 && this.connectSegments) {
                        // Get location of track.
                        final GeoPoint trackLocation = selectedTrack.getLocation();

                        // Get location of a connecting object.
                        final GeoPoint objectLocation = this.tracks.get(firstItem).getLocation();

                        // Check if both objects have location.
                        if (trackLocation != null && objectLocation != null) {
                            // Project points.
                            GeoPoint targetPoint = null;
                            GeoPoint objectPoint = null;

                            // Create coordinate conversions.
                            switch (projection.getMaxZoom()) {
                                // The projection's maximum zoom decides which coordinate system
                                // the points are converted into. Any value not listed here falls
                                // back to WGS84.
                                case 2:
                                    targetPoint = CoordinateConverter.toLksPoint(trackLocation);
                                    objectPoint = CoordinateConverter.toLksPoint(objectLocation);

                                    break;

                                case 3:
                                    targetPoint = CoordinateConverter.toEstoniaPoint(trackLocation);
                                    objectPoint = CoordinateConverter.toEstoniaPoint(objectLocation);

                                    break;

                                case 4:
                                    targetPoint = CoordinateConverter.toLambertPoint(trackLocation);
                                    objectPoint = CoordinateConverter.toLambertPoint(objectLocation);

                                    break;

                                case 5:
                                    targetPoint = CoordinateConverter.toTmPoint(trackLocation);
                                    objectPoint = CoordinateConverter.toTmPoint(objectLocation);

                                    break;

                                default:
                                    targetPoint = CoordinateConverter.toWgs84(trackLocation);
                                    objectPoint = CoordinateConverter.toWgs84(objectLocation);

                                    break;
                            }

                            // Convert.
                            final int startX = projection.getTileIndexAt(objectPoint, scale, width);
                            final int startY = projection.getTileIndexForView(objectPoint, scale, height);

                            // Convert.
                            final int endX = projection.getTileIndexAt(targetPoint, scale, width);
                            final int endY = projection.getTileIndexForView(targetPoint, scale, height);

                            // Check if we have valid points.
                            if (startX != Integer.MIN_VALUE && startY != Integer.MIN_VALUE && endX != Integer.MIN_VALUE && endY != Integer.MIN_VALUE) {
                                // Get clip rectangle.
                                final double left = this.clipRect.left;
                                final double top = this.clipRect.top;
                                final double right = this.clipRect.right;
                                final double bottom = this.clipRect.bottom;

                                // Create a line segment.
                                final double x1 = (startX - mapSize);
                                final double y1 = (startY - mapOffset);

                                // Create a line segment.
                                final double x2 = (endX - mapSize);
                                final double y2 = (endY - mapOffset);

                                // Create lines.
                                final float[] shape;

                                // A failed clip ends the whole draw call, so the prediction line
                                // is not drawn in this frame either.
                                try {
                                    // Create line from the two points.
                                    shape = LineClipper.clipLine(x1, y1, x2, y2, left, top, right, bottom);
                                } catch (Exception ex) {
                                    // Stop drawing.
                                    return;
                                }

                                // Draw line.
                                if (shape != null) {
                                    // Set alpha.
                                    this.linePaint.setAlpha(255);

                                    // Set color.
                                    this.linePaint.setColor(this.accentColor);
                                    // The wide accent stroke goes first and the narrower main
                                    // stroke goes on top, which leaves an accent-colored border
                                    // around the line.
                                    this.linePaint.setStrokeWidth(this.primaryWidth);

                                    // Draw with cached path.
                                    canvas.drawLine(shape[0], shape[1], shape[2], shape[3], this.linePaint);

                                    // Set color.
                                    this.linePaint.setColor(this.mainColor);
                                    this.linePaint.setStrokeWidth(this.secondaryWidth);

                                    // Draw with cached path.
                                    canvas.drawLine(shape[0], shape[1], shape[2], shape[3], this.linePaint);
                                }
                            }
                        }
                    }
                }

                // Check if we have to draw a prediction line.
                if (selectedItem != -1 && this.predictEnabled) {
                    // Set fields.
                    GeoPoint predictionPoint = null;

                    // Get the start point of the track.
                    final TrackPoint point = this.tracks.get(selectedItem).getStartPoint();

                    // Get the location.
                    final GeoPoint firstPoint = this.tracks.get(selectedItem).getLocation();

                    // Check if we do have a point.
                    if (point != null) {
                        // Get speed.
                        final double distance = point.getSpeed();

                        // Example: a speed of 30 and a scale of 10 give 30 * (10 / 60) = 5, which
                        // is passed on as 5000. A travel of zero or less draws no prediction.
                        final double speed = this.predictionScale;

                        // Calculate distance.
                        final double travel = distance * (speed / 60);

                        // Check if we have a travel.
                        if (travel > 0) {
                            // Calculate point at.
                            predictionPoint = point.destinationPoint(travel * 1000, (float) point.getBearing());
                        }
                    }

                    // Check if all of the points do exist.
                    if (firstPoint != null && predictionPoint != null) {
                        // Project points.
                        GeoPoint predictionPoint2 = null;
                        GeoPoint firstPoint2 = null;

                        // Create coordinate conversions.
                        switch (projection.getMaxZoom()) {
                            // Both ends are converted the same way as the connecting line above,
                            // so they share one coordinate system.
                            case 2:
                                predictionPoint2 = CoordinateConverter.toLksPoint(predictionPoint);
                                firstPoint2 = CoordinateConverter.toLksPoint(firstPoint);

                                break;

                            case 3:
                                predictionPoint2 = CoordinateConverter.toEstoniaPoint(predictionPoint);
                                firstPoint2 = CoordinateConverter.toEstoniaPoint(firstPoint);

                                break;

                            case 4:
                                predictionPoint2 = CoordinateConverter.toLambertPoint(predictionPoint);
                                firstPoint2 = CoordinateConverter.toLambertPoint(firstPoint);

                                break;

                            case 5:
                                predictionPoint2 = CoordinateConverter.toTmPoint(predictionPoint);
                                firstPoint2 = CoordinateConverter.toTmPoint(firstPoint);

                                break;

                            default:
                                predictionPoint2 = CoordinateConverter.toWgs84(predictionPoint);
                                firstPoint2 = CoordinateConverter.toWgs84(firstPoint);

                                break;
                        }

                        // Convert.
                        final int startX = projection.getTileIndexAt(firstPoint2, scale, width);
                        final int startY = projection.getTileIndexForView(firstPoint2, scale, height);

                        // Convert.
                        final int endX = projection.getTileIndexAt(predictionPoint2, scale, width);
                        final int endY = projection.getTileIndexForView(predictionPoint2, scale, height);

                        // Check if both objects do exist.
                        if (startX != Integer.MIN_VALUE && startY != Integer.MIN_VALUE && endX != Integer.MIN_VALUE && endY != Integer.MIN_VALUE) {
                            // Create lines.
                            final float[] shape = LineClipper.clipLine(startX - mapSize, startY - mapOffset, endX - mapSize, endY - mapOffset, this.clipRect.left, this.clipRect.top, this.clipRect.right, this.clipRect.bottom);

                            // Draw line.
                            if (shape != null) {
                                // Set alpha.
                                this.linePaint.setAlpha(255);

                                // Set color.
                                this.linePaint.setColor(Color.GREEN);
                                // Both strokes use the same green, so only the wider one is
                                // visible at the edges.
                                this.linePaint.setStrokeWidth(this.primaryWidth);

                                // Draw with cached path.
                                canvas.drawLine(shape[0], shape[1], shape[2], shape[3], this.linePaint);

                                // Set color.
                                this.linePaint.setColor(Color.GREEN);
                                this.linePaint.setStrokeWidth(this.secondaryWidth);

                                // Draw with cached path.
                                canvas.drawLine(shape[0], shape[1], shape[2], shape[3], this.linePaint);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Ignore drawing errors.
            }
        }
    }

    /**
     * Draws a track.
     *
     * @param track      The track to draw.
     * @param canvas     The canvas to draw to.
     * @param projection The current projection.
     * @param mapSize    The horizontal offset of the map.
     * @param mapOffset  The vertical offset of the map.
     * @param scale      The scale of the map.
     * @param width      The width of the map.
     * @param height     The height of the map.
     * @param snapshot   The current map snapshot.
     */
    private final void drawTrack(final BaseTarget track, final Canvas canvas, final MapProjection projection, final int mapSize, final int mapOffset, final float scale, final int width, final int height, final MapView.MapSnapshot snapshot) {
        // Get the list of events.
        final TrackData trackData = track.getTrack();

        // Previous drawn point.
        GeoPointGPS lastTrack = null;

        // Check if extra info is supported.
        boolean hasExtra = false;

        // Define.
        TargetProfile profile = null;

        // Check if we do have a target service.
        if (this.service != null) {
            // Get the target type.
            profile = this.service.getTargetType(track.getSortKey());
        }

        // Check if we do have a target.
        if (profile != null) {
            // Command 6 support, for this device version, decides whether motion state is used
            // instead of speed alone to split the track.
            hasExtra = profile.supportsCommand(6, track.getDeviceInfo().getVersion());
        }

        // Check if track do has any data.
        if (trackData != null) {
            // Get bounding box.
            final BoundingBox boundingBox = trackData.getBounds();

            // Make sure there is data.
            if (boundingBox != null && snapshot.containsBox(boundingBox)) {
                // Create local buffer.
                Path primaryPath = new Path();
                Path secondaryPath = new Path();

                // Highest timestamp.
                int highestTime = TRSWApplication.getServerTime();

                // Window in minutes.
                int trackWindow = this.defaultWindow;

                // Check state of the object.
                if (track.isDirty()) {
                    // Get window.
                    trackWindow = this.shortWindow;
                } else if (track.isSpecial()) {
                    // Get window.
                    trackWindow = this.mediumWindow;
                } else if (track.isEditable()) {
                    // Get window.
                    trackWindow = this.longWindow;
                }

                // Define.
                int timestamp;

                // Check track window.
                switch (trackWindow) {
                    // The window is in minutes and timestamps are in seconds. Example: a window of
                    // 60 gives a start of now minus 3600 seconds.
                    default: {
                        // Subtract.
                        timestamp = highestTime - (trackWindow * 60);

                        // Break.
                        break;
                    }

                    // A window of 0 draws nothing for this track.
                    case 0: {
                        // Stop.
                        return;
                    }

                    // A window of -2 starts at local midnight of the current day.
                    case -2: {
                        // Start of today.
                        Date date = new Date();

                        // Set values.
                        date.setHours(0);
                        date.setMinutes(0);
                        date.setSeconds(0);

                        // Set values.
                        timestamp = (int) (date.getTime() / 1000);

                        // Break.
                        break;
                    }
                }

                // Check if the minimum timestamp does exist.
                if (this.minTimestamp != -1) {
                    // Replace with minimum timestamp.
                    if (timestamp < this.minTimestamp) {
                        // Replace.
                        timestamp = this.minTimestamp;
                    }
                }

                // Create point in 2D space.
                int x = Integer.MIN_VALUE;
                int y = Integer.MIN_VALUE;

                // Keep previous points.
                int lastX = 0;
                int lastY = 0;

                // Loop all events.
                final List<TrackPoint> points = trackData.getPointsUnmodifiable();

                // Iterate through all points.
                for (int j = 0; j < points.size(); j++) {
                    // Get point.
                    final TrackPoint point = points.get(j);

                    // Stop at points older than the window.
                    if (point.timestamp < timestamp) {
                        // This break assumes the points are ordered newest first: once one point
                        // is older than the start, all later points are too.
                        break;
                    }

                    // Get the point in current projection.
                    GeoPoint base = point;

                    // Switch depending on maximum zoom.
                    switch (projection.getMaxZoom()) {
                        case 2:
                            // Each point converts itself into the projection's coordinate system.
                            // A null result marks the point as having no location.
                            base = point.toLksPoint();

                            break;

                        case 3:
                            base = point.toEstoniaPoint();

                            break;

                        case 4:
                            base = point.toLambertPoint();

                            break;

                        case 5:
                            base = point.toTmPoint();

                            break;
                    }

                    // Check if point does have a location.
                    if (base != null) {
                        // Get coordinates on screen.
                        x = projection.getTileIndexAt(base, scale, width) - mapSize;
                        y = projection.getTileIndexForView(base, scale, height) - mapOffset;
                    } else {
                        // Set to invalid position.
                        x = Integer.MIN_VALUE;
                        y = Integer.MIN_VALUE;
                    }

                    // Check if point does have a location.
                    if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
                        // Get the time threshold.
                        final int threshold = track.isEditable() ? 60 * 60 * 24 : 60 * 8;

                        // Check if there is a gap longer than the threshold.
                        if (track.isVisibleOnMap() && lastTrack != null && (lastTrack.timestamp - point.timestamp) > threshold) {
                            // Reset the gap path.
                            this.gapPath.reset();

                            // Move to a location.
                            this.gapPath.moveTo(lastX, lastY);

                            // Create line to the new location.
                            this.gapPath.lineTo(x, y);

                            // Draw path.
                            drawPath(canvas, this.gapPath, 4, track.getFillColor(), track.getStrokeColor());

                            // Start both paths at the new location.
                            primaryPath.moveTo(x, y);
                            secondaryPath.moveTo(x, y);
                        } else {
                            // Check if this is the first point
                            if (j > 0) {
                                // Create flag.
                                boolean draw = true;

                                // Check if extra info is supported.
                                if (hasExtra) {
                                    // Motion state 0 always goes to the primary path and state 1
                                    // always to the secondary path. Any other state is decided by
                                    // speed.
                                    switch (point.getDeviceInfo().getMovementCode()) {
                                        case 0:
                                            // Set flag.
                                            draw = false;

                                            break;

                                        case 1:
                                            break;

                                        default:
                                            // Check speed.
                                            if (point == null || point.getSpeed() < this.speedThreshold) {
                                                // Set flag.
                                                draw = false;
                                            }

                                            break;
                                    }
                                } else if (point == null || point.getSpeed() < this.speedThreshold) {
                                    // Set flag.
                                    draw = false;
                                }

                                // Each point goes onto exactly one of the two paths, and the other
                                // path is moved to the same spot, so both stay in step for the
                                // next segment.
                                if (draw) {
                                    // Continue the secondary path.
                                    secondaryPath.lineTo(x, y);

                                    // Update path start.
                                    primaryPath.moveTo(x, y);
                                } else {
                                    // Create new line to the point.
                                    primaryPath.lineTo(x, y);

                                    // Update path start.
                                    secondaryPath.moveTo(x, y);
                                }
                            } else {
                                // Move to the position.
                                primaryPath.moveTo(x, y);

                                // Update path start.
                                secondaryPath.moveTo(x, y);
                            }
                        }

                        // Update track.
                        lastX = x;
                        lastY = y;

                        // Save the track.
                        lastTrack = point;
                    }
                }

                // Check if metadata is hidden.
                if (track.isHidden()) {
                    // Draw outline.
                    drawPath(canvas, secondaryPath, this.secondaryStyle, track.getFillColor(), track.getStrokeColor());
                }

                // Draw path.
                drawPath(canvas, primaryPath, track.getDrawFlags(), track.getFillColor(), track.getStrokeColor());
            }
        }
    }

    /**
     * Draws a track with its child tracks.
     *
     * @param track      The track to draw.
     * @param canvas     The canvas to draw to.
     * @param projection The current projection.
     * @param mapSize    The horizontal offset of the map.
     * @param mapOffset  The vertical offset of the map.
     * @param scale      The scale of the map.
     * @param width      The width of the map.
     * @param height     The height of the map.
     * @param snapshot   The current map snapshot.
     */
    private final void drawTrackWithChildren(final BaseTarget track, final Canvas canvas, final MapProjection projection, final int mapSize, final int mapOffset, final float scale, final int width, final int height, final MapView.MapSnapshot snapshot) {
        // Get the list of events.
        final TrackData trackData = track.getTrack();

        // Check if track do has any data.
        if (trackData != null && trackData.getPointsUnmodifiable().size() > 0) {
            // Get bounding box.
            final BoundingBox boundingBox = trackData.getBounds();

            // Make sure there is data.
            if (boundingBox != null && snapshot.containsBox(boundingBox)) {
                // Create buffer.
                Path primaryPath = new Path();

                // Order the events.
                final List<TrackPoint> points = trackData.getPointsUnmodifiable();

                // Keep previous points.
                int lastX = 0;
                int lastY = 0;

                // Last end of the path.
                float ex = 0;
                float ey = 0;

                // Loop events.
                for (int i = 0; i < points.size(); i++) {
                    // Get point.
                    final TrackPoint point = points.get(i);

                    // Get the point in current projection.
                    GeoPoint base = point;

                    // Switch depending on maximum zoom.
                    switch (projection.getMaxZoom()) {
                        case 2: {
                            base = point.toLksPoint();
                            break;
                        }

                        case 3: {
                            base = point.toEstoniaPoint();
                            break;
                        }

                        case 4: {
                            base = point.toLambertPoint();
                            break;
                        }

                        case 5: {
                            base = point.toTmPoint();
                            break;
                        }
                    }

                    // Unlike drawTrack, a point that cannot be placed here throws away the whole
                    // path of this track instead of being skipped.
                    final int x = projection.getTileIndexAt(base, scale, width);
                    final int y = projection.getTileIndexForView(base, scale, height);

                    // Check if we have position events.
                    if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
                        // Reset.
                        primaryPath = null;

                        // Stop.
                        break;
                    }

                    // Convert to view by subtracting map offset.
                    final int cx = x - mapSize;
                    final int cy = y - mapOffset;

                    // Check location.
                    if (i > 0) {
                        // Check draw type.
                        if (track.getDrawFlags() >= 10 && track.getDrawFlags() <= 25) {
                            // Start a new sub path if not connected.
                            if (lastX != ex || lastY != ey) {
                                primaryPath.moveTo(lastX, lastY);
                            }

                            // Update position.
                            ex = cx;
                            ey = cy;

                            // Create polygon shape.
                            primaryPath.lineTo(ex, ey);
                        } else {
                            // Create line.
                            final double x1 = lastX;
                            final double y1 = lastY;
                            final double x2 = cx;
                            final double y2 = cy;

                            // Get clip rectangle.
                            final double left = this.clipRect.left;
                            final double top = this.clipRect.top;
                            final double right = this.clipRect.right;
                            final double bottom = this.clipRect.bottom;

                            // Create line.
                            final float[] shape = LineClipper.clipLine(x1, y1, x2, y2, left, top, right, bottom);

                            // Move into clip rectangle.
                            if (shape != null) {
                                // Check clip shape.
                                if (shape[0] != ex || shape[1] != ey) {
                                    primaryPath.moveTo(shape[0], shape[1]);
                                }

                                // Draw line.
                                primaryPath.lineTo(shape[2], shape[3]);

                                // Update last point.
                                ex = shape[2];
                                ey = shape[3];
                            }
                        }
                    }

                    // Update values.
                    lastX = cx;
                    lastY = cy;
                }

                // Draw path.
                if (primaryPath != null) {
                    // Draw path.
                    drawPath(canvas, primaryPath, track.getDrawFlags(), track.getFillColor(), track.getStrokeColor());
                }
            }
        }

        // Check if there is any track.
        if (track.getTracks().size() > 0) {
            // Get the list.
            final List<TrackData> tracks = track.getTracks();

            // Draw all of the tracks.
            for (int j = 0; j < tracks.size(); j++) {
                // Get track.
                final TrackData child = tracks.get(j);

                // Check if the track does exist.
                if (child != null) {
                    // Get bounding box.
                    final BoundingBox boundingBox = child.getBounds();

                    // Check above box calculations.
                    if (boundingBox != null && snapshot.containsBox(boundingBox)) {
                        // Create buffer.
                        Path primaryPath = new Path();

                        // Order the events.
                        final List<TrackPoint> points = child.getPointsUnmodifiable();

                        // Keep previous points.
                        int lastX = 0;
                        int lastY = 0;

                        // Last end of the path.
                        float ex = 0;
                        float ey = 0;

                        // Loop events.
                        for (int i = 0; i < points.size(); i++) {
                            // Get point.
                            final TrackPoint point = points.get(i);

                            // Get the point in current projection.
                            GeoPoint base = point;

                            // Switch depending on maximum zoom.
                            switch (projection.getMaxZoom()) {
                                case 2: {
                                    base = point.toLksPoint();
                                    break;
                                }

                                case 3: {
                                    base = point.toEstoniaPoint();
                                    break;
                                }

                                case 4: {
                                    base = point.toLambertPoint();
                                    break;
                                }

                                case 5: {
                                    base = point.toTmPoint();
                                    break;
                                }
                            }

                            final int x = projection.getTileIndexAt(base, scale, width);
                            final int y = projection.getTileIndexForView(base, scale, height);

                            // Check if we have position events.
                            if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
                                // Reset.
                                primaryPath = null;

                                // Stop.
                                break;
                            }

                            // Convert to view by subtracting map offset.
                            final int cx = x - mapSize;
                            final int cy = y - mapOffset;

                            // Check location.
                            if (i > 0) {
                                // Check draw type.
                                if (track.getDrawFlags() >= 10 && track.getDrawFlags() <= 25) {
                                    // Start a new sub path if not connected.
                                    if (lastX != ex || lastY != ey) {
                                        primaryPath.moveTo(lastX, lastY);
                                    }

                                    // Update position.
                                    ex = cx;
                                    ey = cy;

                                    // Create polygon shape.
                                    primaryPath.lineTo(ex, ey);
                                } else {
                                    // Create line.
                                    final double x1 = lastX;
                                    final double y1 = lastY;
                                    final double x2 = cx;
                                    final double y2 = cy;

                                    // Get clip rectangle.
                                    final double left = this.clipRect.left;
                                    final double top = this.clipRect.top;
                                    final double right = this.clipRect.right;
                                    final double bottom = this.clipRect.bottom;

                                    // Create line.
                                    final float[] shape = LineClipper.clipLine(x1, y1, x2, y2, left, top, right, bottom);

                                    // Move into clip rectangle.
                                    if (shape != null) {
                                        // Check clip shape.
                                        if (shape[0] != ex || shape[1] != ey) {
                                            primaryPath.moveTo(shape[0], shape[1]);
                                        }

                                        // Draw line.
                                        primaryPath.lineTo(shape[2], shape[3]);

                                        // Update last point.
                                        ex = shape[2];
                                        ey = shape[3];
                                    }
                                }
                            }

                            // Update values.
                            lastX = cx;
                            lastY = cy;
                        }

                        // Draw path.
                        if (primaryPath != null) {
                            // Draw path.
                            drawPath(canvas, primaryPath, track.getDrawFlags(), track.getFillColor(), track.getStrokeColor());
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws a playback.
     *
     * @param track      The track to draw.
     * @param canvas     The canvas to draw to.
     * @param projection The current projection.
     * @param mapSize    The horizontal offset of the map.
     * @param mapOffset  The vertical offset of the map.
     * @param scale      The scale of the map.
     * @param width      The width of the map.
     * @param height     The height of the map.
     * @param snapshot   The current map snapshot.
     */
    private final void drawPlayback(final BaseTarget track, final Canvas canvas, final MapProjection projection, final int mapSize, final int mapOffset, final float scale, final int width, final int height, final MapView.MapSnapshot snapshot) {
        // Get the list of events.
        final TrackData trackData = track.getTrack();

        // Check if extra info is supported.
        boolean hasExtra = false;

        // Define.
        TargetProfile profile = null;

        // Check if we do have a target service.
        if (this.service != null) {
            // Get the target type.
            profile = this.service.getTargetType(track.getSortKey());
        }

        // Check if we do have a target.
        if (profile != null) {
            // Check for extra feature.
            hasExtra = profile.supportsCommand(6, track.getDeviceInfo().getVersion());
        }

        // Check if track do has any data.
        if (trackData != null) {
            // Get bounding box.
            final BoundingBox boundingBox = trackData.getBounds();

            // Make sure there is data.
            if (boundingBox != null && snapshot.containsBox(boundingBox)) {
                // Reset paths.
                this.mainPath.reset();
                // These paths are fields that are reused on every call, so they must be cleared
                // before each playback track is built.
                this.markerPath.reset();
                this.altPath.reset();
                this.outlinePath.reset();
                this.markerAltPath.reset();
                this.outlineAltPath.reset();

                // Get the points for the interval.
                final List<TrackPoint> points = this.playback != null ? this.playback.getPointsInRange(track) : null;

                // Order the events.
                if (points != null && points.size() > 0) {
                    // Get the position of the selection start.
                    if (this.playback.getSelectionStart() >= 0) {
                        // Get the point based on the selection index.
                        TrackPoint point = null;
                        GeoPoint location = null;

                        // Check if the index does exist.
                        if (this.playback.getSelectionStart() <= points.size() - 1) {
                            // Get point.
                            point = points.get(this.playback.getSelectionStart());
                            location = point;
                        }

                        // Check if we have a point.
                        if (location != null) {
                            // Get the point in current projection.
                            GeoPoint base = point;

                            // Switch depending on maximum zoom.
                            switch (projection.getMaxZoom()) {
                                case 2:
                                    base = point.toLksPoint();

                                    break;

                                case 3:
                                    base = point.toEstoniaPoint();

                                    break;

                                case 4:
                                    base = point.toLambertPoint();

                                    break;

                                case 5:
                                    base = point.toTmPoint();

                                    break;
                            }

                            // Get coordinates on screen.
                            final int x = projection.getTileIndexAt(base, scale, width) - mapSize;
                            final int y = projection.getTileIndexForView(base, scale, height) - mapOffset;

                            // Add a marker.
                            final Marker marker = new Marker(x, y, null, this.altColor, this.altAccentColor);

                            // Add to list.
                            this.pendingMarkers.add(marker);
                        }
                    }

                    // Get the position of the selection end.
                    if (this.playback.getSelectionEnd() >= 0) {
                        // Get the point based on the selection index.
                        TrackPoint point = null;
                        GeoPoint location = null;

                        // Check if the index does exist.
                        if (this.playback.getSelectionEnd() <= points.size() - 1) {
                            // Get point.
                            point = points.get(this.playback.getSelectionEnd());
                            location = point;
                        }

                        // Check if we have a point.
                        if (location != null) {
                            // Get the point in current projection.
                            GeoPoint base = point;

                            // Switch depending on maximum zoom.
                            switch (projection.getMaxZoom()) {
                                case 2:
                                    base = point.toLksPoint();

                                    break;

                                case 3:
                                    base = point.toEstoniaPoint();

                                    break;

                                case 4:
                                    base = point.toLambertPoint();

                                    break;

                                case 5:
                                    base = point.toTmPoint();

                                    break;
                            }

                            // Get coordinates on screen.
                            final int x = projection.getTileIndexAt(base, scale, width) - mapSize;
                            final int y = projection.getTileIndexForView(base, scale, height) - mapOffset;

                            // Add a marker.
                            final Marker marker = new Marker(x, y, null, this.altColor, this.altAccentColor);

                            // Add to list.
                            this.pendingMarkers.add(marker);
                        }
                    }

                    // Create point in 2D space.
                    int x = Integer.MIN_VALUE;
                    int y = Integer.MIN_VALUE;

                    // Keep previous points.
                    int lastX = 0;
                    int lastY = 0;

                    // Previous drawn point.
                    GeoPointGPS lastTrack = null;

                    // Draw flag.
                    boolean isFirstPoint = true;
                    boolean isFirstAltPoint = true;

                    // Loop events.
                    for (TrackPoint point : points) {
                        // The previous reset is looked up once per point. Gaps and segments that
                        // end at or before it are drawn in reset styling.
                        long highestTime = -1;

                        // Access the player.
                        if (this.playback != null) {
                            // Get reset.
                            highestTime = this.playback.findPreviousReset();
                        }

                        // Get the point in current projection.
                        GeoPoint base = point;

                        // Switch depending on maximum zoom.
                        switch (projection.getMaxZoom()) {
                            case 2:
                                base = point.toLksPoint();

                                break;

                            case 3:
                                base = point.toEstoniaPoint();

                                break;

                            case 4:
                                base = point.toLambertPoint();

                                break;

                            case 5:
                                base = point.toTmPoint();

                                break;
                        }

                        // Check if point does have a location.
                        if (base != null) {
                            // Get coordinates on screen.
                            x = projection.getTileIndexAt(base, scale, width) - mapSize;
                            y = projection.getTileIndexForView(base, scale, height) - mapOffset;
                        } else {
                            // Set to invalid position.
                            x = Integer.MIN_VALUE;
                            y = Integer.MIN_VALUE;
                        }

                        // Check if point does have a location.
                        if (x != Integer.MIN_VALUE && y != Integer.MIN_VALUE) {
                            // Check if there is a reset.
                            if (lastTrack != null && this.playback != null) {
                                // Create a reset mark.
                                int index = this.playback.findResetInRange(point.timestamp, lastTrack.timestamp);

                                // Mark is found.
                                if (index != -1) {
                                    // Calculate reset mark.
                                    String label = String.valueOf(this.playback.indexOfReset(index) + 1);

                                    // Create marker.
                                    Marker marker = new Marker(x, y, label, track.getFillColor(), track.getStrokeColor());

                                    // Add to list.
                                    this.pendingLabels.add(marker);
                                }
                            }

                            // Check if the point is inside the selected interval.
                            boolean inSelection = false;

                            // The selection end index is the lower bound and the start index the
                            // upper bound, which matches the newest-first order of the points.
                            if (this.playback.getSelectionStart() != -1 && this.playback.getSelectionEnd() != -1) {
                                // Get index of the point.
                                int index = points.indexOf(point);

                                // Check if in selected interval.
                                inSelection = index >= this.playback.getSelectionEnd() && index <= this.playback.getSelectionStart();
                            }

                            // Check if there is a gap and time exceeds 8 minutes.
                            if (track.isVisibleOnMap() && lastTrack != null && (lastTrack.timestamp - point.timestamp) > 60 * 8) {
                                // Reset gap.
                                this.gapPath.reset();

                                // Move to a location.
                                this.gapPath.moveTo(lastX, lastY);

                                // Create line to last location.
                                this.gapPath.lineTo(x, y);

                                // Check if we do have a reset.
                                if (lastTrack.timestamp > highestTime) {
                                    // Draw path.
                                    drawPath(canvas, this.gapPath, 4, track.getFillColor(), track.getStrokeColor());
                                } else {
                                    // Draw path.
                                    drawPath(canvas, this.gapPath, 8, track.getFillColor(), track.getStrokeColor());
                                }

                                // Start new line.
                                this.mainPath.moveTo(x, y);
                                this.altPath.moveTo(x, y);
                                this.outlinePath.moveTo(x, y);
                                this.outlineAltPath.moveTo(x, y);
                            } else {
                                // Check if first point.
                                if (!isFirstPoint) {
                                    // Check if we can draw.
                                    if (lastTrack.timestamp > highestTime) {
                                        // Check extra info.
                                        if (hasExtra) {
                                            // Check motion state.
                                            switch (point.getDeviceInfo().getMovementCode()) {
                                                // Motion state 0 continues the main path. All the
                                                // other paths are only moved, so they stay in step.
                                                case 0: {
                                                    // Continue the main path.
                                                    this.altPath.moveTo(x, y);
                                                    this.mainPath.lineTo(x, y);

                                                    this.outlinePath.moveTo(x, y);
                                                    this.outlineAltPath.moveTo(x, y);

                                                    break;
                                                }

                                                // Motion state 1 continues the alternative path.
                                                case 1: {
                                                    // Continue the alternative path.
                                                    this.altPath.lineTo(x, y);

                                                    this.mainPath.moveTo(x, y);

                                                    this.outlinePath.moveTo(x, y);
                                                    this.outlineAltPath.moveTo(x, y);

                                                    break;
                                                }

                                                default: {
                                                    // Check speed.
                                                    if (point == null || point.getSpeed() < this.speedThreshold) {
                                                        // Continue the main path.
                                                        this.altPath.moveTo(x, y);
                                                        this.mainPath.lineTo(x, y);

                                                        this.outlinePath.moveTo(x, y);
                                                        this.outlineAltPath.moveTo(x, y);
                                                    } else {
                                                        // Continue the alternative path.
                                                        this.altPath.lineTo(x, y);

                                                        this.mainPath.moveTo(x, y);

                                                        this.outlinePath.moveTo(x, y);
                                                        this.outlineAltPath.moveTo(x, y);
                                                    }

                                                    break;
                                                }
                                            }
                                        } else {
                                            // Check speed.
                                            if (point == null || point.getSpeed() < this.speedThreshold) {
                                                // Continue the main path.
                                                this.altPath.moveTo(x, y);
                                                this.mainPath.lineTo(x, y);

                                                this.outlinePath.moveTo(x, y);
                                                this.outlineAltPath.moveTo(x, y);
                                            } else {
                                                // Continue the alternative path.
                                                this.altPath.lineTo(x, y);

                                                this.mainPath.moveTo(x, y);

                                                this.outlinePath.moveTo(x, y);
                                                this.outlineAltPath.moveTo(x, y);
                                            }
                                        }
                                    } else {
                                        // Check extra info.
                                        if (hasExtra) {
                                            // Check motion state.
                                            switch (point.getDeviceInfo().getMovementCode()) {
                                                case 0: {
                                                    // Continue the main path.
                                                    this.altPath.moveTo(x, y);
                                                    this.mainPath.lineTo(x, y);

                                                    this.outlinePath.moveTo(x, y);
                                                    this.outlineAltPath.moveTo(x, y);

                                                    break;
                                                }

                                                case 1: {
                                                    // Continue the alternative path.
                                                    this.altPath.lineTo(x, y);

                                                    this.mainPath.moveTo(x, y);

                                                    this.outlinePath.moveTo(x, y);
                                                    this.outlineAltPath.moveTo(x, y);

                                                    break;
                                                }

                                                default: {
                                                    // Check speed.
                                                    if (point == null || point.getSpeed() < this.speedThreshold) {
                                                        // Continue the main path.
                                                        this.altPath.moveTo(x, y);
                                                        this.mainPath.lineTo(x, y);

                                                        this.outlinePath.moveTo(x, y);
                                                        this.outlineAltPath.moveTo(x, y);
                                                    } else {
                                                        // Continue the alternative path.
                                                        this.altPath.lineTo(x, y);

                                                        this.mainPath.moveTo(x, y);

                                                        this.outlinePath.moveTo(x, y);
                                                        this.outlineAltPath.moveTo(x, y);
                                                    }

                                                    break;
                                                }
                                            }
                                        } else {
                                            // Check speed.
                                            if (point == null || point.getSpeed() < this.speedThreshold) {
                                                // Continue the main path.
                                                this.altPath.moveTo(x, y);
                                                this.mainPath.lineTo(x, y);

                                                this.outlinePath.moveTo(x, y);
                                                this.outlineAltPath.moveTo(x, y);
                                            } else {
                                                // Continue the alternative path.
                                                this.altPath.lineTo(x, y);

                                                this.mainPath.moveTo(x, y);

                                                this.outlinePath.moveTo(x, y);
                                                this.outlineAltPath.moveTo(x, y);
                                            }
                                        }
                                    }
                                } else {
                                    // Move to the position.
                                    this.mainPath.moveTo(x, y);
                                    this.altPath.moveTo(x, y);

                                    this.outlinePath.moveTo(x, y);
                                    this.outlineAltPath.moveTo(x, y);

                                    // Update path start.
                                    isFirstPoint = false;
                                }
                            }

                            // Check if the part is inside the interval.
                            if (inSelection) {
                                // Check if this is the first selected point.
                                if (!isFirstAltPoint) {
                                    // Move to the position.
                                    this.markerPath.moveTo(x, y);
                                    this.markerAltPath.lineTo(x, y);
                                } else {
                                    // Move to the position.
                                    this.markerPath.moveTo(x, y);
                                    this.markerAltPath.moveTo(x, y);

                                    // Update path start.
                                    isFirstAltPoint = false;
                                }
                            }

                            // Update values.
                            lastX = x;
                            lastY = y;

                            // Save the track.
                            lastTrack = point;
                        }
                    }

                    // Check if metadata is hidden.
                    if (track.isHidden()) {
                        // Draw outline.
                        drawPath(canvas, this.outlineAltPath, this.tertiaryStyle, track.getFillColor(), track.getStrokeColor());
                        drawPath(canvas, this.altPath, this.secondaryStyle, track.getFillColor(), track.getStrokeColor());
                    }

                    // Draw outline.
                    drawPath(canvas, this.outlinePath, 6, track.getFillColor(), track.getStrokeColor());

                    // Draw path.
                    drawPath(canvas, this.mainPath, track.getDrawFlags(), track.getFillColor(), track.getStrokeColor());

                    // Draw outline.
                    drawPath(canvas, this.markerAltPath, 6, this.altColor, this.altAccentColor);

                    // Draw markers.
                    drawPath(canvas, this.markerPath, track.getDrawFlags(), this.altColor, this.altAccentColor);

                    // Iterate labels.
                    for (Marker marker : this.pendingLabels) {
                        // Set colors to marker.
                        this.labelPaint.setColor(marker.fillColor);

                        // Draw marker.
                        canvas.drawCircle(marker.x, marker.y, this.primaryWidth, this.labelPaint);

                        // Set colors to marker.
                        this.labelOutlinePaint.setColor(marker.strokeColor);

                        // Draw marker.
                        canvas.drawCircle(marker.x, marker.y, this.primaryWidth, this.labelOutlinePaint);

                        // Set colors to marker.
                        this.labelPaint.setColor(Color.WHITE);
                        this.labelOutlinePaint.setColor(Color.BLACK);

                        // Draw text.
                        canvas.drawText(marker.label, marker.x, marker.y - this.labelOffset, this.labelOutlinePaint);
                        canvas.drawText(marker.label, marker.x, marker.y - this.labelOffset, this.labelPaint);
                    }

                    // Clear labels.
                    this.pendingLabels.clear();

                    // Iterate markers.
                    for (Marker marker : this.pendingMarkers) {
                        // Set colors to marker.
                        this.labelPaint.setColor(marker.fillColor);

                        // Draw marker.
                        canvas.drawCircle(marker.x, marker.y, this.primaryWidth, this.labelPaint);

                        // Set colors to marker.
                        this.labelOutlinePaint.setColor(marker.strokeColor);

                        // Draw marker.
                        canvas.drawCircle(marker.x, marker.y, this.primaryWidth, this.labelOutlinePaint);

                        // Set colors to marker.
                        this.labelPaint.setColor(Color.WHITE);
                        this.labelOutlinePaint.setColor(Color.BLACK);
                    }

                    // Clear markers.
                    this.pendingMarkers.clear();
                }
            }
        }
    }

    /**
     * Draws a single path.
     *
     * @param canvas      The canvas to draw to.
     * @param path        The path to draw.
     * @param drawType    The draw style.
     * @param fillColor   The inner line color.
     * @param strokeColor The outer line color.
     */
    private final void drawPath(final Canvas canvas, final Path path, final int drawType, final int fillColor, final int strokeColor) {
        // Process draw type.
        switch (drawType) {
            default: {
                // Set color.
                this.linePaint.setColor(strokeColor);
                this.linePaint.setStrokeWidth(this.primaryWidth);
                canvas.drawPath(path, this.linePaint);
                this.linePaint.setColor(fillColor);
                this.linePaint.setStrokeWidth(this.secondaryWidth);
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Translucent solid line.
            case 6: {
                // Set color.
                this.linePaint.setColor(strokeColor);
                // Alpha must be set after the color, because setColor also replaces the alpha.
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.mainWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(fillColor);
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.subWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Translucent wide solid line.
            case 7: {
                // Set color.
                this.linePaint.setColor(strokeColor);
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.mainWidth * 2);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(fillColor);
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.subWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Translucent dashed line.
            case 8: {
                // Set dash path effect.
                this.linePaint.setPathEffect(new DashPathEffect(new float[]{this.dashOn, this.dashOff}, 0));

                // Set color.
                this.linePaint.setColor(strokeColor);
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.primaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(fillColor);
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set dash path effect.
                this.linePaint.setPathEffect(null);

                // Break.
                break;
            }

            // Cyan area.
            case 17: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#00ffff"));
                // Area styles draw a translucent border with linePaint and a separate fill with
                // fillPaint.
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#00ffff"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Red area.
            case 10: {
                // Set color.
                this.linePaint.setColor(Color.RED);
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.RED);
                this.fillPaint.setAlpha(50);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);
                // Break.
                break;
            }

            // Green area.
            case 11: {
                // Set color.
                this.linePaint.setColor(Color.GREEN);
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.GREEN);
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Blue area with black border.
            case 12: {
                // Set color.
                this.linePaint.setColor(Color.BLACK);
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#0000ff"));
                this.fillPaint.setAlpha(50);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Yellow area.
            case 13: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#ffff00"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#ffff00"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Orange area.
            case 14: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#ffaa00"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#ffaa00"));
                this.fillPaint.setAlpha(50);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Purple area.
            case 15: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#660066"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#660066"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Brown area.
            case 16: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#663300"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#663300"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Magenta area.
            case 18: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#ff00ff"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#ff00ff"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Black area.
            case 19: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#000000"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#000000"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // White area.
            case 20: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#ffffff"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#ffffff"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Gray area.
            case 21: {
                // Set color.
                this.linePaint.setColor(Color.parseColor("#888888"));
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#888888"));
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }
            case 22: {
                // Set color.
                this.linePaint.setColor(Color.BLACK);
                this.linePaint.setAlpha(170);
                // Styles 22 to 25 use a thin one-unit black border around a tinted fill.
                this.linePaint.setStrokeWidth(this.baseWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.GREEN);
                this.fillPaint.setAlpha(50);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }
            case 23: {
                // Set color.
                this.linePaint.setColor(Color.BLACK);
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.baseWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.RED);
                this.fillPaint.setAlpha(85);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }
            case 24: {
                // Set color.
                this.linePaint.setColor(Color.BLACK);
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.baseWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#0000ff"));
                this.fillPaint.setAlpha(50);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }
            case 25: {
                // Set color.
                this.linePaint.setColor(Color.BLACK);
                this.linePaint.setAlpha(170);
                this.linePaint.setStrokeWidth(this.baseWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.fillPaint.setColor(Color.parseColor("#ffaa00"));
                this.fillPaint.setAlpha(64);
                this.fillPaint.setStyle(Paint.Style.FILL);

                // Draw with cached path.
                canvas.drawPath(path, this.fillPaint);

                // Break.
                break;
            }

            // Red line.
            case 30: {
                // Set color.
                this.linePaint.setColor(Color.RED);

                // setColor resets alpha, so this style draws fully opaque. Both strokes are red,
                // so the inner one adds no visible border.
                this.linePaint.setStrokeWidth(this.mainWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(Color.RED);

                this.linePaint.setStrokeWidth(this.subWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Translucent red line.
            case 31: {
                // Set color.
                this.linePaint.setColor(Color.RED);
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.mainWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(Color.RED);
                this.linePaint.setAlpha(136);
                this.linePaint.setStrokeWidth(this.subWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Line in track colors.
            case 32: {
                // Set color.
                this.linePaint.setColor(strokeColor);

                this.linePaint.setStrokeWidth(this.mainWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(fillColor);

                this.linePaint.setStrokeWidth(this.subWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Line in track colors.
            case 33: {
                // Set color.
                this.linePaint.setColor(strokeColor);
                this.linePaint.setStrokeWidth(this.mainWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(fillColor);

                this.linePaint.setStrokeWidth(this.subWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Blue backward dashed line.
            case 9: {
                // Set color.
                this.linePaint.setColor(Color.BLUE);
                this.linePaint.setStrokeWidth(this.primaryWidth);
                // The stamped dash shape is offset to one side of the line to show direction. The
                // effect is cleared before the solid inner stroke is drawn.
                this.linePaint.setPathEffect(this.backwardDashEffect);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set dash path effect.
                this.linePaint.setPathEffect(null);

                // Set color.
                this.linePaint.setColor(Color.BLACK);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Red forward dashed line.
            case 1: {
                // Set color.
                this.linePaint.setColor(Color.RED);
                // The forward stamps are translucent red, with a dark red solid line drawn on top
                // of them.
                this.linePaint.setAlpha(102);
                this.linePaint.setStrokeWidth(this.secondaryWidth);
                this.linePaint.setPathEffect(this.forwardDashEffect);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set dash path effect.
                this.linePaint.setPathEffect(null);

                // Set color.
                this.linePaint.setColor(Color.parseColor("#8A0808"));
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Red backward dashed line.
            case 2: {
                // Set color.
                this.linePaint.setColor(Color.RED);
                this.linePaint.setAlpha(102);
                this.linePaint.setStrokeWidth(this.secondaryWidth);
                this.linePaint.setPathEffect(this.backwardDashEffect);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set dash path effect.
                this.linePaint.setPathEffect(null);

                // Set color.
                this.linePaint.setColor(Color.parseColor("#8A0808"));
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }

            // Black line with red border.
            case 3: {
                // Set color.
                this.linePaint.setColor(Color.RED);
                this.linePaint.setStrokeWidth(this.primaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(Color.BLACK);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }
            // Dashed line in track colors.
            case 4: {
                // Set dash path effect.
                this.linePaint.setPathEffect(new DashPathEffect(new float[]{this.dashOn, this.dashOff}, 0));

                // Set color.
                this.linePaint.setColor(strokeColor);
                this.linePaint.setStrokeWidth(this.primaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(fillColor);
                this.linePaint.setStrokeWidth(this.secondaryWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set dash path effect.
                this.linePaint.setPathEffect(null);
                break;
            }

            case 5: {
                // Set color.
                this.linePaint.setColor(strokeColor);
                // Style 5 doubles the outer width, so the border is wider than in the default
                // style.
                this.linePaint.setStrokeWidth(this.mainWidth * 2);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Set color.
                this.linePaint.setColor(fillColor);
                this.linePaint.setStrokeWidth(this.subWidth);

                // Draw with cached path.
                canvas.drawPath(path, this.linePaint);

                // Break.
                break;
            }
        }
    }

    /**
     * Sets the path colors.
     *
     * @param mainColor      The main color of the path.
     * @param accentColor    The accent color of the path.
     * @param altColor       The alternative color of the path.
     * @param altAccentColor The accent color of the alternative path.
     */
    public final void setColors(final int mainColor, final int accentColor, final int altColor, final int altAccentColor) {
        this.mainColor = mainColor;
        this.accentColor = accentColor;
        this.altColor = altColor;
        this.altAccentColor = altAccentColor;
    }

    /**
     * Sets the default window value.
     *
     * @param defaultWindow The default window to set.
     */
    public final void setDefaultWindow(final int defaultWindow) {
        this.defaultWindow = defaultWindow;
    }

    /**
     * Sets the short window value.
     *
     * @param shortWindow The short window to set.
     */
    public final void setShortWindow(final int shortWindow) {
        this.shortWindow = shortWindow;
    }

    /**
     * Sets the medium window value.
     *
     * @param mediumWindow The medium window to set.
     */
    public final void setMediumWindow(final int mediumWindow) {
        this.mediumWindow = mediumWindow;
    }

    /**
     * Sets the long window value.
     *
     * @param longWindow The long window to set.
     */
    public final void setLongWindow(final int longWindow) {
        this.longWindow = longWindow;
    }

    /**
     * Sets the minimum timestamp.
     *
     * @param minTimestamp The minTimestamp to set.
     */
    public final void setMinTimestamp(final int minTimestamp) {
        this.minTimestamp = minTimestamp;
    }

    /**
     * Sets the draw mode of the component.
     *
     * @param drawMode The draw mode to set.
     */
    public final void setDrawMode(final int drawMode) {
        // Set value.
        this.drawMode = drawMode;

        // Access application.
        TargetService manager = TRSWApplication.getTargetService();

        // Check manager.
        if (manager != null) {
            // Set value.
            switch (this.drawMode) {
                // The playback is fetched only when mode 2 is chosen. Leaving mode 2 keeps the old
                // reference, but it is used only while drawMode is 2.
                case 2: {
                    // Access playback.
                    this.playback = manager.getTrackManager();

                    // Break.
                    break;
                }
            }
        }
    }

    /**
     * Sets the speed threshold.
     *
     * @param speedThreshold The speedThreshold to set.
     */
    public final void setSpeedThreshold(final int speedThreshold) {
        this.speedThreshold = speedThreshold;
    }

    /**
     * Sets the markerRadius value.
     *
     * @param markerRadius The markerRadius to set.
     */
    public final void setMarkerRadius(final int markerRadius) {
        this.markerRadius = markerRadius;
    }

    /**
     * Sets the track styles.
     *
     * @param line0 The secondary style.
     * @param line1 The tertiary style.
     */
    public final void setStyles(final int line0, final int line1) {
        this.secondaryStyle = line0;
        this.tertiaryStyle = line1;
    }

    /**
     * Sets the connectSegments value.
     *
     * @param connectSegments The connectSegments to set.
     */
    public final void setConnectSegments(final boolean connectSegments) {
        this.connectSegments = connectSegments;
    }

    /**
     * Sets the width level of operation.
     *
     * @param level The level to set.
     */
    public final void setWidthLevel(final int level) {
        // Check level.
        switch (level) {
            // Level 1 uses the full widths, and level 2 scales them by 0.7 (for example 5 becomes
            // 3.5). Any other level leaves the widths unchanged.
            case 1: {
                // Get size.
                this.mainWidth = this.primaryWidth;
                this.subWidth = this.secondaryWidth;

                // Break.
                break;
            }

            case 2: {
                // Get size.
                this.mainWidth = this.primaryWidth * 0.7f;
                this.subWidth = this.secondaryWidth * 0.7f;

                // Break.
                break;
            }
        }
    }

    /**
     * Holds a marker to draw on the map.
     */
    private final class Marker {
        /**
         * Label text.
         */
        final String label;

        /**
         * Center of the marker.
         */
        final int x;

        /**
         * Center of the marker.
         */
        final int y;

        /**
         * Main color.
         */
        final int fillColor;

        /**
         * Outline color.
         */
        final int strokeColor;

        /**
         * Creates a marker.
         *
         * @param x           The x position of the mark.
         * @param y           The y position of the mark.
         * @param text        The text to be associated with the mark.
         * @param fillColor   Chosen main color.
         * @param strokeColor Chosen outline color.
         */
        Marker(final int x, final int y, final String text, final int fillColor, final int strokeColor) {
            // A label is null for selection markers and a reset number for playback labels.
            this.x = x;
            this.y = y;
            this.label = text;
            this.fillColor = fillColor;
            this.strokeColor = strokeColor;
        }
    }

    /**
     * Sets the prediction enabled.
     *
     * @param enabled True if the selected item does show prediction.
     * @param scale   Value of the prediction.
     */
    public final void setPrediction(final boolean enabled, final double scale) {
        // The scale is divided by 60 and multiplied by the start point speed to get the prediction
        // length.
        this.predictEnabled = enabled;
        this.predictionScale = scale;
    }
}
