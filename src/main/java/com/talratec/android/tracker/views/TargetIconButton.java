package com.talratec.android.tracker.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader.TileMode;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.views.utils.ScreenMetrics;

/**
 * An image button which draws a target icon.
 *
 */
public class TargetIconButton extends AppCompatImageButton
{
	/**
	 * One Paint is shared by every draw step, so shadow, alpha, style and shader must each be set
	 * before use.
	 */
	private Paint paint = new Paint();
	private int fillColor = 0;
	private int strokeColor = 0;
	private float scale = 1.0f;
	private float shadowRadius = 0;
	private float strokeWidth = 0;
	private float radius = 0;
	private Path fillPath = null;
	private Path strokePath = null;
	private Bitmap icon = null;
	private int mode = -1;
	private boolean enabled = true;


	/** Creates a new instance of the TargetIconButton class. */
	public TargetIconButton(final Context context)
	{
		super(context);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	/** Creates a new instance of the TargetIconButton class. */
	public TargetIconButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}

	/** Creates a new instance of the TargetIconButton class. */
	public TargetIconButton(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
		paint.setAntiAlias(true);
		paint.setDither(true);
	}


	/** Measures the view and its content to determine the measured width and the
		measured height. */
	@Override
	protected void onMeasure (final int widthMeasureSpec,
								 final int heightMeasureSpec)
	{
		// Default size is 64 px times scale; scale is set below, so the first measure uses 1.0 and
		// later ones use the density.
		setMeasuredDimension(
			measureSize(widthMeasureSpec, (int) (64.0f * scale)),
			measureSize(heightMeasureSpec, (int) (64.0f * scale)));

		final ScreenMetrics metrics = TRSWApplication.getUiHelper();

		scale = metrics.getDensity();
		shadowRadius = metrics.getTinyGap();
		strokeWidth = metrics.getTinyPadding();
		radius = metrics.getLargeSpacing() / 2.0f;

		// Paths are built in view coordinates, with the origin at the view's top-left corner,
		// so they do not depend on layout.
		fillPath = new Path();
		// The fill is a corner triangle with legs of twice shadowRadius; the stroke is the band
		// beyond it, out to three times shadowRadius.
		fillPath.moveTo(0, 0);
		fillPath.lineTo(2 * shadowRadius,
			0);
		fillPath.lineTo(0,
			2 * shadowRadius);
		fillPath.close();

		strokePath = new Path();
		strokePath.moveTo(2 * shadowRadius,
			0);
		strokePath.lineTo(2 * shadowRadius + shadowRadius,
			0);
		strokePath.lineTo(0,
			2 * shadowRadius + shadowRadius);
		strokePath.lineTo(0,
			2 * shadowRadius);
		strokePath.close();
	}


	/**
	 * EXACTLY takes the spec size, AT_MOST caps the default at it, and UNSPECIFIED uses the
	 * default.
	 */
	private static int measureSize(final int measureSpec, final int defaultSize)
	{
		final int specSize = MeasureSpec.getSize(measureSpec);
		final int specMode = MeasureSpec.getMode(measureSpec);
		int size = 0;

		switch (specMode)
		{
			case MeasureSpec.EXACTLY:
			{
				size = specSize;
				break;
			}

			case MeasureSpec.AT_MOST:
			{
				size = Math.min(specSize, defaultSize);
				break;
			}

			default:
			{
				size = defaultSize;
				break;
			}
		}

		return size;
	}

	/** Draws the target icon on top of the button. */
	@Override
	public void draw(final Canvas canvas)
	{
		super.draw(canvas);
		// The centre is taken in view coordinates, matching the paths built in onMeasure.
		final int x = getWidth() / 2;
		final int y = getHeight() / 2;

		// Modes 100 and 200 draw only the icon, which must not be null for them.
		if ((mode == 100) || (mode == 200))
		{
			paint.setAlpha(0xff);

			if (!enabled)
			{
				// Setting alpha after setColor dims each part to 0x44 when disabled; setColor
				// resets alpha, so this repeats after every colour change.
				paint.setAlpha(0x44);
			}

			canvas.drawBitmap(icon, x - (icon.getWidth() / 2.0f),
				y - (icon.getHeight() / 2.0f), paint);
			return;
		}

		paint.setShadowLayer(shadowRadius, 0, 0, Color.WHITE);

		paint.setStyle(Style.FILL);
		paint.setColor(fillColor);

		if (!enabled)
		{
			paint.setAlpha(0x44);
		}

		canvas.drawPath(fillPath, paint);

		paint.setColor(strokeColor);

		if (!enabled)
		{
			paint.setAlpha(0x44);
		}

		paint.setStrokeWidth(strokeWidth);
		canvas.drawPath(strokePath, paint);

		// The shadow is cleared so the glow and the circles are drawn without it.
		paint.setShadowLayer(0, 0, 0, Color.WHITE);

		paint.setStyle(Style.FILL);
		paint.setColor(Color.WHITE);

		if (!enabled)
		{
			paint.setAlpha(0x44);
		}

		// A glow fading from white to transparent, twice the radius of the disc.
		RadialGradient gradient = new RadialGradient(x, y, radius * 2.0f,
			Color.WHITE, 0x00ffffff, TileMode.CLAMP);

		paint.setShader(gradient);
		paint.setColor(Color.WHITE);

		if (!enabled)
		{
			paint.setAlpha(0x44);
		}

		canvas.drawCircle(x, y, radius * 2.0f, paint);

		// The shader is cleared or it would override the fill colour below.
		paint.setShader(null);

		if (icon == null)
		{
			paint.setStyle(Style.FILL);
			paint.setColor(fillColor);

			if (!enabled)
			{
				paint.setAlpha(0x44);
			}

			canvas.drawCircle(x, y, radius, paint);

			paint.setStrokeWidth(strokeWidth);
			paint.setStyle(Style.STROKE);
			paint.setColor(strokeColor);

			if (!enabled)
			{
				paint.setAlpha(0x44);
			}

			canvas.drawCircle(x, y, radius - (strokeWidth / 2.0f), paint);

		}
		else
		{
			canvas.drawBitmap(icon, x - (icon.getWidth() / 2.0f),
				y - (icon.getHeight() / 2.0f), paint);
		}
	}

	/** Sets the colors, mode, icon and enabled state of the view. */
	public final void configure(final int fillColor, final int strokeColor,
									final int mode, final Bitmap icon,
									final boolean enabled)
	{
		// Values take effect on the next draw; no redraw is requested here.
		this.mode = mode;
		this.fillColor = fillColor;
		this.strokeColor = strokeColor;
		this.icon = icon;
		this.enabled = enabled;
	}
}
