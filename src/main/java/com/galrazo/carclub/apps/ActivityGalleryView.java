/*
 * A full-screen image viewer that opens in one of two modes, chosen by a Bundle passed in the
 * Intent under "bundle": a single zoomable picture, or a swipeable pager of picture URLs that
 * starts at a given page. Both modes fetch images through the shared Universal Image Loader
 * singleton with the same options. A progress bar shows while a picture loads. It is hidden when
 * loading ends, and a failed or cancelled load shows a default picture instead. Pager pages are
 * inflated from the same layout as the single view, tagged, and added to the pager before their
 * views are found by tag and filled. Leaving the activity clears the loader's memory cache.
 */
package com.galrazo.carclub.apps;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.galrazo.carclub.R;
import com.galrazo.carclub.utils.ImgViewPager;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ActivityGalleryView extends Activity {
	/**
	 * Built in onCreate in either mode before any load starts, so every request in this activity
	 * uses it.
	 */
	private DisplayImageOptions options;
	private ImageLoader imageLoader;
	private ImageView[] mImageViews;
	private ImgViewPager top_pager;
	private int ScreenWidth;
	/**
	 * Set only in gallery mode, before the adapter is attached, because getCount and
	 * instantiateItem read it.
	 */
	private ArrayList<String> img_list;
	private int position;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();
		Bundle bundle = intent.getBundleExtra("bundle");
		// getBoolean returns false when the key is missing, so a bundle without "single_img" opens
		// gallery mode.
		if (bundle.getBoolean("single_img")) {
			String img_uri = bundle.getString("imageurl");
			{
				// Images go to both the memory and disk caches, so reopening a URL avoids the
				// network. RGB_565 uses 2 bytes per pixel instead of 4, so a 1000x1000 picture
				// takes about 2,000,000 bytes rather than 4,000,000.
				options = new DisplayImageOptions.Builder()
						.showImageOnFail(R.drawable.pic_default_active)
						.cacheInMemory(true)
						.cacheOnDisk(true)
						.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
						.bitmapConfig(Bitmap.Config.RGB_565).build();
				imageLoader = ImageLoader.getInstance();
				// The single view uses the same layout and ids (image, loading) that each pager
				// page inflates.
				setContentView(R.layout.activity_view_img);
				PhotoView image = (PhotoView) this.findViewById(R.id.image);
				ProgressBar spiner = (ProgressBar) this.findViewById(R.id.loading);
				this.sinloadImage(img_uri, image,spiner);
			}
		} else {
			setContentView(R.layout.activity_view_imgs);
			img_list = bundle.getStringArrayList("ImaList");
			// The start page is read from the Intent's own extras, not from the bundle, and
			// defaults to 0.
			position = intent.getIntExtra("position", 0);
			options = new DisplayImageOptions.Builder()
					.showImageOnFail(R.drawable.pic_default_active)
					.cacheInMemory(true).cacheOnDisk(true)
					.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
					.bitmapConfig(Bitmap.Config.RGB_565).build();
			imageLoader = ImageLoader.getInstance();
			DisplayMetrics metric = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metric);
			ScreenWidth = metric.widthPixels; // 获取屏幕的宽度

			mImageViews = new ImageView[img_list.size()];
			top_pager = (ImgViewPager) findViewById(R.id.img_bro);
			top_pager.setAdapter(new MyPagerAdapter());
			// This is called after setAdapter so the pages exist. ViewPager clamps the index to
			// the adapter's range, so position 5 with 3 URLs opens page 2.
			top_pager.setCurrentItem(position);
		}
	}

	/**
	 * Finds the page's views by tag under the pager, so the page must already be added with both
	 * tags set. Tags come from the position and the URL, so pages with equal URLs differ.
	 */
	private void loadImage(String imageUrl, int position, String imageTag,
			String spinnerTag) {
		final PhotoView image = (PhotoView) top_pager
				.findViewWithTag(imageTag);
		final ProgressBar pa = (ProgressBar) top_pager.findViewWithTag(spinnerTag);
		pa.setVisibility(View.VISIBLE);
		try {
			imageLoader.loadImage(imageUrl, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							if (pa != null)
								pa.setVisibility(View.GONE);
							// Uses the same default picture that showImageOnFail names in the
							// options.
							image.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							// A null bitmap leaves both the spinner and the image as they were.
							if (loadedImage != null) {
								if (pa != null)
									pa.setVisibility(View.GONE);
								if (image != null) {
									image.setVisibility(View.VISIBLE);
									image.setImageBitmap(loadedImage);
								}

							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							if (pa != null)
								pa.setVisibility(View.GONE);
							image.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));
						}
					});
		} catch (OutOfMemoryError e) {
			// Reached only if the loadImage call itself throws OutOfMemoryError. It runs a
			// collection, then requests the same URL again with an equivalent listener, whose
			// onLoadingStarted also shows the spinner.
			System.gc();
			imageLoader.loadImage(imageUrl, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							if (pa != null)
								pa.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							if (pa != null)
								pa.setVisibility(View.GONE);
							image.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								if (pa != null)
									pa.setVisibility(View.GONE);
								if (image != null) {
									image.setVisibility(View.VISIBLE);
									image.setImageBitmap(loadedImage);
								}
									
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							if (pa != null)
								pa.setVisibility(View.GONE);
							image.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));
						}
					});
			System.gc();
		}

	}
	/**
	 * Loads one URL into the given view and progress bar without any tag lookup. It is used by
	 * single mode only.
	 */
	private void sinloadImage(String imageUrl, final PhotoView photoView, final ProgressBar spiner){
		try {
			imageLoader.loadImage(imageUrl, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Shows the spinner once the loader reports that the request has
							// begun.
							spiner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							if (spiner != null)
								spiner.setVisibility(View.GONE);
							photoView.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));

						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								if (spiner != null)
									spiner.setVisibility(View.GONE);
								if (photoView != null) {
									
									photoView.setImageBitmap(loadedImage);
								}

							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							if (spiner != null)
								spiner.setVisibility(View.GONE);
							photoView.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));
						}
					});
		} catch (OutOfMemoryError e) {
			// Same out-of-memory retry as in loadImage: collect garbage, then issue the request
			// again with the same callbacks.
			System.gc();
			imageLoader.loadImage(imageUrl, options,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spiner.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
							if (spiner != null)
								spiner.setVisibility(View.GONE);
							photoView.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							if (loadedImage != null) {
								if (spiner != null)
									spiner.setVisibility(View.GONE);
								if (photoView != null) {
									photoView.setImageBitmap(loadedImage);
								}
									
							}
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
							if (spiner != null)
								spiner.setVisibility(View.GONE);
							photoView.setImageDrawable(getResources().getDrawable(
									R.drawable.pic_default_active));
						}
					});
			System.gc();
		}
	}
	/**
	 * Builds one page per URL in img_list. Each page's root view is also the key that ViewPager
	 * keeps for it.
	 */
	public class MyPagerAdapter extends PagerAdapter {

		/**
		 * Taken from the activity when the adapter is created in onCreate.
		 */
		private LayoutInflater inflater = getLayoutInflater();

		MyPagerAdapter() {
		}

		@Override
		public int getCount() {
			return img_list.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so an identity check is
			// enough here.
			return arg0 == arg1;
		}

		/**
		 * Removes the same view that instantiateItem added and returned for this position.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Inflated with no parent, so the page is attached to the pager by hand below.
			FrameLayout imageLayout = (FrameLayout) inflater.inflate(
					R.layout.activity_view_img, null);
			PhotoView image = (PhotoView) imageLayout.findViewById(R.id.image);
			ProgressBar spiner = (ProgressBar) imageLayout
					.findViewById(R.id.loading);
			// For the URL "a.jpg" at position 1 the tags are "newimage1a.jpg" and "spinner1a.jpg".
			String imageTag = "newimage"+position+img_list.get(position);
			image.setTag(imageTag);
			String spinnerTag = "spinner"+position+img_list.get(position);
			spiner.setTag(spinnerTag);
			((ViewPager) container).addView(imageLayout, -1, -1);
			// The page was already added above with width and height -1 (MATCH_PARENT), so it
			// fills the pager and findViewWithTag can reach its views.
			ActivityGalleryView.this.loadImage(img_list.get(position), position,
					imageTag, spinnerTag);
			// This is the key later passed to isViewFromObject and destroyItem.
			return imageLayout;
		}
	}

	/**
	 * The body is empty, so changes to the zoom matrix trigger nothing here.
	 */
	private class MatrixChangeListener implements
			PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF arg0) {
		}

	}

	/**
	 * The body is empty, so taps on the photo trigger nothing here.
	 */
	private class PhotoTapListener implements
			PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View arg0, float x, float y) {

		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		System.gc();
		// Clears the memory cache of the app-wide ImageLoader singleton, so other screens lose
		// their cached bitmaps too. The disk cache is kept, so later views can reload from disk.
		imageLoader.clearMemoryCache();
		super.onDestroy();
	}

}
