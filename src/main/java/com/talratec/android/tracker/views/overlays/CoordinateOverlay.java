/*
 * Shows a point's coordinate as centred white text on a translucent black bar that spans the map's
 * width near the bottom. layout must run before draw, because it sets bounds, text size and
 * padding from the screen metrics, and draw does nothing while bounds is null. The coordinate
 * system is read from the stored preferences on every draw, so a changed setting shows on the next
 * redraw. setPoint supplies the point, and no text is drawn until it is non-null.
 */
package com.talratec.android.tracker.views.overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.RectF;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.utils.CoordinateConverter;
import com.talratec.android.tracker.utils.GeoPoint;
import com.talratec.android.tracker.views.MapView;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

public final class CoordinateOverlay extends MapOverlay {
  private final SharedPreferences preferences;
  private final Paint paint = new Paint();
  private float padding, textSize = 0;
  private GeoPoint point = null;

  public CoordinateOverlay(Context context) {
    this.preferences = context.getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
    this.paint.setAntiAlias(true);
    // The overlay starts disabled, so OverlayList skips it in both draw and layout until it is
    // enabled.
    setEnabled(false);
  }

  @Override
  protected final void draw(Canvas canvas, MapView mapView) {
    draw(canvas);
  }

  @Override
  protected final void draw(Canvas canvas) {
    if (bounds == null) {
      return;
    }
    this.paint.setColor(Color.BLACK);
    this.paint.setAlpha(170);
    canvas.drawRect(this.bounds, this.paint);
    this.paint.setAlpha(255);
    this.paint.setColor(Color.WHITE);
    this.paint.setTextAlign(Align.CENTER);
    this.paint.setTextSize(this.textSize);
    if(this.point != null) {
      // The setting is stored as a string, and "1" is used when it is absent; a stored value that
      // is not an integer makes parseInt throw.
      int coordinateSystem = Integer.parseInt(preferences.getString("coordinateSystemPref", "1"));
      String coordinate = "-";
      // An invalid point is shown as "-" instead of being formatted.
      if(this.point.isValid()) {
        coordinate = CoordinateConverter.formatCoordinate(this.point, coordinateSystem);
      }
      // If formatCoordinate returns null, only the empty bar is drawn.
      if(coordinate != null) {
        canvas.drawText(coordinate, this.bounds.left + (this.bounds.width() / 2f),
            this.bounds.bottom - this.padding, this.paint);
      }
    }
  }

  @Override
  public final int[] layout(int l, int t, int r, int b, int offLeft, int offRight,
        int offTop, int offBottom) {
    ScreenMetrics metrics = TRSWApplication.getUiHelper();
    int width = r - l, height = b - t;
    int offsetY;
    int textH;

    this.padding = metrics.getQuadSpacing();
    this.textSize = metrics.getLargeMargin();
    // For example, textSize 24 and padding 8 give a bar 40 px high, so with height 800 and
    // offBottom 100 the bar runs from y 660 to 700.
    textH = (int)(this.textSize + (this.padding * 2.0f));

    // The bar's bottom edge sits offBottom above the view bottom.
    offsetY = height - offBottom;
    this.bounds = new RectF(0, offsetY - textH, width, offsetY);
    // The bar height is returned as the bottom offset, so overlays laid out after this one are
    // placed above the bar.
    return new int[] { (int)this.bounds.height(), 0, 0, 0 };
  }

  public final void setPoint(GeoPoint point) { this.point = point; }
}
