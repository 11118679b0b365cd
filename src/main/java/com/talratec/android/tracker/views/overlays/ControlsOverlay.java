/*
 * Draws and handles a column of three round map buttons at the right edge of the frame: zoom in on
 * top, a layers button in the middle and zoom out at the bottom. layout must run first, because it
 * sets bounds, the radius, the spacing and each button's drawing and touch rectangles, and draw
 * reads all of them. onTouchEvent records which button a finger went down on and acts only if it
 * is lifted inside that same button. Holding an enabled zoom button for longPressDelay starts a
 * continuous zoom animation instead of a single step. The compact variant, used in landscape on a
 * non-tablet, moves the circles up by half a radius and pins the column to the top of the frame.
 */
package com.talratec.android.tracker.views.overlays;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.activities.MapActivity;
import com.talratec.android.tracker.views.CompassControl;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

public final class ControlsOverlay extends MapOverlay {

    /**
     * Used by the cancel path and the long-press runnables; the release path instead uses the
     * parent passed to onTouchEvent.
     */
    private final MapView mapView;

    /**
     * Drawn centred in the middle button; both draw branches skip it when decoding returned null.
     */
    private final Bitmap layersIcon;
    private final Paint fillPaint;
    private final Paint bitmapPaint;
    private int padding;
    private int spacing;
    private float radius;
    private float strokeWidth;
    private int anchorX;
    private int anchorY;
    /**
     * -1 means no button is held, 1 is top (zoom in), 2 is bottom (zoom out) and 3 is middle
     * (layers). It is set on finger down and cleared on every up or cancel.
     */
    private int pressedButton;
    /**
     * Each button has a drawing rectangle and a larger touch rectangle that layout widens by
     * padding on some sides, so slightly missed taps still hit.
     */
    private RectF topHandleBounds;
    private RectF topTouchArea;
    private RectF bottomHandleBounds;
    private RectF bottomTouchArea;
    private RectF middleHandleBounds;
    private RectF middleTouchArea;
    /**
     * A disabled zoom button is painted grey, its long press is not scheduled, and its release
     * does not zoom.
     */
    private boolean topEnabled;
    private boolean bottomEnabled;
    /**
     * Starts false, and while it stays false draw paints nothing and onTouchEvent returns false
     * for every event.
     */
    private boolean visible;

    private final Handler handler;
    /**
     * Milliseconds passed to Handler.postDelayed before a held zoom button switches to continuous
     * zooming.
     */
    private final long longPressDelay = 2000;
    /**
     * Set by a long-press runnable so that the release which follows does not add one more zoom
     * step; it is reset on each finger down on an enabled zoom button.
     */
    private boolean suppressClick = false;
    /**
     * Both are refreshed on every layout call, and only their combination compactLayout &&
     * !fullScreen picks the compact geometry.
     */
    private boolean compactLayout = false;
    private boolean fullScreen = false;

    public ControlsOverlay(MapView mv) {
        fillPaint = new Paint();
        bitmapPaint = new Paint();
        handler = new Handler();
        padding = 0;
        spacing = 0;
        radius = 0;
        strokeWidth = 0;
        anchorX = 0;
        anchorY = 0;
        pressedButton = -1;
        topEnabled = false;
        bottomEnabled = false;
        visible = false;
        mapView = mv;
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        fillPaint.setAntiAlias(true);
        layersIcon = BitmapFactory.decodeResource(
                mv.getContext().getResources(),
                R.drawable.action_layers);
    }

    /**
     * Nothing is drawn until layout has assigned bounds. The pressed highlight is painted first so
     * that the buttons drawn over it leave only a band around the pressed one.
     */
    @Override protected void draw(Canvas canvas, MapView mv) {
        if (bounds == null || !visible) {
            return;
        }
        // The highlight radius is radius + strokeWidth, so with radius 48 and strokeWidth 12 a
        // ring 12 px wide shows around the held button.
        switch (pressedButton) {
            case 1: // top
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(0xaa33b5e5);
                fillPaint.setShader(null);
                //region Draw top
                if (compactLayout && !fullScreen) {
                    canvas.drawCircle(
                            topHandleBounds.left + radius,
                            topHandleBounds.top + radius / 2, radius + strokeWidth,
                            fillPaint);
                } else {
                    canvas.drawCircle(
                            topHandleBounds.left + radius,
                            topHandleBounds.top + radius, radius + strokeWidth,
                            fillPaint);
                }
                //endregion

                break;
            case 2: // bottom
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(0xaa33b5e5);
                fillPaint.setShader(null);
                if (compactLayout && !fullScreen){
                    canvas.drawCircle(
                            bottomHandleBounds.left + radius,
                            bottomHandleBounds.top + radius / 2, radius + strokeWidth,
                            fillPaint);
                } else {
                    canvas.drawCircle(
                            bottomHandleBounds.left + radius,
                            bottomHandleBounds.top + radius, radius + strokeWidth,
                            fillPaint);
                }
                break;
            case 3: // middle
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(0xaa33b5e5);
                fillPaint.setShader(null);
                if (compactLayout && !fullScreen) {
                    canvas.drawCircle(
                            middleHandleBounds.left + radius,
                            middleHandleBounds.top + radius / 2, radius + strokeWidth,
                            fillPaint);
                } else {
                    canvas.drawCircle(
                            middleHandleBounds.left + radius,
                            middleHandleBounds.top + radius, radius + strokeWidth,
                            fillPaint);
                }
                break;
        }
        //region Draw background
        if (compactLayout && !fullScreen) {
            fillPaint.setStyle(Paint.Style.FILL);
            // Enabled and disabled zoom buttons get different fills, while the middle button
            // always uses the enabled fill.
            if (topEnabled) {
                fillPaint.setColor(Color.parseColor("#aa34392b"));
            } else {
                fillPaint.setColor(0xaa555555);
            }
            canvas.drawCircle(
                    topHandleBounds.left + radius,
                    topHandleBounds.top + radius / 2, radius,
                    fillPaint);
            if (bottomEnabled) {
                fillPaint.setColor(Color.parseColor("#aa34392b"));
            } else {
                fillPaint.setColor(0xaa555555);
            }
            canvas.drawCircle(
                    bottomHandleBounds.left + radius,
                    bottomHandleBounds.top + radius / 2, radius,
                    fillPaint);
            fillPaint.setColor(Color.parseColor("#aa34392b"));
            canvas.drawCircle(
                    middleHandleBounds.left + radius,
                    middleHandleBounds.top + radius / 2, radius,
                    fillPaint);
            // The white outlines use a stroke of strokeWidth/2 on a radius shrunk by that same
            // amount, so each ring stays inside its filled circle.
            fillPaint.setShader(null);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.STROKE);
            fillPaint.setStrokeWidth(strokeWidth / 2);
            canvas.drawCircle(
                    topHandleBounds.left + radius,
                    topHandleBounds.top + radius / 2, radius - strokeWidth / 2,
                    fillPaint);
            canvas.drawCircle(
                    middleHandleBounds.left + radius,
                    middleHandleBounds.top + radius / 2, radius - strokeWidth / 2,
                    fillPaint);
            canvas.drawCircle(
                    bottomHandleBounds.left + radius,
                    bottomHandleBounds.top + radius / 2, radius - strokeWidth / 2,
                    fillPaint);
            // The icon is raised by radius/2 so that it stays centred on the shifted compact
            // circle.
            if (layersIcon != null) {
                canvas.drawBitmap(
                        layersIcon,
                        middleHandleBounds.centerX() - layersIcon.getWidth() / 2.0f,
                        middleHandleBounds.centerY() - layersIcon.getHeight() / 2.0f - radius / 2,
                        bitmapPaint);
            }
            // A full-width stroke for the zoom marks: a horizontal and a vertical line forming a
            // cross on the top button and one horizontal bar on the bottom one.
            fillPaint.setStrokeWidth(strokeWidth);
            canvas.drawLine(
                    topHandleBounds.left + spacing,
                    topHandleBounds.top + radius / 2,
                    topHandleBounds.right - spacing,
                    topHandleBounds.top + radius / 2,
                    fillPaint);
            // In compact mode the vertical stroke of the cross runs from the handle top down to
            // bottom - 2*spacing.
            canvas.drawLine(
                    topHandleBounds.left + radius,
                    topHandleBounds.top,
                    topHandleBounds.left + radius,
                    topHandleBounds.bottom - spacing * 2,
                    fillPaint);
            canvas.drawLine(
                    bottomHandleBounds.left + spacing,
                    bottomHandleBounds.top + radius / 2,
                    bottomHandleBounds.right - spacing,
                    bottomHandleBounds.top + radius / 2,
                    fillPaint);
        } else {
        // Standard branch, where each circle is centred inside its handle rectangle at top +
        // radius.
        fillPaint.setStyle(Paint.Style.FILL);
        if (topEnabled) {
            fillPaint.setColor(Color.parseColor("#aa34392b"));
        } else {
            fillPaint.setColor(0xaa555555);
        }
        canvas.drawCircle(
                topHandleBounds.left + radius,
                topHandleBounds.top + radius, radius,
                fillPaint);
        if (bottomEnabled) {
            fillPaint.setColor(Color.parseColor("#aa34392b"));
        } else {
            fillPaint.setColor(0xaa555555);
        }
        canvas.drawCircle(
                bottomHandleBounds.left + radius,
                bottomHandleBounds.top + radius, radius,
                fillPaint);
        fillPaint.setColor(Color.parseColor("#aa34392b"));
        canvas.drawCircle(
                middleHandleBounds.left + radius,
                middleHandleBounds.top + radius, radius,
                fillPaint);
        fillPaint.setShader(null);
        fillPaint.setColor(Color.WHITE);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(strokeWidth / 2);
        canvas.drawCircle(
                topHandleBounds.left + radius,
                topHandleBounds.top + radius, radius - strokeWidth / 2,
                fillPaint);
        canvas.drawCircle(
                middleHandleBounds.left + radius,
                middleHandleBounds.top + radius, radius - strokeWidth / 2,
                fillPaint);
        canvas.drawCircle(
                bottomHandleBounds.left + radius,
                bottomHandleBounds.top + radius, radius - strokeWidth / 2,
                fillPaint);
        if (layersIcon != null) {
            canvas.drawBitmap(
                    layersIcon,
                    middleHandleBounds.centerX() - layersIcon.getWidth() / 2.0f,
                    middleHandleBounds.centerY() - layersIcon.getHeight() / 2.0f,
                    bitmapPaint);
        }
        fillPaint.setStrokeWidth(strokeWidth);
        // A single Path holds both strokes of the cross, each inset by spacing from the handle
        // edges.
        Path path = new Path();
        path.moveTo(topHandleBounds.left + spacing, topHandleBounds.top + radius);
        path.lineTo(topHandleBounds.right - spacing, topHandleBounds.top + radius);
        path.moveTo(topHandleBounds.left + radius, topHandleBounds.top + spacing);
        path.lineTo(topHandleBounds.left + radius, topHandleBounds.bottom - spacing);
        canvas.drawPath(path, fillPaint);
        // A single horizontal bar across the bottom button.
        canvas.drawLine(
                bottomHandleBounds.left + spacing,
                bottomHandleBounds.top + radius,
                bottomHandleBounds.right - spacing,
                bottomHandleBounds.top + radius,
                fillPaint);
        }
        //endregion

    }

    /**
     * A button acts only if it was pressed on finger down and released inside its own touch area.
     * Returning true claims the event; false lets the map handle it.
     */
    @Override public boolean onTouchEvent(MotionEvent event, CompassControl parent) {
        if (!visible) {
            return false;
        }
        MapView mv = null;
        float x = 0.0F, y = 0.0F;
        switch (event.getAction()) {
            // The first touch area containing the point wins, in the order top, bottom, middle.
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                //region Handle top
                if (topTouchArea != null && topTouchArea.contains(x, y)) {
                    pressedButton = 1;
                    // Any earlier copy of the runnable is removed before posting, so only one long
                    // press is pending at a time.
                    if (topEnabled && handler != null && topLongPress != null) {
                        suppressClick = false;
                        handler.removeCallbacks(topLongPress);
                        handler.postDelayed(topLongPress, longPressDelay);
                    }
                    return true;
                }
                //endregion
                //region Handle bottom
                if (bottomTouchArea != null && bottomTouchArea.contains(x, y)) {
                    pressedButton = 2;
                    if (bottomEnabled && handler != null && bottomLongPress != null) {
                        suppressClick = false;
                        handler.removeCallbacks(bottomLongPress);
                        handler.postDelayed(bottomLongPress, longPressDelay);
                    }
                    return true;
                }
                //endregion
                //region Handle middle
                if (middleTouchArea != null && middleTouchArea.contains(x, y)) {
                    pressedButton = 3;
                    return true;
                }
                //endregion
                pressedButton = -1;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Moves are claimed for as long as a button is held, so the map does not pan under
                // the finger.
                return pressedButton != -1;
            // Drops both pending long presses and any running zoom animation, and reports whether
            // a button had claimed the gesture.
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(topLongPress);
                handler.removeCallbacks(bottomLongPress);
                mapView.stopZoomAnimation();
                boolean wasPressed = pressedButton != -1;
                pressedButton = -1;
                return wasPressed;
            case MotionEvent.ACTION_UP:
                x = event.getX();
                y = event.getY();
                // The zoom animation is stopped on every release, so a long-press zoom ends when
                // the finger lifts.
                mv = (MapView) parent;
                mv.stopZoomAnimation();
                // Cancels the long press for the held button so that a quick tap cannot start the
                // animation after the release.
                if (pressedButton == 1) {
                    handler.removeCallbacks(topLongPress);
                } else if (pressedButton == 2) {
                    handler.removeCallbacks(bottomLongPress);
                }
                //region Handle top
                if (topTouchArea != null && topTouchArea.contains(x, y)) {
                    // A release over the top button zooms in only if the press also began there;
                    // suppressClick blocks the step after a long press.
                    if (pressedButton == 1 && topEnabled) {
                        pressedButton = -1;
                        if (!suppressClick) {
                            mv.getMapController().zoomIn();
                        }
                        return true;
                    }
                    // Released over top after pressing a different button: the gesture is dropped
                    // and the event is not claimed.
                    pressedButton = -1;
                    return false;
                }
                //endregion
                //region Handle bottom
                if (bottomTouchArea != null && bottomTouchArea.contains(x, y)) {
                    if (pressedButton == 2 && bottomEnabled) {
                        pressedButton = -1;
                        if (!suppressClick) {
                            mv.getMapController().zoomOut();
                        }
                        return true;
                    }
                    pressedButton = -1;
                    return false;
                }
                //endregion
                //region Handle middle
                if (middleTouchArea != null && middleTouchArea.contains(x, y)) {
                    if (pressedButton == 3) {
                        pressedButton = -1;
                        // Returns to MapActivity with CLEAR_TOP and SINGLE_TOP and an extra
                        // telling it to show the map settings dialog.
                        Intent intent = new Intent(parent.getContext(), MapActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("showMapSettingsDialog", true);
                        parent.getContext().startActivity(intent);
                        return true;
                    }
                    pressedButton = -1;
                    return false;
                }
                //endregion
                pressedButton = -1;
                return false;
        }
        return false;
    }

    /**
     * Computes all geometry from ScreenMetrics. For example, with rowHeight 96 and tilePadding 8
     * you get radius 48, padding 8, spacing 12, width 112, height 384 and strokeWidth 12.
     */
    @Override public int[] layout(int frameLeft, int frameTop, int frameRight, int frameBottom,
                                  int offLeft, int offRight, int offTop, int offBottom) {
        ScreenMetrics screenMetrics = TRSWApplication.getUiHelper();
        compactLayout = screenMetrics.isLandscape();
        fullScreen = screenMetrics.isTablet();
        radius = screenMetrics.getRowHeight() / 2.0f;
        padding = (int) screenMetrics.getTilePadding();
        spacing = (int) (padding + padding / 2.0f);
        int width = (int) (2 * padding + radius * 2);
        // The column is four diameters tall: three buttons plus one diameter of spare space
        // between them.
        int height = (int) (radius * 2 * 4.0f);
        int leftTop;
        // Example, standard mode: frameTop 0 and frameBottom 1000 give leftTop = 500 - 192 = 308,
        // so bounds span y 308 to 692.
        if (compactLayout && !fullScreen) {
            leftTop = frameTop + offTop;
        } else {
            // Centres the column vertically, with frameTop used as the top coordinate. Compact
            // layout instead pins it at frameTop + offTop.
            leftTop = frameTop + (frameBottom - frameTop) / 2 - height / 2;
        }
        bounds = new RectF(
                frameRight - width,
                leftTop,
                frameRight,
                leftTop + height);

        // Handles are inset by padding on both sides, so each is 2*radius wide (left+8 to right-8
        // gives 96 px).
        float l = (int) (bounds.left + padding);
        float t;
        float w;
        float h;
        if (compactLayout && !fullScreen) {
            // The compact top handle starts below the column top by spacing plus the quad spacing.
            t = (int) bounds.top + spacing + screenMetrics.getQuadSpacing();
            w = (int) (bounds.right - padding);
            h = t + radius * 2;
            topHandleBounds = new RectF(l, t, w, h);
            // Its touch area is not extended downward, unlike the standard case.
            topTouchArea = new RectF(
                l - padding,
                t - padding,
                w + padding,
                h);
        } else {
            // Example: the standard top handle spans y 308 to 404.
            t = (int) bounds.top;
            w = (int) (bounds.right - padding);
            h = t + radius * 2;
            topHandleBounds = new RectF(l, t, w, h);
            topTouchArea = new RectF(
                l - padding,
                t - padding,
                w + padding,
                h + padding);
        }
        // The bottom handle is measured upward from bounds.bottom.
        t = (int) bounds.bottom;
        if (compactLayout && !fullScreen) {
            // Example, compact mode with bounds.bottom 424: h = 424 - 96 - 24 = 304, and the touch
            // area's bottom is 424 + 16 - 96 = 344.
            h = t - 2 * radius - spacing * 2;
            bottomHandleBounds = new RectF(l, h, w, t);
            bottomTouchArea = new RectF(
                    l - padding,
                    h - padding,
                    w + padding,
                    t + padding * 2 - radius * 2);
        } else {
            // Example, standard mode: the bottom handle spans y 596 to 692, and its touch area
            // spans 588 to 700.
            h = t - 2 * radius;
            bottomHandleBounds = new RectF(l, h, w, t);
            bottomTouchArea = new RectF(
                    l - padding,
                    h - padding,
                    w + padding,
                    t + padding);
        }
        // The middle handle is centred on the column. Example: a centre of 500 gives a standard
        // span of 452 to 548.
        t = bounds.centerY();
        h = t + radius;
        if (compactLayout && !fullScreen) {
            // In compact mode only the top edge moves up by the quad spacing, which makes the
            // middle handle that much taller.
            t = t - radius - screenMetrics.getQuadSpacing();
            middleHandleBounds = new RectF(l, t, w, h);
            middleTouchArea = new RectF(
                l - padding,
                t - padding,
                w + padding,
                h);
        } else {
            t = t - radius;
            middleHandleBounds = new RectF(l, t, w, h);
            middleTouchArea = new RectF(
                    l - padding,
                    t - padding,
                    w + padding,
                    h + padding);
        }
        // Derived after the radius; draw uses it for the highlight ring, the outline and the zoom
        // marks.
        strokeWidth = radius / 4;
        // No array is returned; the results are stored in this overlay's fields.
        return null;
    }

    public void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    /**
     * Only stores the flag; the new colour and click behaviour apply from the next draw or touch.
     */
    public void setTopEnabled(boolean topEnabled) {
        this.topEnabled = topEnabled;
    }

    public void setBottomEnabled(boolean bottomEnabled) {
        this.bottomEnabled = bottomEnabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    //region Long press handlers
    private final Runnable topLongPress = new Runnable() {
        // Runs after longPressDelay if the top button is still held, and marks the press so the
        // release does not also zoom one step.
        @Override public void run() {
            suppressClick = true;
            mapView.startZoomInAnimation();
        }
    };
    /**
     * Counterpart for the bottom button, starting a continuous zoom out.
     */
    private final Runnable bottomLongPress = new Runnable() {
        @Override public void run() {
            suppressClick = true;
            mapView.startZoomOutAnimation();
        }
    };
    //endregion
}
