/*
 * Wraps ViewPager so that paging by touch can be switched off. While swipeEnabled is false, both
 * touch methods return false without calling ViewPager.
 */
package com.talratec.android.tracker.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager
{
	private boolean swipeEnabled = true;


	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return this.swipeEnabled && super.onTouchEvent(event);
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return this.swipeEnabled && super.onInterceptTouchEvent(event);
	}


	/**
	 * Nothing sets the flag back to true, so swiping stays off for the life of this instance.
	 */
	public final void disableSwipe()
	{
		this.swipeEnabled = false;
	}
}
