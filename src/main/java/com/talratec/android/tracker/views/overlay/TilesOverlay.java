/*
 * Paints the map's tile layer: draw hands the pan-shifted view bounds to a TileRenderer, whose
 * drawTile callback fetches each tile's drawable from the MapTileManager. A missing tile is drawn
 * with a placeholder built once in the constructor, with a grid, logo and border, plus a message
 * chosen by the tile's state. The pan offsets stored by draw are read back in drawTileLabel to
 * shift each tile rect into view coordinates, so draw must set them before the renderer calls
 * back.
 */
package com.talratec.android.tracker.views.overlay;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.map.MapConstants;
import com.talratec.android.tracker.map.MapProjection;
import com.talratec.android.tracker.map.MapTileManager;
import com.talratec.android.tracker.map.draw.TileRenderer;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.MapView;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TilesOverlay extends MapOverlay implements MapConstants {

    private final Logger logger = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("TilesOverlay") : null;
    private final Rect tileRect = new Rect();
    private final RectF tileBounds = new RectF();
    private BitmapDrawable emptyTileDrawable = null;
    private final int tileBackgroundColor = Color.rgb(216, 208, 208);
    private final int gridColor = Color.rgb(200, 192, 192);
    private int panX = 0;
    private int panY = 0;
    private final Paint textPaint = new Paint();
    /**
     * Vertical offset of message text below the tile center; stays 0 when no logo bitmap was
     * decoded.
     */
    private int textOffsetY = 0;
    private int textSize = 0;
    /**
     * 80% of the tile size; messages measuring wider than this are split at a space into two
     * lines.
     */
    private int maxTextWidth = 0;
    private final MapTileManager tileManager;
    /**
     * Maps tile state codes to messages; key 6 is an empty string, so that state draws no visible
     * text, and codes without a key draw none.
     */
    private final Hashtable<Integer, String> messages = new Hashtable<Integer, String>();
    private final TileRenderer tileDrawer = new TileRenderer() {
        @Override
        public final void drawTile(Canvas canvas, int x, int y, int tileX, int tileY) {
            // getScaleId serves as the tile's pixel size: window slot x spans x*tileSize to
            // (x+1)*tileSize, so x=2 with size 256 covers 512 to 768.
            final int tileSize = tileManager.getScaleId();
            final Drawable drawable = tileManager.getTileDrawable(tileX + x, tileY + y);

            // -1 has no message, so a loaded tile gets no text.
            int tileStatus = -1;

            Drawable d = drawable;

            if (d == null) {
                tileStatus = tileManager.getTileState(tileX + x, tileY + y);
                d = emptyTileDrawable;
            }

            // If the placeholder failed to build and the tile is missing, the slot is left
            // unpainted.
            if (d != null) {
                // tileRect is a shared field that drawTileLabel shifts by the pan offset, so it is
                // set fresh for every tile.
                tileRect.set(x * tileSize, y * tileSize, x * tileSize + tileSize, y * tileSize + tileSize);
                drawTileLabel(canvas, d, tileRect, tileStatus);
            }
        }
    };

    public TilesOverlay(MapTileManager tileManager, Context context) {

        this.tileManager = tileManager;
        this.textPaint.setAntiAlias(true);

        this.textSize = (int)TRSWApplication.getUiHelper().getMediumMargin();

        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setColor(0xff555555);
        messages.put(1, context.getString(R.string.progress_loading));
        messages.put(2, context.getString(R.string.progress_downloading));
        messages.put(3, context.getString(R.string.error_map_download_disabled));
        messages.put(4, context.getString(R.string.error_connection_failed));
        messages.put(5, context.getString(R.string.error_map_layer_change));
        messages.put(6, "");
        messages.put(7, context.getString(R.string.error_license_expired));
        messages.put(8, context.getString(R.string.error_out_of_tiles));
        messages.put(9, context.getString(R.string.error_map_server_not_found));
        messages.put(10, context.getString(R.string.error_map_service_unavailable));
        messages.put(11, context.getString(R.string.error_license_map_pro_expired));

        final Resources res = context.getResources();

        final Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.logo_map);

        try {
            // Creates an empty tile drawable with grid (instead of image), a logo and a border
            final int size = this.tileManager.getScaleId();
            final double emptyTileScale = 0.8; // 80%
            this.maxTextWidth = (int)(size * emptyTileScale);
            final Bitmap emptyTileBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Logo scale relative to the bitmap's original density
            final double densityScale = maxTextWidth / (double) emptyTileBitmap.getDensity();
            emptyTileBitmap.setDensity(this.maxTextWidth);
            final Canvas canvas = new Canvas(emptyTileBitmap);
            final Paint paint = new Paint();

            canvas.drawColor(tileBackgroundColor);
            paint.setColor(gridColor);
            paint.setStrokeWidth(0);
            paint.setAntiAlias(true);

            // Grid lines every size/16 pixels, e.g. every 16 for 256. size must be at least 16,
            // since a smaller size gives a step of 0 and the loop never advances.
            for (int i = 0; i < size; i += size / 16) {
                canvas.drawLine(0, i, size, i, paint);
                canvas.drawLine(i, 0, i, size, paint);
            }

            if (logo != null) {
                // Half the logo's dimensions scaled by densityScale, subtracted from the center to
                // place the logo around it; messages are then drawn textOffsetY below center,
                // under the logo.
                final int logoWidth = (int) ((logo.getWidth() / 2) * densityScale);
                final int logoHeight = (int) ((logo.getHeight() / 2) * densityScale);
                canvas.drawBitmap(logo, (size / 2) - logoWidth, (size / 2) - logoHeight, paint);
                this.textOffsetY = logoHeight + this.textSize;
            }

            paint.setStrokeWidth(2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, size, size, paint);
            this.emptyTileDrawable = new BitmapDrawable(emptyTileBitmap);
        } catch (final OutOfMemoryError e) {
            System.gc();
        }
    }

    @Override
    protected final void draw(Canvas canvas, MapView.MapSnapshot snapshot, MapProjection projection, GeoPoint unused, GeoPoint geoPoint2, int panX, int panY) {
        this.panX = panX;
        this.panY = panY;

        tileBounds.set(snapshot.getViewBounds());
        // The renderer works in map coordinates, so the view bounds are shifted by the pan; the
        // shift is undone afterwards so tileBounds holds view bounds again.
        tileBounds.offset(this.panX, this.panY);

        this.tileDrawer.drawTiles(canvas, this.tileBounds, projection, snapshot.getMapWidth(), snapshot.getMapHeight());

        this.tileBounds.offset(-this.panX, -this.panY);
    }

    private void drawTileLabel(Canvas canvas, Drawable drawable, Rect rect, int messageKey) {
        try {
            // Converts the map-space tile rect to view space; this changes the caller's rect.
            rect.offset(-this.panX, -this.panY);

            drawable.setBounds(rect);
            drawable.draw(canvas);

            final String message = messages.get(messageKey);

            if (message == null) {
                return;
            }

            // Only the first space splits: a too-wide "a b c" draws "a", then "b c" one font
            // spacing lower. A wide message without spaces still draws on one line.
            if (textPaint.measureText(message, 0, message.length()) > this.maxTextWidth) {
                final int spaceIndex = message.indexOf(" ");
                if (spaceIndex != -1) {
                    canvas.drawText(message.substring(0, spaceIndex), rect.centerX(), rect.centerY() + this.textOffsetY, this.textPaint);
                    canvas.drawText(message.substring(spaceIndex + 1, message.length()), rect.centerX(), rect.centerY() + this.textOffsetY + this.textPaint.getFontSpacing(), this.textPaint);
                } else {
                    canvas.drawText(message, rect.centerX(), rect.centerY() + this.textOffsetY, this.textPaint);
                }
            } else {
                canvas.drawText(message, rect.centerX(), rect.centerY() + this.textOffsetY, this.textPaint);
            }
        } catch (RuntimeException e) {
            if (TrackerConstants.loggingEnabled) {
                logger.debug("onTileReadyToDraw() RuntimeException " + drawable.toString());
            }

            // On a runtime failure the drawable is handed back to the tile manager and the
            // exception is not rethrown.
            this.tileManager.recycleDrawable(drawable);
            e.printStackTrace();
        }
    }
}
