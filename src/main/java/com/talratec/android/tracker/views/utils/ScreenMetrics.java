package com.talratec.android.tracker.views.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * Computes and caches screen dimensions, density and density-scaled sizes.
 */
public final class ScreenMetrics {
    private int mode = 0;
    private float density;
    private float hairline;
    private int touchSizePx;
    private float tinyGap, smallDivider;
    /**
     * Kept so orientation checks read the live display size rather than the cached width and
     * height.
     */
    private Display display;
    private float mediumMargin, bodyMargin, largeMargin, extraLargeMargin;

    // DPI-based metrics
    private float largeSpacing;
    private float tinyPadding;
    private float touchTarget;
    private float thinSpacing;
    private float mediumPadding;
    private float smallGap;
    private float minorPadding;
    private float quadSpacing;
    private float tilePadding;
    private float iconSpacing;
    private float rowHeight;
    private float sheetPeek;

    private int textureSize;
    /**
     * Captured once in computeMetrics and only refreshed by calling it again, e.g. after rotation.
     */
    private int screenWidth, screenHeight, rotation;
    private boolean largeScreen = false;
    private float densityScale;

    /**
     * Constructs ScreenMetrics for the given context.
     * @param context context used to read the display
     */
    public ScreenMetrics(Context context) {
        computeMetrics(context);
    }

    /**
     * Gets large spacing (20dp equivalent).
     * @return large spacing in pixels
     */
    public final float getLargeSpacing() {
        return largeSpacing;
    }

    /**
     * Gets tiny padding (2dp equivalent).
     * @return tiny padding in pixels
     */
    public final float getTinyPadding() {
        return tinyPadding;
    }

    /**
     * Gets minimum touch target size (48dp equivalent).
     * @return touch target size in pixels
     */
    public final float getTouchTarget() {
        return touchTarget;
    }

    /**
     * Gets hairline thickness (1dp equivalent).
     * @return hairline thickness in pixels
     */
    public final float getHairline() {
        return hairline;
    }

    /**
     * Gets thin spacing (3dp equivalent).
     * @return thin spacing in pixels
     */
    public final float getThinSpacing() {
        return thinSpacing;
    }

    /**
     * Gets minor padding (2dp equivalent).
     * @return minor padding in pixels
     */
    public final float getMinorPadding() {
        return minorPadding;
    }

    /**
     * Gets quad spacing (4dp equivalent).
     * @return quad spacing in pixels
     */
    public final float getQuadSpacing() {
        return quadSpacing;
    }

    /**
     * Gets tile padding (8dp equivalent).
     * @return tile padding in pixels
     */
    public final float getTilePadding() {
        return tilePadding;
    }

    /**
     * Gets icon spacing (16dp equivalent).
     * @return icon spacing in pixels
     */
    public final float getIconSpacing() {
        return iconSpacing;
    }

    /**
     * Gets row height (48dp equivalent).
     * @return row height in pixels
     */
    public final float getRowHeight() { return rowHeight; }

    /**
     * Gets medium margin (12dp equivalent).
     * @return medium margin in pixels
     */
    public final float getMediumMargin() { return mediumMargin; }

    /**
     * Gets body margin (14dp equivalent).
     * @return body margin in pixels
     */
    public final float getBodyMargin() { return bodyMargin; }

    /**
     * Gets large margin (16dp equivalent).
     * @return large margin in pixels
     */
    public final float getLargeMargin() { return largeMargin; }

    /**
     * Gets extra large margin (18dp equivalent).
     * @return extra large margin in pixels
     */
    public final float getExtraLargeMargin() { return extraLargeMargin; }
    /**
     * Computes all screen metrics for the device.
     */
    public final void computeMetrics(Context context) {
        WindowManager wm =
                (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        rotation = display.getRotation();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;

        // DPI-based sizes (converted from dp)
        largeSpacing = density * 20f;
        tinyPadding = density * 2f;
        touchTarget = density * 48f;
        hairline = density * 1f;
        thinSpacing = density * 3f;
        mediumPadding = density * 10f;
        smallGap = density * 5f;
        minorPadding = density * 2f;
        quadSpacing = density * 4f;
        tilePadding = density * 8f;
        iconSpacing = density * 16f;

        // Texture size based on density
        textureSize = pickTextureSize();

        rowHeight = density * 48f;
        sheetPeek = density * 24f;
        mediumMargin = density * 12f;
        bodyMargin = density * 14f;
        largeMargin = density * 16f;
        extraLargeMargin = density * 18f;
        // Truncated, so density 1.33 gives 63 pixels rather than 63.84.
        touchSizePx = (int) (density * 48f);

        tinyGap = density * 5.0f;
        smallDivider= 2 * density;  

        // Rounds density down to a bucket: 2.625 gives 2.0 and 1.33 gives 1.0; a negative density
        // leaves the previous value.
        if (density >= 4.0) {
            densityScale = 4.0f;
        } else if (density >= 3.0
                    && density < 4.0) {
            densityScale = 3.0f;
        } else if (density >= 2.0
                    && density < 3.0) {
            densityScale = 2.0f;
        } else if (density >= 1.5
                    && density < 2.0) {
            densityScale = 1.5f;
        } else if (density >= 0.0
                    && density < 1.5) {
            densityScale = 1f;
        }
        // Physical inches from pixels over dots per inch; 1080 by 1920 at 420 dpi is about 2.6 by
        // 4.6, a 5.2 inch diagonal, not large.
        float yInches = metrics.heightPixels / metrics.ydpi;
        float xInches = metrics.widthPixels / metrics.xdpi;
        double diagonalInches = Math.sqrt(
                xInches * xInches + yInches * yInches);
        largeScreen = diagonalInches >= 6.5;
    }

    /**
     * Checks if device is in landscape orientation.
     */
    public final boolean isLandscape() {
        // A square display counts as portrait.
        return display.getWidth() > display.getHeight();
    }

    /**
     * Picks a texture size based on density.
     * @return texture size in pixels
     */
    private int pickTextureSize() {
        // Density 1.5 gives 256, 2.0 gives 384, and 2.25 or above gives 512.
        if (density < 1.6) {
            return 256;
        } else if (density < 2.25) {
            return 384;
        } else {
            return 512;
        }
    }

    /**
     * Calculates the column width; every screen size and orientation
     * currently gets the same 48dp width.
     *
     * @return column width in pixels
     */
    public final int getColumnWidth() {
        // Every branch yields touchSizePx, so orientation and width currently make no difference.
        int columnWidth;

        if (isLandscape()) {
            // Landscape orientation
            if (screenWidth < density * 480) {
                columnWidth = touchSizePx;
            } else {
                columnWidth = touchSizePx;
            }
        } else {
            // Portrait orientation
            if (screenWidth <= density * 480) {
                columnWidth = touchSizePx;
            } else if (screenWidth == 800 && density > 1.3 && density < 1.4) {
                columnWidth = touchSizePx;
            } else {
                columnWidth = touchSizePx;
            }
        }
        return columnWidth;
    }  

    /**
     * Gets bottom sheet peek height.
     * @return peek height in pixels (touch target + sheet peek)
     */
    public final int getPeekHeight() {
        // At density 2.0 this is 96 + 48 = 144 pixels; sheetPeek is truncated before adding.
        return (touchSizePx + (int) sheetPeek);
    }

    /**
     * Gets tiny gap (5dp equivalent).
     * @return tiny gap in pixels
     */
    public final float getTinyGap() {
        return tinyGap;
    }

    /**
     * Gets small divider (2dp equivalent).
     * @return small divider in pixels
     */
    public final float getSmallDivider() { return smallDivider; }

    /**
     * Gets the display density.
     * @return display density as reported by the display metrics
     */
    public final float getDensity() { return density; }

    /**
     * Sizes of the target markers drawn on the map (TargetOverlay), in pixels.
     */
    public final float getStrokeWidth() { return density * 2f; }

    public final float getOutlineWidth() { return density * 1f; }

    public final float getMarkerSize() { return density * 20f; }

    public final float getIconSize() { return density * 32f; }

    public final float getLabelTextSize() { return density * 14f; }

    /**
     * Gets medium padding (10dp equivalent).
     * @return medium padding in pixels
     */
    public final float getMediumPadding() { return mediumPadding; }

    /**
     * Gets small gap (5dp equivalent).
     * @return small gap in pixels
     */
    public final float getSmallGap() { return smallGap; }

    /**
     * Checks if device has high density display (2x or higher).
     * @return true if density scale >= 2.0
     */
    public final boolean isHighDensity() {
        // Uses the bucketed scale, so density 1.9 is not high density.
        return densityScale >= 2.0;
    }

    /**
     * Gets texture size for device density.
     * @return texture size (256, 384, or 512 pixels)
     */
    public final int getTextureSize() {
        return textureSize;
    }

    /**
     * Checks if the screen is tablet-sized (at least 600dp on one side and 700dp wide).
     * @return true if tablet
     */

    public final boolean isTablet() {
        // Compares raw pixels against dp times density; 1200 by 1920 at density 2.0 passes, being
        // 600dp and also wider than 700dp is false here, so it fails.
        return ((screenWidth >= density * 600) ||
               (screenHeight >= density * 600))
               && screenWidth >= density * 700;
    }

    /**
     * Gets current display orientation.
     * @return the display's orientation, or 0 when no display is known
     */
    public final int getOrientation() {
        if (display != null) {
            // Returns the rotation as a Surface.ROTATION value.
            return display.getOrientation();
        }
        return 0;
    }

    /**
     * Gets density scale factor (normalized 1x, 1.5x, 2x, 3x, 4x).
     * @return density scale multiplier
     */
    public final float getDensityScale() {
        return densityScale;
    }

    /**
     * Checks if the screen diagonal is at least 6.5 inches.
     * @return true if large screen
     */
    public final boolean isLargeScreen() { return largeScreen; }
}
