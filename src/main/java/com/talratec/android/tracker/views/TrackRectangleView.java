package com.talratec.android.tracker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a rectangle with a middle band and edge bands in their own colors.
 */
public class TrackRectangleView extends View
{
	private final Paint paint = new Paint();

	private int middleColor = Color.WHITE;
	private int edgeColor = Color.WHITE;

	/** Creates a new instance of the TrackRectangleView class. */
	public TrackRectangleView(final Context context)
	{
		super(context);
	}

	/** Creates a new instance of the TrackRectangleView class. */
	public TrackRectangleView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	/** Creates a new instance of the TrackRectangleView class. */
	public TrackRectangleView(final Context context,
								 final AttributeSet attrs,
								 final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw (final Canvas canvas)
	{
		final int height = getMeasuredHeight();
		final int width = getMeasuredWidth();
		// Each edge band is a quarter of the height; with height 100 they are 25 px and the middle
		// band 50 px.
		final int chunk = (height / 2) / 2;
		final int t1 = 0 + chunk;
		// t2 = height - chunk, so any remainder from the integer division goes to the middle band.
		final int t2 = 0 + (height - (chunk * 2)) + chunk;

		this.paint.setColor(this.edgeColor);
		canvas.drawRect(0, 0, width, t1, this.paint);

		this.paint.setColor(this.middleColor);
		canvas.drawRect(0, t1, width, t2, this.paint);

		this.paint.setColor(this.edgeColor);
		canvas.drawRect(0, t2, width, t2 + chunk, this.paint);
	}

	@Override
	protected void onMeasure (final int widthMeasureSpec,
								 final int heightMeasureSpec)
	{
		setMeasuredDimension(
			MeasureSpec.getSize(widthMeasureSpec),
			MeasureSpec.getSize(heightMeasureSpec));
	}

	/**
	 * The edge colour is used for both the top and bottom bands.
	 */
	public final void setColors(final int middleColor, final int edgeColor)
	{
		this.middleColor = middleColor;
		this.edgeColor = edgeColor;
		invalidate();
	}
}
