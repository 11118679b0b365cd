/*
 * Draws seven bars that grow in height from left to right. The bars up to the current level are
 * filled with the colour given to setSignal, and the rest are drawn in dark grey.
 */
package com.talratec.android.tracker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SignalBarView extends View
{
	private final Paint paint = new Paint();

	private int level = -1;
	private int color;


	public SignalBarView(final Context context)
	{
		super(context);
	}

	public SignalBarView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SignalBarView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	protected void onDraw (final Canvas canvas)
	{
		final int h = getMeasuredHeight();
		final int w = getMeasuredWidth();
		// Bar i is (i + 1) * chunk tall, so the last bar is about the full height.
		final int chunk = h / 7;
		// The division w / 7 is done on integers before the 20% is taken. Example: w = 140 gives
		// gap 4 and bar width (140 - 24) / 7 = 16.
		int gap = Math.round((w / 7) * 0.2f);

		if (gap < 2)
		{
			gap = 2;
		}

		final int width = (w - (gap * 6)) / 7;
		int l = 0;
		int r = width;
		int t = h - chunk;

		paint.setColor(Color.DKGRAY);

		for (int i = 0; i < 7; i++)
		{
			if (i <= level)
			{
				paint.setColor(this.color);
			}
			else
			{
				paint.setColor(Color.DKGRAY);
			}

			canvas.drawRect(l, t, r, h, paint);

			t -= chunk;
			l += width + gap;
			r += width + gap;
		}
	}

	@Override
	protected void onMeasure (final int widthMeasureSpec,
								 final int heightMeasureSpec)
	{
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
			MeasureSpec.getSize(heightMeasureSpec));
	}

	public final void setSignal(final int value, final int color)
	{
		// The level is stored zero-based, so a value of 3 colours bars 0 to 2. A value of 0 or
		// less colours none, as does the initial -1.
		this.level = value - 1;
		this.color = color;
		invalidate();
	}
}
