package com.galrazo.carclub.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Pages of a banner: one picture per real item, plus one extra page at each end for wrap-around
 * (page 0 shows the last item, page realCount + 1 the first). The listener puts the picture of
 * the real item into each page's ImageView.
 */
public class ImagePageAdapter extends PagerAdapter {

	/** Fills a page's ImageView with the picture of the real item at position. */
	public interface ImagePageAdapterListener {
		void dispalyImage(ImageView banner, int position);
	}

	private final Context context;
	private final int realCount;
	private ImagePageAdapterListener listener;

	public ImagePageAdapter(Context context, int realCount) {
		this.context = context;
		this.realCount = realCount;
	}

	public void addImagePageAdapterListener(ImagePageAdapterListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return realCount + 2;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		int realIndex = position == 0 ? realCount - 1 : position == realCount + 1 ? 0 : position - 1;
		if (listener != null) {
			listener.dispalyImage(imageView, realIndex);
		}
		container.addView(imageView);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
