package com.galrazo.carclub.utils;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The pager of the full-screen picture gallery, one picture a page. */
public class ImgViewPager extends ViewPager {

	public ImgViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
