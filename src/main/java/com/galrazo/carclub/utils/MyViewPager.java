package com.galrazo.carclub.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The banner's pager: a ViewPager whose swiping by hand can be switched off (setScanScroll(false)),
 * as the banner does when it holds a single page.
 */
public class MyViewPager extends ViewPager {

	private boolean scanScroll = true;

	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** true: normal paging; false: touches do not move the pages. */
	public void setScanScroll(boolean scanScroll) {
		this.scanScroll = scanScroll;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scanScroll && super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return scanScroll && super.onTouchEvent(event);
	}
}
