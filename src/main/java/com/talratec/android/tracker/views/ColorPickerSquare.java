package com.talratec.android.tracker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Saturation/brightness square of the colour picker for one hue: saturation grows from 0 at the
 * left edge to 1 at the right edge, brightness falls from 1 at the top edge to 0 at the bottom
 * edge, as ColorPickerDialogFragment reads the touch position.
 */
public class ColorPickerSquare extends View {

  private final Paint paint = new Paint();
  private final float[] color = new float[] { 0.f, 1.f, 1.f };

  public ColorPickerSquare(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Sets the hue (0..360) drawn by the square and redraws it.
   */
  public void setHue(final float hue) {
    color[0] = hue;
    invalidate();
  }

  @Override
  protected void onDraw(final Canvas canvas) {
    super.onDraw(canvas);
    final int width = getMeasuredWidth();
    final int height = getMeasuredHeight();
    if (width <= 0 || height <= 0) {
      return;
    }
    // white to black from top to bottom, multiplied with white to the full hue from left to right
    final Shader value = new LinearGradient(0.f, 0.f, 0.f, height, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
    final Shader saturation = new LinearGradient(0.f, 0.f, width, 0.f, Color.WHITE, Color.HSVToColor(color), Shader.TileMode.CLAMP);
    paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
    canvas.drawRect(0.f, 0.f, width, height, paint);
  }
}
