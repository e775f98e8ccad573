/*
 * A banner that loops and scrolls by itself. setBannerAdapter installs an adapter whose first and
 * last pages are extra copies for wrap-around, adds one dot per real page and shows the first
 * title. PollingHandler scrolls on each SCROLL_WHAT message and queues the next one.
 * BannerChangeListener turns each selected position into a dot and a title; at an extra end page
 * it jumps without animation to the matching real page, so the loop looks seamless. canAutoScroll,
 * set by setBannerAdapter, decides whether sendScrollMessage queues anything.
 */
package com.galrazo.carclub.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galrazo.carclub.R;
import com.galrazo.carclub.utils.LogUtils;
import com.galrazo.carclub.utils.MyViewPager;

import java.util.ArrayList;
import java.util.List;

public class BannerView extends RelativeLayout {

	public static final int SCROLL_WHAT = 0;
	public static final int DEFAULT_INTERVAL = 5000;
	/**
	 * Delay used for every scroll after the first.
	 */
	private long mInterval = DEFAULT_INTERVAL;
	private Handler mHandler;
	private MyViewPager mViewPager;
	private Context mContext;
	private LinearLayout mIndicateLayout;
	private TextView mTextView;
	private List<View> mIndicater;
	private ImageView image_one;
	private Boolean canAutoScroll = true;
	/**
	 * Whether scroll() animates its jump from the last pager index back to 0.
	 */
	private boolean mIsBorderAnimation = false;

	public BannerView(Context context) {
		super(context);
		mContext = context;
		initView(context);
	}

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initView(context);
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView(context);
	}

	public ViewPager getmViewPager() {
		return mViewPager;
	}

	public void setmViewPager(MyViewPager mViewPager) {
		this.mViewPager = mViewPager;
	}

	public void setBorderAnimation(Boolean animation) {
		this.mIsBorderAnimation = animation;
	}

	public void startAutoScroll() {
		int delayTimeInMills = DEFAULT_INTERVAL;
		startAutoScroll(delayTimeInMills);
	}

	/**
	 * The argument sets only the first delay; later ones use mInterval.
	 */
	public void startAutoScroll(int delayTimeInMills) {
		sendScrollMessage(delayTimeInMills);
	}

	public void stopAutoScroll() {
		mHandler.removeMessages(SCROLL_WHAT);
	}

	/**
	 * Removing pending messages first keeps at most one SCROLL_WHAT queued, so repeated starts do
	 * not stack.
	 */
	private void sendScrollMessage(long delayTimeInMills) {
		mHandler.removeMessages(SCROLL_WHAT);
		if (canAutoScroll)
			mHandler.sendEmptyMessageDelayed(SCROLL_WHAT, delayTimeInMills);
	}

	private void initView(Context context) {
		View view = LayoutInflater.from(mContext).inflate(
				R.layout.view_banner, this);
		mViewPager = (MyViewPager) view.findViewById(R.id.viewPage);
		image_one = (ImageView) view.findViewById(R.id.img_only_one);
		mTextView = (TextView) view.findViewById(R.id.tv_title);
		mIndicateLayout = (LinearLayout) view
				.findViewById(R.id.indicateLayout);
		mHandler = new PollingHandler();
	}

	private List<String> titles;

	public void setBannerAdapter(PagerAdapter adapter, List<String> titles) {
		
		mViewPager.setAdapter(adapter);
		this.titles = titles;	
		// the adapter holds one extra page at each end for wrap-around
		int indicateCount = adapter.getCount() - 2;
		
		canAutoScroll = true;
		mViewPager.setScanScroll(canAutoScroll);
		// Example: an adapter of 5 pages gives 3 dots, for pager positions 1 to 3.
		mIndicater = new ArrayList<View>(indicateCount);
		mIndicateLayout.removeAllViews();
		mIndicateLayout.setVisibility(View.VISIBLE);
		for (int i = 0; i < indicateCount; i++) {
			View indicate = new View(mContext);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					20, 20);
			params.leftMargin = 5;
			params.rightMargin = 5;
			indicate.setLayoutParams(params);
			indicate.setBackgroundResource(R.drawable.pic_whitepoint);
			mIndicater.add(indicate);
			mIndicateLayout.addView(indicate);
		}
		// The first dot starts red to match position 1; this line and titles.get(0) need at least
		// one real page and one title.
		mIndicateLayout.getChildAt(0).setBackgroundResource(
				R.drawable.pic_redpoint);
		// One real page leaves nothing to loop through, so auto-scroll and the dots are turned
		// off.
		if (indicateCount == 1) {
			canAutoScroll = false;
			mViewPager.setScanScroll(canAutoScroll);
			mIndicateLayout.setVisibility(View.GONE);
		}
		mViewPager.setOnPageChangeListener(new BannerChangeListener());
		mViewPager.setCurrentItem(1);
		mTextView.setText(titles.get(0));
	}

	private void updateIndicater(int oldIndex, int newIndex) {
		mIndicater.get(oldIndex).setBackgroundResource(R.drawable.pic_whitepoint);
		mIndicater.get(newIndex).setBackgroundResource(R.drawable.pic_redpoint);
	}

	/**
	 * Moves one page forward with animation; from the last index it jumps to 0 instead. Adapters
	 * of zero or one page are left alone.
	 */
	private void scroll() {
		PagerAdapter adapter = mViewPager.getAdapter();
		int currentItem = mViewPager.getCurrentItem();
		if (adapter != null) {
			int totalCount = adapter.getCount();
			if (totalCount > 1) {
				if(currentItem == totalCount-1){
					mViewPager.setCurrentItem(0,mIsBorderAnimation);
				}else{
					mViewPager.setCurrentItem(currentItem + 1,true);
				}
			}
		}
	}

	class BannerChangeListener implements ViewPager.OnPageChangeListener {

		/**
		 * Index of the red dot; 0 matches the dot made red in setBannerAdapter.
		 */
		private int oldPosition = 0;

		@Override
		public void onPageScrollStateChanged(int state) {
			LogUtils.i("bannner", "onPageScrollStateChanged");
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			LogUtils.i("bannner", "onPageScrolled");
		}

		/**
		 * The dot index is the position minus one. Example with 5 pages: selecting 4 marks dot 0
		 * and jumps silently to 1; selecting 0 marks dot 2 and jumps silently to 3; selecting 2
		 * marks dot 1.
		 */
		@Override
		public void onPageSelected(int position) {
			int newPosition;
			if(position ==0){
				int totalCount = mViewPager.getAdapter().getCount();
				position =  totalCount - 2;
				newPosition = position-1;
				updateIndicater(oldPosition,newPosition);
				oldPosition =newPosition;
				mViewPager.setCurrentItem(position,false);
			}else if(position == mViewPager.getAdapter().getCount()-1){
				position = 0;
				newPosition = position;
				updateIndicater(oldPosition,newPosition);
				oldPosition =newPosition;
				mViewPager.setCurrentItem(1,false);
			}else{
				newPosition = position-1;
				updateIndicater(oldPosition,newPosition);
				oldPosition =newPosition;
			}
			// Skips the title when titles is shorter than the dot count.
			if(newPosition >=0 && newPosition < titles.size()){
				mTextView.setText(titles.get(newPosition));
			}
		}
	}

	/**
	 * Scrolling continues until stopAutoScroll removes the pending message or canAutoScroll is
	 * false.
	 */
	@SuppressLint("HandlerLeak")
	class PollingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SCROLL_WHAT:
				scroll();
				sendScrollMessage(mInterval);
				break;
			default:
				break;
			}
		}
	}
}
