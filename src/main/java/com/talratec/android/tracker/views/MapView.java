/*
 * A map widget built on ViewGroup. It draws a tiled map under two stacks of overlays and turns
 * scrolls, pans, pinches and zoom buttons into changes of position, layer and magnification.
 * initialize must run before layout, drawing or touch, because those use the controller, engine
 * and overlays that it builds. Every draw pass starts by taking a MapSnapshot, which fixes the
 * projection, scroll position, scale and visible bounds for that pass. Zoom checks, segment tests
 * and saving state then read the latest snapshot. The position is kept as an integer scroll plus
 * fractional remainders, and onScaleChanged re-scrolls to the engine's centre after each layer
 * change.
 */
package com.talratec.android.tracker.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.map.MapConstants;
import com.talratec.android.tracker.map.MapController;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.map.MapTileManager;
import com.talratec.android.tracker.map.draw.MapViewHandler;
import com.talratec.android.tracker.map.kkwmts.ScaleKK;
import com.talratec.android.tracker.map.osm.OsmTileSource;
import com.talratec.android.tracker.map.wmts.WmtsLayer;
import com.talratec.android.tracker.target.TargetManager;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.utils.BoundingBox;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.utils.LocationProvider;
import com.talratec.android.tracker.views.overlay.RouteLabelOverlay;
import com.talratec.android.tracker.views.overlay.TargetLabelsOverlay;
import com.talratec.android.tracker.views.overlay.TargetOverlay;
import com.talratec.android.tracker.views.overlay.TilesOverlay;
import com.talratec.android.tracker.views.overlay.TrackInfoOverlay;
import com.talratec.android.tracker.views.overlay.TrackOverlay;
import com.talratec.android.tracker.views.overlay.TrackOverlay2;
import com.talratec.android.tracker.views.overlays.ActionOverlay;
import com.talratec.android.tracker.views.overlays.BadgeOverlay;
import com.talratec.android.tracker.views.overlays.ControlsOverlay;
import com.talratec.android.tracker.views.overlays.CopyrightOverlay;
import com.talratec.android.tracker.views.overlays.CrosshairOverlay;
import com.talratec.android.tracker.views.overlays.CoordinateOverlay;
import com.talratec.android.tracker.views.overlays.GpsHeadingOverlay;
import com.talratec.android.tracker.views.overlays.PlaybackOverlay;
import com.talratec.android.tracker.views.overlays.ScaleBarOverlay;
import com.talratec.android.tracker.views.overlays.TargetInfoOverlay;
import com.talratec.android.tracker.views.utils.ScreenMetrics;
import com.talratec.android.tracker.views.utils.SizeChangeListener;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/**
 * Also serves as the multitouch controller's canvas, with the view itself as the one draggable
 * object, so a drag or pinch writes straight into the scroll position and scaleFactor.
 */
@SuppressLint("WrongCall")
public class MapView extends ViewGroup
        implements MapConstants, CompassControl,
        org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas<Object> {

    // Made even while logging is off: a map's tile loaders may still report to it after a
    // later start switches logging on, and each use checks loggingEnabled.
    private final org.slf4j.Logger logger = LoggerFactory.getLogger("MapView");

    /**
     * Read only by canZoomIn and canZoomOut. While zoomInProgress is true, this count is compared
     * against the highest and lowest allowed layer index.
     */
    private final AtomicInteger pendingZoomCount = new AtomicInteger();
    private final AtomicBoolean zoomInProgress = new AtomicBoolean(false);
    /**
     * Drives the animated pan that scrollToPoint starts; computeScroll advances it on each frame.
     */
    private final Scroller scroller;
    private FirebaseAnalytics analytics;
    /**
     * Set when scrollToPoint starts a pan and cleared in computeScroll on the frame the pan
     * finishes, so the end centre is applied once per pan.
     */
    private boolean scrollAnimating = false;
    /**
     * Extra magnification drawn over the current layer, where 1 means none; each MapSnapshot
     * records it. Pinch and the timed runnables keep it between 1 and 10.
     */
    private float scaleFactor = 1.0f;
    /**
     * Tracks whether shadowLayer is currently in touchHandlers, so setTrackVisible adds or removes
     * it at most once.
     */
    private boolean shownTrackFlag = false;
    /**
     * Fractional pixel remainders that the int scrollTo drops; MapSnapshot adds them back. For
     * example, 120.75 is stored as scroll 120 plus fraction 0.75.
     */
    private double scrollFractionX;
    private double scrollFractionY = 0.0;
    private boolean gpsActive = false;
    /**
     * Direction of the last layer step; zoomToNextLevel keeps going in this direction.
     */
    private boolean zoomingIn = true;
    /**
     * Reset on ACTION_DOWN and set once the multitouch detector takes an event, so the rest of
     * that gesture is not passed on to the children.
     */
    private boolean touchConsumed = false;
    /**
     * Last value passed to setZoom.
     */
    private int mapTypeId = -1;
    /**
     * Pixel distance used by isSegmentVisible. It stays NaN until initialize sets it, and while
     * NaN isSegmentVisible returns false.
     */
    private double touchRadius = Double.NaN;
    private Toast toast = null;
    /**
     * Destination of the last scrollToPoint. If zoomIn or zoomOut interrupts a running pan, they
     * jump straight to this point and clear it.
     */
    private GeoPoint pendingCenter = null;
    private boolean customScale = false;
    private final MapViewHandler gestureHandler;
    private SharedPreferences preferences = null;
    /**
     * Copies a reported percent and value into scaleOverlay and redraws.
     */
    private final SizeChangeListener scrollListener = new SizeChangeListener() {
        @Override
        public final void onSizeChanged(int percent, int value) {
            MapView.this.scaleOverlay.setPercent(percent);
            MapView.this.scaleOverlay.setValue(value);
            MapView.this.invalidate();
        }
    };
    /**
     * Posted by startZoomInAnimation; it reposts itself every 100 ms until stopZoomAnimation
     * removes it or the cap is reached. For example, from 9.7 the step to 10.2 would pass the cap,
     * so it sets 10 and stops.
     */
    private final Runnable zoomInRunnable = new Runnable() {
        @Override
        public final void run() {
            // Steps up by 0.5 every 100 ms while the next step stays within 10, then ends at
            // exactly 10, so the upper bound is 10.
            if (scaleFactor + 0.5f <= 10f) {
                MapView.this.scaleFactor = scaleFactor + 0.5f;
                MapView.this.invalidate();
                MapView.this.postDelayed(this, 100);
            } else {
                MapView.this.scaleFactor = 10f;
                MapView.this.invalidate();
            }
        }
    };
    /**
     * Mirror of zoomInRunnable, stepping down by 0.5 while the factor is at least 1.5 and then
     * landing on exactly 1. For example, 1.7 goes to 1.2, and since 1.2 is below 1.5 the next run
     * sets 1.0 and stops.
     */
    private final Runnable zoomOutRunnable = new Runnable() {
        @Override
        public final void run() {
            if (scaleFactor >= 1.5f) {
                MapView.this.scaleFactor = scaleFactor - 0.5f;
                MapView.this.invalidate();
                MapView.this.postDelayed(this, 100);
            } else {
                MapView.this.scaleFactor = 1.0f;
                MapView.this.invalidate();
            }
        }
    };
    /**
     * Geo centre set by onScaleChanged once the engine's centre projects to the screen.
     * dispatchDraw draws nothing while it is null, and MapSnapshot copies it.
     */
    private GeoPoint centerPoint;
    /**
     * Written as a side effect of MapSnapshot.computeBounds on each draw; saveViewState puts these
     * corner points into its bundle.
     */
    private LocationProvider topLeftPoint;
    private LocationProvider bottomRightPoint;
    /**
     * Posted 5 seconds after a touch ends or after resetControlsTimeout. It hides the zoom
     * controls and GPS button and disables the proximity layer; refreshControls shows the controls
     * again.
     */
    private final Runnable hideControlsRunnable = new Runnable() {
        @Override
        public final void run() {
            MapView.this.controlOverlay.setVisible(false);
            MapView.this.gpsOverlay.setVisible(false);
            MapView.this.proximityLayer.setEnabled(false);
            MapView.this.invalidate();
        }
    };
    /**
     * Stays null on devices without distinct multitouch, and dispatchTouchEvent then skips it.
     */
    private org.metalev.multitouch.controller.MultiTouchController<Object> multiTouchDetector;
    private BadgeOverlay scaleOverlay;
    private MapController mapController;
    private ActionOverlay gpsOverlay;
    private PlaybackOverlay zoomOverlay;
    private TargetInfoOverlay targetOverlay;
    private TargetLabelsOverlay shadowLayer;
    private CrosshairOverlay cursorOverlay;
    private CopyrightOverlay labelOverlay;
    private GpsHeadingOverlay trackOverlay;
    private TrackInfoOverlay targetLayer;
    private ControlsOverlay controlOverlay;
    private RouteLabelOverlay proximityLayer;
    private TargetOverlay routeLayer;
    private TrackOverlay2 trackLayer;
    private TrackOverlay geoFenceLayer;
    private MapTileManager mapEngine;
    /**
     * Replaced at the start of every dispatchDraw and null until the first draw, so zoom checks
     * made before then pass a null centre to the controller.
     */
    private MapSnapshot snapshot;
    /**
     * Overlays drawn in view coordinates after the map. They are the first to be offered touches.
     */
    private com.talratec.android.tracker.views.overlays.OverlayList overlays;
    private TilesOverlay trackLayerHolder;
    private ScaleBarOverlay statusOverlay;
    private CoordinateOverlay markerOverlay;
    private VisibilityToggle mapListener;
    /**
     * Geo-referenced overlays on top of the tile overlay. They are drawn first and offered touches
     * after the multitouch detector.
     */
    private com.talratec.android.tracker.views.overlay.OverlayList touchHandlers;

    /**
     * Builds only the scroller and the gesture handler; everything else waits for initialize.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new Scroller(context);
        this.gestureHandler = new MapViewHandler(this);
    }

    /**
     * savedSettings equal to Float.MIN_VALUE means the magnification is read from preferences
     * instead. Without custom scale, scaleFactor keeps its current value, 1 on a new view.
     */
    public final void initialize(Context appContext, String
            downloadServer, float savedSettings, boolean customScaleEnabled) {
        ScreenMetrics uiHelper = TRSWApplication.getUiHelper();
        // If making the toast fails, toast stays null; showToast, onScaleChanged and release all
        // check for that.
        try {
            this.toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
        } catch (Exception ignored) {
        }

        this.preferences = appContext.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
        this.analytics = FirebaseAnalytics.getInstance(appContext);

        String localUUID = TRSWApplication.getAppDeviceId();
        this.mapController = new MapController(this, TrackerConstants.getFolderName(), localUUID, downloadServer);
        this.customScale = customScaleEnabled;
        // For example, with savedSettings equal to Float.MIN_VALUE the stored mapScaleFactor is
        // used, falling back to the device's density scale when nothing is stored.
        if (this.customScale) {
            if (savedSettings == Float.MIN_VALUE) {
                this.scaleFactor = this.preferences.getFloat("mapScaleFactor", uiHelper.getDensityScale());
            } else {
                this.scaleFactor = savedSettings;
            }
        }

        this.scaleOverlay = new BadgeOverlay();
        this.controlOverlay = new ControlsOverlay(this);
        this.trackLayer = new TrackOverlay2();
        int colorSix = getResources().getColor(R.color.shown_target_inline);
        int colorEight = getResources().getColor(R.color.shown_target_outline);
        int colorNine = getResources().getColor(R.color.drawTrackInline);
        int colorTen = getResources().getColor(R.color.drawTrackOutline);
        // The shown-target colours are passed in outline, inline order and the track colours in
        // inline, outline order; routeLayer gets the same target pair in the same order below.
        this.trackLayer.setColors(colorEight, colorSix, colorNine, colorTen);

        this.targetLayer = new TrackInfoOverlay();
        this.proximityLayer = new RouteLabelOverlay(this);
        this.routeLayer = new TargetOverlay(appContext);
        this.shadowLayer = new TargetLabelsOverlay(appContext);
        this.routeLayer.setColors(colorEight, colorSix);
        this.geoFenceLayer = new TrackOverlay();

        // Initialize map engine
        int lastRequestedScaleId = this.preferences.getInt("mapLastReqScaleId", -1);
        MapProjection startupLayer = null;
        // -1 means no id was stored. A layer found for the stored id is taken out of the
        // controller and handed to the engine as its startup layer; otherwise the engine gets
        // null.
        if (lastRequestedScaleId != -1) {
            startupLayer = this.mapController.getLayerOrFirst(lastRequestedScaleId);
            if (startupLayer != null) {
                this.mapController.removeLayer(startupLayer);
            }
        }
        this.mapEngine = new MapTileManager(
                appContext,
                TrackerConstants.getFolderName(),
                localUUID,
                "Hunter3",
                "Hunter3",
                gestureHandler,
                TrackerConstants.defaultLocation,
                startupLayer
        );
        this.trackLayerHolder = new TilesOverlay(mapEngine, appContext);
        this.statusOverlay = new ScaleBarOverlay();
        this.markerOverlay = new CoordinateOverlay(appContext);
        this.targetOverlay = new TargetInfoOverlay(appContext);
        this.cursorOverlay = new CrosshairOverlay();
        this.labelOverlay = new CopyrightOverlay();

        // Set up cursor colors
        int cursorInlineColor = getResources().getColor(R.color.cursor_inline);
        int cursorOutlineColor = getResources().getColor(R.color.cursor_outline);
        this.cursorOverlay.setColors(cursorInlineColor, cursorOutlineColor);
        this.trackOverlay = new GpsHeadingOverlay();
        this.gpsOverlay = new ActionOverlay(this);
        this.zoomOverlay = new PlaybackOverlay(appContext);

        // Disabled at start; setZoomControlsVisible turns it on.
        this.zoomOverlay.setEnabled(false);

        // Create overlay lists
        this.touchHandlers = new com.talratec.android.tracker.views.overlay.OverlayList(this.trackLayerHolder);

        this.touchHandlers.add(this.targetLayer);
        this.touchHandlers.add(this.trackLayer);
        this.touchHandlers.add(this.routeLayer);
        this.touchHandlers.add(this.geoFenceLayer);
        this.touchHandlers.add(this.proximityLayer);

        this.overlays = new com.talratec.android.tracker.views.overlays.OverlayList();

        this.overlays.add(this.scaleOverlay);
        this.overlays.add(this.markerOverlay);
        this.overlays.add(this.targetOverlay);
        this.overlays.add(this.zoomOverlay);
        this.overlays.add(this.statusOverlay);
        this.overlays.add(this.labelOverlay);
        this.overlays.add(this.controlOverlay);
        this.overlays.add(this.cursorOverlay);
        this.overlays.add(this.trackOverlay);
        this.overlays.add(this.gpsOverlay);

        // Lets refreshControls show the controls. updateZoomControls runs here before any snapshot
        // exists, so its checks use a null centre.
        this.gpsActive = true;
        this.updateZoomControls();

        // Initialize multitouch if supported
        if (appContext.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch.distinct")) {
            this.multiTouchDetector = new org.metalev.multitouch.controller.MultiTouchController<>(this);
        }

        // For example, a density of 2 gives a radius of 20 px.
        this.touchRadius = 10.0f * uiHelper.getDensity();

        // Initialize GPS overlay with current settings
        this.gpsOverlay.setGpsState(
                this.preferences.getBoolean("gpsPref", true),
                this.preferences.getBoolean("gpsUpdateOnlyWhenScreenIsActived", false)
        );
    }

    public final MapController getMapController() {
        return this.mapController;
    }

    public final MapTileManager getMapEngine() {
        return this.mapEngine;
    }

    @Override
    protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
        super.onScrollChanged(left, top, oldLeft, oldTop);
    }

    /**
     * If the engine has no scale yet, this centres the controller without animation. Otherwise it
     * pans for 1000 ms from the current scroll to the point's screen position and keeps the
     * fraction the int cast drops. For example, dx = -45.6 gives a scroll delta of -45 and a
     * fraction of -0.6, since Java's % keeps the sign.
     */
    public final void scrollToPoint(GeoPoint point) {
        this.pendingCenter = point;
        MapProjection startupLayer = this.mapEngine.getScale();
        if (startupLayer != null) {
            PointF screenPoint = startupLayer.toScreenPointF((LocationProvider) point);
            if (screenPoint != null) {
                // Start a new scroll only when no animation is running
                if (getAnimation() == null || getAnimation().hasEnded()) {
                    double dx = screenPoint.x - getScrollX();
                    double dy = screenPoint.y - getScrollY();
                    this.scrollFractionX = dx % 1.0;
                    this.scrollFractionY = dy % 1.0;
                    this.scrollAnimating = true;
                    this.scroller.startScroll(
                            this.getScrollX(),
                            this.getScrollY(),
                            (int) dx,
                            (int) dy,
                            1000
                    );
                    this.postInvalidate();
                }
            }
        } else {
            this.mapController.centerOn(point);
        }
    }

    /**
     * Called by the framework during drawing. While the pan runs it scrolls to the interpolated
     * position; on the call where the scroller finishes, it applies the latest snapshot's target
     * point to the controller once, guarded by scrollAnimating.
     */
    @Override
    public void computeScroll() {
        if (this.scroller.computeScrollOffset()) {
            if (this.scroller.isFinished()) {
                if (this.scrollAnimating) {
                    this.scrollAnimating = false;
                    if (this.mapController != null && this.snapshot != null) {
                        GeoPoint targetPoint = this.snapshot.getTargetPoint();
                        if (targetPoint != null) {
                            this.mapController.applyCenter(targetPoint);
                        }
                    }
                }
            } else {
                this.scrollTo(this.scroller.getCurrX(), this.scroller.getCurrY());
            }
            // Requests another frame each time the scroller reports progress, which keeps the
            // animation going.
            this.postInvalidate();
        }
    }

    /**
     * For example, (300.4, -12.7) stores fractions 0.4 and -0.7 and scrolls to (300, -12).
     */
    public final void setScrollOffset(float x, float y) {
        this.scrollFractionX = x % 1.0f;
        this.scrollFractionY = y % 1.0f;
        this.scrollTo((int) x, (int) y);
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // onLayout places the children by their measured sizes.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each visible child is placed relative to the view's centre, not its edges. Gravity chooses
     * which point of the child sits on the centre, and any value outside 1 to 9 acts like 1. For
     * example, gravity 5 with a 100x40 child in an 800x600 view and no padding puts its top left
     * at (350, 280).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Each visible child must carry MapView.LayoutParams, otherwise this cast throws
                // ClassCastException.
                final LayoutParams lp = (LayoutParams) child
                        .getLayoutParams();
                final int childHeight = child.getMeasuredHeight();
                final int childWidth = child.getMeasuredWidth();

                final int realcenterX = getWidth() / 2;
                final int realcenterY = getHeight() / 2;

                int centerX = realcenterX;
                int centerY = realcenterY;
                switch (lp.gravity) {
                    case 1:
                        centerX += getPaddingLeft();
                        centerY += getPaddingTop();
                        break;

                    case 2:
                        centerX = realcenterX - childWidth / 2 + getPaddingLeft();
                        centerY += getPaddingTop();
                        break;

                    case 3:
                        centerX = realcenterX - childWidth + getPaddingLeft();
                        centerY += getPaddingTop();
                        break;

                    case 4:
                        centerX += getPaddingLeft();
                        centerY = realcenterY - childHeight / 2 + getPaddingTop();
                        break;

                    case 5:
                        centerX = realcenterX - childWidth / 2 + getPaddingLeft();
                        centerY = realcenterY - childHeight / 2 + getPaddingTop();
                        break;

                    case 6:
                        centerX = realcenterX - childWidth + getPaddingLeft();
                        centerY = realcenterY - childHeight / 2 + getPaddingTop();
                        break;

                    case 7:
                        centerX += getPaddingLeft();
                        centerY = realcenterY - childHeight + getPaddingTop();
                        break;

                    case 8:
                        centerX = realcenterX - childWidth / 2 + getPaddingLeft();
                        centerY = realcenterY - childHeight + getPaddingTop();
                        break;

                    case 9:
                        centerX = realcenterX - childWidth + getPaddingLeft();
                        centerY = realcenterY - childHeight + getPaddingTop();
                        break;
                }

                // The offsets are added after the gravity step, so they shift the child from its
                // anchored spot.
                centerX += lp.xOffset;
                centerY += lp.yOffset;

                child.layout(centerX, centerY, centerX + childWidth, centerY + childHeight);
            }
        }

        // The screen overlays are laid out after the children, using the same bounds this view
        // received.
        this.overlays.layout(left, top, right, bottom);
    }

    /**
     * The engine's map rect is centred on the origin; for example, 1080x1920 gives (-540, -960,
     * 540, 960). The engine's current centre is then applied again at the new size.
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        Rect centerRect = new Rect(-width / 2, -height / 2, width / 2, height / 2);
        this.mapEngine.setMapRect(centerRect);
        GeoPoint currentCenter = this.mapEngine.getCenter();
        if (currentCenter != null) {
            this.mapController.applyCenter(currentCenter);
        }
    }

    /**
     * Returns false when canZoomIn refuses. If a pan is running toward pendingCenter, it aborts
     * the pan, jumps there, steps up one layer and logs the new index. Otherwise it resets
     * scaleFactor to 1 unless custom scale is on, then steps up. When applyCurrentLayer reports
     * false, zoomToNextLevel tries the next step, which may recurse.
     */
    public final boolean zoomIn() {
        GeoPoint currentCenter = getSnapshotCenter();
        if (canZoomIn(currentCenter)) {
            boolean isEndingScroll = !this.scroller.isFinished();
            if (isEndingScroll && this.pendingCenter != null) {
                this.scroller.abortAnimation();
                this.mapController.centerOn(this.pendingCenter);
                this.pendingCenter = null;
                this.mapController.selectIndex(this.mapController.getSelectedIndex() + 1);
                this.zoomingIn = true;

                Bundle params = new Bundle();
                params.putString("ZoomIn", String.valueOf(this.mapController.getSelectedIndex()));
                try {
                    // Logging errors are swallowed so the zoom still goes ahead.
                    this.analytics.logEvent("ZoomLevel", params);
                } catch (Exception ignored) {
                }

                if (!this.mapController.applyCurrentLayer()) {
                    return this.zoomToNextLevel();
                }
            } else {
                if (!this.customScale) {
                    this.scaleFactor = 1.0f;
                }
                this.mapController.selectIndex(this.mapController.getSelectedIndex() + 1);
                this.zoomingIn = true;
                if (!this.mapController.applyCurrentLayer()) {
                    return this.zoomToNextLevel();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Same shape as zoomIn, but downward. Without custom scale, a press while scaleFactor is above
     * 1 only resets it to 1 and keeps the layer; for example, 2.5 becomes 1.0 and the method
     * returns true. The next press steps down a layer.
     */
    public final boolean zoomOut() {
        GeoPoint currentCenter = getSnapshotCenter();
        if (canZoomOut(currentCenter)) {
            boolean isEndingScroll = !this.scroller.isFinished();
            if (isEndingScroll && this.pendingCenter != null) {
                this.scroller.abortAnimation();
                this.mapController.centerOn(this.pendingCenter);
                this.pendingCenter = null;
                this.mapController.selectIndex(this.mapController.getSelectedIndex() - 1);
                this.zoomingIn = false;

                Bundle params = new Bundle();
                params.putString("ZoomOut", String.valueOf(this.mapController.getSelectedIndex()));
                try {
                    this.analytics.logEvent("ZoomLevel", params);
                } catch (Exception ignored) {
                }

                if (!this.mapController.applyCurrentLayer()) {
                    return this.zoomToNextLevel();
                }
            } else {
                if (!this.customScale) {
                    if (this.scaleFactor == 1.0f) {
                        this.mapController.selectIndex(this.mapController.getSelectedIndex() - 1);
                        this.zoomingIn = false;
                        if (!this.mapController.applyCurrentLayer()) {
                            return this.zoomToNextLevel();
                        }
                    } else {
                        this.scaleFactor = 1.0f;
                    }
                } else {
                    this.mapController.selectIndex(this.mapController.getSelectedIndex() - 1);
                    this.zoomingIn = false;
                    if (!this.mapController.applyCurrentLayer()) {
                        return this.zoomToNextLevel();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The upper limit is lastIndexAt for the centre. For example, with selected index 4 and limit
     * 4 it returns false. The non-short-circuit & evaluates both sides, and the result is false
     * only when a zoom is in progress and the pending count has reached the limit.
     */
    private boolean canZoomIn(GeoPoint gp) {
        int idx = this.mapController.lastIndexAt(gp);
        if (this.mapController.getSelectedIndex() >= idx) {
            return false;
        }
        boolean inProgress = this.zoomInProgress.get();
        return !(this.pendingZoomCount.get() >= idx & inProgress);
    }

    /**
     * The lower limit is indexAt for the centre. For example, with selected index 2 and limit 2 it
     * returns false. While a zoom is in progress, the pending count must also stay above the
     * limit.
     */
    private boolean canZoomOut(GeoPoint gp) {
        int firstAvailableIndex = this.mapController.indexAt(gp);
        if (this.mapController.getSelectedIndex() <= firstAvailableIndex) {
            return false;
        }
        return !this.zoomInProgress.get() || this.pendingZoomCount.get() > firstAvailableIndex;
    }

    /**
     * The snapshot is rebuilt before anything draws, so every overlay in this pass reads the same
     * projection, scroll and bounds. The geo overlays draw in map coordinates; the screen overlays
     * are then drawn with the origin moved to the clip's top left.
     */
    @Override
    @SuppressLint("WrongCall")
    protected void dispatchDraw(final Canvas canvas) {
        // Skip drawing entirely if map scale or center point is not available
        if (this.mapEngine.getScale() == null || this.centerPoint == null) {
            return;
        }

        this.snapshot = new MapSnapshot();

        // Draw base map and geo-enabled overlays
        this.touchHandlers.draw(canvas, this);

        // Setup and draw screen-space overlays
        final Rect clipBounds = canvas.getClipBounds();
        // save and restore keep the translation from reaching the children drawn next.
        canvas.save();
        canvas.translate(clipBounds.left, clipBounds.top);
        this.overlays.draw(canvas, this);
        canvas.restore();

        // Draw any remaining children
        super.dispatchDraw(canvas);
    }

    public final MapSnapshot getSnapshot() {
        return this.snapshot;
    }

    public final void onScaleChanged() {
        GeoPoint newCenter = this.mapEngine.getCenter();
        MapProjection scale = this.mapEngine.getScale();

        if (scale != null && newCenter != null) {
            PointF screenPos = scale.toScreenPointF((LocationProvider) newCenter);
            if (screenPos != null) {
                this.centerPoint = newCenter;
                this.setScrollOffset((float) screenPos.x, (float) screenPos.y);
                // The copyright line is the shown layer's source's; the box is laid out to its text.
                String attribution = scale instanceof WmtsLayer ? ((WmtsLayer) scale).getAttribution()
                        : scale instanceof OsmTileSource ? ((OsmTileSource) scale).getAttribution() : null;
                // The first argument is true only when the layer supplies an attribution; the
                // layer's URL goes in third.
                this.setLabelText(attribution != null, attribution, scale.getUrl());
                this.overlays.relayout();
                this.postInvalidate();
            } else if (TrackerConstants.loggingEnabled) {
                this.logger.debug("scaleChanged() coords == null");
            }
        } else if (TrackerConstants.loggingEnabled) {
            this.logger.debug("scaleChanged() scale == null || gp == null");
        }
        if (this.mapListener != null) {
            this.mapListener.show();
        }
        // Anchors the zoom controls to the selected index out of the total number of layers.
        this.controlOverlay.setAnchor(this.mapController.getSelectedIndex(), this.mapController.getLayerCount());
        this.updateZoomControls();
        if (this.toast != null) {
            this.toast.cancel();
        }

    }

    /**
     * Pairs with onScaleChanged, which shows the listener again.
     */
    public final void notifyMapChanged() {
        if (this.mapListener != null) {
            this.mapListener.hide();
        }
    }

    /**
     * Hands the target manager to each target-aware overlay, or clears them when it is null.
     * showExactCoordinates is true only when the stored mapType preference equals 4.
     */
    @Override
    public final void setTarget(TargetManager target) {
        boolean showExactCoordinates = this.preferences.getInt("mapType", -1) == 4;
        if (target != null) {
            if (this.routeLayer != null) {
                this.routeLayer.setTargetModel(target);
            }
            if (this.shadowLayer != null) {
                this.shadowLayer.setTarget(target);
            }
            if (this.targetLayer != null) {
                this.targetLayer.setTrack(target);
            }
            if (this.trackLayer != null) {
                this.trackLayer.setTarget(target);
            }
            if (this.targetOverlay != null) {
                this.targetOverlay.setTarget(target);
            }
            if (this.proximityLayer != null) {
                this.proximityLayer.setTarget(target);
            }
            // With no selected target, the GPS overlay gets -1, as with no manager.
            this.gpsOverlay.setTarget(target.getSelectedTarget() != null ? target.getSelectedTarget().getTargetId() : -1, showExactCoordinates);
            if (this.trackOverlay != null) {
                this.trackOverlay.setSource(target);
            }
        } else {
            if (this.routeLayer != null) {
                this.routeLayer.setTargetModel((TargetManager) null);
            }
            if (this.shadowLayer != null) {
                this.shadowLayer.setTarget(null);
            }
            if (this.targetLayer != null) {
                this.targetLayer.setTrack(null);
            }
            if (this.trackLayer != null) {
                this.trackLayer.setTarget(null);
            }
            if (this.targetOverlay != null) {
                this.targetOverlay.setTarget(null);
            }
            if (this.proximityLayer != null) {
                this.proximityLayer.setTarget(null);
            }
            this.gpsOverlay.setTarget(-1, showExactCoordinates);
        }
    }

    public final void setGpsOptions(boolean enabled, boolean hidden) {
        if (this.gpsOverlay != null) {
            this.gpsOverlay.setGpsState(enabled, hidden);
        }
    }

    public final void setMapListener(VisibilityToggle listener) {
        this.mapListener = listener;
    }

    public final void setRouteStyle(int flag) {
        if (this.trackLayer != null) {
            this.trackLayer.setMinTimestamp(flag);
        }
    }

    /**
     * The overlays' mode: 1 live positions (their default), 2 track replay. The map's own type is
     * chosen with MapController.selectMapType.
     */
    public final void setMapType(int mapType) {
        if (this.trackLayer != null) {
            this.trackLayer.setDrawMode(mapType);
        }
        if (this.routeLayer != null) {
            this.routeLayer.setMode(mapType);
        }
        if (this.shadowLayer != null) {
            this.shadowLayer.setMode(mapType);
        }
        // Mode 2 hides targetLayer; any other mode shows it.
        if (mapType == 2) {
            this.targetLayer.setVisible(false);
        } else {
            this.targetLayer.setVisible(true);
        }
    }

    public final void setZoomButtonsMode(int mode) {
        if (this.zoomOverlay != null) {
            this.zoomOverlay.setMode(mode);
        }
    }

    public final void setZoomButtonsState(int state) {
        // -1 is ignored. Since getZoomButtonsState returns -1 when there is no overlay, passing
        // that value back changes nothing.
        if (this.zoomOverlay != null && state != -1) {
            this.zoomOverlay.setEditSide(state);
        }
    }

    /**
     * Turning custom scale on reloads the stored factor; turning it off resets to 1.
     */
    public final void setCustomScaleEnabled(boolean enabled) {
        this.customScale = enabled;
        if (this.customScale) {
            ScreenMetrics uiHelper = TRSWApplication.getUiHelper();
            this.scaleFactor = this.preferences.getFloat("mapScaleFactor", uiHelper.getDensityScale());
        } else {
            this.scaleFactor = 1.0f;
        }
        this.invalidate();
    }

    /**
     * Writes only in custom-scale mode; apply commits the preference asynchronously.
     */
    public final void saveMapScale() {
        if (this.customScale) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putFloat("mapScaleFactor", this.scaleFactor);
            editor.apply();
        }
    }

    public final int getZoomButtonsState() {
        if (this.zoomOverlay != null) {
            return this.zoomOverlay.getEditSide();
        }
        return -1;
    }

    /**
     * Touch is offered in this order: the screen overlays (their buttons), the multitouch
     * detector (drag and pinch), the geo overlays, and then the children. The first one that
     * consumes the event ends dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new touch cancels any pending hide so the controls stay up while touching, and lifting
        // the finger schedules the hide 5 seconds later. getAction includes the pointer index, so
        // secondary-pointer events match neither case.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.removeCallbacks(hideControlsRunnable);
                this.touchConsumed = false;
                break;
            case MotionEvent.ACTION_UP:
                this.postDelayed(this.hideControlsRunnable, 5000);
                break;
        }

        if (this.overlays.onTouch(ev, this)) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                this.refreshControls();
            }
            return true;
        }

        // touchConsumed is set so the rest of the gesture skips the children, even for events the
        // detector later declines.
        if (this.multiTouchDetector != null && this.multiTouchDetector.onTouchEvent(ev)) {
            this.touchConsumed = true;
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                this.refreshControls();
                // A drag ends with the map's centre where it was dragged to.
                if (this.centerPoint != null) {
                    // A fresh snapshot is built because this.snapshot holds the last draw's
                    // scroll, not the final drag position; the centerPoint check guards the copy
                    // its constructor makes.
                    this.mapController.applyCenter(new MapSnapshot().getTargetPoint());
                }
            }
            return true;
        }

        if (this.touchHandlers.dispatchTouch(ev, this)) {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                this.refreshControls();
            }
            return true;
        }

        // No handler took the event: redraw and refresh the controls on release before passing it
        // to the children.
        this.invalidate();

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            this.refreshControls();
        }

        if (!this.touchConsumed) {
            // An exception from the children is logged when logging is on, and the event is then
            // reported as unhandled.
            try {
                return super.dispatchTouchEvent(ev);
            } catch (Throwable t) {
                if (TrackerConstants.loggingEnabled) {
                    String trace = Log.getStackTraceString(t);
                    this.logger.error("dispatchTouchEvent() Throwable".concat(String.valueOf(t)));
                    this.logger.error(trace);

                }
            }
            return false;
        }
        return true;
    }

    /**
     * Shows or hides the controls and GPS button as gpsActive says, then re-checks which zoom
     * buttons are enabled.
     */
    private void refreshControls() {
        this.controlOverlay.setVisible(this.gpsActive);
        this.gpsOverlay.setVisible(this.gpsActive);
        this.updateZoomControls();
    }

    /**
     * Continues in the last direction. If zooming in is no longer allowed, it switches to zooming
     * out for good. For example, at the top layer a failed applyCurrentLayer leads here, canZoomIn
     * is false, and zoomOut runs.
     */
    public final boolean zoomToNextLevel() {
        if (this.zoomingIn) {
            if (canZoomIn(getSnapshotCenter())) {
                return this.zoomIn();
            }
            this.zoomingIn = false;
            return this.zoomOut();
        }
        if (canZoomOut(getSnapshotCenter())) {
            return this.zoomOut();
        }
        return false;
    }

    public final float getScaleFactor() {
        return this.scaleFactor;
    }

    /**
     * Removing first prevents two chains of the runnable from running at once.
     */
    public final void startZoomInAnimation() {
        this.removeCallbacks(this.zoomInRunnable);
        this.postDelayed(this.zoomInRunnable, 100);
    }

    public final void startZoomOutAnimation() {
        this.removeCallbacks(this.zoomOutRunnable);
        this.postDelayed(this.zoomOutRunnable, 100);
    }

    /**
     * Removing both runnables leaves scaleFactor at whatever value it had reached.
     */
    public final void stopZoomAnimation() {
        this.removeCallbacks(this.zoomOutRunnable);
        this.removeCallbacks(this.zoomInRunnable);
    }

    /**
     * The top button stays enabled while a higher layer is allowed or magnification is below 10;
     * the bottom button while a lower layer is allowed or magnification is above 1.
     */
    private void updateZoomControls() {
        this.controlOverlay.setTopEnabled(canZoomIn(this.getSnapshotCenter()) || this.scaleFactor < 10.0f);
        this.controlOverlay.setBottomEnabled(canZoomOut(this.getSnapshotCenter()) || this.scaleFactor > 1.0f);
    }

    /**
     * Seeds the detector with the current state at the start of a gesture; setPositionAndScale
     * reverses the negation.
     */
    @Override
    public final void getPositionAndScale(Object obj, org.metalev.multitouch.controller.MultiTouchController.PositionAndScale detector) {
        // The drag offset is the scroll position, negated.
        detector.set(-getScrollX(), -getScrollY(), true, this.scaleFactor, false, 0.0f, 0.0f, false, 0.0f);
    }

    /**
     * The pinch scale is clamped to 1 through 10; for example, 0.8 becomes 1, 12.3 becomes 10, and
     * 3.2 is kept. The negated offsets are truncated to whole pixels for scrollTo.
     */
    @Override
    public final boolean setPositionAndScale(Object obj, org.metalev.multitouch.controller.MultiTouchController.PositionAndScale detector,
            org.metalev.multitouch.controller.MultiTouchController.PointInfo touchPoint) {
        float scaleFactor = detector.getScale();
        if (scaleFactor < 1.0f) {
            this.scaleFactor = 1.0f;
        } else if (scaleFactor > 10.0f) {
            this.scaleFactor = 10.0f;
        } else {
            this.scaleFactor = scaleFactor;
        }
        this.scrollTo((int) -detector.getXOff(), (int) -detector.getYOff());
        this.invalidate();
        return true;
    }

    /**
     * Passes the value to the GPS heading overlay as its bearing.
     */
    public final void setOverlayAlpha(double degrees) {
        if (this.trackOverlay != null) {
            this.trackOverlay.setBearing(degrees);
        }
    }

    public final void setRouteScale(double direction) {
        if (this.routeLayer != null) {
            this.routeLayer.setHeading(direction);
        }
    }

    @Override
    public final void setCompassLocked(boolean hasDirection) {
        if (this.routeLayer != null) {
            this.routeLayer.setHasHeading(hasDirection);
        }
    }

    @Override
    public final void setHeading(int zoom) {
        if (this.trackOverlay != null) {
            this.trackOverlay.setLevelA(zoom);
        }
    }

    @Override
    public final void setAccuracy(int accuracy) {
        if (this.trackOverlay != null) {
            this.trackOverlay.setLevelB(accuracy);
        }
    }

    /**
     * Stores the value and passes it to gpsOverlay.setTarget, the same call setTarget makes with a
     * target id.
     */
    @Override
    public final void setZoom(int mapType) {
        this.mapTypeId = mapType;
        boolean showExactCoordinates = this.preferences.getInt("mapType", -1) == 4;
        this.gpsOverlay.setTarget(mapType, showExactCoordinates);
    }

    @Override
    public final void setLabelEnabled(boolean enabled) {
        if (this.trackOverlay != null) {
            this.trackOverlay.setEnabled(enabled);
        }
    }

    public final void setGpsVisible(boolean visible) {
        if (this.gpsOverlay != null) {
            this.gpsOverlay.setEnabled(visible);
        }
    }

    @Override
    public final void setArrowVisible(boolean visible) {
        this.markerOverlay.setEnabled(visible);
    }

    @Override
    public final void setMapMode(boolean mode) {
        this.statusOverlay.setEnabled(mode);
    }

    public final void setZoomControlsVisible(boolean visible) {
        this.zoomOverlay.setEnabled(visible);
        this.overlays.relayout();
    }

    /**
     * The flag stops shadowLayer from being added twice or removed when it is absent.
     */
    @Override
    public final void setTrackVisible(boolean visible) {
        if (visible && !this.shownTrackFlag) {
            this.touchHandlers.add(this.shadowLayer);
            this.shownTrackFlag = true;
        } else if (!visible && this.shownTrackFlag) {
            this.touchHandlers.remove(this.shadowLayer);
            shownTrackFlag = false;
        }
    }

    public final void setCursorEnabled(boolean enabled) {
        this.cursorOverlay.setVisible(enabled);
        this.proximityLayer.setEnabled(enabled);
    }

    @Override
    public final void reset() {
        this.overlays.relayout();
    }

    @Override
    public final void setRingVisible(boolean visible) {
        if (this.trackOverlay != null) {
            this.trackOverlay.setHidden(visible);
        }
    }

    @Override
    public final void setMarkerEnabled(boolean enabled) {
        this.targetOverlay.setEnabled(enabled);
    }

    /**
     * The threshold comes from a string preference, defaulting to "5"; a non-numeric stored value
     * makes parseDouble throw NumberFormatException.
     */
    public final void setBoatSpeedThreshold(boolean enabled) {
        String speedStr = this.preferences.getString("boat_location_by_speed_pref", "5");
        if (this.trackLayer != null) {
            this.trackLayer.setPrediction(enabled, Double.parseDouble(speedStr));
        }
    }

    /**
     * Returns null when no controller exists, as before initialize.
     */
    public final ArrayList<Integer> getRequestedScaleIds() {
        if (this.mapController != null) {
            return this.mapController.getSelectableLayerIds();
        }
        return null;
    }

    /**
     * Returns null until a draw has produced viewport bounds. The bundle carries the corner points
     * from that draw's computeBounds, and the casts require them to be Parcelable.
     */
    public final Bundle saveViewState() {
        if ((this.snapshot != null) && (this.snapshot.viewportBounds != null)) {
            BoundingBox bb = this.snapshot.viewportBounds;
            if (bb != null) {
                new GeoPoint(bb.getNorth(), bb.getWest());
                new GeoPoint(bb.getSouth(), bb.getEast());

                Bundle extras = new Bundle();
                extras.putParcelable("leftTop", (Parcelable) this.topLeftPoint);
                extras.putParcelable("rightBottom", (Parcelable) this.bottomRightPoint);
                return extras;
            }
        }
        return null;
    }

    public final boolean isGpsTracking() {
        if (this.gpsOverlay != null) {
            return this.gpsOverlay.isVisible();
        }
        return false;
    }

    /**
     * The contains checks prevent adding the layer twice or removing it when absent. Unboxing
     * means a null argument throws.
     */
    public final void setProximityVisible(Boolean enabled) {
        if (enabled) {
            if (!this.touchHandlers.contains(this.proximityLayer)) {
                this.touchHandlers.add(this.proximityLayer);
            }
        } else if (this.touchHandlers.contains(this.proximityLayer)) {
            this.touchHandlers.remove(this.proximityLayer);
        }
        this.routeLayer.setShowDistanceRings(enabled);
    }

    public final void setGpsTracking(Boolean tracking) {
        this.gpsOverlay.setLocked(tracking.booleanValue());
    }

    public final void setTrackShown(Boolean showTrackBetweenPoints) {
        this.trackLayer.setConnectSegments(showTrackBetweenPoints.booleanValue());
    }

    public final MapProjection getProjection() {
        return this.mapEngine.getScale();
    }

    /**
     * Shows the controls and restarts the 5-second hide timer.
     */
    public final void resetControlsTimeout() {
        this.refreshControls();
        this.removeCallbacks(this.hideControlsRunnable);
        this.postDelayed(this.hideControlsRunnable, 5000);
    }

    public final void setGeoFence(boolean visible, BaseTarget geoFence) {
        if (this.geoFenceLayer != null) {
            this.geoFenceLayer.setTrack(geoFence);
            this.geoFenceLayer.setVisible(visible);
        }
    }

    /**
     * Null before the first draw or when the snapshot found no target point.
     */
    private GeoPoint getSnapshotCenter() {
        return this.snapshot != null ? this.snapshot.getTargetPoint() : null;
    }

    /**
     * True only when there is a snapshot, both points project, and their on-screen distance is at
     * most touchRadius. For example, with a radius of 20, points at (100, 100) and (112, 116) give
     * dx 12 and dy 16, a distance of 20, so it returns true.
     */
    @Override
    public final boolean isSegmentVisible(TrackPoint first, TrackPoint second) {
        double distance = Double.NaN;
        if (this.snapshot != null) {
            MapProjection scale = this.snapshot.getProjection();
            if (scale != null) {
                PointF pt1 = scale.toScreenPointF((LocationProvider) first);
                PointF pt2 = scale.toScreenPointF((LocationProvider) second);
                double dx = Double.NaN;
                if (pt1 != null && pt2 != null) {
                    dx = Math.abs(pt1.x - pt2.x);
                }
                double dy = Double.NaN;
                if (pt1 != null && pt2 != null) {
                    dy = Math.abs(pt1.y - pt2.y);
                }
                if (!Double.isNaN(dx) && !Double.isNaN(dy)) {
                    distance = Math.sqrt(dx * dx + dy * dy);
                }
            }
            return !Double.isNaN(distance) && !Double.isNaN(this.touchRadius) && distance <= this.touchRadius;
        }
        return false;
    }

    public final void setLocationEnabled(boolean enabled) {
        this.scaleOverlay.setLabelMode(enabled);
    }

    public final void setScaleBarSize(int percent, int borderWidth) {
        this.scaleOverlay.setPercent(percent);
        this.scaleOverlay.setValue(borderWidth);
    }

    /**
     * Marker radius is threshold / 5 in integer division, raised to 2 when it comes out at 1 or
     * less. For example, 12 gives 2, 7 gives 1 and so 2, and 30 gives 6.
     */
    public final void setTrackSpeedScale(int threshold) {
        this.trackLayer.setSpeedThreshold(threshold);
        int radius = (int) Math.round((double) (threshold / 5));
        if (radius <= 1) {
            radius = 2;
        }
        this.trackLayer.setMarkerRadius(radius);
    }

    public final void setTrackColors(int fillColor, int strokeColor) {
        this.trackLayer.setStyles(fillColor, strokeColor);
    }

    public final void setTrackWidth(int width) {
        this.trackLayer.setDefaultWindow(width);
    }

    public final void setTrackOutlineWidth(int width) {
        this.trackLayer.setShortWindow(width);
    }

    public final void setTrackOutlineAlpha(int alpha) {
        this.trackLayer.setMediumWindow(alpha);
    }

    public final void setTrackInlineAlpha(int alpha) {
        this.trackLayer.setLongWindow(alpha);
    }

    public final void setTrackHeading(int strokeWidth) {
        this.trackLayer.setWidthLevel(strokeWidth);
    }

    /**
     * Re-centres the controller on the engine's current centre.
     */
    public final void centerOnMap() {
        this.mapController.centerOn((LocationProvider) this.mapEngine.getCenter());
    }

    /**
     * Each step checks for null, so a call before initialize does nothing beyond the checks.
     */
    public final void release() {
        if (this.toast != null) {
            this.toast.cancel();
            this.toast = null;
        }
        if (this.mapEngine != null) {
            this.mapEngine.destroy();
        }
        if (this.mapController != null) {
            this.mapController.close();
        }
    }

    /**
     * Null text cancels the toast instead of showing it. Errors are printed to standard output and
     * not rethrown.
     */
    public final void showToast(String text) {
        if (TrackerConstants.loggingEnabled) {
            this.logger.debug("showToast() ".concat(String.valueOf(text)));
        }
        if (this.toast != null) {
            try {
                if (text != null) {
                    this.toast.setText(text);
                    this.toast.show();
                } else {
                    this.toast.cancel();
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }


    public final void setLabelText(boolean force, String title, String version) {
        if (this.labelOverlay != null) {
            this.labelOverlay.configure(force, title, version);
        }
    }

    /**
     * Rectangle of the view's size centered on the origin.
     */
    private RectF getCenteredRect() {
        RectF rect = new RectF();
        // Integer division truncates; for example, a width of 1081 gives -540 to 540.
        rect.set(-getWidth() / 2, -getHeight() / 2, getWidth() / 2, getHeight() / 2);
        return rect;
    }

    @Override
    public final void setLocation(GeoPoint point) {
    }

    /**
     * Every touch point returns the view itself, so any drag or pinch moves the whole map.
     */
    @Override
    public final Object getDraggableObjectAtPoint(org.metalev.multitouch.controller.MultiTouchController.PointInfo touchPoint) {
        return this;
    }

    @Override
    public final void selectObject(Object obj, org.metalev.multitouch.controller.MultiTouchController.PointInfo touchPoint) {
    }

    /**
     * State of the map captured at the start of a draw pass.
     */
    public final class MapSnapshot {
        /**
         * Field initializers run before the constructor body, so projection and viewRect are ready
         * when the body uses them.
         */
        private final MapProjection projection = MapView.this.getProjection();
        private final RectF viewRect = MapView.this.getCenteredRect();
        private final GeoPoint centerCopy;
        private final int mapWidth;
        private final int mapHeight;
        private final int offsetX;
        private final int offsetY;
        private final float scale;
        private final float exactScrollX;
        private final float exactScrollY;
        private final GeoPoint targetPoint;
        private final BoundingBox viewportBounds;

        MapSnapshot() {
            GeoPoint center = MapView.this.centerPoint;
            // A new GeoPoint is built from the centre's values, so later changes to centerPoint
            // leave this snapshot unchanged.
            this.centerCopy = new GeoPoint(center.getLatitude(), center.getLongitude(), center.getAltitude());
            this.mapWidth = projection.getTileWidth();
            this.mapHeight = projection.getTileHeight();
            this.offsetX = MapView.this.getScrollX();
            this.offsetY = MapView.this.getScrollY();
            // For example, scroll 120 plus fraction 0.75 gives 120.75.
            float x = (float) (this.offsetX + MapView.this.scrollFractionX);
            float y = (float) (this.offsetY + MapView.this.scrollFractionY);
            this.exactScrollX = x;
            this.exactScrollY = y;
            this.scale = MapView.this.scaleFactor;
            int type = projection.getProviderId();
            // The listed provider ids take the target point as screenToGeo at the exact scroll,
            // which is the view centre because viewRect is centred on the origin. Id 1 requires
            // the projection to be a ScaleKK with an active layer, and the rest use the centre of
            // the bounds.
            switch (type) {
                case 3:
                case 6:
                case 8:
                case 9:
                case 13:
                case 14:
                    this.targetPoint = projection.screenToGeo(x, y);
                    this.viewportBounds = computeBounds(projection, x, y);
                    break;
                case 1:
                    if (!((ScaleKK) projection).hasActiveLayer()) {
                        this.viewportBounds = null;
                        this.targetPoint = null;
                        break;
                    }
                    this.viewportBounds = computeBounds(projection, x, y);
                    // computeBounds returns null when either corner cannot be converted, and the
                    // target point is then null.
                    this.targetPoint = this.viewportBounds != null ? this.viewportBounds.getCenter() : null;
                    break;
                default:
                    this.viewportBounds = computeBounds(projection, x, y);
                    this.targetPoint = this.viewportBounds != null ? this.viewportBounds.getCenter() : null;
                    break;
            }
            // The marker overlay gets the target point even when it is null.
            if (MapView.this.markerOverlay.isEnabled()) {
                MapView.this.markerOverlay.setPoint(this.targetPoint);
            }
        }

        public final RectF getViewBounds() {
            return viewRect;
        }

        public final MapProjection getProjection() {
            return projection;
        }

        public final GeoPoint getCenterPoint() {
            return centerCopy;
        }

        public final GeoPoint getTargetPoint() {
            return targetPoint;
        }

        /**
         * Stores the view corners as geo points and returns the box between them.
         */
        private BoundingBox computeBounds(MapProjection projection, float x, float y) {
            if (projection != null) {
                RectF rect = viewRect;
                MapView.this.topLeftPoint = projection.screenToGeo(rect.left + x, rect.top + y);
                MapView.this.bottomRightPoint = projection.screenToGeo(rect.right + x, rect.bottom + y);
                if (MapView.this.bottomRightPoint != null && MapView.this.topLeftPoint != null) {
                    // The box is built from the top-left latitude, the bottom-right longitude, the
                    // bottom-right latitude and the top-left longitude, in that order.
                    return new BoundingBox(MapView.this.topLeftPoint.getLatitude(),
                            MapView.this.bottomRightPoint.getLongitude(),
                            MapView.this.bottomRightPoint.getLatitude(),
                            MapView.this.topLeftPoint.getLongitude());
                }
            }
            return null;
        }

        public final float getScale() {
            return scale;
        }

        public final int getMapWidth() {
            return mapWidth;
        }

        public final int getMapHeight() {
            return mapHeight;
        }

        public final float getExactScrollX() {
            return exactScrollX;
        }

        public final float getExactScrollY() {
            return exactScrollY;
        }

        public final int getOffsetX() {
            return offsetX;
        }

        public final int getOffsetY() {
            return offsetY;
        }

        /**
         * False when this draw produced no bounds.
         */
        public final boolean contains(GeoPoint point) {
            return viewportBounds != null && viewportBounds.contains(point);
        }

        /**
         * Uses intersection, so a box that only partly overlaps the view counts.
         */
        public final boolean containsBox(BoundingBox box) {
            return viewportBounds != null && viewportBounds.intersects(box);
        }
    }

    /**
     * In onLayout the default gravity 8 places the child's bottom centre on the view centre.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * Point of the view that is placed at the anchor, 1 (top left)
         * to 9 (bottom right), row by row.
         */
        public int gravity = 8;

        /**
         * Horizontal offset from the anchor position.
         */
        public int xOffset;

        /**
         * Vertical offset from the anchor position.
         */
        public int yOffset;

        LocationProvider location = new GeoPoint(0.0, 0.0);

        /**
         * Only the superclass reads attrs, so gravity and the offsets keep their defaults.
         */
        public LayoutParams(final Context c, final AttributeSet attrs) {
            super(c, attrs);
        }
    }

}
